/*
 * Extends ImageView with optional rounded corners, three sizing modes and loading-animation
 * helpers, and loads pictures by remote file name or by URL. loadImageFromS3 and setImageWithUrl
 * each set a placeholder, tag the view with the target file name, and then either read the local
 * copy or start a download whose completion loads it. setDownloadedImage takes the bitmap from a
 * shared cache or decodes it on a worker thread, and it sets the image only if the tag still names
 * that file. Because a reused view gets a new tag, late results for an earlier file are dropped.
 * roundedCornerRadius applies to every bitmap passed through setImageBitmap, including decoded
 * resources.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixberel.machi.BitmapHelper;
import com.ixberel.machi.DownloadObject;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;

public class MyImageView extends ImageView {
	public boolean isPlaying=false;
	public boolean makeItSquare=false;
	public boolean makeItPrizeSize=false;
	/**
	 * Created when the view is built, on the thread that builds views; the worker thread uses it
	 * to hand the decoded bitmap back.
	 */
	private Handler handler=new Handler();
	/**
	 * 0 means no rounding; setRoundedCornerRadius sets it in pixels.
	 */
	int roundedCornerRadius=0;
	//Constructors
	public MyImageView(Context context) {
		super(context);
		initialize();
	}
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	//Methods
	private void initialize(){
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	public void setImageResource(int resourceID){
		isPlaying=false;
		// A resource is decoded to a bitmap only when rounding is on, so it can pass through the
		// rounding in setImageBitmap.
		if(roundedCornerRadius!=0){
			setImageBitmap(BitmapFactory.decodeResource(getResources(), resourceID));
		}else super.setImageResource(resourceID);
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap){
		isPlaying=false;
		try{
			// If rounding throws, the original unrounded bitmap is shown instead.
			if(roundedCornerRadius!=0)bitmap=BitmapHelper.getRoundedCornerBitmap(bitmap, roundedCornerRadius);
		}catch(Exception e){}
		super.setImageBitmap(bitmap);
	}
	
	@Override
	public void setScaleType(ScaleType scaleType){
		super.setScaleType(scaleType);
	}
	
	//同時用來確認filename和tag的一致性，以免因為cell重新使用以至於給錯圖片
	public void loadImageFromS3(String s3FileName,int placeHolderImageResourceID,int inSampleSize){
		// A null name leaves the view untouched, and an empty name shows the placeholder. Any
		// other name has each "mp4" replaced with "jpg", so "clip.mp4" loads "clip.jpg".
		isPlaying=false;
		if(s3FileName==null)return;
		if(s3FileName.equals("")){
			setImageResource(placeHolderImageResourceID);
		}else{
			final String filename=s3FileName.replace("mp4", "jpg");
			//檢查tag是否一樣
			if(getTag() !=null && getTag().equals(filename)){
				//不需要做動作
				Singleton.log("MyImageView tag已存在!return");
			}else{
				//設定placeholder圖片
				setImageBitmap(BitmapHelper.getBitmapResource(getResources(), placeHolderImageResourceID));
				//設定tag好確認是否一致
				setTag(filename);
				//檢查是否存在internal
				String internalFilePath=Singleton.getExternalMediaFolderPath()+filename;
				// Downloads and local reads share one folder, so a file downloaded once is read
				// from disk afterwards.
				if(Singleton.fileExist(internalFilePath)){
					//如果已經有此file，載入圖片
					Singleton.log("internal已有此file!--"+internalFilePath);
					setDownloadedImage(filename,inSampleSize);
				}else{
					//如果不存在，開始download
					Singleton.log("確實 start download!");
					Singleton.startDownload(filename, new DownloadObject.FileDownloadInterface(){
						@Override
						public void downloadProgressCallback(String filename,
								double progress) {
							Singleton.log("download圖片，processing!");
							
						}
						@Override
						public void downloadFailedCallback(String filename, boolean fileNotExist) {
							Singleton.log("download圖片，fail!");
							
						}
						@Override
						public void downloadCompletedCallback(String filename) {
							Singleton.log("download圖片，complete!");
							// The callback's filename parameter hides the outer one; comparing it
							// with the current tag drops downloads for a file this view no longer
							// shows.
							if(filename.equals(MyImageView.this.getTag()))setDownloadedImage(filename,inSampleSize);
						}});
				}
			}
		}
	}
	
	private void setDownloadedImage(final String filename,final int inSampleSize){
		//如果filename和target一樣才繼續動作，不然此對象可能已經被重新使用
		final String internalFilePath=Singleton.getExternalMediaFolderPath()+filename;
		// Each sample size gets its own cache entry: "a.jpg" decoded with 2 is cached under a key
		// ending in "a.jpg2", apart from "a.jpg1".
		final String softRefKey=internalFilePath+String.valueOf(inSampleSize);
		Bitmap cachedBitmap=Singleton.getCachedBitmap(softRefKey);
		if(cachedBitmap!=null){
			setImageBitmap(cachedBitmap);
		}else{
			new Thread(new Runnable(){
				@Override
				public void run() {
					final String internalFilePath=Singleton.getExternalMediaFolderPath()+filename;
					// Decoding runs off the main thread; only the handler-posted step below
					// touches the view.
					final Bitmap bitmap=BitmapHelper.getBitmap(internalFilePath,inSampleSize);
					Singleton.putCachedBitmap(softRefKey, bitmap);
					//延遲0.2秒設定圖片
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							// The tag is checked again after the delay, because the view may have
							// been given another file while decoding ran.
							if(filename.equals(getTag())){
								MyImageView.this.setImageBitmap(bitmap);
							}
						}}, 200);
				}}).start();
		}
	}
	
	public void clearImage(){
		// Goes straight to ImageView, skipping the rounding and the isPlaying reset in the
		// overridden setImageBitmap.
		super.setImageBitmap(null);
	}
	public void setRoundedCornerRadius(int px){
		roundedCornerRadius=px;
	}
	
	public void stopPlaying(){isPlaying=false;}
	
	public void showLoadingView(Boolean isToMessage){
		isPlaying=false;
		// CENTER keeps the animation frames unscaled; isToMessage chooses the blue animation over
		// the gray one.
		setScaleType(ImageView.ScaleType.CENTER);
		if(isToMessage){
			playAnimation(R.anim.loading_blue);
		}else playAnimation(R.anim.loading_gray);
	}
	
	public void playAnimation(int resourceID){
		AnimationDrawable loadingDrawable;
		// The resource must be an animation drawable, or this cast throws.
		loadingDrawable=(AnimationDrawable)getResources().getDrawable(resourceID);
		setImageDrawable(loadingDrawable);
		loadingDrawable.start();
	}
	
	public boolean isPlayingAnimation(){
		boolean isRunning=false;
		try{
			// A drawable that is not an animation makes the cast throw, and a null one makes
			// isRunning throw; both are caught and reported as not running.
			AnimationDrawable animationDrawable=(AnimationDrawable)this.getDrawable();
			isRunning=animationDrawable.isRunning();
		}catch(Exception e){}
		return isRunning;
	}
	
	//override
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		Drawable d=getDrawable(); 
		ScaleType scaleType=getScaleType();
		
		// FIT_XY keeps the drawable's aspect ratio at full width: width 300 with a 400×300
		// drawable gives a height of ceil(300·300/400) = 225.
		if(d != null && scaleType==ScaleType.FIT_XY){ 
			int width=MeasureSpec.getSize(widthMeasureSpec); 
			int height=(int)Math.ceil((float)width*d.getIntrinsicHeight()/d.getIntrinsicWidth()); 
			setMeasuredDimension(width, height); 
		}else if(makeItSquare){
			int width=MeasureSpec.getSize(widthMeasureSpec); 
			setMeasuredDimension(width, width);
		}else if(makeItPrizeSize){
			int width=MeasureSpec.getSize(widthMeasureSpec); 
			// Integer division comes first: width 301 gives 301/4 = 75, then 225.
			setMeasuredDimension(width, width/4*3);
		}else super.onMeasure(widthMeasureSpec,heightMeasureSpec); 
	}
	
	//直接將url變成filename後下載image來用
	public void setImageWithUrl(String url,int placeHolderImageResourceID,int inSampleSize){
		// Same placeholder, tag and cache flow as loadImageFromS3, but the tag is the file name
		// taken from the URL and the download is started by URL.
		if(url==null)return;
		if(url.equals("")){
			setImageResource(placeHolderImageResourceID);
		}else{
			final String filename=Singleton.fileNameFromUrl(url);
			//檢查tag是否一樣
			if(getTag() !=null && getTag().equals(filename)){
				//不需要做動作

			}else{
				//設定placeholder圖片
				setImageBitmap(BitmapHelper.getBitmapResource(getResources(), placeHolderImageResourceID));
				//設定tag好確認是否一致
				setTag(filename);
				//檢查是否存在internal
				String internalFilePath=Singleton.getExternalMediaFolderPath()+filename;
				if(Singleton.fileExist(internalFilePath)){
					//如果已經有此file，載入圖片
					setDownloadedImage(filename,inSampleSize);
				}else{
					//如果不存在，開始download
					Singleton.startDownload(url, new DownloadObject.FileDownloadInterface(){
						@Override
						public void downloadProgressCallback(String url,
								double progress) {
							
						}
						
						@Override
						public void downloadFailedCallback(String url, boolean fileNotExist) {
						}
						@Override
						public void downloadCompletedCallback(String url) {
							// The completion reports the URL, so it is turned back into a file
							// name before being compared with the tag.
							String downloadedFileName=Singleton.fileNameFromUrl(url);
							if(downloadedFileName.equals(MyImageView.this.getTag()))setDownloadedImage(downloadedFileName,inSampleSize);
						}});
				}
			}
		}
	}
}
