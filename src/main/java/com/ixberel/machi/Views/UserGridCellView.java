/*
 * Grid cell that shows a user's thumbnail with VIP and star badges. init inflates user_grid_cell
 * and installs a touch listener that tracks the canceled flag. reloadCellWithUserObject keeps the
 * ID of the user whose picture is loaded in the image view's tag. A recycled cell bound to the
 * same user therefore skips the image reload, while both badges are set on every call.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserObject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserGridCellView extends RelativeLayout {

    MyImageView profileImageView;
    ImageView vipImageView;
    ImageView starImageView;
    boolean canceled = false;

    public UserGridCellView(Context context) {
        super(context);
        init();
    }

    public UserGridCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserGridCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_grid_cell, this);
        profileImageView = (MyImageView) findViewById(R.id.profileImageView);
        vipImageView = (ImageView) findViewById(R.id.vipImageView);
        starImageView = (ImageView) findViewById(R.id.starImageView);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press clears canceled, and a release or cancel sets it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    canceled = false;
                    Handler cancelHandler = getHandler();
                    cancelHandler.postDelayed(new Runnable() {
                        public void run() {
                        }
                    }, 50);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    canceled = true;
                }
                // Returning false leaves the event unconsumed, so other handlers on this view
                // still receive it.
                return false;
            }
        });
    }

    public void reloadCellWithUserObject(UserObject userObject) {

        profileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // A missing or non-String tag counts as empty, so the first bind always sets a picture.
        String profilePicTag = "";
        try {
            profilePicTag = (String) profileImageView.getTag();
            if (profilePicTag == null) {
                profilePicTag = "";
            }
        } catch (Exception e) {
        }
        String profilePicURL;

        // The check uses the user ID rather than the picture address, so a new picture for the
        // same user is only loaded once the cell has shown a different user.
        if (!profilePicTag.equals(userObject.userID)) {
            profileImageView.setTag(userObject.userID);

            // An empty picture name shows the default user image; otherwise THUMBNAIL_ is prefixed
            // to the picture name after a fixed base address.
            if (!userObject.getPicture().equals("")) {
                profilePicURL = "http://cdn.example/THUMBNAIL_" + userObject.getPicture();
                ImageLoader.getInstance().displayImage(profilePicURL, profileImageView, Singleton.thumbnailDisplayImageOptions);
            } else {
                profileImageView.setImageResource(R.drawable.image_user);
            }
        }
        if (userObject.isVip()) {
            vipImageView.setVisibility(View.VISIBLE);
        } else {
            vipImageView.setVisibility(View.GONE);
        }
        // Only the value 1 shows the star; any other value hides it.
        if (userObject.isCelebrity == 1) {
            starImageView.setVisibility(View.VISIBLE);
        } else {
            starImageView.setVisibility(View.GONE);
        }

    }

}
