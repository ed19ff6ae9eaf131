/*
 * Holds one post news item's fields; timestamp is used as the paging cursor.
 */
package com.ixberel.machi;

public class PostNewsObject {
	public String postID = "";
	public String type = "" ;
	public String message = "";
	public int timestamp = 0;
	public UserObject userObject = null;
}
