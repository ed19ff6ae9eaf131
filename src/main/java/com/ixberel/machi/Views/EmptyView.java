/*
 * Sets a minimum height of 10 dp, converted to pixels by Singleton.dpToPixel, so the blank row
 * still takes up space.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.view.View;

import com.ixberel.machi.Singleton;

/**
 * A small blank list row, used as the
 * footer once there is nothing more to load and in place of a row that failed to bind.
 */
public class EmptyView extends View {

    public EmptyView(Context context) {
        super(context);
        setMinimumHeight(Singleton.dpToPixel(10));
    }
}
