/*
 * Runs the main tabbed home screen, where the integer currentTab (100 to 500) chooses which
 * content is shown and which action-bar items appear. onCreate starts the Tapjoy and AppDriver
 * sessions, replaces the daily notification alarm, starts a location update, builds three post
 * pages and wires the tab bar and the keyboard-detecting layout listener. onResume rechecks the
 * login and token upload and fetches data, each throttled by timestamps kept in
 * Singleton.preferences, and registers three local broadcast receivers that onPause unregisters.
 * The same currentTab is read by the menu handlers, receivers and network callbacks.
 * onActivityResult handles a new post and the pick, crop and upload steps for the profile picture.
 */
package com.ixberel.machi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.ixberel.machi.Fragments.ChatFragment;
import com.ixberel.machi.Fragments.NearbyFragment;
import com.ixberel.machi.Fragments.PostFragment;
import com.ixberel.machi.Fragments.PrizeFragment;
import com.ixberel.machi.Fragments.SelfInfoFragment;
import com.ixberel.machi.Views.TabBar;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.adways.appdriver.sdk.asia.AppDriverFactory;
import net.adways.appdriver.sdk.asia.AppDriverTracker;

/**
 * Implementing LocationHelperDelegate lets the LocationHelper built in onCreate call
 * didUpdateLocation back on this activity.
 */
public class HomeActivity extends HandyFragmentActivity implements LocationHelper.LocationHelperDelegate {
    private ViewPager postFragmentViewPager;
    Menu menu;
    LocationHelper locationHelper;
    public TabBar tabBar;
    NearbyFragment nearbyFragment;
    ChatFragment chatFragment;
    PrizeFragment prizeFragment;
    SelfInfoFragment selfInfoFragment;
    RelativeLayout rootView;
    /**
     * Tab code shared by reloadUI, reloadMenu, onOptionsItemSelected, the layout listener and the
     * receivers: 100 nearby, 200 chat, 300 posts pager, 400 prize/quest, 500 self info, as shown
     * by reloadUI and reloadMenu. It starts at 100 and onCreate replaces it with the tab bar's own
     * current tab.
     */
    int currentTab = 100;
    /**
     * Holds the three PostFragment pages, indexed by POST_MODE 0 to 2; the pager adapter and
     * onActivityResult read them by position.
     */
    private ArrayList<PostFragment> postFragments = new ArrayList<PostFragment>();
    PagerSlidingTabStrip pagerSlidingTabStrip;
    /**
     * Read once in onCreate and subtracted in the keyboard check, so the status bar is not
     * mistaken for the keyboard.
     */
    int statusBarHeight = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets keep whatever orientation the system gives them.
        if (!Singleton.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Each SDK call is wrapped so that a failing ad SDK cannot stop the screen from being
        // created.
        try {
            AppDriverTracker.requestAppDriver(this, 970, "YOUR_APPDRIVER_SITE_KEY");
            TapjoyConnect.requestTapjoyConnect(this.getApplicationContext(), "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
            TapjoyConnect.getTapjoyConnectInstance().setUserID(Singleton.myUserID());
        }catch (Exception e){

        }
        setContentView(R.layout.home);
        // Records when the user last entered the app, in Singleton.getCurrentTimestamp units,
        // committed at once.
        Singleton.preferenceEditor.putInt("LAST_ENTER_APP_TIME", Singleton.getCurrentTimestamp());
        Singleton.preferenceEditor.commit();
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        try{
            // Cancelling a PendingIntent built with the same receiver class and request code 0
            // removes any alarm left by an earlier launch, so opening the app never stacks several
            // repeating alarms.
            PendingIntent old = PendingIntent.getBroadcast(this, 0, new Intent(this, DailyNotifReceiver.class),
                    0);
            alarmManager.cancel(old);

        }catch(Exception e){

        }
        // The new alarm first fires one full day after now on the elapsed-realtime clock, then
        // repeats every day, waking the device if needed.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, new Intent(this, DailyNotifReceiver.class),
                0);

        // Schedule the alarm!
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pending);
        Singleton.getGCMToken();
        locationHelper = new LocationHelper(this);
        try {
            TapjoyConnect.requestTapjoyConnect(this.getApplicationContext(), "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
            TapjoyConnect.getTapjoyConnectInstance().setUserID(Singleton.myUserID());
        } catch (Exception e) {

        }
        // The views and fragments are looked up from R.layout.home, so setContentView above must
        // run first; every later method uses these fields.
        postFragmentViewPager = (ViewPager) findViewById(R.id.postFragmentViewPager);
        tabBar = (TabBar) findViewById(R.id.tabBar);
        nearbyFragment = (NearbyFragment) fragmentManager.findFragmentById(R.id.nearbyFragment);
        chatFragment = (ChatFragment) fragmentManager.findFragmentById(R.id.chatFragment);
        selfInfoFragment = (SelfInfoFragment) fragmentManager.findFragmentById(R.id.selfInfoFragment);
        rootView = (RelativeLayout) findViewById(R.id.rootView);
        prizeFragment = (PrizeFragment) fragmentManager.findFragmentById(R.id.prizeFragment);
        // Returns 0 when the platform has no status_bar_height dimension.
        statusBarHeight = getStatusBarHeight();
        // The listener runs on every layout pass of rootView but acts only while the chat tab
        // (200) is shown, hiding the tab bar while the keyboard is up.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (currentTab == 200) {
                    // A large height difference means the soft keyboard is shown
                    int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight()-actionBar.getHeight()-statusBarHeight;
                    // Example: a 1920 px root view, a 1000 px rootView, a 112 px action bar and a
                    // 63 px status bar give 1920 - 1000 - 112 - 63 = 745, above 100, so the tab
                    // bar is hidden and the chat search field gets focus.
                    if (heightDiff > 100) {
                        if (tabBar.getVisibility() == View.VISIBLE) {
                            setTabBarVisible(false);
                        }
                        chatFragment.requestFocusForSearch();
                    } else {
                        chatFragment.clearFocusForSearch();
                        if (tabBar.getVisibility() == View.GONE) {
                            // The tab bar returns 100 ms after the keyboard closes, posted through
                            // handler rather than shown at once.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setTabBarVisible(true);
                                }
                            }, 100);
                        }
                    }
                }
            }
        });
        // Both fragments get this activity so they can call back, for example setTabBarVisible.
        chatFragment.setHomeActivity(this);
        selfInfoFragment.setHomeActivity(this);
        // A tab click stores the new code, swaps the shown content and redraws the action-bar
        // items, in that order, since both reloads read currentTab.
        tabBar.setTabBarListener(new TabBar.TabBarListener() {

            @Override
            public void didClickOnTab(int clickedTabIndex) {
                currentTab = clickedTabIndex;
                reloadUI();
                reloadMenu(menu);
            }
        });
        // Syncs currentTab with the tab the TabBar starts on, replacing the default 100.
        currentTab = tabBar.getCurrentTab();

        // Start Update Location

        locationHelper = new LocationHelper(this);
        // Location updates stop after the first fix, because didUpdateLocation stops and drops the
        // helper.
        locationHelper.setDelegate(this);
        locationHelper.startUpdatingLocation();
        Singleton.preferenceEditor.putBoolean("NEED_SHOW_APP_DRIVER_PROMPT", false);
        Singleton.preferenceEditor.commit();
        // POST_MODE 0, 1 and 2 line up with the page titles below: hot posts, interested posts and
        // the user's own posts.
        for (int i = 0;i < 3;i++) {
            PostFragment fragment = new PostFragment();
            Bundle b = new Bundle();
            b.putInt("POST_MODE", i);
            fragment.setArguments(b);
            postFragments.add(fragment);

        }
        // The adapter always reports three pages and returns the prebuilt fragments, so the list
        // above must hold at least three entries.
        FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(fragmentManager) {
            @Override
            public int getCount() {
                return 3;
            }
            @Override
            public Fragment getItem(int position) {
               return postFragments.get(position);
            }

            // Any position other than 0 to 2 gets an empty title.
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    return getString(R.string.hot_post);
                } else if (position == 1) {
                    return getString(R.string.interested_post);
                } else if (position == 2) {
                    return getString(R.string.self_post);
                } else {
                    return "";
                }
            }

        };
        // The tab strip must be given the pager after the adapter is set, because it reads titles
        // and count from the adapter.
        postFragmentViewPager.setAdapter(fragmentPagerAdapter);

        pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.pagerSlidingTabStrip);
        pagerSlidingTabStrip.setTextColor(getResources().getColor(R.color.gray_color));
        pagerSlidingTabStrip.setTextSize(Singleton.dpToPixel(15));
        pagerSlidingTabStrip.setShouldExpand(true);
        pagerSlidingTabStrip.setIndicatorColorResource(R.color.slider_tab_underline_color);
        pagerSlidingTabStrip.setUnderlineColor(getResources().getColor(R.color.slider_tab_underline_color));
        pagerSlidingTabStrip.setUnderlineHeight(Singleton.dpToPixel(1));
        // setTextSize and setUnderlineHeight get pixel values converted from 15 dp and 1 dp by
        // Singleton.dpToPixel.
        pagerSlidingTabStrip.setViewPager(postFragmentViewPager);


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the Tapjoy session; it is paused again in onPause.
        try {
            TapjoyConnect.getTapjoyConnectInstance().appResume();
        }catch (Exception e){

        }

        // With no user ID the activity finishes and skips every fetch and receiver registration
        // below.
        if(Singleton.myUserID().equals("")){
            finish();
            return;
        }

        // Runs the file cache cleanup on each resume before any network work starts.
        int currentTime = Singleton.getCurrentTimestamp();
        Singleton.cleanupFileCache();
        int lastCheckLoginTime = Singleton.preferences.getInt("LAST_CHECK_LOGIN_TIME", 0);
        // The login check runs only when more than 60 timestamp units have passed since
        // LAST_CHECK_LOGIN_TIME, for example 1000 then 1061; at 1060 it is skipped.
        if (currentTime - lastCheckLoginTime > 60){
            ConnectionService.sendCheckLogin(new ConnectionService.RequestDelegate() {
                @Override
                public void onResult(boolean succeeded, HashMap<String, Object> responseDictionary) {
                    if (succeeded) {
                        // A "fail" result logs the user out and shows the expired-account dialog;
                        // a network failure changes nothing.
                        if (responseDictionary.get("result").equals("fail")){
                            Singleton.logoutAction(HomeActivity.this, false);
                            showAccountExpiredDialog();
                        }
                    }
                }
            });
        }
        String token = Singleton.getGCMToken();
        Boolean tokenUploaded = Singleton.preferences.getBoolean("TOKEN_UPLOADED", false);
        // The token is sent only when it is non-empty and TOKEN_UPLOADED is still false.
        if (!tokenUploaded && token.length() > 0) {
            HashMap<String, Object> info = new HashMap<String, Object>();
            info.put("token", token);
            ConnectionService.sendUpdateUserInfo(info, new ConnectionService.RequestDelegate() {
                @Override
                public void onResult(boolean succeeded,
                                     HashMap<String, Object> responseDictionary) {
                    // TOKEN_UPLOADED is set only once the upload succeeded, so a failed one is
                    // sent again on a later resume.
                    if (succeeded) {
                        Singleton.preferenceEditor.putBoolean("TOKEN_UPLOADED", true).commit();
                    }
                }
            });

        }else{
            Singleton.log("No create gcmToken!");
        }
        reloadUI();
        tabBar.reloadAllBadge();

        // The three receivers are registered here and unregistered in onPause, so they only act
        // while this screen is in the foreground.
        this.broadcastManager.registerReceiver(
                newMessageBroadcastReceiver,
                new IntentFilter("NEW_MESSAGE_BROADCAST"));
        this.broadcastManager.registerReceiver(
                newInterestBroadcastReceiver,
                new IntentFilter("NEW_INTEREST_BROADCAST"));
        this.broadcastManager.registerReceiver(
                newPostCommentBroadcastReceiver,
                new IntentFilter("NEW_POST_COMMENT_BROADCAST"));
        // fetchData runs after the receivers are registered and the UI is reloaded.
        fetchData();
        int lastShowOfferwallTime = Singleton.preferences.getInt("LAST_SHOW_OFFER_WALL_TIME", 0);
        // On the first resume the stored time is 0, so it is set to now, which holds off the
        // offer-wall prompt for a full interval.
        if (lastShowOfferwallTime == 0) {
            Singleton.preferenceEditor.putInt("LAST_SHOW_OFFER_WALL_TIME", Singleton.getCurrentTimestamp());
            Singleton.preferenceEditor.commit();
            lastShowOfferwallTime = Singleton.getCurrentTimestamp();
        }
        // The offer-wall prompt needs more than 21600 units since it was last shown, a male or
        // hidden profile, and neither VIP nor celebrity status. Example: last shown at 1000, now
        // 22601, gives 21601, so the prompt appears and the time is stored again.
        if (Singleton.getCurrentTimestamp() - lastShowOfferwallTime > 21600 &&
                (Singleton.preferences.getString("gender", "").equals("male") || Singleton.preferences.getInt("isHidden", 0) == 1) &&
                !Singleton.isVip() &&!Singleton.isCelebrity()) {
            Singleton.preferenceEditor.putInt("LAST_SHOW_OFFER_WALL_TIME", Singleton.getCurrentTimestamp());
            Singleton.preferenceEditor.commit();
            showYesNoDialog(getString(R.string.get_free_point_title), getString(R.string.get_free_point_message), new OkOnClickListener() {
                @Override
                public void didClickOk() {
                    // The parity of the current timestamp picks the offer wall: even opens the
                    // AppDriver promotion screen, odd opens Tapjoy offers. For example 22602 opens
                    // AppDriver and 22601 opens Tapjoy.
                    if (Singleton.getCurrentTimestamp() % 2 == 0) {
                        Intent intent = new Intent(HomeActivity.this, AppDriverFactory.getPromotionClass(HomeActivity.this));
                        intent.putExtra("MEDIA_ID", 308);
                        intent.putExtra("IDENTIFIER", Singleton.myUserID());
                        startActivity(intent);
                    }else{
                        try {
                            TapjoyConnect.getTapjoyConnectInstance().showOffers();
                        }catch(Exception e){

                        }
                    }

                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            TapjoyConnect.getTapjoyConnectInstance().appPause();
        }catch(Exception e){

        }
        // Pairs with the three registrations in onResume.
        this.broadcastManager.unregisterReceiver(newMessageBroadcastReceiver);
        this.broadcastManager.unregisterReceiver(newInterestBroadcastReceiver);
        this.broadcastManager.unregisterReceiver(newPostCommentBroadcastReceiver);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        // The menu is kept so that tab clicks and onOptionsItemSelected can redraw it later.
        this.menu = menu;
        reloadMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemID = item.getItemId();
        // Home finishes the activity, but the tab checks below still run for the same item.
        if (menuItemID== android.R.id.home) {
            finish();
        }
        // Each tab reuses the same item IDs action_item0 to action_item2 with its own meaning, so
        // the item ID is always read together with currentTab.
        if (currentTab == 100) {
            if (menuItemID == R.id.action_item0){
                startActivity(new Intent().setClass(this, NearbyFilterActivity.class));
            }else if (menuItemID == R.id.action_item1){
                nearbyFragment.switchMode();
                reloadMenu(menu);
            }else if (menuItemID == R.id.action_item2){
                ArrayList<String> options = new ArrayList<String>();
                options.add(getString(R.string.popular_girls));
                options.add(getString(R.string.popular_guys));
                options.add(getString(R.string.most_followers));
                options.add(getString(R.string.most_machi));
                options.add(getString(R.string.ballers));
                // The picker order must match the rank modes below: 0 topFemale, 1 topMale, 2
                // mostFollowed, 3 mostMachi, 4 topBaller.
                showPickerDialog(options, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(int itemIndex) {
                        if (itemIndex == 0) {
                            Intent intent = new Intent().setClass(HomeActivity.this, RankActivity.class);
                            intent.putExtra("mode", "topFemale");
                            startActivity(intent);
                        }else if (itemIndex == 1) {
                            Intent intent = new Intent().setClass(HomeActivity.this, RankActivity.class);
                            intent.putExtra("mode", "topMale");
                            startActivity(intent);
                        }else if (itemIndex == 2) {
                            Intent intent = new Intent().setClass(HomeActivity.this, RankActivity.class);
                            intent.putExtra("mode", "mostFollowed");
                            startActivity(intent);
                        }else if (itemIndex == 3) {
                            Intent intent = new Intent().setClass(HomeActivity.this, RankActivity.class);
                            intent.putExtra("mode", "mostMachi");
                            startActivity(intent);
                        }else if (itemIndex == 4) {
                            Intent intent = new Intent().setClass(HomeActivity.this, RankActivity.class);
                            intent.putExtra("mode", "topBaller");
                            startActivity(intent);
                        }
                    }
                });
            }
        }
        // On the chat tab the first item opens a picker: index 0 marks all chats as read, index 1
        // clears them.
        if (currentTab == 200) {
            if (menuItemID == R.id.action_item0){
                ArrayList<String> options = new ArrayList<String>();
                options.add(getString(R.string.read_all));
                options.add(getString(R.string.clear_all));
                showPickerDialog(options, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(int itemIndex) {
                        if (itemIndex == 0) {
                            chatFragment.readAllChatAction();
                        }else if (itemIndex == 1) {
                            chatFragment.clearAllChatAction();
                        }
                    }
                });
            }
        }
        // Publishing starts with request code 1700, which onActivityResult checks for.
        if (currentTab == 300) {
            if (menuItemID == R.id.action_item0){
                Intent intent = new Intent();
                intent.setClass(this, PublishPostActivity.class);
                startActivityForResult(intent, 1700);
            }
        }
        if (currentTab == 500) {
            if (menuItemID == R.id.action_item0){
                Intent intent = new Intent();
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
            }
        }

        // Every item is reported as handled, including ones no branch matched.
        return true;
    }
    /**
     * Expects a menu with at least three items, as home_menu inflated in onCreateOptionsMenu; it
     * sets the action-bar title and the icon, title and visibility of each slot for currentTab.
     */
    public void reloadMenu(Menu menu) {
        if (currentTab == 100) {
            actionBar.setTitle(getString(R.string.nearby));
            menu.getItem(0).setIcon(R.drawable.titlebar_icon_search).setVisible(true).setTitle(getString(R.string.search));
            // The second slot's icon and title follow nearbyFragment.displayMode, so call this
            // again after switchMode.
            if (nearbyFragment.displayMode == 200){menu.getItem(1).setIcon(R.drawable.titlebar_icon_list).setVisible(true).setTitle(getString(R.string.list));}else{menu.getItem(1).setIcon(R.drawable.titlebar_icon_grid).setVisible(true).setTitle(getString(R.string.grid));}
            // Tab 100 is handled by this separate if, so none of the else-if branches below
            // changes it.
            menu.getItem(2).setVisible(true);menu.getItem(2).setIcon(R.drawable.titlebar_icon_rank).setVisible(true).setTitle(getString(R.string.charts));
        }
        // The quest tab hides all three slots; the chat, posts and info tabs show only the first
        // slot with their own icon.
        if (currentTab == 400) {
            actionBar.setTitle(getString(R.string.quest));
            menu.getItem(0).setVisible(false);menu.getItem(1).setVisible(false);menu.getItem(2).setVisible(false);
        }else if (currentTab == 200) {
            actionBar.setTitle(getString(R.string.chat));
            menu.getItem(0).setIcon(R.drawable.titlebar_icon_more).setVisible(true).setTitle(getString(R.string.more));menu.getItem(1).setVisible(false);menu.getItem(2).setVisible(false);
        }else if (currentTab == 300) {
            actionBar.setTitle(getString(R.string.diary));
            menu.getItem(0).setIcon(R.drawable.titlebar_icon_add).setVisible(true).setTitle(getString(R.string.post));menu.getItem(1).setVisible(false);menu.getItem(2).setVisible(false);
        }else if (currentTab == 500) {
            actionBar.setTitle(getString(R.string.info));
            menu.getItem(0).setIcon(R.drawable.titlebar_icon_setting).setVisible(true).setTitle(getString(R.string.info));menu.getItem(1).setVisible(false);menu.getItem(2).setVisible(false);
        }
    }

    /**
     * @Function name : reloadUI
     * @Description : reload show content
     */
    private void reloadUI() {
        // Every content view is hidden first and then only the one matching currentTab is shown,
        // so at most one is visible at a time.
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(nearbyFragment);
            transaction.hide(chatFragment);
            // The posts pager and its tab strip are plain views, not fragments, so their
            // visibility is set directly instead of through the transaction.
            postFragmentViewPager.setVisibility(View.GONE);
            pagerSlidingTabStrip.setVisibility(View.GONE);
            transaction.hide(prizeFragment);
            transaction.hide(selfInfoFragment);
            if (currentTab == 100) {
                transaction.show(nearbyFragment);
            }
            if (currentTab == 200) {
                transaction.show(chatFragment);
            }
            if (currentTab == 300) {
                postFragmentViewPager.setVisibility(View.VISIBLE);
                pagerSlidingTabStrip.setVisibility(View.VISIBLE);
            }
            if (currentTab == 400) {
                transaction.show(prizeFragment);
            }
            if (currentTab == 500) {
                transaction.show(selfInfoFragment);
            }
            // The hide and show steps for the four fragments take effect together when the
            // transaction is committed.
            transaction.commit();
        }catch(Exception e){
            // If the transaction throws, the activity finishes rather than showing a half-updated
            // screen.
            finish();
        }
    }

    @Override
    public void didUpdateLocation() {
        // The null check makes repeated location callbacks harmless once the helper has been
        // stopped.
        if (locationHelper != null) {
            locationHelper.stopUpdatingLocation();
            locationHelper = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1700 comes from publishing a post; on success the pager moves to page 2, the
        // user's own posts, and that page refetches.
        if (requestCode == 1700) {
            if (resultCode == Activity.RESULT_OK) {
                postFragmentViewPager.setCurrentItem(2, true);
                postFragments.get(2).fetchData(true);
            }
        } else {
            // Picture results go on to cropping only when hasGotPicture is set and filePath names
            // the source image.
            Boolean hasGotPicture = false;
            String filePath = "";
            // Request code 200 with RESULT_OK takes the image from
            // Singleton.getExternalTempImagePath.
            if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
                hasGotPicture = true;
                filePath = Singleton.getExternalTempImagePath();
            } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
                // Request code 100 takes the image from the returned content URI; a missing URI
                // only logs an error.
                try {
                    if (data != null && data.getData() != null) {

                        filePath = Singleton.getRealPathFromURI(data.getData(), this);
                        // When the URI has no file path, the stream is decoded and saved as a new
                        // JPEG in the external media folder, and that copy is what gets cropped.
                        if (filePath == null){
                            filePath = Singleton.getExternalMediaFolderPath()+Singleton.getUUIDFileName("jpg");
                            try (InputStream imageStream = contentResolver.openInputStream(data.getData())) {
                                // The decode uses options from BitmapHelper.getBitmapOptions(2);
                                // try-with-resources closes the stream even if decoding fails.
                                final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream, null, BitmapHelper.getBitmapOptions(2));
                                BitmapHelper.saveBitmap(selectedImage, filePath, Bitmap.CompressFormat.JPEG);
                            }catch(Exception e){
                            }
                            // A copy that was not written leaves nothing to crop.
                            if (new File(filePath).length() == 0) {
                                showToast(getString(R.string.error_occur_prompt), R.drawable.sad);
                                return;
                            }
                        }
                        hasGotPicture = true;
                    } else {
                        Singleton.log("Pick Image Error!");
                    }
                }catch(Exception e){
                }

            } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
                // Request code 300 loads the image at Singleton.getTempImagePath twice, with size
                // arguments 600 * 600 = 360000 and 200 * 200 = 40000, giving a picture and a
                // thumbnail.
                Bitmap pictureBitmap = BitmapHelper.getBitmap(Singleton.getTempImagePath(), 600 * 600);
                Bitmap thumbnailBitmap = BitmapHelper.getBitmap(Singleton.getTempImagePath(), 200 * 200);
                if (pictureBitmap == null || thumbnailBitmap == null) {
                    showToast(getString(R.string.error_occur_prompt), R.drawable.sad);
                    return;
                }
                // Both files share one UUID-based name, the thumbnail with a THUMBNAIL_ prefix,
                // and are saved in the external media folder before upload.
                final String pictureFileName = Singleton.getUUIDFileName("jpg");
                final String thumbnailPictureFileName = "THUMBNAIL_" + pictureFileName;
                BitmapHelper.saveBitmap(pictureBitmap, (Singleton.getExternalMediaFolderPath() + pictureFileName), Bitmap.CompressFormat.JPEG);
                BitmapHelper.saveBitmap(thumbnailBitmap, (Singleton.getExternalMediaFolderPath() + thumbnailPictureFileName), Bitmap.CompressFormat.JPEG);
                showProgressDialog();
                ArrayList<String> fileList = new ArrayList<String>();
                fileList.add(pictureFileName);
                fileList.add(thumbnailPictureFileName);
                // The uploader gets bare file names, while the files were saved under the external
                // media folder path.
                MultiFileUploader fileUploader = new MultiFileUploader(fileList);
                fileUploader.startUpload(new MultiFileUploader.MultiFileUploaderCallback() {
                    @Override
                    public void didComplete() {
                        // The progress dialog shown before the upload is hidden on both the
                        // complete and the fail path.
                        hideProgressDialog();
                        HashMap<String, Object> info = new HashMap<String, Object>();
                        info.put("picture", pictureFileName);
                        // Only the main picture name is sent to the server.
                        ConnectionService.sendUpdateUserInfo(info, new ConnectionService.RequestDelegate() {
                            @Override
                            public void onResult(boolean succeeded,
                                                 HashMap<String, Object> responseDictionary) {
                                if (succeeded) {
                                    // The fragment, the toast and the stored picture preference
                                    // are updated only after the server accepts the new name.
                                    selfInfoFragment.updateSelfPictureImageView(pictureFileName);
                                    showCompleteToast();
                                    Singleton.preferenceEditor.putString("picture", pictureFileName).commit();
                                } else {
                                    showToast(getString(R.string.network_not_stable), R.drawable.sad);
                                }
                            }
                        });
                    }

                    @Override
                    public void didFail() {
                        hideProgressDialog();
                        showToast(getString(R.string.upload_fail), R.drawable.sad);
                    }
                });
            }
            // Both request codes 100 and 200 reach cropping through this single check.
            if (hasGotPicture) {
                startCropImageIntent(filePath);
            }
        }

    }


    private void fetchData() {
        // IS_FIRST_LAUNCH defaults to true and is set to false at the end of this method, so only
        // the very first call delays the message fetch.
        boolean isFirstLaunch = Singleton.preferences.getBoolean("IS_FIRST_LAUNCH", true);
        int lastFetchSelfInfoTime = Singleton.preferences.getInt("LAST_FETCH_SELF_INFO_TIME", 0);
        final Boolean hasFetchInterestedUserID = Singleton.preferences.getBoolean("HAS_FETCH_INTERESTED_USERID", false);
        final int currentTime = Singleton.getCurrentTimestamp();

        // The handler.postDelayed delays are in milliseconds: the message fetch waits 15000 ms (15
        // s) on first launch and starts at once after that, and the interested-user fetch always
        // waits 5000 ms.
        int message_delay = 0;
        int data_delay = 5000;
        if (isFirstLaunch) {
            message_delay = 15000;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchMessage();
            }
        }, message_delay);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag was read when fetchData ran, not when the delayed task runs.
                if (!hasFetchInterestedUserID) {
                    ConnectionService.getInterestedInUserID(new ConnectionService.RequestDelegate() {

                        @Override
                        public void onResult(boolean succeeded,
                                             HashMap<String, Object> responseDictionary) {

                        }
                    });
                    // The flag is stored as soon as the request is sent and does not depend on its
                    // result, so this request runs at most once per installation.
                    Singleton.preferenceEditor.putBoolean("HAS_FETCH_INTERESTED_USERID", true).commit();
                }
            }
        }, data_delay);

        // With a default of 0 the first call always fetches; after that it runs whenever the
        // timestamp has moved past the stored fetch time.
        if (currentTime - lastFetchSelfInfoTime > 0) {
            ConnectionService.getSelfInfo(new ConnectionService.RequestDelegate() {
                @Override
                public void onResult(boolean succeeded,
                                     HashMap<String, Object> responseDictionary) {
                    if (succeeded) {
                        // The fetch time is stored only on success, so a failed fetch runs again
                        // on the next resume.
                        Singleton.preferenceEditor.putInt("LAST_FETCH_SELF_INFO_TIME", currentTime);
                        Singleton.preferenceEditor.commit();
                        // Only a fragment that is on screen is reloaded with the new self info.
                        if (currentTab == 500) {
                            selfInfoFragment.reloadUI();
                        } else if (currentTab == 400) {
                            prizeFragment.reloadUI();
                        }
                    }
                }
            });
        }
        // Runs as soon as the delayed tasks are posted, before they run.
        Singleton.preferenceEditor.putBoolean("IS_FIRST_LAUNCH", false);
        Singleton.preferenceEditor.commit();
    }

    private void fetchMessage() {
        // Messages are fetched only when more than 180 timestamp units have passed since
        // LAST_FETCH_MESSAGE_TIME, for example 1000 then 1181.
        int lastFetchMessageTime = Singleton.preferences.getInt("LAST_FETCH_MESSAGE_TIME", 0);
        final int currentTime = Singleton.getCurrentTimestamp();
        if (currentTime - lastFetchMessageTime > 180) {
            ConnectionService.getMessage(new ConnectionService.RequestDelegate() {

                @Override
                public void onResult(boolean succeeded,
                                     HashMap<String, Object> responseDictionary) {
                    if (succeeded) {
                        tabBar.reloadBadge(200);
                        if (currentTab == 200) {
                            chatFragment.reloadUI();
                        }
                        // COUNT is read as an Integer. A count of 50000 or more calls fetchMessage
                        // again at once, which passes the 180 check because the stored time has
                        // not been updated; a smaller count, such as 12, ends the loop and stores
                        // the time.
                        int newMessageCount = (Integer) responseDictionary.get("COUNT");
                        if (newMessageCount >= 50000){
                            fetchMessage();
                        }else{
                            // The time is written only after a batch below 50000, so a run of
                            // large batches is fetched back to back.
                            Singleton.preferenceEditor.putInt("LAST_FETCH_MESSAGE_TIME", currentTime);
                            Singleton.preferenceEditor.commit();
                        }
                    }
                }
            });
        }
    }


    /**
     * Also called by fragments that were given this activity, as well as by the keyboard listener.
     */
    public void setTabBarVisible(boolean visible) {
        if (visible) {
            tabBar.setVisibility(View.VISIBLE);
        } else {
            tabBar.setVisibility(View.GONE);
        }
    }


    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 for an unknown name, in which case the height stays 0.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A new-message broadcast always reloads the chat list and the chat tab badge (200), whichever
     * tab is shown.
     */
    private BroadcastReceiver newMessageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            chatFragment.reloadUI();
            tabBar.reloadBadge(200);
        }
    };
    /**
     * A new post comment refreshes self info only when that tab (500) is shown, but always updates
     * its badge.
     */
    private BroadcastReceiver newPostCommentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentTab == 500) {
                selfInfoFragment.reloadUI();
            }
            tabBar.reloadBadge(500);
        }
    };
    /**
     * Handles new-interest broadcasts the same way as new comments, with the same tab 500 check
     * and badge update.
     */
    private BroadcastReceiver newInterestBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                if (currentTab == 500) {
                    selfInfoFragment.reloadUI();
                }
            tabBar.reloadBadge(500);
        }
    };
}
