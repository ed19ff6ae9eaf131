/*
 * Full-screen pager over the remote images named in the IMAGE_FILE_PATH_ARRAY extra. It opens at
 * INITIAL_IMAGE_POSTION and shows "position/total" in a title bar. pagerAdapter builds each page
 * as a ScalableImageView on demand and loads its image from the upload host, showing a spinner
 * only for slow loads. Pages leaving the pager release their memory through clearMemory. The
 * page-change listener keeps currentPosition and the title in step.
 */
package com.ixberel.machi;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixberel.machi.Views.MyViewPager;
import com.ixberel.machi.Views.ScalableImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MultiPhotoViewerActivity extends HandyFragmentActivity {

    private ArrayList<String> photoPathArray;
    private int currentPosition = 0;
    private boolean isBrowsingUserProfilePictures = false;
    private int albumType = -1;
    
    private MyViewPager viewPager;
    private TextView titleTextView;
    private Button backButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content view is set, so it comes
        // ahead of super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_image_viewer);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        Bundle extra = getIntent().getExtras();
        // Optional extras keep their field defaults when absent. getExtras() itself must not be
        // null, and the image list has no default, so it is required.
        if (extra.containsKey("IS_BROWSING_USER_PROFILE_PICTURES")) {
            this.isBrowsingUserProfilePictures = extra.getBoolean("IS_BROWSING_USER_PROFILE_PICTURES");
        }
        if (extra.containsKey("INITIAL_IMAGE_POSTION")) {
            this.currentPosition = extra.getInt("INITIAL_IMAGE_POSTION");
        }
        if (extra.containsKey("EXTRA_ALBUM_TYPE")) {
            this.albumType = extra.getInt("EXTRA_ALBUM_TYPE");
        }
        
        this.photoPathArray = extra.getStringArrayList("IMAGE_FILE_PATH_ARRAY");
    
        
        try {
			actionBar.hide();
		} catch (Exception e) {
		}
        
        this.viewPager = (MyViewPager) findViewById(R.id.viewPager);
        this.titleTextView = (TextView) findViewById(R.id.titleTextView);
        this.backButton = (Button) findViewById(R.id.backButton);

        // The 50 ms delay lets the jump to the start page run after setAdapter below. Passing
        // false skips the scroll animation.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                viewPager.setCurrentItem(currentPosition,false);

            }
            
        }, 50);
        
        // Called before any page change so the title starts right; for example, start position 2
        // with 5 paths shows "3/5".
        reloadTitleBar();

        this.viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one; pages further away go through
        // destroyItem.
        this.viewPager.setOffscreenPageLimit(1);
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                reloadTitleBar();
            }
        });
        
        this.backButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

    }
    
    private void reloadTitleBar() {
        // currentPosition is 0-based, hence the +1; an empty list would show "1/0".
        this.titleTextView.setText((currentPosition+1)+"/"+photoPathArray.size());
    }
    
    PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return photoPathArray.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Each page object is its own view, so an identity comparison is enough.
            return v==(View)obj;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

        	final ScalableImageView scalableImageView = new ScalableImageView(MultiPhotoViewerActivity.this);
        	
        	final ProgressBar circleProgressBar;
        	// The page's own progress bar is stored on it and also captured by the loading
        	// listener below, so both act on the same spinner.
        	circleProgressBar = (ProgressBar) scalableImageView.findViewById(R.id.progressBar);
        	
        	scalableImageView.imageView.viewPager = viewPager;
        	scalableImageView.circleProgressBar = circleProgressBar;
        	scalableImageView.circleProgressBar.setVisibility(View.GONE);

        	// Added here and removed in destroyItem, so the pager holds only the pages inside the
        	// offscreen limit.
        	viewPager.addView(scalableImageView);

            String fileName = photoPathArray.get(position);
            // Each page has its own flag, so a page starting to load leaves the others' alone.
            final boolean[] imageLoaded = {false};
            // The URL is the fixed upload host followed by the stored file name.
            ImageLoader.getInstance().displayImage("http://uploads.example/"+fileName, scalableImageView.imageView, new SimpleImageLoadingListener(){

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                	// Show the spinner only if loading takes longer than 150 ms
                	Singleton.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!imageLoaded[0]) {
					        	circleProgressBar.setVisibility(View.VISIBLE);
							}
						}
               		}, 150);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    circleProgressBar.setVisibility(View.GONE);
                    // Setting the flag makes the delayed check skip the spinner. A load finishing
                    // in 100 ms never shows it; one taking 400 ms shows it from 150 ms until
                    // completion.
                    imageLoaded[0] = true;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    circleProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    circleProgressBar.setVisibility(View.GONE);
                }
                
            });
            
            return scalableImageView;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
        	ScalableImageView scalableImageView = (ScalableImageView) view;
        	// The page drops what it holds through clearMemory before it is detached from the
        	// pager.
        	scalableImageView.clearMemory();
            ((ViewPager) collection).removeView((View)view);
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no state of its own across recreation.
            return null;
        }

    };


}
