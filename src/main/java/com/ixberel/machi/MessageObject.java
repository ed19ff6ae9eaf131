/*
 * Holds one chat message in public fields: message, sender and receiver IDs, the content and its
 * type, int status flags and an int timestamp.
 */
package com.ixberel.machi;

public class MessageObject {
	public String messageID;
	public String content;
	public String type;

	public String sender;
	public String receiver;

	public int isSent;
	public int isUploaded;
	public int isRead;
	public int timestamp;

	/**
	 * Sets all nine fields in one call, storing each value as given with no checks.
	 */
	public void initMessageObject(String setMessageID, String setContent,
			String setType, String setSender, String setReceiver, int setIsSent, int setIsUploaded,
			int setIsRead, int setTimestamp) {
		this.messageID = setMessageID;
		this.content = setContent;
		this.type = setType;
		this.sender = setSender;
		this.receiver = setReceiver;
		this.isSent = setIsSent;
		this.isUploaded = setIsUploaded;
		this.isRead = setIsRead;
		this.timestamp = setTimestamp;
	}
}
