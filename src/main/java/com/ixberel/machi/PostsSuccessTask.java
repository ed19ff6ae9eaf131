/*
 * Updates the per-mode end-of-feed flag on Singleton.postDataObject from the size of the page just
 * parsed, then reports true to the callback.
 */
package com.ixberel.machi;

import org.json.JSONArray;

class PostsSuccessTask implements Runnable 
{

		private final JSONArray postArray;
		private final String mode;
		private final ConnectionService.RequestDelegate callback;

		PostsSuccessTask(JSONArray postArray, String mode,
				ConnectionService.RequestDelegate callback) {
			this.postArray = postArray;
			this.mode = mode;
			this.callback = callback;

		}

                @Override
		public void run() 
                {
			// A page under 10 posts marks that mode as exhausted: 7 posts set the flag, 10 clear
			// it, and a mode other than hot, interested or self changes no flag.
			if (postArray.length() < 10) {

				if (mode.equals("hot")) {
					Singleton.postDataObject.noMoreHotPost = true;
				} else if (mode.equals("interested")) {
					Singleton.postDataObject.noMoreInterestedPosts = true;
				} else if (mode.equals("self")) {
					Singleton.postDataObject.noMoreMyPosts = true;
				}

			} else {

				if (mode.equals("hot")) {
					Singleton.postDataObject.noMoreHotPost = false;
				} else if (mode.equals("interested")) {
					Singleton.postDataObject.noMoreInterestedPosts = false;
				} else if (mode.equals("self")) {
					Singleton.postDataObject.noMoreMyPosts = false;
				}
			}

			callback.onResult(true, null);

		}

	}
