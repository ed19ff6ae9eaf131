/*
 * Bottom bar of five tabs, each identified by a code: 100, 200, 300, 400 or 500. The selected code
 * lives in currentTab, which is restored from the LAST_TAB preference when the bar is built from a
 * layout and written back on every change. A tap on an unselected tab updates currentTab, redraws
 * the selection, tells the TabBarListener and then saves, while a tap on the selected tab does
 * nothing. Badges for tabs 200, 300 and 500 are refreshed separately through reloadBadge.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;

public class TabBar extends RelativeLayout {

    private RelativeLayout nearbyTabContainer;
    private RelativeLayout chatTabContainer;
    private RelativeLayout postTabContainer;
    private RelativeLayout selfInfoTabContainer;
    private RelativeLayout questTabContainer;

    private TextView chatBadgeTextView;
    private TextView selfInfoBadgeTextView;
    private TextView postBadgeTextView;

    /**
     * Code of the selected tab; 100 is used when nothing has been saved.
     */
    private int currentTab = 100;
    /**
     * Receives tab taps; the click handlers call it without a null check, so it must be set before
     * the user can tap a tab other than the selected one.
     */
    private TabBarListener tabBarListener;

    public TabBar(Context context) {
        super(context);

    }

    /**
     * Used when the bar is declared in a layout: inflates tab_bar, finds the five tab containers
     * and three badge views, restores the last tab and attaches a tap handler to each container.
     */
    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.tab_bar, this, true);
        nearbyTabContainer = (RelativeLayout) findViewById(R.id.nearbyTabContainer);
        chatTabContainer = (RelativeLayout) findViewById(R.id.chatTabContainer);
        postTabContainer = (RelativeLayout) findViewById(R.id.postTabContainer);
        selfInfoTabContainer = (RelativeLayout) findViewById(R.id.selfInfoTabContainer);
        questTabContainer = (RelativeLayout) findViewById(R.id.questTabContainer);

        chatBadgeTextView = (TextView) findViewById(R.id.chatBadgeTextView);
        selfInfoBadgeTextView = (TextView) findViewById(R.id.selfInfoBadgeTextView);
        postBadgeTextView = (TextView) findViewById(R.id.postBadgeTextView);

        // Restoring before reloadUI makes the saved tab appear selected at once; the listener is
        // not told about this restored value.
        currentTab = Singleton.preferences.getInt("LAST_TAB", 100);
        reloadUI();

        nearbyTabContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard makes repeat taps on the selected tab do nothing, so the listener is
                // not called again and nothing is saved; the other four handlers follow the same
                // pattern.
                if (currentTab != 100) {
                    currentTab = 100;
                    reloadUI();
                    // The listener runs after reloadUI, so the bar already shows the new selection
                    // when it runs, and the save comes last.
                    tabBarListener.didClickOnTab(currentTab);
                    saveTabPosition();
                }
            }
        });

        questTabContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab != 400) {
                    currentTab = 400;
                    reloadUI();
                    tabBarListener.didClickOnTab(currentTab);
                    saveTabPosition();
                }
            }
        });

        chatTabContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab != 200) {
                    currentTab = 200;
                    reloadUI();
                    tabBarListener.didClickOnTab(currentTab);
                    saveTabPosition();
                }
            }
        });

        postTabContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab != 300) {
                    currentTab = 300;
                    reloadUI();
                    tabBarListener.didClickOnTab(currentTab);
                    saveTabPosition();
                }
            }
        });

        selfInfoTabContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab != 500) {
                    currentTab = 500;
                    reloadUI();
                    tabBarListener.didClickOnTab(currentTab);
                    saveTabPosition();
                }
            }
        });
    }

    public TabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTabBarListener(TabBarListener newTabBarListener) {
        tabBarListener = newTabBarListener;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * commit writes the preference synchronously, so the tab is stored by the time this returns.
     */
    private void saveTabPosition() {
        Singleton.preferenceEditor.putInt("LAST_TAB", currentTab);
        Singleton.preferenceEditor.commit();
    }

    /**
     * Selects a tab from code without calling the listener; it redraws and saves even when the
     * code is unchanged. A code other than the five leaves every tab unselected.
     */
    public void setCurrentTab(int newTabIndex) {
        currentTab = newTabIndex;
        reloadUI();
        saveTabPosition();
    }

    /**
     * When currentTab is one of the five codes, exactly one container ends up selected and the
     * other four are cleared.
     */
    private void reloadUI() {
        if (currentTab == 100) {
            nearbyTabContainer.setSelected(true);
        } else {
            nearbyTabContainer.setSelected(false);
        }
        if (currentTab == 400) {
            questTabContainer.setSelected(true);
        } else {
            questTabContainer.setSelected(false);
        }

        if (currentTab == 200) {
            chatTabContainer.setSelected(true);
        } else {
            chatTabContainer.setSelected(false);
        }
        if (currentTab == 300) {
            postTabContainer.setSelected(true);
        } else {
            postTabContainer.setSelected(false);
        }

        if (currentTab == 500) {
            selfInfoTabContainer.setSelected(true);
        } else {
            selfInfoTabContainer.setSelected(false);
        }
    }

    /**
     * Refreshes one tab's badge. Tab 300 always hides the post badge, 200 shows the chat total
     * from the database manager, and 500 shows the sum of five preference counters; any other code
     * does nothing. A zero total hides the badge.
     */
    public void reloadBadge(int tabIndex) {
        if (tabIndex == 300) {
            postBadgeTextView.setVisibility(View.GONE);
        }

        if (tabIndex == 200) {
            int chatBadge = Singleton.dbManager.getChatTotalBadge();
            if (chatBadge == 0) {
                chatBadgeTextView.setVisibility(View.GONE);
            } else {
                chatBadgeTextView.setVisibility(View.VISIBLE);
                chatBadgeTextView.setText(String.valueOf(chatBadge));
            }
        }

        if (tabIndex == 500) {
            int myPostCommentBadge = Singleton.preferences.getInt("postNewsBadge", 0);
            int interestBadge = Singleton.preferences.getInt("interestBadge", 0);
            int visitorBadge = Singleton.preferences.getInt("visitorBadge", 0);
            int mutualInterestBadge = Singleton.preferences.getInt("mutualInterestBadge", 0);
            int gayNewsBadge = Singleton.preferences.getInt("GAY_NEWS_BADGE", 0);

            // Counters that were never stored read as 0. Example: stored values 2, 0, 1, 0 and 0
            // give a badge of 3.
            int totalBadge = interestBadge + visitorBadge + myPostCommentBadge + mutualInterestBadge + gayNewsBadge;

            if (totalBadge == 0) {
                selfInfoBadgeTextView.setVisibility(View.GONE);
            } else {
                selfInfoBadgeTextView.setVisibility(View.VISIBLE);
                selfInfoBadgeTextView.setText(String.valueOf(totalBadge));
            }
        }
    }

    /**
     * Tabs 100 and 400 have no badge, so only the other three are refreshed.
     */
    public void reloadAllBadge() {
        reloadBadge(200);
        reloadBadge(500);
        reloadBadge(300);
    }

    /**
     * Called with the code of the newly selected tab after a tap changes the selection.
     */
    public interface TabBarListener {
        public void didClickOnTab(int tabIndex);
    }

}
