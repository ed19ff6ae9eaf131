/*
 * Shows a locked message as a bold pink prompt from a string resource instead of its content,
 * hides the image view, and ignores taps.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.ixberel.machi.MessageObject;
import com.ixberel.machi.R;

public class LockedMessageRow extends MessageRow {

	public LockedMessageRow(Context context) {
		super(context);
	}

	/**
	 * Adds nothing to the inherited reload and only delegates to it.
	 */
	@Override
	public void reloadCellWithMessageObject(MessageObject messageObject, String prompt, String senderPic) {
		super.reloadCellWithMessageObject(messageObject, prompt, senderPic);
	}

	@Override
	protected void onClick() {
	}

	@Override
	protected void reloadContent() {

		contentTextView.setTypeface(null, Typeface.BOLD);
		contentTextView.setTextColor(getResources().getColor(R.color.pink_text_color));
		contentTextView.setText(getResources().getString(R.string.see_what_he_said));
		contentImageView.setVisibility(View.GONE);

	}

}
