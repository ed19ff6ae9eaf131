/*
 * Holds the app's in-memory post and comment data. Four feeds, chosen by the strings hot,
 * interested, self and user, each keep an ordered list of post IDs plus a no-more flag. The
 * PostObject and CommentObject instances are looked up by ID in two maps shared by all feeds, so
 * one post can sit in several feeds. A post's comments are an ID list on its PostObject with a
 * running commentCount. Any other type string matches no feed: getPostObject by type returns null,
 * and the no-more and empty checks return true.
 */
package com.ixberel.machi;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PostDataObject {
	
	public ArrayList<String> hotPosts = new ArrayList<String>();
	public ArrayList<String> interestedPosts = new ArrayList<String>();
	public ArrayList<String> myPosts = new ArrayList<String>();
	public ArrayList<String> myPostComments = new ArrayList<String>();
	public ArrayList<String> userPosts = new ArrayList<String>();

	public ArrayList<String> postLikes = new ArrayList<String>();
	
	
	public boolean noMoreHotPost = false;
	public boolean noMoreInterestedPosts = false;
	public boolean noMoreMyPosts = false;
	public boolean noMoreUserPosts = false;
	
	/**
	 * Maps each post ID to its object; feeds hold only IDs and resolve them here.
	 */
	public HashMap<String, PostObject> postObjectDict = new HashMap<String, PostObject>();
	public HashMap<String, CommentObject> commentObjectDict = new HashMap<String, CommentObject>();
	
	public PostObject getPostObject(String postID) {
		if( postObjectDict.containsKey(postID) ) {
			return postObjectDict.get(postID);
		} else {
			return null;
		}
	}
	
	/**
	 * Picks the feed list by type and resolves the ID at the given index; an unknown type or an
	 * index past the end gives null.
	 */
	public PostObject getPostObject(String type, int index) {
		
		ArrayList<String> array = new ArrayList<String>();
		
		if( type.equals("hot") ) {
			array = hotPosts;
		} else if( type.equals("interested") ) {
			array = interestedPosts;
		} else if( type.equals("self") ) {
			array = myPosts;
		} else if( type.equals("user") ) {
			array = userPosts;
		} else {
			return null;
		}
		
		if( index < array.size() ) {
			return getPostObject(array.get(index));
		} else {
			return null;
		}
	}
	
	public CommentObject getCommentObject(String commentID) {
		if( commentObjectDict.containsKey(commentID) ) {
			return commentObjectDict.get(commentID);
		} else {
			return null;
		}
	}
	
	/**
	 * True only when the post is cached and its isLiked field is exactly 1.
	 */
	public boolean isLiked(String postID) {
		
		if( postObjectDict.containsKey(postID) ) {
			if( postObjectDict.get(postID).isLiked == 1 ) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}		
	}
	
	/**
	 * Does nothing when the post is not cached. Otherwise the comment is stored by ID, its ID goes
	 * to the head or tail of the post's list, and commentCount goes up by one, so 3 becomes 4.
	 */
	public void addComment(String postID, CommentObject commentObject, boolean addFront) {
		
		if( postObjectDict.containsKey(postID) ) {
			
			String commentID = commentObject.commentID;
			
			PostObject postObject = postObjectDict.get(postID);
			commentObjectDict.put(commentObject.commentID, commentObject);
	
			if( addFront ) {
				postObject.comments.add(0, commentID);
			} else {
				postObject.comments.add(commentID);
			}
			
			postObject.commentCount += 1;
		}
	}
	
	/**
	 * The post is stored in the map under its ID for any type, replacing an earlier object with
	 * the same ID, and its ID goes to the head or tail of the matching feed. No check stops an ID
	 * from appearing twice in a feed, and an unknown type adds it to no feed.
	 */
	public void addPost(PostObject post, String type, boolean addFront) {
		
		String postID = post.postID;
		postObjectDict.put(postID, post);
		
		if( type.equals("hot") ) {
			
			if( addFront ) {
				hotPosts.add(0, postID);
			} else {
				hotPosts.add(postID);
			}
		} else if( type.equals("interested") ) {
			if( addFront ) {
				interestedPosts.add(0, postID);
			} else {
				interestedPosts.add(postID);
			}
		} else if( type.equals("self") ) {
			if( addFront ) {
				myPosts.add(0, postID);
			} else {
				myPosts.add(postID);
			}
		} else if( type.equals("user") ) {
			if( addFront ) {
				userPosts.add(0, postID);
			} else {
				userPosts.add(postID);
			}
		}
	}
	
	/**
	 * Removes the ID from every feed and rebuilds myPostComments without comments that point to
	 * this post. It saves the new size as MY_POST_COMMENT_COUNT before dropping the post from the
	 * map; the comment objects stay in commentObjectDict.
	 */
	public void deletePost(String postID) {
		hotPosts.remove(postID);
		interestedPosts.remove(postID);
		myPosts.remove(postID);
		userPosts.remove(postID);
		
		ArrayList<String> newMyPostComments = new ArrayList<String>();
		for( String commentID : myPostComments ) {
			
			CommentObject c = getCommentObject(commentID);
			if( !TextUtils.equals(c.postID, postID) ) {
				newMyPostComments.add(commentID);
			}
		}
		myPostComments = newMyPostComments;
		Singleton.preferenceEditor.putInt("MY_POST_COMMENT_COUNT", myPostComments.size());
		Singleton.preferenceEditor.commit();
		
		postObjectDict.remove(postID);
	}
	
	/**
	 * Empties one feed and resets its no-more flag so loading can start again; the post objects
	 * stay in the map.
	 */
	public void clearPosts(String type) {
		if( type.equals("hot") ) {
			hotPosts.clear();
			noMoreHotPost = false;
		} else if( type.equals("interested") ) {
			interestedPosts.clear();
			noMoreInterestedPosts = false;
		} else if( type.equals("self") ) {
			myPosts.clear();
			noMoreMyPosts = false;
		} else if( type.equals("user") ) {
			userPosts.clear();
			noMoreUserPosts = false;
		}
	}
	
	/**
	 * Zeros the count along with the list so the two stay consistent.
	 */
	public void clearComments(String postID) {
		PostObject postObject = getPostObject(postID);
		if( postObject != null ) {
			postObject.commentCount = 0;
			postObject.comments.clear();
		}
	}
	
	public void clearMyPostComments() {
		myPostComments.clear();
	}
	
	/**
	 * Returns the timestamp of the feed's last post. It returns 2000000000 when the feed is empty,
	 * the type is unknown, or the last ID has no cached object.
	 */
	public int getPostsLastTimestamp(String type) {
		
		ArrayList<String> postArray = new ArrayList<String>();
		
		if( type.equals("hot") ) {
			postArray = hotPosts;
		} else if( type.equals("interested") ) {
			postArray = interestedPosts;
		} else if( type.equals("self") ) {
			postArray = myPosts;
		} else if( type.equals("user") ) {
			postArray = userPosts;
		}
		
		if( postArray.size() == 0 ) {
			return 2000000000;
		} else {
			PostObject lastPost = getPostObject(postArray.get(postArray.size() - 1));
			
			if( lastPost != null ) {
				return lastPost.timestamp;
			} else {
				return 2000000000;
			}
		}
	}
	
	/**
	 * Unknown types report true.
	 */
	public boolean noMorePost(String type) {
		
		if( type.equals("hot") ) {
			return noMoreHotPost;
		} else if( type.equals("interested") ) {
			return noMoreInterestedPosts;
		} else if( type.equals("self") ) {
			return noMoreMyPosts;
		} else if( type.equals("user") ) {
			return noMoreUserPosts;
		}
		
		return true;
	}
	
	/**
	 * True when the feed has no IDs, and for any unknown type.
	 */
	public boolean noPost(String type) {
		if( type.equals("hot") ) {
			return hotPosts.size()==0;
		} else if( type.equals("interested") ) {
			return interestedPosts.size()==0;
		} else if( type.equals("self") ) {
			return myPosts.size()==0;
		} else if( type.equals("user") ) {
			return userPosts.size()==0;
		}
		
		return true;
	}
}
