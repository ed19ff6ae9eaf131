/*
 * Shows one user in a list of likers, with a square cropped picture, the nickname and the user's
 * info text. reloadCellWithUserObject fills the row from a UserObject, or blanks it when given
 * null. As in the other rows, the picture view's tag caches the user ID so that a reused row
 * reloads the image only when the user changes.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserObject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PostLikeRow extends RelativeLayout {

	MyImageView pictureImageView;
	TextView nameTextView;
	TextView infoTextView;
	UserObject userObject;
	
	/**
	 * Only this constructor inflates the layout and finds the child views.
	 */
	public PostLikeRow(Context context) {
		super(context);
		
		LayoutInflater.from(context).inflate(R.layout.post_like_row, this);
		
		pictureImageView = (MyImageView)findViewById(R.id.pictureImageView);
		nameTextView = (TextView)findViewById(R.id.nameTextView);
		infoTextView = (TextView)findViewById(R.id.infoTextView);
		
		pictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pictureImageView.makeItSquare = true;
	}

	public PostLikeRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PostLikeRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void reloadCellWithUserObject(UserObject u) {
		userObject = u;
		
		pictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// A null user blanks the picture and both texts and removes any row click listener. This
		// class never sets that listener itself.
		if (userObject != null)
		{
			// A null tag becomes "". A non-String tag is swallowed by the catch and also leaves
			// "", which forces a reload.
			String imageViewTag = "";
			try {
				imageViewTag = (String)pictureImageView.getTag();
				
				if (imageViewTag == null)
				{
					imageViewTag = "";
				}
			} catch (Exception e) {
			}
			
			// The image is requested only when the tag differs from this user's ID. For example,
			// binding the same user twice keeps the first bitmap.
			if (imageViewTag.equals(userObject.userID) == false)
			{
				pictureImageView.setTag(userObject.userID);
				
				// An empty picture name falls back to the default drawable, not a URL.
				if (!userObject.getPicture().equals("")) {
					ImageLoader.getInstance().displayImage("http://machi.example/THUMBNAIL_" + userObject.getPicture(), pictureImageView, Singleton.thumbnailDisplayImageOptions);
				}
				else {
					pictureImageView.setImageResource(R.drawable.image_male);
				}
			}
			
			nameTextView.setText(Singleton.parseEmojiText(userObject.nickname, 1));
			infoTextView.setText(userObject.getInfo());
		}
		else
		{
			pictureImageView.setImageResource(R.drawable.image_male);
			nameTextView.setText("");
			infoTextView.setText("");
			setOnClickListener(null);
		}
	}
}
