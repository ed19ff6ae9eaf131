/*
 * Fills a chat row for a gift message. The message content selects both the gift image to load and
 * the Singleton.giftObjectDict entry whose name and price form the caption.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.view.View;

import com.ixberel.machi.GiftObject;
import com.ixberel.machi.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GiftMessageRow extends MessageRow {

	int IMAGE_WIDTH = Singleton.dpToPixel(100);
	
	public GiftMessageRow(Context context) {
		super(context);
	}

	@Override
	protected void onClick() {}

	@Override
	protected void reloadContent() {

		contentTextView.setVisibility(View.VISIBLE);
		contentImageView.setVisibility(View.VISIBLE);
		contentImageView.getLayoutParams().width = IMAGE_WIDTH;
		contentImageView.getLayoutParams().height = IMAGE_WIDTH;

		String url = "http://gifts.example/" + messageObject.content + ".png";
		
		// The last URL loaded is stored as the image view's tag, so a reused row showing the same
		// gift skips the reload. A missing or non-String tag counts as empty and forces a load.
		String oldUrl = "";
		try {
			oldUrl = (String) contentImageView.getTag();
			if (oldUrl == null) {
				oldUrl = "";
			}
		} catch (Exception e) {}

		if (!oldUrl.equals(url)) {

			contentImageView.setTag(url);

			if (!url.equals("")) {

				ImageLoader.getInstance().displayImage(url, contentImageView, Singleton.giftDisplayImageOptions);
			}

		}

		// A gift missing from the dictionary leaves giftObject null, the field access throws, and
		// the caption falls back to question marks. A gift priced 10 shows its name, then "+10MP".
		try {
			GiftObject giftObject  = Singleton.giftObjectDict.get(messageObject.content);
			contentTextView.setText(giftObject.name + "\n+" + giftObject.price + "MP");
		} catch (Exception e) {
			contentTextView.setText("???" + "\n+" + "???MP");
		}

	}

}
