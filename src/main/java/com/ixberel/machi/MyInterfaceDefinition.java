/*
 * Groups four callback interfaces: user click and long click, which pass a user ID; date click,
 * which passes a date string; and audio-player queries for the playing file path and the remaining
 * time.
 */
package com.ixberel.machi;

public class MyInterfaceDefinition {
	public interface OnUserClickListener {
		public void didClickOnUser(String userID);
	}

	public interface OnUserLongClickListener {
		public void didLongClickOnUser(String userID);
	}

	public interface OnDateClickListener {
		public void didClickOnDate(String chatDateString);
	}

	public interface AudioPlayerDelegate {
		public String getPlayingAudioFilePath();
		public int getRemainingTime();
	}
}
