/*
 * Fills a profile header for one user. reloadUI(String) splits on whether the id is the signed-in
 * user's: that user's data comes from Singleton.preferences and the Singleton flags, while any
 * other user is looked up with Singleton.getUserObject and handed to reloadUI(UserObject). Picture
 * and text clicks call the delegate given through setUserInfoViewDelegate, so it has to be set
 * before the user can click. The picture is reloaded only when the image view's tag does not
 * already hold the same user id.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserObject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserInfoView extends RelativeLayout{
    
    public interface UserInfoViewDelegate {
        public void didClickOnUserSignature();
        /**
         * In the code shown, the type argument is always passed as 0.
         */
        public void didClickOnUserPicture(String userID, int type);
    }
    
    /**
     * Read inside the click listeners at click time, not when reloadUI runs.
     */
    UserInfoViewDelegate delegate;

    public MyImageView pictureImageView;
    TextView nameTextView;
    TextView infoTextView;
    TextView lastMessageTextView;
    ImageView vipImageView;
    public ImageView mutualInterestImageView;
    public RelativeLayout container;
    TextView timestampTextView;
    ImageView genderImageView;
    ImageView starImageView;

    public UserInfoView(Context context) {
        super(context);
        init();
    }

    public UserInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public UserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * All three constructors call this, so every instance inflates the layout and binds its child
     * views before any reload.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_info, this);
        
        pictureImageView = (MyImageView) findViewById(R.id.pictureImageView);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        infoTextView = (TextView) findViewById(R.id.infoTextView);
        lastMessageTextView = (TextView) findViewById(R.id.lastMessageTextView);
        vipImageView = (ImageView) findViewById(R.id.vipImageView);
        mutualInterestImageView = (ImageView) findViewById(R.id.mutualInterestImageView);
        container = (RelativeLayout) findViewById(R.id.container);
        timestampTextView = (TextView) findViewById(R.id.timestampTextView);
        genderImageView = (ImageView) findViewById(R.id.genderImageView);
        starImageView = (ImageView) findViewById(R.id.starImageView);
        
        // CENTER_CROP fills the whole picture frame and crops whatever does not fit, instead of
        // leaving empty bands.
        pictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
    
    public void setUserInfoViewDelegate(UserInfoViewDelegate delegate) {
        this.delegate = delegate;
    }
    
    public void reloadUI(final String userID) {
        String myUserID = Singleton.myUserID();
        
        // userID must not be null, since equals is called on it.
        if (userID.equals(myUserID)) {
            final String picture = Singleton.preferences.getString("picture", "");
            String gender = Singleton.preferences.getString("gender", "");
            
            // The signed-in user's VIP and celebrity state comes from Singleton, not from a cached
            // UserObject; INVISIBLE keeps the icon's space in the layout.
            if (Singleton.isVip()) {
                vipImageView.setVisibility(VISIBLE);
            } else {
                vipImageView.setVisibility(INVISIBLE);
            }
            
            if (Singleton.isCelebrity()) {
                starImageView.setVisibility(VISIBLE);
            } else {
                starImageView.setVisibility(INVISIBLE);
            }
            
            // Any value other than "male", including the "" default, shows the female icon.
            if (gender.equals("male")) {
                genderImageView.setImageResource(R.drawable.nearby_male);
            } else {
                genderImageView.setImageResource(R.drawable.nearby_female);
            }
            
            nameTextView.setText(Singleton.preferences.getString("nickname", ""));
            
            String imageViewTag = "";
            
            // A tag that is not a String makes the cast throw; the exception is caught and
            // imageViewTag stays "", so the picture is reloaded.
            try {
                imageViewTag = (String) pictureImageView.getTag();
                
                if (imageViewTag == null) {
                    imageViewTag = "";
                }
            } catch (Exception e) {}
            
            // Example: if the tag is already "42" and userID is "42", no new image load starts for
            // the picture already shown.
            if (!imageViewTag.equals(userID)) {
                pictureImageView.setTag(userID);
                
                // An empty picture name means the user has no photo, so the bundled default image
                // is used.
                if (!picture.equals("")) {
                    ImageLoader.getInstance().displayImage("http://images.example/THUMBNAIL_" + picture, pictureImageView, Singleton.thumbnailDisplayImageOptions);
                } else {
                    pictureImageView.setImageResource(R.drawable.image_user);
                }
            }
            
            // A temporary UserObject is built only so getInfo formats the signed-in user's age,
            // constellation and city the same way as for other users.
            UserObject myUserObject = new UserObject();
            myUserObject.age = Singleton.preferences.getInt("age", 0);
            myUserObject.constellation = Singleton.preferences.getString("constellation", "");
            myUserObject.city = Singleton.preferences.getString("city", "");
            
            infoTextView.setText(myUserObject.getInfo());
            
            int myVisitCount;
            int myFollowerCount;
            myVisitCount = Singleton.preferences.getInt("visitCount", 0);
            myFollowerCount = Singleton.preferences.getInt("followerCount", 0);
            // For example, visitCount 12 and followerCount 3 give "12 <popularity> | 3
            // <follower_count>", with the labels taken from string resources.
            lastMessageTextView.setText(myVisitCount + " " + getResources().getString(R.string.popularity) + " | " + myFollowerCount + " " + getResources().getString(R.string.follower_count));
            lastMessageTextView.setVisibility(VISIBLE);
            // Only the signed-in user's header sets a click listener on this text.
            lastMessageTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.didClickOnUserSignature();
                }
            });
            
            pictureImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.didClickOnUserPicture(userID, 0);
                }
            });
        } else {
            UserObject userObject = Singleton.getUserObject(userID);
            // A user not cached yet leaves the view as it is.
            if (userObject != null) reloadUI(userObject);
        }
    }
    
    /**
     * userObject and its gender must not be null, since both are dereferenced.
     */
    public void reloadUI(final UserObject userObject) {
        
        if (userObject.gender.equals("male")) {
            genderImageView.setImageResource(R.drawable.nearby_male);
        } else {
            genderImageView.setImageResource(R.drawable.nearby_female);
        }
        
        String imageViewTag = "";
        
        try {
            imageViewTag = (String) pictureImageView.getTag();
            
            if (imageViewTag == null) {
                imageViewTag = "";
            }
        } catch (Exception e) {}
        
        if (!imageViewTag.equals(userObject.userID)) {
            pictureImageView.setTag(userObject.userID);
            
            if (!userObject.getPicture().equals("")) {
                ImageLoader.getInstance().displayImage("http://images.example/THUMBNAIL_" + userObject.getPicture(), pictureImageView, Singleton.thumbnailDisplayImageOptions);
            } else {
                pictureImageView.setImageResource(R.drawable.image_user);
            }
        }
        
        if (userObject.isVip()) {
            vipImageView.setVisibility(VISIBLE);
        } else {
            vipImageView.setVisibility(INVISIBLE);
        }
        
        // isCelebrity is an int flag; only the value 1 shows the star.
        if (userObject.isCelebrity == 1) {
            starImageView.setVisibility(VISIBLE);
        } else {
            starImageView.setVisibility(INVISIBLE);
        }
        
        nameTextView.setText(userObject.nickname);
        
        infoTextView.setText(userObject.getInfo());
        
        // Joins login time, distance, visit count and follower count with " | " separators.
        lastMessageTextView.setText(userObject.getLoginTime() + " | " + userObject.getDistance() + " | " + userObject.visitCount + " " + getResources().getString(R.string.popularity) + " | " + userObject.followerCount + " " + getResources().getString(R.string.follower_count));
        
        // The listener is created again on each reload, so the id it captures always belongs to
        // the user currently shown.
        pictureImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.didClickOnUserPicture(userObject.userID, 0);
            }
        });
    }
}
