/*
 * Chat input bar made of an EditText plus sticker, gift, audio and send buttons, all wired to a
 * ChatActivity. Each edit passes through two text watchers in the order they were added. The first
 * resizes the bar, saves a per-user draft, sends when a newline appears and send-with-return is
 * on, and swaps the send and audio buttons. The second re-parses emoji after multi-character
 * insertions. setChatActivity must be called before any edit or click, because those paths
 * dereference chatActivity.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ixberel.machi.ChatActivity;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;

public class MessageInputView extends RelativeLayout {

	public ImageButton showStickerImageButton;
	private ImageButton giftSelectionButton;
	private ImageButton audioButton;
	private ImageButton sendButton;

	public EditText messageEditText;

	private ChatActivity chatActivity;

	/**
	 * Read from preferences once per view. The value 1, which is also the default when the key is
	 * unset, makes a typed newline send the message.
	 */
	private int sendWithReturnKey;

	// Set when a multi-character insertion may contain emoji that need parsing
	private boolean needParseEmoji = false;

	/**
	 * Flags insertions of two or more characters that replace nothing, such as a paste, and
	 * rewrites the whole text with parsed emoji spans.
	 */
	private TextWatcher parseEmojiTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			if (count >= 2 && before == 0) {

				needParseEmoji = true;

			} else {

				needParseEmoji = false;

			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			if (needParseEmoji) {
				try {

					String text = messageEditText.getText().toString();

					// Detaching first stops setText from re-entering this watcher; the first
					// watcher still runs on the rewritten text. The cursor position is restored
					// afterwards.
					messageEditText.removeTextChangedListener(parseEmojiTextWatcher);
					int inputPosition = messageEditText.getSelectionStart();

					SpannableStringBuilder spannableString = Singleton.parseEmojiText(text, 1);

					messageEditText.setText(spannableString);
					messageEditText.setSelection(inputPosition);

					messageEditText.addTextChangedListener(parseEmojiTextWatcher);

					needParseEmoji = false;

				} catch (Exception e) {

				}
			}

		}
	};

	public MessageInputView(Context context) {
		super(context);
		initViews();
	}

	public MessageInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public MessageInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public void initViews() {

		sendWithReturnKey = Singleton.preferences.getInt("SEND_WITH_RETURN_KEY", 1);

		inflate(getContext(), R.layout.message_input, this);

		showStickerImageButton = (ImageButton) findViewById(R.id.showStickerImageButton);
		giftSelectionButton = (ImageButton) findViewById(R.id.giftSelectionButton);
		audioButton = (ImageButton) findViewById(R.id.audioButton);
		messageEditText = (EditText) findViewById(R.id.messageEditText);
		sendButton = (ImageButton) findViewById(R.id.sendButton);

		messageEditText.setSingleLine(false);

		messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				reloadSize();
				saveText();

				String content = messageEditText.getText().toString();

				// The return key inserts "\n". sendTextMessage then clears the text or deletes the
				// newline, which fires this watcher again, so the same newline does not cause a
				// repeat send.
				if (sendWithReturnKey == 1 && content.contains("\n")) {

					sendTextMessage();

				}

				reloadUI();

			}
		});

		messageEditText.addTextChangedListener(parseEmojiTextWatcher);

		audioButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!chatActivity.canSendTextMessage()) {
					chatActivity.showPurchaseDialog();
				} else {
					chatActivity.setDisplayMode(ChatActivity.AUDIO_MODE);
				}

			}
		});

		showStickerImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				chatActivity.setDisplayMode(ChatActivity.STICKER_MODE);

			}
		});

		giftSelectionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				chatActivity.startGiftPickerActivity();

			}
		});

		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendTextMessage();
			}
		});

	}

	public void reloadUI() {

		String content = messageEditText.getText().toString();

		if (content.length() > 0) {
			sendButton.setVisibility(View.VISIBLE);
			audioButton.setVisibility(View.GONE);
		} else {
			sendButton.setVisibility(View.GONE);
			audioButton.setVisibility(View.VISIBLE);
		}

	}

	public void reloadSize() {

		// Clamps the line count to 1–4. With a 40 px line height, six lines give 4 × 40 = 160 px
		// plus dpToPixel(20), so the bar stops growing after four lines.
		int lineCount = Math.max(1, messageEditText.getLineCount());
		lineCount = Math.min(4, lineCount);
		int height = lineCount * messageEditText.getLineHeight();

		if (lineCount == 1) {

			getLayoutParams().height = height + Singleton.dpToPixel(20);

		} else {

			getLayoutParams().height = height + Singleton.dpToPixel(20);

		}

	}

	private void sendTextMessage() {

		// Whitespace-only text is cleared instead of sent, which also removes any newline that
		// triggered the send.
		if (messageEditText.getText().toString().trim().isEmpty()) {

			messageEditText.getText().clear();
			return;

		} else {
			if (!chatActivity.canSendTextMessage()) {
				// The return key's newline is taken out again, or each later keystroke would try
				// to send once more.
				int newline = messageEditText.getText().toString().indexOf('\n');
				if (newline >= 0) {
					messageEditText.getText().delete(newline, newline + 1);
				}
				chatActivity.showPurchaseDialog();
			} else {

				// Trimming drops the return-key newline from the sent message.
				chatActivity.insertMessage("text", messageEditText.getText().toString().trim());

				messageEditText.getText().clear();

			}
		}

	}

	public void hideKeyboard() {

		messageEditText.clearFocus();

		chatActivity.hideKeyboard();

	}

	public int getInputEditTextLineHeight() {

		return messageEditText.getLineHeight();

	}

	public void setChatActivity(ChatActivity chatActivity) {

		this.chatActivity = chatActivity;

	}

	public void loadPreviousText() {

		// Drafts are stored under chatActivity.userID plus "_MESSAGE". setText runs both watchers,
		// which refreshes the size, the buttons and the saved draft.
		String text = Singleton.preferences.getString(chatActivity.userID + "_MESSAGE", "");
		SpannableStringBuilder parsedText = Singleton.parseEmojiText(text, 1);
		messageEditText.setText(parsedText);
		messageEditText.setSelection(messageEditText.getText().length());

	}

	public void saveText() {

		Singleton.preferenceEditor.putString(chatActivity.userID + "_MESSAGE",
				messageEditText.getText().toString());
		Singleton.preferenceEditor.commit();

	}

	/**
	 * Replaces the current selection with the emoji and re-parses the whole text. With "ab", the
	 * cursor at 1 and a two-character emoji, the result is a, emoji, b, and the cursor lands at 1
	 * + 2 = 3. The emoji watcher is detached during setText so the text is not parsed twice.
	 */
	public void addEmoji(String emoji) {
		int inputPositionStart = messageEditText.getSelectionStart();
		int inputPositionEnd = messageEditText.getSelectionEnd();

		String text = messageEditText.getText().toString();

		String newText = text.substring(0, inputPositionStart) + emoji + text.substring(inputPositionEnd);
		messageEditText.removeTextChangedListener(parseEmojiTextWatcher);
		SpannableStringBuilder spannableString = Singleton.parseEmojiText(newText, 1);

		messageEditText.setText(spannableString);
		messageEditText.setSelection(inputPositionStart + emoji.length());
		messageEditText.addTextChangedListener(parseEmojiTextWatcher);
	}

}
