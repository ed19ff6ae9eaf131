/*
 * Displays one album picture as a square, center-cropped thumbnail with a selection marker, and
 * binds both from an AlbumPicture. Only the Context constructor inflates the layout and finds the
 * two child views; the other constructors leave them null.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixberel.machi.AlbumPicture;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumGridRow extends RelativeLayout {
	MyImageView pictureMyImageView;
	ImageView selectImageView;
	
	public AlbumGridRow(Context context) {
		super(context);
		
		LayoutInflater.from(context).inflate(R.layout.album_grid_row, this);
		
		pictureMyImageView = (MyImageView)this.findViewById(R.id.picturnMyImageView);
		selectImageView = (ImageView)this.findViewById(R.id.selectImageView);
	}
	
	public AlbumGridRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlbumGridRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Flips isSelected on the caller's AlbumPicture itself and shows or hides the marker to match,
	 * so the model and the row stay in step.
	 */
	public void changeAndReloadSelectUI(AlbumPicture albumPicture) {
		if(albumPicture.isSelected) {
			albumPicture.isSelected = false;
			selectImageView.setVisibility(View.GONE);
		}
		else {
			albumPicture.isSelected = true;
			selectImageView.setVisibility(View.VISIBLE);
		}
	}
	
	public void reloadUI(AlbumPicture albumPicture) {
		Singleton.log("reload albumpic:" + albumPicture.fileName);
		pictureMyImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pictureMyImageView.makeItSquare = true;
		
		// An empty file name shows the placeholder drawable; otherwise the thumbnail URL is the
		// file name with a THUMBNAIL_ prefix.
		if(!albumPicture.fileName.equals("")) {
			ImageLoader.getInstance().displayImage("http://media.example/THUMBNAIL_" + albumPicture.fileName, pictureMyImageView, Singleton.thumbnailDisplayImageOptions);
		}
		else
			pictureMyImageView.setImageResource(R.drawable.image_male);

		// Visibility is set both ways because the row may be reused for a different picture.
		if(albumPicture.isSelected)
			selectImageView.setVisibility(View.VISIBLE);
		else
			selectImageView.setVisibility(View.GONE);
	}
}
