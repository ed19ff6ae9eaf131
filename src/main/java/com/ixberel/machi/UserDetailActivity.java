/*
 * Shows one user's profile: the "userID" extra picks a UserObject through Singleton.getUserObject,
 * and reloadUI fills the interest button and profile labels from it. Each onResume sends fresh
 * requests for user info, album, a visit record and posts through ConnectionService. Their
 * callbacks update fields and then call reloadUI or reload a picture row. reloadUI is the shared
 * redraw path and reads userID, userObject and Singleton.myInterestedInUserIDSet. The menu offers
 * block or report-and-block; after a successful block, clearBlockedUserData deletes the chat
 * thread and returns to HomeActivity.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixberel.machi.Views.PicturePreviewRowView;
import com.ixberel.machi.Views.UserInfoView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class UserDetailActivity extends HandyFragmentActivity implements UserInfoView.UserInfoViewDelegate
{
    /**
     * userID comes from the launching or new intent. userObject is looked up again after each
     * successful getUserInfo reply, so redraws use the object as Singleton holds it then.
     */
    String userID;
    UserObject userObject;
    UserInfoView userInfoView;
    Button interestButton, chatButton;
    TextView signatureTextView, interestTextView, heightTextView, weightTextView, jobTextView;
    PicturePreviewRowView publicAlbumRowView,  momentsRowView;

    /**
     * Holds the server's "album" array once getAlbumDelegate succeeds; the album row's click
     * listener reads this field when tapped, not when it is created.
     */
    JSONArray publicAlbumJsonArray = new JSONArray();
    ArrayList<GiftObject> userGifts = new ArrayList<GiftObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_detail);

        // The intent must carry a "userID" extra: without extras userObject stays null, and
        // setTitle below dereferences it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            userID = bundle.getString("userID");

            userObject = Singleton.getUserObject(userID);
        }

        userInfoView = (UserInfoView) findViewById(R.id.userInfoView);
        userInfoView.setUserInfoViewDelegate(this);
        interestButton = (Button) findViewById(R.id.interestButton);
        chatButton = (Button) findViewById(R.id.chatButton);
        signatureTextView = (TextView) findViewById(R.id.signatureTextView);
        interestTextView = (TextView) findViewById(R.id.interestTextView);
        heightTextView = (TextView) findViewById(R.id.heightTextView);
        weightTextView = (TextView) findViewById(R.id.weightTextView);
        jobTextView = (TextView) findViewById(R.id.jobTextView);

        publicAlbumRowView = (PicturePreviewRowView) findViewById(R.id.publicAlbumRowView);
        momentsRowView = (PicturePreviewRowView) findViewById(R.id.momentsRowView);

        // Both rows use the same view class, so only their labels tell the album row from the
        // posts row.
        publicAlbumRowView.albumLabelTextView.setText(getString(R.string.album));
        momentsRowView.albumLabelTextView.setText(getString(R.string.post));

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(userObject.nickname);

        // Opens the post list for this user; FLAG_ACTIVITY_CLEAR_TOP reuses an existing
        // UserPostActivity in the task and drops the activities above it.
        momentsRowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent myIntent = new Intent().setClass(UserDetailActivity.this, UserPostActivity.class);
                myIntent.putExtra("userID", userObject.userID);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent().setClass(UserDetailActivity.this, ChatActivity.class);
                intent.putExtra("userID", userObject.userID);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // The yesOrNo answer is not read here. reloadUI takes interest state from
        // Singleton.myInterestedInUserIDSet, so a successful reply only triggers a redraw.
        ConnectionService.isInterested(userObject.userID, new ConnectionService.YesNoCallback()
        {
            @Override
            public void onResult(boolean success, boolean yesOrNo)
            {
                if (success)
                {
                    reloadUI();
                }
            }
        });
    }

    /**
     * Sends the delete request and moves to HomeActivity at once, without waiting. The local chat
     * thread is removed only if the server delete succeeds, which may happen after this screen has
     * gone.
     */
    private void clearBlockedUserData()
    {
        ConnectionService.sendDeleteChatThread(userObject.userID, new ConnectionService.RequestDelegate()
        {
            @Override
            public void onResult(boolean success, HashMap<String, Object> data)
            {
                if (success)
                {
                    Singleton.log("SUCCESS DELETE SERVER CHAT THREAD");
                    Singleton.dbManager.deleteChatThread(userObject.userID);
                }
            }
        });

        Intent intent = new Intent().setClass(UserDetailActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * When CLEAR_TOP brings this activity back for another user, only userID and userObject are
     * swapped here. The following onResume sends the requests for the new user and redraws.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            userID = bundle.getString("userID");

            userObject = Singleton.getUserObject(userID);
        }
    }

    /**
     * Runs on every return to the screen, so all four requests repeat each time. The final
     * reloadUI draws current data at once, and each reply redraws its part when it arrives.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // getUserInfo takes a list of IDs; here it holds only the one shown user.
        ArrayList<String> userIDs = new ArrayList<String>();
        userIDs.add(userID);

        ConnectionService.getUserInfo(userIDs, new ConnectionService.RequestDelegate()
        {
            @Override
            public void onResult(boolean success, HashMap<String, Object> data)
            {
                if (success)
                {
                    userObject = Singleton.getUserObject(userID);
                    reloadUI();
                }
            }
        });

        ConnectionService.getAlbum(userID, getAlbumDelegate);

        // A missing "isHidden" preference reads as 0, so visits are recorded by default. Any
        // nonzero value skips sendVisit, and its reply is ignored either way.
        int isHidden = Singleton.preferences.getInt("isHidden", 0);
        if(isHidden == 0)
        {
            ConnectionService.sendVisit(userID, new ConnectionService.RequestDelegate()
            {
                @Override
                public void onResult(boolean success, HashMap<String, Object> data)
                {
                }
            });}

        ConnectionService.getUserPost(userID, true, getMomentsDelegate);

        reloadUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Assumes general_menu has at least two items: the one at index 0 gets the report icon and
        // the one at index 1 is hidden. getItem throws if fewer exist.
        getMenuInflater().inflate(R.menu.general_menu, menu);

        menu.getItem(0).setIcon(R.drawable.titlebar_icon_report);
        menu.getItem(1).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuItemID = item.getItemId();

        // Both checks are separate ifs, and the method returns true even for items it does not
        // handle.
        if (menuItemID == android.R.id.home)
        {
            finish();
        }

        if (menuItemID == R.id.action_item1)
        {
            blockAndReportAction();
        }

        return true;
    }

    /**
     * Each call rebinds the interest button's text, icon and listener to match the current state.
     * A successful add or remove calls reloadUI again, which flips the button to the opposite
     * action.
     */
    public void reloadUI()
    {
        boolean isInterested = false;
        if (Singleton.myInterestedInUserIDSet.contains(userID))
        {
            isInterested = true;
        }

        if (isInterested)
        {
            interestButton.setText(getString(R.string.not_interested));
            interestButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_icon_notinterest, 0, 0, 0);
            interestButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showProgressDialog();
                    ConnectionService.sendRemoveInterest(userObject.userID, new ConnectionService.RequestDelegate()
                    {
                        @Override
                        public void onResult(boolean success, HashMap<String, Object> data)
                        {
                            hideProgressDialog();
                            if (success)
                            {
                                // Keeps the local follower count from going below zero; the count
                                // is changed locally, not read back from the server.
                                if (userObject.followerCount > 0)
                                    userObject.followerCount--;
                                reloadUI();
                                // Passes the locally adjusted object to the header view; the
                                // reloadUI(userID) call further down uses the ID overload instead.
                                userInfoView.reloadUI(userObject);
                            }
                            else
                            {
                                showNetworkUnstableToast();
                            }
                        }
                    });
                }
            });
        }
        else
        {
            interestButton.setText(getString(R.string.interested));
            interestButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_icon_interest, 0, 0, 0);
            interestButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showProgressDialog();
                    ConnectionService.sendAddInterest(userObject.userID, new ConnectionService.RequestDelegate()
                    {
                        @Override
                        public void onResult(boolean success, HashMap<String, Object> data)
                        {
                            hideProgressDialog();
                            if (success)
                            {
                                // Changes the follower count on the local object only, so the
                                // header view shows the new count before any refresh.
                                userObject.followerCount++;
                                reloadUI();
                                userInfoView.reloadUI(userObject);

                                showToast(getString(R.string.interest_sent_prompt), R.drawable.happy);
                            }
                            else
                            {
                                showNetworkUnstableToast();
                            }
                        }
                    });
                }
            });
        }

        userInfoView.reloadUI(userID);

        // Each field shows not_revealed when it is an empty string or not positive; for example,
        // height 175 shows "175 cm" and height 0 shows not_revealed. Strings must not be null,
        // which UserObject's constructor ensures. Interest and job go through parseEmojiText,
        // while intro is set as is.
        if (userObject.intro.length() > 0)
        {
            signatureTextView.setText(userObject.intro);
        }
        else
        {
            signatureTextView.setText(getString(R.string.not_revealed));
        }

        if (userObject.interest.length() > 0)
        {
            interestTextView.setText(Singleton.parseEmojiText(userObject.interest, 1));
        }
        else
        {
            interestTextView.setText(getString(R.string.not_revealed));
        }

        if (userObject.job.length() > 0)
        {
            jobTextView.setText(Singleton.parseEmojiText(userObject.job, 1));
        }
        else
        {
            jobTextView.setText(getString(R.string.not_revealed));
        }

        if (userObject.height > 0)
        {
            heightTextView.setText(userObject.height + " cm");
        }
        else
        {
            heightTextView.setText(getString(R.string.not_revealed));
        }

        if (userObject.weight > 0)
        {
            weightTextView.setText(userObject.weight + " kg");
        }
        else
        {
            weightTextView.setText(getString(R.string.not_revealed));
        }
    }

    /**
     * Both arguments are ignored: the viewer always gets a one-item list holding
     * userObject.picture and opens at position 0.
     */
    @Override
    public void didClickOnUserPicture(String userID, int pictureOrder)
    {
        ArrayList<String> imageFilePaths = new ArrayList<String>();
        imageFilePaths.add(userObject.picture);

        Intent intent = new Intent().setClass(this, MultiPhotoViewerActivity.class);
        intent.putExtra("IS_BROWSING_USER_PROFILE_PICTURES", true);
        intent.putExtra("INITIAL_IMAGE_POSTION", 0);
        intent.putStringArrayListExtra("IMAGE_FILE_PATH_ARRAY", imageFilePaths);
        startActivity(intent);
    }

    @Override
    public void didClickOnUserSignature()
    {

    }

    /**
     * Kept as a field so every onResume reuses the same delegate. The album row gets its click
     * listener only after an album arrives, so before that a tap does nothing. An exception while
     * processing is logged.
     */
    ConnectionService.RequestDelegate getAlbumDelegate = new ConnectionService.RequestDelegate() {
        @Override
        public void onResult(boolean success, HashMap<String, Object> data) {
            if (success) {
                try
                {
                    // If "album" is not a JSONArray, the cast throws and the outer catch logs it.
                    // A null value passes through, and the click listener checks for null.
                    publicAlbumJsonArray = ((JSONArray) data.get("album"));
                    publicAlbumRowView.reloadPictures(publicAlbumJsonArray, true, getString(R.string.no_album_picture), false);

                    // The listener is replaced on each successful load. Until the first one, the
                    // row has no album listener.
                    publicAlbumRowView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view) {
                            if( publicAlbumJsonArray != null && publicAlbumJsonArray.length() > 0)
                            {
                                ArrayList<String> pictureListArray = new ArrayList<String>();
                                // Each entry is stored in its string form; an index that throws is
                                // skipped, so the list can be shorter than the array.
                                for(int i = 0;i < publicAlbumJsonArray.length() ;i++)
                                {
                                    try
                                    {
                                        pictureListArray.add(publicAlbumJsonArray.get(i).toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                Intent intent = new Intent();
                                intent.putExtra("EXTRA_PICTURE_LIST", pictureListArray);
                                intent.putExtra("EXTRA_USER_ID", userID);
                                intent.putExtra("EXTRA_ALBUM_TYPE", 0);
                                intent.setClass(UserDetailActivity.this, AlbumCollectionActivity.class);
                                startActivity(intent);
                            }else{showToast(getString(R.string.no_public_picture_prompt));}
                        }
                    });

                    Singleton.log("PROCESS ALBUM SUCCESS!");
                } catch (Exception e) {
                    Singleton.log("PROCESS ALBUM EXCEPTION: " + e.toString());
                }
            }else
            {
                Singleton.log("GET ALBUM FAIL!");
            }
        }
    };



    /**
     * Ignores the reply data and reads Singleton.postDataObject.userPosts in order, keeping the
     * first three posts with a non-empty picture. For example, pictures "", a, b, "", c, d give a,
     * b, c. Any exception is silently dropped.
     */
    ConnectionService.RequestDelegate getMomentsDelegate = new ConnectionService.RequestDelegate() {
        @Override
        public void onResult(boolean success, HashMap<String, Object> data) {
            if (success) {
                try {
                    ArrayList<String> momentPreviewPics = new ArrayList<String>();
                    for (int i = 0; i < Singleton.postDataObject.userPosts.size(); i++)
                    {
                        PostObject postObject = Singleton.postDataObject.getPostObject(Singleton.postDataObject.userPosts.get(i));
                        if (!postObject.postPicture.equals(""))
                        {
                            momentPreviewPics.add(postObject.postPicture);
                        }
                        if (momentPreviewPics.size() == 3)
                            break;
                    }
                    momentsRowView.reloadPictures(new JSONArray(Singleton.toJSON(momentPreviewPics)), true, getString(R.string.no_moments), false);
                } catch (Exception e) {
                }
            } else {
                Singleton.log("GET MOMENTS FAIL!");
            }
        }
    };


    /**
     * Offers a two-item picker: index 0 blocks, and index 1 blocks and also reports.
     */
    private void blockAndReportAction()
    {
        ArrayList<String> optionList = new ArrayList<String>();
        optionList.add(getString(R.string.block));
        optionList.add(getString(R.string.report_and_block));

        showPickerDialog(optionList, new HandyOnClickListener()
        {
            @Override
            public void didClickOnItem(final int index)
            {
                // The progress dialog opens before either request and is hidden only in the block
                // callback; the report callback does nothing.
                showProgressDialog();

                if (index == 0)//block
                {
                    ConnectionService.sendBlockUser(userObject.userID, new ConnectionService.RequestDelegate()
                    {
                        @Override
                        public void onResult(boolean success, HashMap<String, Object> data)
                        {
                            hideProgressDialog();
                            if (success)
                            {
                                showToast(getString(R.string.block_done), R.drawable.happy);

                                clearBlockedUserData();
                            }
                            else
                            {
                                showNetworkUnstableToast();
                            }
                        }
                    });
                }
                else if (index == 1)//report & block
                {
                    // The block and report requests are sent back to back without waiting for each
                    // other. Navigation away happens only after the block succeeds and the user
                    // presses OK, whatever the report result.
                    ConnectionService.sendBlockUser(userObject.userID, new ConnectionService.RequestDelegate()
                    {
                        @Override
                        public void onResult(boolean success, HashMap<String, Object> data)
                        {
                            hideProgressDialog();
                            if (success)
                            {
                                showOKDialog(getString(R.string.report_success_title), getString(R.string.report_success_message), new OkOnClickListener()
                                {
                                    @Override
                                    public void didClickOk()
                                    {
                                        clearBlockedUserData();
                                    }
                                });
                            }
                            else
                            {
                                showNetworkUnstableToast();
                            }
                        }
                    });

                    ConnectionService.sendReportUser(userObject.userID, new ConnectionService.RequestDelegate()
                    {
                        @Override
                        public void onResult(boolean success, HashMap<String, Object> data)
                        {

                        }
                    });
                }
            }
        });
    }
}
