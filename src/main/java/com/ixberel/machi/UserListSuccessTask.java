/*
 * Queued Runnable that reports a parsed user list as true with an output map holding its size
 * under COUNT; for example, 3 users give COUNT 3.
 */
package com.ixberel.machi;

import java.util.HashMap;

class UserListSuccessTask implements Runnable 
{

                        private final int count;
			private final ConnectionService.RequestDelegate callback;

			UserListSuccessTask(int count, ConnectionService.RequestDelegate callback) {

				this.count = count;
				this.callback = callback;
			}

            @Override
                        public void run() {

				final HashMap<String, Object> output = new HashMap<String, Object>();
				output.put("COUNT", count);
				callback.onResult(true, output);
			
            }
        }
