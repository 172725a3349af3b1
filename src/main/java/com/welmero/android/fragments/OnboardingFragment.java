/*
 * Fills one onboarding page by reading the page index from the POSITION argument. For index 0, 1
 * or 2 it loads a drawable into the screenshot view with Picasso and sets both text lines from
 * string resources. Any other index leaves the inflated layout's own content.
 */
package com.welmero.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welmero.android.R;

public class OnboardingFragment extends Fragment {

    public static final String TEXT2 = "text2";
    public static final String POSITION = "position";

    public OnboardingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.onboarding_fragment, container, false);
        // Arguments must be set before the view is created. A missing POSITION key reads as 0,
        // which gives the customer page.
        Bundle args = getArguments();
        int pos = args.getInt(POSITION);
        TextView firstText = (TextView) rootView.findViewById(R.id.firsttext);
        TextView secondText = (TextView) rootView.findViewById(R.id.secondtext);
        ImageView screenshot = (ImageView) rootView.findViewById(R.id.screenshot);
        // Page and string numbering differ: page 2 uses text_1, page 1 uses text_3 and page 0 uses
        // text_2. fit() waits for the ImageView to be measured, then scales the image into its
        // bounds, and centerInside keeps the aspect ratio.
        if (pos == 2) {
            Picasso.with(getContext()).load(R.drawable.ic_girl2).fit().centerInside().into(screenshot);
            firstText.setText(getText(R.string.onboarding_text_1));
            secondText.setText(getText(R.string.onboarding_text_1_sub));
        } else if (pos == 1) {
            Picasso.with(getContext()).load(R.drawable.ic_like).fit().centerInside().into(screenshot);
            firstText.setText(getText(R.string.onboarding_text_3));
            secondText.setText(getText(R.string.onboarding_text_3_sub));
        } else if (pos == 0) {
            Picasso.with(getContext()).load(R.drawable.ic_customer).fit().centerInside().into(screenshot);
            firstText.setText(getText(R.string.onboarding_text_2));
            secondText.setText(getText(R.string.onboarding_text_2_sub));
        }

        return rootView;
    }
}
