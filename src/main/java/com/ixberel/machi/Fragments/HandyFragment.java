/*
 * Base fragment that gives subclasses the screen size and density, an inflater, resources and a
 * Handler for posting work, each filled in by the lifecycle callbacks below.
 */
package com.ixberel.machi.Fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.ixberel.machi.HandyFragmentActivity;

public class HandyFragment extends Fragment
{
    /**
     * These stay zero until onAttach runs.
     */
    int SCREEN_WIDTH = 0;
    int SCREEN_HEIGHT = 0;
    float SCREEN_DENSITY = 0;
    
    LayoutInflater inflater;
    Resources resources;
    Handler handler;
    
    public HandyFragment()
    {
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        resources = getResources();
        // Bound to the thread that calls onCreate, so Runnables posted through it run on the main
        // thread.
        handler = new Handler();
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        WindowManager wm = (WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        SCREEN_WIDTH = disp.getWidth();
        SCREEN_HEIGHT = disp.getHeight();
        SCREEN_DENSITY = getResources().getDisplayMetrics().density;
        
        inflater = LayoutInflater.from(activity);
    }
    
    protected HandyFragmentActivity getHandyActivity()
    {
        // Throws ClassCastException if the host is not a HandyFragmentActivity, and returns null
        // while the fragment is detached.
        return ((HandyFragmentActivity)getActivity());
    }
}
