/*
 * Chat row for a text message. It sizes the text from the FONT_SIZE preference, shows the
 * emoji-parsed text and hides the image. A long press copies the raw text to the clipboard and
 * shows a toast through the chat activity; a plain tap does nothing.
 */
package com.ixberel.machi.Views;

import android.content.ClipData;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.ixberel.machi.ChatActivity;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;

public class TextMessageRow extends MessageRow {

    /**
     * Read once when the row is created. 300 maps to 12 sp, 200 (the default) to 16 sp and 100 to
     * 20 sp; any other value keeps the current text size.
     */
    int fontSize = Singleton.preferences.getInt("FONT_SIZE", 200);

    public TextMessageRow(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
    }

    @Override
    protected void reloadContent() {

        if (fontSize == 300) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (fontSize == 200) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else if (fontSize == 100) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        contentTextView.setText(Singleton.parseEmojiText(messageObject.content, 1));
        contentImageView.setVisibility(View.GONE);

        messageContainer.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                int sdk = android.os.Build.VERSION.SDK_INT;

                // The unparsed message content is copied, not the emoji-rendered text.
                String text = messageObject.content;

                // Before Honeycomb only the older text clipboard exists; later versions place a
                // plain-text ClipData labelled text.
                if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getContext().getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", text);
                    clipboard.setPrimaryClip(clip);
                }

                // If the weakly held activity is gone, the text is still copied but no toast
                // appears.
                ChatActivity chatActivity = weakChatActivityRef.get();
                if (chatActivity != null) {
                    chatActivity.showToast(getResources().getString(R.string.text_copied), R.drawable.happy);
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

    }
}
