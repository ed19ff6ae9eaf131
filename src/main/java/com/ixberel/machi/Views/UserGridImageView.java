/*
 * Grid cell for a user looked up by ID through Singleton.getUserObject. It shows a VIP badge and
 * forwards taps and long presses to the click listeners inherited from UserRow. When no user is
 * found it resets the picture, hides the badge and removes both listeners. Child views are looked
 * up in the one-argument constructor.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserObject;

public class UserGridImageView extends UserRow {

    MyImageView pictureImageView;
    ImageView vipImageView;
    public int timestamp = 0;
    public boolean isUnlocked = true;
    public String lockedDisplayText = "";

    public UserGridImageView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.user_grid_image_view, this);

        pictureImageView = (MyImageView) findViewById(R.id.pictureImageView);
        vipImageView = (ImageView) findViewById(R.id.vipImageView);

        pictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public UserGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserGridImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void reloadCellWithUserID(String userID) {
        Singleton.log("getin gridimageview.reloadcell! userID:" + userID);

        // Final so the click handlers below can capture it; each call replaces both handlers, so a
        // recycled cell reports the user it was last bound to.
        final UserObject userObject = Singleton.getUserObject(userID);

        if (userObject == null) {
            pictureImageView.setImageResource(R.drawable.image_user);
            vipImageView.setVisibility(View.GONE);
            // Removing the handlers keeps a cell with no user from reporting a previous user's ID.
            setOnClickListener(null);
            setOnLongClickListener(null);
        } else {
            pictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (userObject.isVip()) {
                vipImageView.setVisibility(View.VISIBLE);
            } else {
                vipImageView.setVisibility(View.GONE);
            }

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener fields are read at click time, so they can be set after this
                    // method has run.
                    if (userClickListener != null) {
                        userClickListener.didClickOnUser(userObject.userID);
                    }
                }
            });

            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (userLongClickListener != null) {
                        userLongClickListener.didLongClickOnUser(userObject.userID);
                    }
                    // Returns true even when no listener is set, so the long press is consumed and
                    // no click follows it.
                    return true;
                }
            });

            if (!isUnlocked) {
                pictureImageView.setImageResource(R.drawable.image_male);
            } else {
                pictureImageView.setImageResource(R.drawable.image_male);
                Singleton.log("Grid view cell load成功！");
                return;
            }

        }
    }
}
