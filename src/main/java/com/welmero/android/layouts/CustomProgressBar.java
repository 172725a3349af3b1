/*
 * Draws a text label over a standard ProgressBar, just right of the filled part and centred
 * vertically. Each constructor sets the label paint to black at size 20 pixels. The setters change
 * the text, colour or size and call invalidate(), so the next onDraw paints with the new values.
 */
package com.welmero.android.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CustomProgressBar extends ProgressBar {

    private String text = "0/100";
    private Paint textPaint = new Paint();

    public CustomProgressBar(Context context) {
        super(context);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect bounds = new Rect();
        int x;

        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // Progress is read as a share of 100, not of getMax(). At width 400 and progress 25, x =
        // 400 / 100 * 25 + 8 = 108 px, so the label starts 8 px past the filled part.
        x = (int) Math.round(((double) getWidth() / 100 * getProgress()) + 8);

        // Text bounds are measured from the baseline, with negative values above it, so
        // subtracting their centre from half the height puts the glyphs' middle on the bar's
        // middle.
        int y = getHeight() / 2 - bounds.centerY();

        canvas.drawText(text, x, y, this.textPaint);
    }

    public synchronized void setText(String text) {
        this.text = text;
        drawableStateChanged();
        invalidate();
    }

    public void setTextColor(int color) {
        this.textPaint.setColor(color);
        drawableStateChanged();
        invalidate();
    }

    public void setTextSize(float fontSize) {
        this.textPaint.setTextSize(fontSize);
        drawableStateChanged();
        invalidate();
    }
}
