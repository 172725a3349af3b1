package com.welmero.android.extensions;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps the last item, the footer, at the bottom of a list that is shorter than the list's own
 * height, by giving the footer a top offset that fills the gap. A longer list is left as it is.
 */
public class StickyFooterItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || position != state.getItemCount() - 1) {
            return;
        }

        // The items above the footer are already measured when the footer is laid out.
        int contentHeight = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != view) {
                contentHeight += parent.getLayoutManager().getDecoratedMeasuredHeight(child) + verticalMargins(child);
            }
        }

        // The footer itself is measured only after its offsets are known, so measure it here.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - params.leftMargin - params.rightMargin;
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int footerHeight = view.getMeasuredHeight() + verticalMargins(view);

        int gap = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom() - contentHeight - footerHeight;
        outRect.top = Math.max(gap, 0);
    }

    private static int verticalMargins(View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return params.topMargin + params.bottomMargin;
    }
}
