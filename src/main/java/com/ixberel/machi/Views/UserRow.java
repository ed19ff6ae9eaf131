/*
 * Base class for user rows. It holds the click and long-click listeners that subclasses call from
 * their own view listeners, and it requires every subclass to fill itself from a user id.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixberel.machi.MyInterfaceDefinition;

abstract public class UserRow extends RelativeLayout{

    /**
     * Both listeners may be null; the subclasses shown check for null before calling them.
     */
    MyInterfaceDefinition.OnUserClickListener userClickListener;
    MyInterfaceDefinition.OnUserLongClickListener userLongClickListener;

    public UserRow(Context context) {
        super(context);
    }

    public UserRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UserRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * The listener may be set before or after a reload, because subclasses read it when the click
     * happens.
     */
    public void setOnUserClickListener(MyInterfaceDefinition.OnUserClickListener listener) {
        userClickListener = listener;
    }
    
    public void setUserLongClickListener(MyInterfaceDefinition.OnUserLongClickListener listener) {
        userLongClickListener = listener;
    }
    
    /**
     * Each subclass fills its views for the given user id.
     */
    abstract public void reloadCellWithUserID(String userID);
}
