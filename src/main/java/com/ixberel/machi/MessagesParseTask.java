/*
 * Stores a batch of fetched messages and rebuilds the affected chat threads inside one transaction
 * on the given database. Each message is written to the Message table and folded into a
 * per-partner ChatThreadObject. Every touched thread is then saved through
 * dbManager.updateChatThread. On success it persists the highest timestamp seen and queues
 * MessagesSuccessTask with the message count and the latest incoming sender; any exception queues
 * MessagesFailureTask instead.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class MessagesParseTask implements Runnable {

		private final int currentMaxMessageTimestamp;
		private final SQLiteDatabase db;
		private final String response;
		private final String myUserID;
		private final ConnectionService.RequestDelegate callback;

		MessagesParseTask(int currentMaxMessageTimestamp,
				SQLiteDatabase db, String response, String myUserID,
				ConnectionService.RequestDelegate callback) {
			this.currentMaxMessageTimestamp = currentMaxMessageTimestamp;
			this.db = db;
			this.response = response;
			this.myUserID = myUserID;
			this.callback = callback;
		}

                @Override
		public void run() {

			int newMaxMessageTimestamp = currentMaxMessageTimestamp;
			// Keyed by the other party's user ID, so every message with one partner in this batch
			// lands in a single thread.
			final HashMap<String, ChatThreadObject> updatedChatThreadHashMap = new HashMap<String, ChatThreadObject>();

			try {
				db.beginTransaction();

				final JSONArray messageArray = new JSONArray(response);
				final int numberOfMessages = messageArray.length();

				for (int i = 0; i < messageArray.length(); i++) {

					String fromUserID;
					final JSONObject messageJsonObject = messageArray.getJSONObject(i);

					final String messageID = messageJsonObject.getString("messageID");
					final String senderUserID = messageJsonObject.getString("sender");
					final String receiverUserID = messageJsonObject.getString("receiver");
					final String type = messageJsonObject.getString("type");
					final String content = messageJsonObject.getString("content");
					final int timestamp = messageJsonObject.getInt("timestamp");
					final int isRead = messageJsonObject.getInt("isRead");

					final MessageObject myMessageObject = new MessageObject();
					myMessageObject.initMessageObject(messageID, content, type,
							senderUserID, receiverUserID,
							1,
							1, isRead,
							timestamp);

					if (!senderUserID.equals(myUserID)) {
						fromUserID = senderUserID;

					} else {
						fromUserID = receiverUserID;

					}

					ChatThreadObject newChatThreadObject;

					if (!updatedChatThreadHashMap.containsKey(fromUserID)) {

						// A new thread starts with a badge count of 1 only for an incoming message
						// whose isRead is not 1; my own messages and read messages start at 0.
						if (!senderUserID.equals(myUserID)
								&& (isRead != 1)) {

							newChatThreadObject = new ChatThreadObject(fromUserID,
									1,
									myMessageObject);

						} else {

							newChatThreadObject = new ChatThreadObject(fromUserID,
									0,
									myMessageObject);

						}

						updatedChatThreadHashMap
								.put(fromUserID, newChatThreadObject);

					} else {

						// Later messages for the same partner update the existing thread, passing
						// true under the same incoming-and-unread test.
						if (!senderUserID.equals(myUserID)
								&& (isRead != 1)) {

							updatedChatThreadHashMap.get(fromUserID)
									.updateMsgAndAddBadge(true, myMessageObject);

						} else {

							updatedChatThreadHashMap.get(fromUserID)
									.updateMsgAndAddBadge(false, myMessageObject);

						}

					}

					// Example: a starting max of 100 and timestamps 90 then 150 leave 150.
					newMaxMessageTimestamp = Math.max(newMaxMessageTimestamp,
							timestamp);

					// REPLACE inserts the row or replaces one conflicting on a unique constraint;
					// fetched messages always store isSent and isUploaded as 1.
					db.execSQL(
							"REPLACE INTO Message (content, type, sender, "
									+ "receiver, messageID, isSent, isUploaded, isRead, timestamp) VALUES (?,?,?,?,?,?,?,?,?)",
							new Object[] { content, type, senderUserID,
									receiverUserID, messageID,
									1,
									1, isRead,
									timestamp });
				}

				// update chat thread objects
				for (Map.Entry<String, ChatThreadObject> chatThreadEntry : updatedChatThreadHashMap
						.entrySet()) {

					Singleton.dbManager.updateChatThread(chatThreadEntry
							.getValue());

				}

				db.setTransactionSuccessful();

				// Written only after the database work is marked successful, so a parse or SQL
				// error leaves the stored timestamp unchanged.
				Singleton.preferenceEditor.putInt(
						"FETCH_MESSAGE_MAX_TIMESTAMP",
						newMaxMessageTimestamp);
				Singleton.preferenceEditor.commit();

				// Find the sender of the latest message not sent by me
				String lastMessageSenderID = "";
				// Scans backwards for the newest sender other than me; senders B then A, with me
				// as A, give B, and a batch sent only by me ends on my own ID.
				for (int i = messageArray.length() - 1; i >= 0; i--) {

					final JSONObject messageJsonObject = messageArray.getJSONObject(i);

					lastMessageSenderID = messageJsonObject.getString("sender");
					if (!lastMessageSenderID.equals(myUserID)) {
						break;
					}

				}

				final HashMap<String, Object> output = new HashMap<String, Object>();
				output.put("COUNT", numberOfMessages);
				output.put("LAST_MESSAGE_SENDER_ID", lastMessageSenderID);
				Singleton.handler.post(new MessagesSuccessTask(callback, output));

			} 
			catch (Exception ex) {
				Singleton.log("GET MESSAGE EXCEPTION: " + ex.toString());
				Singleton.handler.post(new MessagesFailureTask(callback));
			}
			finally {
				db.endTransaction();
			}
		}
	}
