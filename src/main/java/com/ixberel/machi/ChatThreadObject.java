/*
 * Summary of one chat thread: the partner's ID, an unread badge count and the latest message.
 * updateMsgAndAddBadge replaces the message and can raise the badge by one.
 */
package com.ixberel.machi;

public class ChatThreadObject {
	public String userID = "";
	public int badge = 0;
	public MessageObject messageObject;
	
	public ChatThreadObject(String talktoUserID, int setBadge, MessageObject setMessageObject){
		userID = talktoUserID;
		badge = setBadge;
		messageObject = setMessageObject;
	}
	
	public void updateMsgAndAddBadge(Boolean needAddBadge, MessageObject setMessageObject){
		if (needAddBadge){
			badge ++;
		}
		messageObject = setMessageObject;
	}
	

}
