/*
 * A cell that holds a profile image and a badge image; every constructor inflates the same layout
 * through init, and resizeViewSize sets the cell and image size in dp.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;

public class FocusCell extends RelativeLayout {
	public RelativeLayout rootView;
	public MyImageView profileImageView;
	public ImageView vipImageView;
	
	public FocusCell(Context context) {
		super(context);
		
		init();
	}
	
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.focus_cell, this);
		
		profileImageView = (MyImageView)this.findViewById(R.id.profileImageView);
		vipImageView = (ImageView)this.findViewById(R.id.vipImageView);
		rootView = (RelativeLayout)this.findViewById(R.id.rootView);
	}
	
	public FocusCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public FocusCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	
	/**
	 * Takes dp with height first; the image is 5 dp smaller than the cell on each axis, so an 80 x
	 * 80 dp cell has a 75 x 75 dp image. Each term is converted to pixels separately, so rounding
	 * can make the result differ by a pixel from converting the difference.
	 */
	public void resizeViewSize(int height, int width) {
		int pixelHeight = Singleton.dpToPixel(height);
		int pixelWidth = Singleton.dpToPixel(width);

		LayoutParams params = (LayoutParams) profileImageView.getLayoutParams();
		params.height = pixelHeight - Singleton.dpToPixel(5);
		params.width = pixelWidth - Singleton.dpToPixel(5);
		profileImageView.setLayoutParams(params);
		
		params = (LayoutParams) rootView.getLayoutParams();
		params.height = pixelHeight;
		params.width = pixelWidth;
		rootView.setLayoutParams(params);
	}
}
