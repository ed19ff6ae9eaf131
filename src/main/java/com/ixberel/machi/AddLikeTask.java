/*
 * Queued Runnable that appends one user ID to the shared Singleton.postDataObject.postLikes
 * collection.
 */
package com.ixberel.machi;

class AddLikeTask implements Runnable {

	private final String userID;

	AddLikeTask(String userID) {

		this.userID = userID;

	}

        @Override
	public void run() {

		Singleton.postDataObject.postLikes.add(userID);

	}

}
