/*
 * Queued Runnable that sets Singleton.focusUsers to the parsed list and only then reports true,
 * with no output, to the callback.
 */
package com.ixberel.machi;

import java.util.ArrayList;

class FocusUsersSuccessTask implements Runnable {

		private final ArrayList focusUsers;
		private final ConnectionService.RequestDelegate callback;

		FocusUsersSuccessTask(ArrayList focusUsers, ConnectionService.RequestDelegate callback) {

			this.focusUsers = focusUsers;
			this.callback = callback;

		}

                @Override
		public void run() {

			Singleton.focusUsers = this.focusUsers;
			callback.onResult(true, null);

		}

	}
