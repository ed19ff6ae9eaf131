/*
 * Data holder for one comment on a post, with its author and timestamp.
 */
package com.ixberel.machi;

public class CommentObject {
	public String postID = "";
	public String comment = "";
	public UserObject userObject = null;
	public int timestamp = 0;
	public String commentID = "";
}
