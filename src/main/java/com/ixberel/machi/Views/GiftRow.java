/*
 * Inflates the gift_row layout and exposes its four GiftCell children for callers to fill, along
 * with switches for the light and shadow images. Every constructor calls init, which looks each
 * view up once, so getGiftCells and the hide methods work as soon as the row exists.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixberel.machi.R;

import java.util.ArrayList;

public class GiftRow extends RelativeLayout {
	
	private ImageView lightImageView;
	private ImageView clapboardImageView;
	private ImageView shadowImageView;
	
	private GiftCell giftCell1;
	private GiftCell giftCell2;
	private GiftCell giftCell3;
	private GiftCell giftCell4;

	public GiftRow(Context context) {
		super(context);
		init();
	}

	public GiftRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GiftRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Passing true sets GONE, which also frees the view's space in the layout, and false shows it
	 * again. hideShadow follows the same rule for the shadow image.
	 */
	public void hideLight(boolean option){
		if (option) {
			lightImageView.setVisibility(View.GONE);
		} else {
			lightImageView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideShadow(boolean option){
		if (option) {
			shadowImageView.setVisibility(View.GONE);
		} else {
			shadowImageView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds a new list on each call, always ordered giftCell1 to giftCell4, so index 0 is the
	 * first cell. Changing the list does not change the row.
	 */
	public ArrayList<GiftCell> getGiftCells(){
		ArrayList<GiftCell> giftCellArrayList = new ArrayList<GiftCell>();
		giftCellArrayList.add(giftCell1);
		giftCellArrayList.add(giftCell2);
		giftCellArrayList.add(giftCell3);
		giftCellArrayList.add(giftCell4);
		return giftCellArrayList;
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.gift_row, this);

		lightImageView = (ImageView) findViewById(R.id.lightImageView);
		clapboardImageView = (ImageView) findViewById(R.id.clapboardImageView);
		shadowImageView = (ImageView) findViewById(R.id.shadowImageView);
		
		giftCell1 = (GiftCell) findViewById(R.id.giftCell1);
		giftCell2 = (GiftCell) findViewById(R.id.giftCell2);
		giftCell3 = (GiftCell) findViewById(R.id.giftCell3);
		giftCell4 = (GiftCell) findViewById(R.id.giftCell4);
	}

}
