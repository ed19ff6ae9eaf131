/*
 * Queued Runnable that, after a failed focus-user parse, stores whatever list it was given as
 * Singleton.focusUsers, then reports false with no output to the callback.
 */
package com.ixberel.machi;

import java.util.ArrayList;

class FocusUsersFailureTask implements Runnable {

		private final ArrayList focusUsers;
		private final ConnectionService.RequestDelegate callback;

		FocusUsersFailureTask(ArrayList focusUsers, ConnectionService.RequestDelegate callback) {

			this.focusUsers = focusUsers;
			this.callback = callback;

		}

                @Override
		public void run() {
			Singleton.focusUsers = focusUsers;
			callback.onResult(false, null);
		}

	}
