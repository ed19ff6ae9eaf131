/*
 * Queued Runnable that adds one parsed post to Singleton.postDataObject through addPost, keyed by
 * the feed mode it was fetched for.
 */
package com.ixberel.machi;

class AddPostTask implements Runnable {

		final private PostObject postObject;
		final private String mode;

		AddPostTask(PostObject postObject, String mode) {

			this.postObject = postObject;
			this.mode = mode;
		}

                @Override
		public void run() {
			Singleton.postDataObject.addPost(postObject, mode, false);
		}

	}
