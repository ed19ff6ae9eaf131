/*
 * Builds a centered white, bold, 18 sp title with 12 dp of padding in the constructor.
 * setTitleText changes only that text, and setTitleBarBackground changes the background of the
 * whole bar.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.Singleton;

/**
 * A bar with a centered title, for
 * screens that hide the action bar.
 */
public class TitleBar extends RelativeLayout {

    private TextView titleTextView;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(18);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        int padding = Singleton.dpToPixel(12);
        titleTextView.setPadding(padding, padding, padding, padding);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(titleTextView, params);
    }

    public void setTitleText(String title) {
        titleTextView.setText(title);
    }

    /**
     * Takes a drawable resource id and replaces the bar's own background rather than the title's.
     */
    public void setTitleBarBackground(int drawableRes) {
        setBackgroundResource(drawableRes);
    }
}
