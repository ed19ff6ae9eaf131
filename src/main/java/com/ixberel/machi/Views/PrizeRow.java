/*
 * Shows one redeemable prize: its name, its price in points, its image and an exchange button.
 * reloadUI binds a PrizeObject; the image view's tag caches the picture URL so a reused row loads
 * the image only when the URL changes. The button text marks a prize with nothing left. The button
 * and info label are public and no click handling is set here, so callers attach their own.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.PrizeObject;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PrizeRow extends RelativeLayout {

	private TextView nameTextView;
	private TextView priceTextView;
	public TextView showInfoTextView;
	private MyImageView prizeImageView;
	public Button exchangeButton;
	public PrizeObject prizeObject;
	
	public PrizeRow(Context context) {
		super(context);
		
		init();
	}

	public PrizeRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PrizeRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Every constructor calls this, so the views are ready before reloadUI.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.prize_row, this);
		
		nameTextView = (TextView)findViewById(R.id.nameTextView);
		priceTextView = (TextView)findViewById(R.id.priceTextView);
		showInfoTextView = (TextView)findViewById(R.id.showInfoTextView);
		prizeImageView = (MyImageView)findViewById(R.id.prizeImageView);
		exchangeButton = (Button)findViewById(R.id.exchangeButton);
		
		prizeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// This row sets makeItPrizeSize, where the post and liker rows set makeItSquare.
		prizeImageView.makeItPrizeSize = true;
	}
	
	/**
	 * p must be non-null, with a non-null pictureUrl. The price is shown as the price value, a
	 * space and the point label.
	 */
	public void reloadUI(final PrizeObject p) {
		prizeObject = p;
		nameTextView.setText(prizeObject.name);
		priceTextView.setText(prizeObject.price + " " + getResources().getString(R.string.short_machi_point));
		
		String imageViewTag = "";
		// A null tag or a non-String tag ends up as "", which forces the image to reload.
		try {
			imageViewTag = (String)prizeImageView.getTag();
			
			if (imageViewTag == null)
			{
				imageViewTag = "";
			}
		} catch (Exception e) {
		}
		
		// Unlike the other rows, the cache key is the picture URL itself, which is also the full
		// address passed to the loader with no host prefix.
		if (imageViewTag.equals(prizeObject.pictureUrl) == false)
		{
			prizeImageView.setTag(prizeObject.pictureUrl);
		
			if (!prizeObject.pictureUrl.equals(""))
			{
				ImageLoader.getInstance().displayImage(prizeObject.pictureUrl, prizeImageView, Singleton.postImageOptions);
			}
			else
			{
				// Resource ID 0 clears the image, so an empty URL shows nothing instead of the
				// last prize's picture.
				prizeImageView.setImageResource(0);
			}
		}
		
		// Only exactly 0 shows the expired text. Any other value, negative ones included, shows
		// the exchange label.
		if(p.remaining == 0) {
		    exchangeButton.setText(R.string.prize_expire);
		} else {
		    exchangeButton.setText(R.string.exchange);
		}
		
	}
	
	

}
