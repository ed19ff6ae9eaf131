/*
 * Stacks a ProgressBar and a gray text at the same centered spot, with exactly one of them visible
 * at a time. showProgressBar and showText switch between the two, and setTopPadding moves both
 * down together. Both constructors run the same setup, so the view behaves the same whether it is
 * created in code or inflated from XML.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixberel.machi.R;

/**
 * Shown where a list has nothing,
 * either a spinner while the first page loads or a short "no data" text (the default).
 */
public class NoDataView extends FrameLayout {

    private ProgressBar progressBar;
    private TextView textView;

    public NoDataView(Context context) {
        super(context);
        initViews();
    }

    public NoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The two children overlap at the center, so the visibility switch below is what keeps them
     * from drawing on top of each other.
     */
    private void initViews() {
        progressBar = new ProgressBar(getContext());
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        textView = new TextView(getContext());
        textView.setText(R.string.no_data);
        textView.setTextColor(Color.GRAY);
        textView.setTextSize(16);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // A new view starts in text mode, so callers must ask for the spinner explicitly.
        showText();
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
    }

    public void showText() {
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the top padding and keeps the other three sides as they are.
     */
    public void setTopPadding(int px) {
        setPadding(getPaddingLeft(), px, getPaddingRight(), getPaddingBottom());
    }
}
