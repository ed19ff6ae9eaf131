/*
 * Uploads a list of files from the external media folder through the shared TransferManager, one
 * request per file, with the file name used as the key. Each transfer's listener bumps a shared
 * counter when it completes. When the counter reaches the list size, didComplete runs; the first
 * failure alone runs didFail. Both callbacks are posted to the thread that built the uploader.
 */
package com.ixberel.machi;

import android.os.Handler;

import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiFileUploader {
	
	public interface MultiFileUploaderCallback {
		
		public void didComplete();
		public void didFail();
	}
	
	ArrayList<String> files;
	
	public MultiFileUploader(ArrayList<String> filePathArray) {

		// The list is kept as passed in, and completions are counted against its size.
		this.files = filePathArray;
		transferManager = Singleton.getTransferManager();
	}
	
	public void startUpload(final MultiFileUploaderCallback callback) {
		
		for (String filename : this.files) {
            Singleton.log("file all path:"+Singleton.getExternalMediaFolderPath()+filename );
            // The listener goes with the request, so it also hears a transfer that ends before
            // upload returns.
            this.transferManager.upload(new PutObjectRequest(
            		"uploads.example", filename, new File(Singleton.getExternalMediaFolderPath()+filename)).withProgressListener(new ProgressListener() {
    	    	@Override
    	    	public void progressChanged(ProgressEvent progressEvent) {
    	    		
    	    		int code = progressEvent.getEventCode();

    	    		if (code == ProgressEvent.COMPLETED_EVENT_CODE) {
    	    			
    	    			// Transfers end on their own threads, so the count goes up atomically.
    	    			// An empty file list never reaches this point, so neither callback runs.
    	    			if (uploadCompleteCount.incrementAndGet() == files.size()) {
    	    				
    	    				handler.post(new Runnable() {

    							@Override
    							public void run() {
    						
    	    						callback.didComplete();
    							}
    	    				});
    	    			}
    					
    				} else if (code == ProgressEvent.FAILED_EVENT_CODE) {
    					
    	    			// A failed transfer never increments the counter, so after any failure
    	    			// didComplete cannot run and didFail is the only outcome.
    	    			if (hasOutputFailMessage.compareAndSet(false, true)) {
    	    				
    	    				handler.post(new Runnable() {
    							@Override
    							public void run() {
    						
    	    						callback.didFail();
    							}
    	    				});
    					}
    	    			
    				}
                }
	         }));
        }
	}
	
	AtomicBoolean hasOutputFailMessage = new AtomicBoolean();
	/**
	 * Shared by all transfers and never reset, so one instance serves a single startUpload call.
	 */
	AtomicInteger uploadCompleteCount = new AtomicInteger();

	TransferManager transferManager;
	/**
	 * Bound to the looper of the constructing thread, so that thread must have a looper; both
	 * callbacks run on it.
	 */
	Handler handler = new Handler();
	
}
