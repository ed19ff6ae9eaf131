/*
 * One row of a user list. The caller sets the public fields timestamp and isInterestMode, then
 * calls reloadCellWithUserID. That method looks the user up through Singleton.getUserObject and
 * either shows a stranger placeholder or fills in name, info, intro, icons, picture and timestamp.
 * Row clicks and long clicks go to the listeners held in UserRow. The picture is loaded with this
 * row's own caching options, and the load is skipped when the image tag already matches the user
 * id.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserListRow extends UserRow {
    
    /**
     * When 0, the timestamp view is hidden; any other value is formatted by
     * Singleton.toChatThreadTimeString.
     */
    public int timestamp = 0;
    public int isUnlocked = 1;
    public String lockedDisplayText = "";
    /**
     * When true, reloadCellWithUserID attaches no click or long-click listeners to the row.
     */
    public Boolean isInterestMode = false;

    public MyImageView pictureImageView;
    public TextView nameTextView;
    public TextView infoTextView;
    public TextView signatureTextView;
    public ImageView vipImageView;
    public ImageView mutualInterestImageView;
    public RelativeLayout container;
    public TextView timestampTextView;
    public ImageView genderImageView;
    public TextView badgeTextView;
    public TextView distanceTextView;
    public ImageView starImageView;
    
    /**
     * Built only in the single-argument constructor and used for the picture loads in
     * reloadCellWithUserID.
     */
    DisplayImageOptions displayImageOptions;

    public UserListRow(Context context) {
        super(context);
        
        LayoutInflater.from(context).inflate(R.layout.user_list_row, this);
        
        pictureImageView = (MyImageView) findViewById(R.id.pictureImageView);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        infoTextView = (TextView) findViewById(R.id.infoTextView);
        signatureTextView = (TextView) findViewById(R.id.signatureTextView);
        vipImageView = (ImageView) findViewById(R.id.vipImageView);
        mutualInterestImageView = (ImageView) findViewById(R.id.mutualInterestImageView);
        container = (RelativeLayout) findViewById(R.id.container);
        timestampTextView = (TextView) findViewById(R.id.timestampTextView);
        genderImageView = (ImageView) findViewById(R.id.genderImageView);
        badgeTextView = (TextView) findViewById(R.id.badgeTextView);
        distanceTextView = (TextView) findViewById(R.id.distanceTextView);
        starImageView = (ImageView) findViewById(R.id.starImageView);
        
        pictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        // Caches loaded pictures in memory and on disc, and shows image_male while a picture is
        // still loading.
        displayImageOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .showImageOnLoading(R.drawable.image_male)
        .build();
    }

    public UserListRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UserListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void reloadCellWithChatThread() {
    }
    
    public void reloadCellWithUserID(String userID) {
        final UserObject userObject = Singleton.getUserObject(userID);
        
        // An unknown user gets a placeholder row with its listeners cleared, so tapping or
        // long-pressing it does nothing.
        if (userObject == null) {
            pictureImageView.setImageResource(R.drawable.image_user);
            // The Integer tag 0 is not a String, so the cast in the next reload fails into the
            // catch block and leaves "". The picture is therefore loaded for whichever user comes
            // next.
            pictureImageView.setTag(0);
            genderImageView.setImageResource(0);
            nameTextView.setText(getResources().getString(R.string.stranger));
            infoTextView.setText("");
            signatureTextView.setText("");
            timestampTextView.setText("");
            vipImageView.setVisibility(GONE);
            starImageView.setVisibility(GONE);
            
            setOnClickListener(null);
            setOnLongClickListener(null);
        } else {
            pictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // The nickname, and the intro below it, pass through Singleton.parseEmojiText before
            // they are shown.
            nameTextView.setText(Singleton.parseEmojiText(userObject.nickname, 1));
            infoTextView.setText(userObject.getInfo());
            signatureTextView.setText(Singleton.parseEmojiText(userObject.intro, 1));
            
            if (userObject.gender.equals("male")) {
                genderImageView.setImageResource(R.drawable.nearby_male);
            } else {
                genderImageView.setImageResource(R.drawable.nearby_female);
            }
            
            if (userObject.isVip()) {
                vipImageView.setVisibility(VISIBLE);
            } else {
                // GONE, so a hidden icon takes no space in the row.
                vipImageView.setVisibility(GONE);
            }
            
            if (userObject.isCelebrity == 1) {
                starImageView.setVisibility(VISIBLE);
            } else {
                starImageView.setVisibility(GONE);
            }
            
            if (isInterestMode == false) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userClickListener != null) {
                            userClickListener.didClickOnUser(userObject.userID);
                        }
                    }
                });
                
                setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press even when no listener is set, so
                        // no normal click follows it.
                        if (userLongClickListener != null) {
                            userLongClickListener.didLongClickOnUser(userObject.userID);
                        }
                        
                        return true;
                    }
                });
            }
            
            // Resets the intro to normal style and the list info colour on every bind, so its look
            // does not depend on what the row showed before.
            signatureTextView.setTypeface(null, Typeface.NORMAL);
            signatureTextView.setTextColor(getResources().getColor(R.color.list_info_text_color));
            
            String imageViewTag = "";
            
            try {
                imageViewTag = (String) pictureImageView.getTag();
                
                if (imageViewTag == null) {
                    imageViewTag = "";
                }
            } catch (Exception e) {}
            
            // Example: if the row already shows user "42" and is bound to "42" again, no new image
            // load starts.
            if (!imageViewTag.equals(userObject.userID)) {
                pictureImageView.setTag(userObject.userID);
                
                if (!userObject.getPicture().equals("")) {
                    ImageLoader.getInstance().displayImage("http://images.example/THUMBNAIL_" + userObject.getPicture(), pictureImageView, displayImageOptions);
                } else {
                    pictureImageView.setImageResource(R.drawable.image_user);
                }
            }
            
            // Example: a row bound with timestamp 0 hides the view, while a non-zero value shows
            // the formatted time.
            if (timestamp == 0) {
                timestampTextView.setVisibility(GONE);
            } else {
                timestampTextView.setVisibility(VISIBLE);
                timestampTextView.setText(Singleton.toChatThreadTimeString(timestamp));
            }
        }
    }
}
