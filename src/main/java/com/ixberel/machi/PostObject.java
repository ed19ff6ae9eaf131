/*
 * Holds post data shared across screens; comments holds comment IDs, which are resolved through
 * the shared store.
 */
package com.ixberel.machi;

import java.util.ArrayList;

public class PostObject {
	public String postID = "";
	public String message = "";
	public String postPicture = "";
	public UserObject userObject = null;
	public int timestamp = 0;
	public int likeCount = 0;
	public int commentCount = 0;
	public int isLiked = 0;
	public boolean hasMoreComments = true;
	public ArrayList<String> comments = new ArrayList<String>();
}
