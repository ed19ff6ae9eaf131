/*
 * Owns the app's single SQLite connection, kept in a static field shared by every instance. The
 * constructor closes and reopens it, and getDataBase creates the four tables and their indexes
 * when none of them exist. The other methods read and write messages and per-user chat threads,
 * and the two static helpers turn cursor rows into MessageObject and ChatThreadObject. A thread
 * row points at its latest message through messageID, and its badge counts that user's unread
 * messages. Most write methods log or swallow exceptions instead of throwing them.
 */
package com.ixberel.machi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

public class DatabaseManager {

	/**
	 * Shared by all instances; null means closed or never opened, and the next getDataBase call
	 * reopens the file.
	 */
	public static SQLiteDatabase database = null;

	/**
	 * Each new manager closes the shared connection and opens a fresh one. Because the field is
	 * static, older managers switch to the new connection too.
	 */
	public DatabaseManager() {
		if (database != null) {
			database.close();
			// a closed database must be reopened by getDataBase()
			database = null;
		}

		getDataBase();
	}

	/**
	 * Opens the file only when the handle is null, then makes sure the schema exists. Returns null
	 * after logging if opening or the table check throws.
	 */
	public SQLiteDatabase getDataBase() {

		try {

			if (database == null) {

				database = SQLiteDatabase.openOrCreateDatabase("/data/data/com.ixberel.machi/machi.db", null);


				Singleton.log("OPEN OR CREATE NEW .DB FILE!");
			}


			//create tables
			int tableCounter=0;
			// Counts how many of the four tables already exist. Creation runs only when the count
			// is 0, so a file holding two of the four tables is left unchanged.
			Cursor c1 = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('User','Message','ChatThread','PendingMessage')", null);
			c1.moveToFirst();
			tableCounter=c1.getInt(0);
			if(tableCounter==0)//check table exist?
			{

				// Failures here are only logged, so the handle is still returned even if some
				// tables or indexes were not created.
				try{

					String createTableSql =  "";
					createTableSql = "CREATE TABLE IF NOT EXISTS `User` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`userID` TEXT NOT NULL DEFAULT '',`isHidden` INTEGER NOT NULL DEFAULT '0',`vipExpiration` INTEGER NOT NULL DEFAULT '0',`nickname` TEXT NOT NULL DEFAULT '',`picture` TEXT NOT NULL DEFAULT '',`city` TEXT NOT NULL DEFAULT '',`age` INTEGER NOT NULL DEFAULT '0',`gender` TEXT NOT NULL DEFAULT '',`constellation` TEXT NOT NULL DEFAULT '',`height` INTEGER NOT NULL DEFAULT '0',`weight` INTEGER NOT NULL DEFAULT '0',`isVerified` INTEGER NOT NULL DEFAULT '0',`isCelebrity` INTEGER NOT NULL DEFAULT '0',`intro` TEXT NOT NULL DEFAULT '',`interest` TEXT NOT NULL DEFAULT '',`job` TEXT NOT NULL DEFAULT '',`latitude` FLOAT NOT NULL DEFAULT '0',`longitude` FLOAT NOT NULL DEFAULT '0',`visitCount` INTEGER NOT NULL DEFAULT '0',`lastLogin` INTEGER NOT NULL DEFAULT '0',`followerCount` INTEGER NOT NULL DEFAULT '0',`bid` INTEGER NOT NULL DEFAULT '0');";
					database.execSQL(createTableSql);

					createTableSql = "CREATE TABLE IF NOT EXISTS `Message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`content` TEXT NOT NULL DEFAULT '',`type` TEXT NOT NULL DEFAULT '',`sender` INTEGER NOT NULL DEFAULT '0',`receiver` INTEGER NOT NULL DEFAULT '0',`messageID` TEXT NOT NULL DEFAULT '',`isSent` INTEGER NOT NULL DEFAULT '0',`isUploaded` INTEGER NOT NULL DEFAULT '0',`isRead` INTEGER NOT NULL DEFAULT '0',`timestamp` INTEGER NOT NULL DEFAULT '0');";
					database.execSQL(createTableSql);

					createTableSql = "CREATE TABLE IF NOT EXISTS `ChatThread` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`messageID` TEXT NOT NULL DEFAULT '',`userID` INTEGER NOT NULL DEFAULT '0',`badge` INTEGER NOT NULL DEFAULT '0');";
					database.execSQL(createTableSql);

					createTableSql = "CREATE TABLE IF NOT EXISTS `PendingMessage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`userID` INTEGER NOT NULL DEFAULT '0',`content` TEXT NOT NULL DEFAULT '');";
					database.execSQL(createTableSql);




					//create index
					for(int i=0;i<Constants.CREATE_INDEX_SQL_ARRAY.length;i++)
					{
						database.execSQL(Constants.CREATE_INDEX_SQL_ARRAY[i]);
					}

					Singleton.log("CREATE ALL TABLES");

				}catch(Exception e){

					Singleton.log("DATABASE INITIALIZATION EXCEPTION: " + e.toString());

				}

			}




			
			// Runs on every call. When User already has followerCount, as tables created above do,
			// the ALTER throws and the empty catch ignores it.
			try{
				String alterTableSql = "ALTER TABLE user ADD COLUMN followerCount INT DEFAULT 0;";
				database.execSQL(alterTableSql);
			}catch(Exception ex){ }


			c1.close();

			return database;
			
		} catch (Exception e) {

			Singleton.log("GET DATABASE EXCEPTION!");
			return null;

		}

	}

	/**
	 * The finally always resets the handle to null, even if the close or the delete fails, so the
	 * next getDataBase call starts from a new, empty file.
	 */
	public void dropDatabase(){
		try{
			if(database!=null)
			{
				database.close();
			}

			File dbFile = new File("/data/data/com.ixberel.machi/machi.db");

			dbFile.delete();

		}catch(Exception e) {
			Singleton.log("DELETE DATABASE EXCEPTION: " + e.toString());
		}
		finally{

			database = null;

		}
	}

	/**
	 * Both helpers pass straight to the shared handle, so they throw NullPointerException if it is
	 * null.
	 */
	public Cursor sendQuery(String sql, String[] selectionArgs) {

		return database.rawQuery(sql,selectionArgs);
	}

	public void sendExecSQL(String sql, Object[] selectionArgs) {

		database.execSQL(sql, selectionArgs);

	}
	/**
	 * Reads the current row's columns by name. With needSetHasRead true, the returned object is
	 * marked read without reading isRead; the stored row is not changed.
	 */
	public static MessageObject cursorToMessageObject(Cursor cursor, Boolean needSetHasRead){

		MessageObject m = new MessageObject();


		m.content=cursor.getString(cursor.getColumnIndex("content"));

		m.type=cursor.getString(cursor.getColumnIndex("type"));

		m.sender=cursor.getString(cursor.getColumnIndex("sender"));

		m.receiver=cursor.getString(cursor.getColumnIndex("receiver"));

		m.messageID=cursor.getString(cursor.getColumnIndex("messageID"));


		m.timestamp=cursor.getInt(cursor.getColumnIndex("timestamp"));


		if (needSetHasRead) {

			m.isRead = 1;

		}
		else {

			m.isRead=cursor.getInt(cursor.getColumnIndex("isRead"));

		}

		
		m.isSent=cursor.getInt(cursor.getColumnIndex("isSent"));

		m.isUploaded=cursor.getInt(cursor.getColumnIndex("isUploaded"));

		return m;
	}


	/**
	 * Expects a row that holds the Message columns plus userID and badge, as produced by the join
	 * in getChatThreads.
	 */
	public static ChatThreadObject cursorToChatThreadObject(Cursor cursor){

		MessageObject messageObject = cursorToMessageObject(cursor, false);

		return new ChatThreadObject(cursor.getString(cursor.getColumnIndex("userID")), cursor.getInt(cursor.getColumnIndex("badge")), messageObject);
	}





	public ArrayList<ChatThreadObject> getChatThreads(){

		ArrayList<ChatThreadObject> chatThreads=new ArrayList<ChatThreadObject>();

		try{

			// LEFT JOIN keeps threads whose message row is missing; their message columns are
			// null, and SQLite sorts null timestamps last under DESC.
			String queryString = "SELECT CT.userID, CT.badge, M.* FROM ChatThread CT LEFT JOIN Message M ON CT.messageID=M.messageID ORDER BY M.timestamp DESC";

			Cursor c = sendQuery(queryString, null);

			if (c.getCount() > 0) {

				c.moveToFirst();

				while (!c.isAfterLast()) {

					ChatThreadObject chatThreadObject = cursorToChatThreadObject (c);
					chatThreads.add(chatThreadObject);

					c.moveToNext();

				}

			}

			c.close();

		}catch(Exception e){
		}
		
		// If the query throws, the threads collected so far are returned, possibly an empty list.
		return chatThreads;
	}

	/**
	 * Returns every message to or from the given user, oldest first, each marked read only in the
	 * returned objects.
	 */
	public ArrayList<MessageObject> getAllChatMessages(String otherSideUserID) {

		Cursor cursor = sendQuery("SELECT * FROM Message WHERE sender=? OR receiver=? ORDER BY timestamp ASC", new String[]{otherSideUserID,otherSideUserID});

		ArrayList<MessageObject> newChatMessages = new ArrayList<MessageObject>();

		int count = cursor.getCount();

		cursor.moveToFirst();

		if(count>0)
		{

			while(!cursor.isAfterLast()){


				MessageObject messageObject = cursorToMessageObject(cursor, true);
				newChatMessages.add(messageObject);

				cursor.moveToNext();

			}

		}
		cursor.close();

		return newChatMessages;
	}


	public int getChatTotalBadge() {

		int unreadMessageCount = 0;

		// Returns 0 without querying when the handle is null.
		if (database != null) {

			Cursor c = database.rawQuery("SELECT SUM(badge) FROM ChatThread", null);

			c.moveToFirst();

			unreadMessageCount = c.getInt(0);

			c.close();

			Singleton.log("dbManager: getChatTotalBadge:" + unreadMessageCount);

		}

		return unreadMessageCount;

	}




	/**
	 * Stores an outgoing message from the current user and points the receiver's thread at it.
	 * Because the return sits in finally, the generated messageID is returned even when the insert
	 * throws; the exception is only logged.
	 */
	public String insertMessage(String receiverUserID, String type, String content) {

		String myUserID = Singleton.myUserID();

		String messageID = Singleton.getUUID();

		try {

			boolean isMultimedia = Singleton.isMultiMedia(type);

			int isUploaded;

			// Media messages start as not uploaded (0), and text messages count as already
			// uploaded (1).
			if (isMultimedia) isUploaded = 0;			// media type

			else isUploaded = 1;						// text types

			int isSent = 0;

			int isRead = 0;

			int timestamp = 2000000000;


			database.execSQL("INSERT INTO Message (sender,receiver,content,type,timestamp,isSent,isUploaded,isRead,messageID) VALUES (?,?,?,?,?,?,?,?,?)", new Object[]{myUserID, receiverUserID, content, type, timestamp, isSent, isUploaded, isRead, messageID});


			// new message's parameters

			MessageObject messageObject = new MessageObject();

			ChatThreadObject chatThreadObject = null;

			// The badge of 1 travels in the thread object only; updatChatThreadForInsertMessage
			// writes just messageID and userID, so it is never stored.
			int tmpBadge = 1;
			
			messageObject.initMessageObject(messageID, content, type, myUserID, receiverUserID, isSent, isUploaded, isRead, timestamp);

			chatThreadObject = new ChatThreadObject(receiverUserID, tmpBadge, messageObject);

			// chat thread parameters

			updatChatThreadForInsertMessage(chatThreadObject);
			
			
		}catch(Exception e) {
			Singleton.log("INSERT MESSAGE EXCEPTION: " + e.toString());

		} finally{

			return messageID;

		}
		

	}



	//delete designated chat thread's chat message!
	public void deleteChatThread(final String targetUserID) {

		// Deletes the user's messages first, then the thread row that pointed at one of them.
		sendExecSQL("DELETE FROM Message WHERE sender=? OR receiver=?", new Object[] {targetUserID, targetUserID});
		
		
		sendExecSQL("DELETE FROM ChatThread WHERE userID=?", new Object[] {targetUserID});

	}


	/**
	 * Applies to every user: all messages become read and all badges drop to 0.
	 */
	public void readAllChatThread() {

		database.execSQL("UPDATE Message SET isRead=1");

		database.execSQL("UPDATE ChatThread SET badge=0");


	}

	
	public void clearAllChatThread() {

		database.execSQL("DELETE FROM Message");
		
		database.execSQL("DELETE FROM ChatThread");


	}




	/**
	 * Looks up the thread by userID. With exactly one row, the incoming badge is added to the
	 * stored one (stored 2 plus incoming 1 gives 3) and messageID moves to the new message. With
	 * no row, one is inserted; with several, the call is only logged. Exceptions are swallowed.
	 */
	public void updateChatThread(ChatThreadObject chatThreadObject) {
		try {

			String userID = chatThreadObject.userID;

			Cursor c = sendQuery("SELECT id, badge FROM ChatThread WHERE userID=?", new String[] {userID});


			if (c.getCount() == 1) {

				c.moveToFirst();

				int id = c.getInt(c.getColumnIndex("id"));

				int existBadge = c.getInt(c.getColumnIndex("badge"));

				int newbadge=existBadge+chatThreadObject.badge;

				sendExecSQL("UPDATE ChatThread SET messageID=?,badge=? WHERE id=?", new Object[]{chatThreadObject.messageObject.messageID, newbadge, id});


			}
			else if (c.getCount() == 0) {

				sendExecSQL("INSERT INTO ChatThread (messageID,userID,badge) VALUES (?,?,?)", new Object[]{chatThreadObject.messageObject.messageID, userID, chatThreadObject.badge});


			}
			else {

				Singleton.log("UPDATE CHAT THREAD ERROR!");

			}

			c.close();

		} catch (Exception e) {


		}

	}

	public void updatChatThreadForInsertMessage(ChatThreadObject chatThreadObject) {


		try {


			// Badge is not in the column list, so the inserted row always gets the column default
			// of 0. Whether an older row for the user is replaced depends on the unique indexes
			// from Constants.CREATE_INDEX_SQL_ARRAY.
			database.execSQL("REPLACE INTO ChatThread (messageID,userID) VALUES (?,?)", new Object[]{chatThreadObject.messageObject.messageID, chatThreadObject.userID});


		} catch (Exception e) {


		}

	}



	/**
	 * Threads are keyed by the other party's id, so the badge cleared is the sender's thread.
	 */
	public void updateMessageRead(String senderUserID, String receiverUserID) {


		try {

			database.execSQL("UPDATE Message SET isRead=1 WHERE sender=? AND receiver=?", new Object[]{senderUserID, receiverUserID});

			database.execSQL("UPDATE ChatThread SET badge=? WHERE userID=?", new Object[]{0, senderUserID});

		} catch (Exception e) {


		}

	}
}
