/*
 * Builds the whole footer in the constructor: 10 dp of padding above and below a small-style
 * ProgressBar centered by FrameLayout gravity. It has no state and no methods of its own.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ixberel.machi.Singleton;

/**
 * The list footer shown while the
 * next page loads, a small centered spinner.
 */
public class LoadMoreView extends FrameLayout {

    public LoadMoreView(Context context) {
        super(context);
        int padding = Singleton.dpToPixel(10);
        setPadding(0, padding, 0, padding);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
