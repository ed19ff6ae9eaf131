/*
 * Inflates the gift_cell layout into this RelativeLayout and keeps references to its child views.
 * The image, name and price views are public so that callers fill them directly. All three
 * constructors run init, so the children exist whether the cell is built from code or from XML.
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

public class GiftCell extends RelativeLayout {

	private RelativeLayout container;
	public ImageView giftImageView;
	public TextView nameTextView;
	public TextView priceTextView;
	private ImageView priceTagImageView;


	public GiftCell(Context context) {
		super(context);
		init();
	}

	public GiftCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GiftCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Fixes the container height at dpToPixel(120) and clears all four price-tag margins. It needs
	 * init to have run, and the cast needs the price tag's parent to be a RelativeLayout.
	 */
	public void removeTopMargin(){
		container.getLayoutParams().height = Singleton.dpToPixel(120);
		RelativeLayout.LayoutParams layoutParams = (LayoutParams) priceTagImageView.getLayoutParams();
		layoutParams.setMargins(0, 0, 0, 0);
		priceTagImageView.setLayoutParams(layoutParams);
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.gift_cell, this);

		container = (RelativeLayout) findViewById(R.id.container);
		giftImageView = (ImageView) findViewById(R.id.giftImageView);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		priceTextView = (TextView) findViewById(R.id.priceTextView);
		priceTagImageView = (ImageView) findViewById(R.id.priceTagImageView);
	}

}
