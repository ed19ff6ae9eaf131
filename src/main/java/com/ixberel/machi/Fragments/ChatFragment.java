/*
 * Shows the user's chat threads in a list with a search box as its header, and filters them by the
 * chat partner's nickname as the user types. reloadUI reads all threads from the local database
 * into chatThreads. filterSearchResult narrows them into searchResults, and chatThreadAdapter
 * draws only searchResults, so the list shows whatever the last filter pass produced. A background
 * thread finds partners with no local User row and asks the server for them, then redraws the rows
 * when any arrive. A tap on a row opens the chat or the profile, a long press offers deletion, and
 * two confirmed actions mark every thread read or clear them all; each of these also refreshes the
 * home tab badge.
 */
package com.ixberel.machi.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixberel.machi.ChatActivity;
import com.ixberel.machi.ChatThreadObject;
import com.ixberel.machi.ConnectionService;
import com.ixberel.machi.HandyFragmentActivity;
import com.ixberel.machi.HomeActivity;
import com.ixberel.machi.MyInterfaceDefinition;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserDetailActivity;
import com.ixberel.machi.UserObject;
import com.ixberel.machi.Views.EmptyView;
import com.ixberel.machi.Views.UserListRow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ChatFragment extends HandyFragment
    implements MyInterfaceDefinition.OnUserClickListener
{
    /**
     * Moved out of rootView in onCreateView and attached as the list's header, so it scrolls with
     * the rows; reloadUI hides it when there are no threads.
     */
    RelativeLayout searchBarLayout;
    
    ListView chatListView;
    RelativeLayout noChatContainer;
    RelativeLayout rootView;
    EditText searchBar;
    
    Button readAllButton;
    Button clearButton;
    
    /**
     * Must be set through setHomeActivity before a thread deletion, read-all or clear-all
     * completes, since each of them calls tabBar.reloadBadge on it.
     */
    HomeActivity homeActivity;
    
    /**
     * Every thread loaded from the local database; each reloadUI call replaces the whole list.
     */
    ArrayList<ChatThreadObject> chatThreads;
    /**
     * The subset of chatThreads that matches searchText; it is the adapter's only data source, so
     * row positions index into this list.
     */
    ArrayList<ChatThreadObject> searchResults;
    
    /**
     * Held in lower case so it can be matched against lower-cased nicknames; it starts empty so
     * every thread passes the first filter.
     */
    String searchText;
    String myUserID;
    
    public ChatFragment()
    {
        searchText = "";
        
        chatThreads = new ArrayList<ChatThreadObject>();
        searchResults = new ArrayList<ChatThreadObject>();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Read once here; getView compares it with the last message's sender when choosing the
        // preview text.
        myUserID = Singleton.myUserID();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        chatListView = (ListView)view.findViewById(R.id.chatListView);
        noChatContainer = (RelativeLayout)view.findViewById(R.id.noChatContainer);
        rootView = (RelativeLayout)view.findViewById(R.id.rootView);
        searchBar = (EditText)view.findViewById(R.id.searchBar);
        searchBarLayout = (RelativeLayout)view.findViewById(R.id.searchBarLayout);
        
        // A view can have only one parent, so the search bar must leave rootView before the list
        // can take it as a header; a header also needs ListView layout params rather than
        // RelativeLayout ones.
        rootView.removeView(searchBarLayout);
        searchBarLayout.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
        chatListView.addHeaderView(searchBarLayout);
        // The header is added before the adapter is set, because older ListView versions reject
        // headers added afterwards; ListView then wraps the adapter so the header takes the first
        // row while getView positions still start at zero in searchResults.
        chatListView.setAdapter(chatThreadAdapter);
        
        searchBar.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                
            }
            
            public void afterTextChanged(Editable s)
            {
                // Only afterTextChanged is used, so every edit re-runs the filter, including
                // programmatic setText calls.
                searchTextDidChange(s.toString());
            }
        });
        
        return view;
    }
    
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        
        // A fragment shown again after being hidden gets no onResume, so the list is refreshed
        // here as well.
        if(!hidden)
            reloadUI();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        reloadUI();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }
    
    public void reloadUI()
    {
        // Skipped while the fragment is not attached to an activity.
        if(isAdded())
        {
            chatThreads = Singleton.dbManager.getChatThreads();
            filterSearchResult();
            
            // The User-table check runs off the main thread; the network request it may need is
            // posted back through handler.
            new Thread(new Runnable()
            {
                public void run()
                {
                    getAllUnknownUserInfo();
                }
            }).start();
            
            // The empty-state panel and the search header both depend on the unfiltered count, so
            // a search with no matches still keeps the search bar visible.
            if(chatThreads.size() > 0)
            {
                noChatContainer.setVisibility(View.GONE);
                searchBarLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                noChatContainer.setVisibility(View.VISIBLE);
                searchBarLayout.setVisibility(View.GONE);
            }
            chatThreadAdapter.notifyDataSetChanged();
        }
        
    }
    
    // Requests info for chat partners that are not yet stored in the local User table
    private void getAllUnknownUserInfo()
    {
        // Final because the posted Runnable reads it after this method has finished building it.
        final HashSet<String> userIDSet = new HashSet<String>();
        HashSet<String> existingUserIDSet = new HashSet<String>();
        
        String userIDQueryString = "";
        // Builds both the ID set and a comma list for the SQL IN clause; threads with partners 5,
        // 9 and 5 give the set {5, 9} and the string "5,9,5,".
        for(ChatThreadObject chatThread : chatThreads)
        {
            userIDSet.add(String.valueOf(chatThread.userID));
            userIDQueryString += chatThread.userID+",";
        }
        
        // With no threads there is nothing to look up, and no query is made.
        if(!userIDQueryString.equals(""))
        {
            // Drops the trailing comma, so "5,9,5," becomes "5,9,5".
            userIDQueryString = userIDQueryString.substring(0, userIDQueryString.length()-1);
            
            try
            {
                SQLiteDatabase db = Singleton.dbManager.getDataBase();
                Cursor cursor = db.rawQuery("SELECT userID FROM User WHERE userID IN ("+userIDQueryString+")", null);
                
                cursor.moveToFirst();
                // The count check covers an empty result, where moveToFirst finds no row.
                if(cursor.getCount() > 0)
                {
                    while(!cursor.isAfterLast())
                    {
                        // The ID is read as an integer and turned back into text so it compares
                        // equal to the IDs in userIDSet; a thread ID written as "07" would not
                        // match a stored 7 and would be requested again.
                        String existingUserID = String.valueOf(cursor.getInt(cursor.getColumnIndex("userID")));
                        existingUserIDSet.add(existingUserID);
                        
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            catch(Exception e)
            {
                
            }
            
            // What remains are partners with no local User row; for example, {5, 9} minus {5}
            // leaves {9}. If the query failed, existingUserIDSet is still empty and every partner
            // stays in the set.
            userIDSet.removeAll(existingUserIDSet);
            
            if(userIDSet.size() > 0)
            {
                // The request is started on the thread that owns handler, which HandyFragment
                // creates in onCreate.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        ConnectionService.getUserInfo(new ArrayList<String>(userIDSet), new ConnectionService.RequestDelegate()
                        {
                            public void onResult(boolean success, HashMap<String, Object> data)
                            {
                                try
                                {
                                    // Null data or a missing COUNT throws and is caught, so the
                                    // rows stay as drawn; a successful reply with a positive count
                                    // redraws them so getView looks the partners up again.
                                    int count = (Integer)data.get("COUNT");
                                    
                                    if(success && count > 0)
                                    {
                                        chatThreadAdapter.notifyDataSetChanged();
                                    }
                                }
                                catch(Exception e)
                                {
                                    
                                }
                            }
                        });
                    }
                });
            }
        }
    }
    
    public void setHomeActivity(HomeActivity homeActivity)
    {
        // Not set anywhere else in this class, so the hosting activity must call this.
        this.homeActivity = homeActivity;
    }
    
    public void requestFocusForSearch()
    {
        chatListView.clearFocus();
        
        searchBar.requestFocus();
        
    }
    
    public void clearFocusForSearch()
    {
        // setText would fire the TextWatcher and refilter, so it is called only when there is text
        // to remove.
        if(!searchBar.getText().toString().isEmpty())
            searchBar.setText("");
        
        searchBar.clearFocus();
        
        chatListView.requestFocus();
    }
    
    /**
     * Rebuilds searchResults from chatThreads in their stored order. A partner with no local
     * record has no nickname to match, so that thread is listed only while the search is empty. A
     * known partner matches when the lower-cased nickname contains searchText; for example, "an"
     * matches both "Anna" and "Daniel".
     */
    private void filterSearchResult()
    {
        searchResults.clear();
        
        for(ChatThreadObject chatThread : chatThreads)
        {
            UserObject userObject = Singleton.getUserObject(chatThread.userID);
            
            if(userObject == null)
            {
                if(searchText.isEmpty())
                    searchResults.add(chatThread);
            }
            else if(userObject.nickname.toLowerCase().contains(searchText))
                searchResults.add(chatThread);
        }
        
        chatThreadAdapter.notifyDataSetChanged();
    }
    
    /**
     * Reads searchResults at draw time, so any change to that list must be followed by
     * notifyDataSetChanged; getItem and getItemId return placeholders, so a row is identified only
     * by its position.
     */
    private BaseAdapter chatThreadAdapter = new BaseAdapter()
    {
        public int getCount()
        {
            return searchResults.size();
        }
        
        public Object getItem(int position)
        {
            return null;
        }
        
        public long getItemId(int position)
        {
            return 0;
        }
        
        public View getView(int position, View rowView, ViewGroup parent)
        {
            try
            {
                // A blank EmptyView left by a failed bind is not reused.
                if(rowView == null || !(rowView instanceof UserListRow))
                {
                    rowView = new UserListRow(getActivity());
                }
                UserListRow chatRow = (UserListRow)rowView;
                
                ChatThreadObject chatThreadObject = searchResults.get(position);
                UserObject userObject = Singleton.getUserObject(chatThreadObject.userID);
                
                // Captured for the listeners created below; every bind replaces or clears those
                // listeners, so a recycled row never opens the partner it showed before.
                final String targetUserID = chatThreadObject.userID;
                
                boolean isLocked = false;
                
                chatRow.setOnUserClickListener(ChatFragment.this);
                
                if(userObject != null)
                {
                    // Any gender value other than "male" gets the female icon.
                    if(userObject.gender.equals("male"))
                    {
                        chatRow.genderImageView.setImageResource(R.drawable.nearby_male);
                    }
                    else
                    {
                        chatRow.genderImageView.setImageResource(R.drawable.nearby_female);
                    }
                    
                    String imageViewTag = "";
                    
                    try
                    {
                        // A tag that is not a String throws on the cast and leaves imageViewTag
                        // empty, which forces a reload.
                        imageViewTag = (String)chatRow.pictureImageView.getTag();
                        
                        if(imageViewTag == null)
                            imageViewTag = "";
                    }
                    catch(Exception e)
                    {
                        
                    }
                    
                    // Recycled rows keep the tag of the user they last showed, so the image is
                    // reloaded only when the row now shows someone else; a rebind for the same
                    // user does not restart the load.
                    if(!imageViewTag.equals(userObject.userID))
                    {
                        chatRow.pictureImageView.setTag(userObject.userID);
                        
                        // An empty picture name falls back to the default avatar instead of
                        // requesting a thumbnail.
                        if(!userObject.getPicture().equals(""))
                            ImageLoader.getInstance().displayImage("http://images.example/THUMBNAIL_"+userObject.getPicture(), chatRow.pictureImageView, Singleton.thumbnailDisplayImageOptions);
                        else
                            chatRow.pictureImageView.setImageResource(R.drawable.image_user);
                    }
                    
                    chatRow.nameTextView.setText(Singleton.parseEmojiText(userObject.nickname, 1));
                    chatRow.infoTextView.setText(userObject.getInfo());
                    
                    if(userObject.isVip())
                        chatRow.vipImageView.setVisibility(View.VISIBLE);
                    else
                        chatRow.vipImageView.setVisibility(View.GONE);
                    
                    if(userObject.isCelebrity == 1)
                        chatRow.starImageView.setVisibility(View.VISIBLE);
                    else
                        chatRow.starImageView.setVisibility(View.GONE);
                }
                else
                {
                    chatRow.pictureImageView.setImageResource(R.drawable.image_user);
                    // Clearing the tag makes the next known user bound to this row load their
                    // picture again.
                    chatRow.pictureImageView.setTag(null);
                    chatRow.nameTextView.setText(getString(R.string.stranger));
                    chatRow.infoTextView.setText("");
                    chatRow.vipImageView.setVisibility(View.GONE);
                    chatRow.starImageView.setVisibility(View.GONE);
                }
                
                // A message timestamp of exactly 2000000000 hides the time label; any other value
                // is formatted by Singleton.toChatThreadTimeString.
                if(chatThreadObject.messageObject.timestamp == 2000000000)
                {
                    chatRow.timestampTextView.setVisibility(View.GONE);
                }
                else
                {
                    chatRow.timestampTextView.setVisibility(View.VISIBLE);
                    int timestamp = chatThreadObject.messageObject.timestamp;
                    chatRow.timestampTextView.setText(Singleton.toChatThreadTimeString(timestamp));
                }
                
                // A zero badge hides the unread count; any other value, such as 3, is shown as the
                // text "3".
                if(chatThreadObject.badge == 0)
                    chatRow.badgeTextView.setVisibility(View.GONE);
                else
                {
                    chatRow.badgeTextView.setVisibility(View.VISIBLE);
                    chatRow.badgeTextView.setText(String.valueOf(chatThreadObject.badge));
                }
                
                if(isLocked && chatThreadObject.messageObject.sender != myUserID)
                {
                    chatRow.signatureTextView.setTypeface(null, Typeface.BOLD);
                    chatRow.signatureTextView.setTextColor(getResources().getColor(R.color.pink_text_color));
                    chatRow.signatureTextView.setText(getString(R.string.see_what_he_said));
                }
                else
                {
                    chatRow.signatureTextView.setTypeface(null, Typeface.NORMAL);
                    chatRow.signatureTextView.setTextColor(getResources().getColor(R.color.very_light_gray));
                    
                    // Audio, image, gift and sticker messages show a fixed label; any other type
                    // shows the message content with emoji parsed.
                    if(chatThreadObject.messageObject.type.equals("audio"))
                    {
                        chatRow.signatureTextView.setText(getString(R.string.audio));
                    }
                    else if(chatThreadObject.messageObject.type.equals("image"))
                    {
                        chatRow.signatureTextView.setText(getString(R.string.image));
                    }
                    else if(chatThreadObject.messageObject.type.equals("gift"))
                    {
                        chatRow.signatureTextView.setText(getString(R.string.gift));
                    }
                    else if(chatThreadObject.messageObject.type.equals("sticker"))
                    {
                        chatRow.signatureTextView.setText(getString(R.string.sticker));
                    }
                    else
                    {
                        chatRow.signatureTextView.setText(Singleton.parseEmojiText(chatThreadObject.messageObject.content, 1));
                    }
                }
                
                // Rows for unknown partners get no tap handlers, and the else branch clears
                // handlers left over from an earlier bind of a recycled row.
                if(userObject != null)
                {
                    chatRow.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // The search is reset half a second later, so the new activity starts
                            // before the list refilters behind it.
                            handler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    searchBar.setText("");
                                    searchBar.clearFocus();
                                }
                            }, 500);
                            
                            Intent intent = new Intent().setClass(getActivity(), ChatActivity.class);
                            intent.putExtra("userID", targetUserID);
                            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
                            // ChatActivity in the task instead of stacking a second one on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                    
                    chatRow.pictureImageView.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    searchBar.setText("");
                                    searchBar.clearFocus();
                                }
                            }, 500);
                            
                            Intent intent = new Intent().setClass(getActivity(), UserDetailActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("userID", targetUserID);
                            startActivity(intent);
                        }
                    });
                }
                else
                {
                    chatRow.setOnClickListener(null);
                    chatRow.pictureImageView.setOnClickListener(null);
                }
                
                chatRow.setOnLongClickListener(new View.OnLongClickListener()
                {
                    public boolean onLongClick(View v)
                    {
                        // Deletion is offered only while the search is empty; during a search the
                        // long press is not consumed.
                        if(searchBar.getText().toString().isEmpty())
                        {
                            List<String> titles = Arrays.asList(getString(R.string.delete));
                            
                            getHandyActivity().showPickerDialog(titles, new HandyFragmentActivity.HandyOnClickListener()
                            {
                                public void didClickOnItem(int index)
                                {
                                    // Nothing is deleted while offline.
                                    if(!Singleton.isNetworkAvailable())
                                        getHandyActivity().showNetworkUnstableToast();
                                    else
                                    {
                                        // The server reply is ignored: the local delete, list
                                        // reload and badge refresh happen at once, whatever the
                                        // request returns.
                                        ConnectionService.sendDeleteChatThread(targetUserID, new ConnectionService.RequestDelegate()
                                        {
                                            public void onResult(boolean success, HashMap<String, Object> data)
                                            {
                                                
                                            }
                                        });
                                        
                                        Singleton.dbManager.deleteChatThread(targetUserID);
                                        reloadUI();
                                        homeActivity.tabBar.reloadBadge(200);
                                    }
                                }
                            });
                            // Consumed, so the release does not also open the chat.
                            return true;
                        }
                        
                        return false;
                    }
                });
            }
            catch(Exception e)
            {
                // Any failure while binding yields an EmptyView, which the type check at the start
                // of the next bind discards.
                rowView = new EmptyView(getHandyActivity());
            }
            
            return rowView;
        }
    };
    
    /**
     * Reached through the listener registered on each row in getView; it opens the profile the
     * same way a tap on the picture does, including the delayed search reset.
     */
    public void didClickOnUser(String userID)
    {
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                searchBar.setText("");
                searchBar.clearFocus();
            }
        }, 500);
        
        Intent intent = new Intent().setClass(getActivity(), UserDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("userID", userID);
        startActivity(intent);
    }
    
    public void searchTextDidChange(String text)
    {
        // Lower-casing here pairs with the lower-cased nickname in filterSearchResult, so the
        // match ignores case; for example, "ANN" finds "Anna".
        searchText = text.toLowerCase();
        
        filterSearchResult();
        
        chatThreadAdapter.notifyDataSetChanged();
    }
    
    public void readAllChatAction()
    {
        // Marks every thread read on the server first, and in the local database only after a
        // successful reply, then reloads the list and the badge; the progress dialog covers the
        // wait and is hidden on either outcome.
        getHandyActivity().showYesNoDialog(getString(R.string.all_read), getString(R.string.all_read_confirm), new HandyFragmentActivity.OkOnClickListener()
        {
            public void didClickOk()
            {
                if(!Singleton.isNetworkAvailable())
                {
                    getHandyActivity().showNetworkUnstableToast();
                }
                else
                {
                    getHandyActivity().showProgressDialog();
                    
                    ConnectionService.sendReadAllMessage(new ConnectionService.RequestDelegate()
                    {
                        public void onResult(boolean success, HashMap<String, Object> data)
                        {
                            getHandyActivity().hideProgressDialog();
                            
                            if(success)
                            {
                                Singleton.log("SUCCESS SEND READ ALL MESSAGE!");
                                Singleton.dbManager.readAllChatThread();
                                reloadUI();
                                homeActivity.tabBar.reloadBadge(200);
                            }
                            else
                            {
                                getHandyActivity().showNetworkUnstableToast();
                            }
                        }
                    });
                }
            }
        });
    }
    
    public void clearAllChatAction()
    {
        getHandyActivity().showYesNoDialog(getString(R.string.delete_all_messages), getString(R.string.confirm_delete_all_messages), new HandyFragmentActivity.OkOnClickListener()
        {
            public void didClickOk()
            {
                if(!Singleton.isNetworkAvailable())
                {
                    getHandyActivity().showNetworkUnstableToast();
                }
                else
                {
                    // Unlike read-all, the local threads are cleared before the server is told,
                    // and the server's reply is only logged, whether it succeeded or not.
                    Singleton.dbManager.clearAllChatThread();
                    reloadUI();
                    homeActivity.tabBar.reloadBadge(200);
                    
                    ConnectionService.sendDeleteAllChat(new ConnectionService.RequestDelegate()
                    {
                        public void onResult(boolean success, HashMap<String, Object> data)
                        {
                            Singleton.log("SUCCESS DELETE ALL CHAT");
                        }
                    });
                }
            }
        });
    }
}
