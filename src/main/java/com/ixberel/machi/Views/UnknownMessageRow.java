/*
 * Chat row for a message type this view cannot display. It shows a fixed question-mark image in a
 * square, and a tap asks the chat activity to show its download-new-version dialog.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.view.View;

import com.ixberel.machi.ChatActivity;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;

public class UnknownMessageRow extends MessageRow {

    /**
     * Square side in pixels, from Singleton.dpToPixel(100).
     */
    int IMAGE_WIDTH = Singleton.dpToPixel(100);

    public UnknownMessageRow(Context context) {
        super(context);

    }

    @Override
    protected void onClick() {
        ChatActivity chatActivity = weakChatActivityRef.get();
        if (chatActivity != null) {
            chatActivity.showDownloadNewVersionDialog();
        }
    }

    protected void reloadContent() {
        // Shows the image and hides the text, the reverse of a text row.
        contentImageView.setVisibility(View.VISIBLE);
        contentTextView.setVisibility(View.GONE);
        contentImageView.getLayoutParams().width = IMAGE_WIDTH;
        contentImageView.getLayoutParams().height = IMAGE_WIDTH;
        contentImageView.setImageResource(R.drawable.icon_sys_questionmark);
    }

}
