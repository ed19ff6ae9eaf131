/*
 * Stacks a full-size PageImageView with FIT_CENTER scaling and a centered ProgressBar on a black
 * background. The image and spinner are public fields, so their content and visibility are set
 * from outside. clearMemory drops the image's drawable reference.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixberel.machi.R;

/**
 * One page of the photo viewer, the
 * image fitted to the page with a spinner over it while it loads.
 */
public class ScalableImageView extends RelativeLayout {

    public PageImageView imageView;
    public ProgressBar circleProgressBar;

    public ScalableImageView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        imageView = new PageImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        circleProgressBar = new ProgressBar(context);
        // The id lets the spinner be looked up by R.id.progressBar rather than only through the
        // field.
        circleProgressBar.setId(R.id.progressBar);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(circleProgressBar, params);
    }

    public void clearMemory() {
        imageView.setImageDrawable(null);
    }

    /**
     * The page's image; viewPager is the pager it sits in.
     */
    public static class PageImageView extends ImageView {

        /**
         * Left null by the constructor; it holds whichever pager is assigned to it.
         */
        public ViewPager viewPager;

        public PageImageView(Context context) {
            super(context);
        }
    }
}
