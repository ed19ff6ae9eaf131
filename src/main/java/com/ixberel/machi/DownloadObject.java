/*
 * Downloads one named file from the app's web server on a background AsyncTask. Data goes to a
 * temporary file in the app's data folder and is copied to the external media folder only when the
 * task ends without being cancelled. Listeners added before the start get progress, success or
 * failure callbacks on the UI thread. A repeating timer cancels the task after 10 seconds without
 * data, and any exception also cancels it, which leads to the failure path. Both endings clear the
 * listeners and remove the task from Singleton.downloadObjectDict by filename.
 */
package com.ixberel.machi;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadObject extends AsyncTask<String, Integer, String> {

	private String filename;
	private String tmpFilePath;
	private String targetFilePath;

	/**
	 * Seconds value from Singleton.getCurrentTimestamp for the last chunk received; the timer
	 * thread reads it.
	 */
	private int lastServerResponseTime = 0;

	private Timer downloadTimeoutTimer;

	/**
	 * Set on any exception during the download and passed to failure listeners as
	 * isWebFileNotExist; it stays false for timeouts and outside cancels.
	 */
	private boolean fileNotExist = false;

	public interface FileDownloadInterface {
		public void downloadCompletedCallback(String filename);
		public void downloadFailedCallback(String filename, boolean isWebFileNotExist);
		public void downloadProgressCallback(String filename, double progress);
	}

	private ArrayList<FileDownloadInterface> fileDownloadDelegateArray;

	public DownloadObject(String filename) {

		this.fileDownloadDelegateArray = new ArrayList<FileDownloadInterface>();
		this.filename = filename;
	}

	public void addFileDownloadDelegate(FileDownloadInterface fileDownloadDelegate) {
		this.fileDownloadDelegateArray.add(fileDownloadDelegate);
	}

	/**
	 * The thread-pool executor on Honeycomb and later lets several downloads run at once. Start
	 * errors, such as executing the same task twice, are swallowed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startDownload() {

		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename);
			}
			else {

				execute(filename);
			}
		} catch (Exception e) {

		}
		
	}

	@Override
	protected String doInBackground(String... fileNameParam) {
		
		InputStream input = null;
		OutputStream output = null;
		try {
			
			filename = fileNameParam[0];
			
			// A name with a .. segment, such as a/../b, is rejected before any path is built; the
			// exception lands in the catch below and fails the download.
			if (hasParentSegment(filename)) {
				throw new IllegalArgumentException("invalid file name: " + filename);
			}
			
			tmpFilePath = "/data/data/com.ixberel.machi/tmp_" + filename;
			targetFilePath = Singleton.getExternalMediaFolderPath() + filename;
			
			URL url = new URL("http://machi.popoinnovation.com/" + filename);
			
			URLConnection connection = url.openConnection();
			
			connection.connect();
			// this will be useful so that you can show a typical 0-100% progress bar
			int fileLength = connection.getContentLength();
			
			startDownloadTimeoutTimer();
			
			// download the file
			input = new BufferedInputStream(url.openStream());
			output = new FileOutputStream(tmpFilePath);
			
			byte data[] = new byte[1024];
			long total = 0;
			int count;
			
			while ((count = input.read(data)) != -1) {
				
				try {
					
					// A cancel from the timer or a caller ends the loop early. The partial temp
					// file stays in place, and onCancelled runs instead of onPostExecute.
					if (!this.isCancelled()) {
						
						updateServerResponseTime();
						
						// Progress is total*100/fileLength, with fileLength from Content-Length;
						// for example, 51200 of 102400 bytes gives 50.
						total += count;
						
						// publishing the progress....
						publishProgress((int) (total * 100 / fileLength));
						
						output.write(data, 0, count);
					}
					else {
						
						break;
					}
				} catch (Exception ex) {
					
					// A failed write fails the download; the file would be cut short.
					throw ex;
				}
			}
			
			output.flush();
			
			output.close();
			
			input.close();
		}
		catch (Exception ex) {
			
			// input or output may still be null here, and the resulting exception only ends the
			// closing attempt.
			try {
				input.close();
				output.close();
			} catch (Exception closeException) {
			}
			fileNotExist = true;
			
			if (!this.isCancelled()) {
				cancel(true);
			}
		}
		
		return null;
	}
	
	private static boolean hasParentSegment(String name) {
		
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		
		super.onProgressUpdate(progress);
		notifyDownloadProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String file_url) {

		super.onPostExecute(file_url);
		
		// Runs only for a task that was not cancelled. The temp file is copied to the media folder
		// and deleted before listeners hear of success.
		File tmpFile = new File(tmpFilePath);
		File targetFile = new File(targetFilePath);
		Singleton.copyFile(tmpFile, targetFile);
		tmpFile.delete();
		
		notifyDownloadSuccess();

		cleanUp();
	}

	@Override
	protected void onCancelled() {

		super.onCancelled();

		notifyDownloadFail();

		cleanUp();
	}

	/**
	 * Called from both endings, so the timer thread stops and the task is no longer listed as an
	 * active download.
	 */
	private void cleanUp() {

		// clean up
		stopDownloadTimeoutTimer();
		this.fileDownloadDelegateArray.clear();
		Singleton.downloadObjectDict.remove(this.filename);
		// remove self
	}

	private void startDownloadTimeoutTimer() {

		if (this.downloadTimeoutTimer == null) {

			updateServerResponseTime();
			this.downloadTimeoutTimer = new Timer();
			// cancel the download when no data has arrived for 10 seconds
			this.downloadTimeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {

					int currentTimestamp = Singleton.getCurrentTimestamp();
					// Checked every 1000 ms, so a task whose last chunk arrived at second 100 is
					// cancelled at the first check at or after second 110.
					if (currentTimestamp - lastServerResponseTime >= 10) {
						DownloadObject.this.cancel(true);
					}
				}
			}, 1000, 1000);

		}
	}

	private void stopDownloadTimeoutTimer() {

		if (this.downloadTimeoutTimer != null) {

			this.downloadTimeoutTimer.cancel();
			this.downloadTimeoutTimer = null;
		}
	}

	private void updateServerResponseTime() {

		lastServerResponseTime = Singleton.getCurrentTimestamp();
	}
	
	private void notifyDownloadFail() {

		try {

			// callback functions

			Iterator<FileDownloadInterface> it = fileDownloadDelegateArray.iterator();

			while(it.hasNext()) {

				it.next().downloadFailedCallback(filename, this.fileNotExist);
			}

		} catch(Exception e) {

		}

	}

	private void notifyDownloadProgress(int progress) {

		try {

			// callback functions

			Iterator<FileDownloadInterface> it = fileDownloadDelegateArray.iterator();

			while(it.hasNext()) {

				it.next().downloadProgressCallback(filename, progress);
			}

		} catch(Exception e) {

		}

	}
	
	private void notifyDownloadSuccess() {

		try {

			// callback functions

			Iterator<FileDownloadInterface> it = fileDownloadDelegateArray.iterator();

			while(it.hasNext()) {

				it.next().downloadCompletedCallback(filename);
			}

		} catch(Exception e) {

		}

	}




}
