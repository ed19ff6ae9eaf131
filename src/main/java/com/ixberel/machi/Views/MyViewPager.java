/*
 * Only passes the inflation context and attributes to ViewPager and adds no behaviour.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo viewer's pager, a plain
 * ViewPager declared in XML.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
