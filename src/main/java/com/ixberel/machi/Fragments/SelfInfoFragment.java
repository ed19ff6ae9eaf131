/*
 * Shows the signed-in user's own profile tab, filling its views from values cached in
 * Singleton.preferences and sending each tap to another activity with intent extras. onCreateView
 * binds the views and their click listeners. onResume repaints at once through reloadUI, then asks
 * ConnectionService for fresh user info and the album, and each successful reply repaints again.
 * onHiddenChanged repaints and fetches received gifts each time the tab is shown again.
 * UserInfoView reports picture and signature taps back through the delegate methods, and
 * setHomeActivity must run before a user-info reply arrives because that callback uses
 * homeActivity.tabBar.
 */
package com.ixberel.machi.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixberel.machi.AlbumCollectionActivity;
import com.ixberel.machi.ConnectionService;
import com.ixberel.machi.EditTextActivity;
import com.ixberel.machi.GiftActivity;
import com.ixberel.machi.GiftObject;
import com.ixberel.machi.HandyFragmentActivity;
import com.ixberel.machi.HomeActivity;
import com.ixberel.machi.InterestedInMeActivity;
import com.ixberel.machi.MultiPhotoViewerActivity;
import com.ixberel.machi.PostNewsActivity;
import com.ixberel.machi.PurchasePointActivity;
import com.ixberel.machi.PurchaseVipActivity;
import com.ixberel.machi.R;
import com.ixberel.machi.SelfInfoActivity;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.Views.PicturePreviewRowView;
import com.ixberel.machi.Views.UserGiftRowView;
import com.ixberel.machi.Views.UserInfoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SelfInfoFragment extends HandyFragment implements UserInfoView.UserInfoViewDelegate{

    /**
     * Public so that updateSelfPictureImageView and outside callers can reach its
     * pictureImageView; it is bound in onCreateView.
     */
    public UserInfoView userInfoView;

    Button mutualInterestedButton, myInterestedInButton,
            interestedInMeButton, visitorButton, myPostCommentButton, infoButton, vipButton,
            editNicknameButton, accountButton;

    TextView
            nicknameTextView,
            interestedInMeBadgeTextView,
            mutualInterestedBadgeTextView,
            myPostCommentBadgeTextView,
            visitorBadgeTextView,
            receivedGiftLabelTextView,
            accountInfoTextView,
            vipInfoTextView,
            signatureTextView;

    /**
     * Replaced whenever getAlbumDelegate succeeds and read by the album row's click handler. It
     * starts empty, so a tap before the album loads opens the collection with an empty list.
     */
    JSONArray publicAlbumJsonArray = new JSONArray();

    JSONArray privateAlbumJsonArray = new JSONArray();

    PicturePreviewRowView publicAlbumRowView;

    UserGiftRowView userGiftRowView;

    /**
     * Replaced on every successful gift fetch in onHiddenChanged and handed to userGiftRowView.
     */
    ArrayList<GiftObject> myGifts = new ArrayList<GiftObject>();

    /**
     * Set only through setHomeActivity and used to refresh the tab bar badge after user info
     * loads.
     */
    HomeActivity homeActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // attaching it here as well would add it to the container twice.
        View view = inflater.inflate(R.layout.selfinfo_fragment, container, false);

        userInfoView = (UserInfoView) view.findViewById(R.id.userInfoView);

        // Registers this fragment so that picture and signature taps inside UserInfoView come back
        // to didClickOnUserPicture and didClickOnUserSignature.
        userInfoView.setUserInfoViewDelegate(this);

        signatureTextView = (TextView) view.findViewById(R.id.signatureTextView);

        editNicknameButton = (Button) view.findViewById(R.id.editNicknameButton);

        infoButton = (Button) view.findViewById(R.id.infoButton);

        accountButton = (Button) view.findViewById(R.id.accountButton);

        vipButton = (Button) view.findViewById(R.id.vipButton);

        nicknameTextView = (TextView) view.findViewById(R.id.nicknameTextView);

        mutualInterestedButton = (Button) view.findViewById(R.id.mutualInterestedButton);

        myInterestedInButton = (Button) view.findViewById(R.id.myInterestedInButton);

        interestedInMeButton = (Button) view.findViewById(R.id.interestedInMeButton);

        visitorButton = (Button) view.findViewById(R.id.visitorButton);

        myPostCommentButton = (Button) view.findViewById(R.id.myPostCommentButton);

        mutualInterestedBadgeTextView = (TextView) view.findViewById(R.id.mutualInterestedBadgeTextView);

        interestedInMeBadgeTextView = (TextView) view.findViewById(R.id.interestedInMeBadgeTextView);

        visitorBadgeTextView = (TextView) view.findViewById(R.id.visitorBadgeTextView);

        accountInfoTextView = (TextView) view.findViewById(R.id.accountInfoTextView);

        vipInfoTextView = (TextView) view.findViewById(R.id.vipInfoTextView);

        myPostCommentBadgeTextView = (TextView) view.findViewById(R.id.myPostCommentBadgeTextView);

        publicAlbumRowView = (PicturePreviewRowView) view.findViewById(R.id.publicAlbumRowView);

        userGiftRowView = (UserGiftRowView) view.findViewById(R.id.userGiftRowView);



        publicAlbumRowView.albumLabelTextView.setText(getString(R.string.album));

        // Turns the current album JSON into a list of strings for AlbumCollectionActivity, using
        // each entry's toString. A null or empty array gives an empty list, and an entry that
        // throws on get is logged and skipped, so the list can be shorter than the array.
        publicAlbumRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> pictureListArray = new ArrayList<String>();
                if (publicAlbumJsonArray != null && publicAlbumJsonArray.length() > 0) {
                    for (int i = 0; i < publicAlbumJsonArray.length(); i++) {
                        try {
                            pictureListArray.add(publicAlbumJsonArray.get(i).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Singleton.log("public picture count:"+pictureListArray.size());

                Intent intent = new Intent();
                intent.putExtra("EXTRA_PICTURE_LIST", pictureListArray);
                // Passes the user's own ID and album type 0 along with the pictures.
                intent.putExtra("EXTRA_USER_ID", Singleton.myUserID());
                intent.putExtra("EXTRA_ALBUM_TYPE", 0);
                intent.setClass(getActivity(), AlbumCollectionActivity.class);
                startActivity(intent);
            }
        });


        // Opens the shared text editor for the signature: the stored intro is the starting text,
        // the limit is 1000 characters and EDIT_REQUEST is 500. didClickOnUserSignature sends the
        // same extras, so keep the two in step.
        signatureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(getActivity(), EditTextActivity.class);
                intent.putExtra("TITLE_TEXT", getString(R.string.self_signature));
                intent.putExtra("PLACEHOLDER_TEXT", getString(R.string.enter_signature));
                intent.putExtra("ORIGINAL_TEXT", Singleton.preferences.getString("intro", ""));
                intent.putExtra("MAX_LENGTH", 1000);
                intent.putExtra("EDIT_REQUEST", 500);
                startActivity(intent);
            }
        });

        // Same editor for the nickname, with a 40-character limit and EDIT_REQUEST 400, starting
        // from the stored nickname.
        editNicknameButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(getActivity(), EditTextActivity.class);
                intent.putExtra("TITLE_TEXT", getString(R.string.nickname));
                intent.putExtra("PLACEHOLDER_TEXT", getString(R.string.enter_nickname));
                intent.putExtra("ORIGINAL_TEXT", Singleton.preferences.getString("nickname", ""));
                intent.putExtra("MAX_LENGTH", 40);
                intent.putExtra("EDIT_REQUEST", 400);
                startActivity(intent);
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent().setClass(getActivity(),SelfInfoActivity.class);
                startActivity(i);
            }
        });
        accountButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent().setClass(getActivity(),PurchasePointActivity.class);
                startActivity(i);
            }
        });
        vipButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent().setClass(getActivity(),PurchaseVipActivity.class);
                startActivity(i);
            }
        });

        // Four buttons open the same InterestedInMeActivity and differ only in INTEREST_MODE:
        // mutual is 2, my-interested-in is 1, interested-in-me is 0 and visitors is 3.
        mutualInterestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent().setClass(getActivity(), InterestedInMeActivity.class);
                i.putExtra("INTEREST_MODE", 2);
                startActivity(i);
            }
        });

        myInterestedInButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent().setClass(getActivity(), InterestedInMeActivity.class);
                i.putExtra("INTEREST_MODE", 1);
                startActivity(i);
            }
        });
        interestedInMeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent().setClass(getActivity(), InterestedInMeActivity.class);
                i.putExtra("INTEREST_MODE", 0);
                startActivity(i);
            }
        });
        visitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent().setClass(getActivity(),InterestedInMeActivity.class);
                i.putExtra("INTEREST_MODE",3);
                startActivity(i);
            }
        });

        myPostCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent().setClass(getActivity(),PostNewsActivity.class);
                startActivity(i);
            }
        });
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            reloadUI();


            // The reply may arrive after the tab is hidden again, and the callback still updates
            // the gift row when it does.
            ConnectionService.getReceivedGifts(Singleton.myUserID(), new ConnectionService.GiftCallback() {
                @Override
                public void onResult(boolean success, ArrayList<GiftObject> giftArrayList) {
                    // On failure the earlier gift list and click listener stay as they were.
                    if (success) {
                        myGifts = giftArrayList;
                        userGiftRowView.reloadGifts(myGifts);
                        // The row opens GiftActivity with GIFT_MODE 1000 only when at least one
                        // gift exists. For an empty result the listener is cleared, so a listener
                        // from an earlier non-empty fetch cannot linger.
                        if (myGifts.size() > 0) {
                            userGiftRowView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent().setClass(getActivity(), GiftActivity.class);
                                    i.putExtra("userID", Singleton.myUserID());
                                    i.putExtra("GIFT_MODE", 1000);
                                    startActivity(i);
                                }
                            });
                        } else {
                            userGiftRowView.setOnClickListener(null);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // myUserID is already a String, so String.valueOf just puts the same value into the
        // one-element ID list that getUserInfo expects.
        String myUserID = Singleton.myUserID();
        ArrayList<String> userIDs = new ArrayList<>();
        userIDs.add(String.valueOf(myUserID));

        ConnectionService.getUserInfo(userIDs, new ConnectionService.RequestDelegate() {
            @Override
            public void onResult(boolean success, HashMap<String, Object> data) {
                // After a successful refresh the view is repainted from preferences, and the tab
                // bar badge is reloaded with 500. On failure nothing changes.
                if (success) {
                    reloadUI();
                    homeActivity.tabBar.reloadBadge(500);
                }
            }
        });
        // The album reply arrives in getAlbumDelegate, a field created with the fragment, so it
        // already exists when onResume runs.
        ConnectionService.getAlbum(myUserID, getAlbumDelegate);
        // Paints right away from cached preferences so the screen is filled while both requests
        // are still pending. Each successful callback repaints later.
        reloadUI();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * Must be called before a successful user-info callback in onResume, because that callback
     * dereferences homeActivity.
     */
    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public void reloadUI() {
        // The guard matters because reloadUI also runs from network callbacks that can arrive
        // after the fragment is detached. getResources and getString throw an
        // IllegalStateException when the fragment is not attached.
        if (isAdded()) {
            String signatureString = Singleton.preferences.getString("intro", "");
            // An empty intro shows a bold pink prompt instead of the signature. Otherwise the
            // stored text appears in normal light gray, and the typeface and color are reset in
            // both branches because the view is reused.
            if (signatureString.equals("")) {
                signatureTextView.setTypeface(null, Typeface.BOLD);
                signatureTextView.setText(getResources().getString(R.string.enter_signature_prompt));
                signatureTextView.setTextColor(getResources().getColor(R.color.pink_text_color));
            } else {
                signatureTextView.setTypeface(null, Typeface.NORMAL);
                signatureTextView.setTextColor(getResources().getColor(R.color.light_gray));
                signatureTextView.setText(signatureString);
            }

            userInfoView.reloadUI(Singleton.myUserID());

            nicknameTextView.setText(Singleton.parseEmojiText(Singleton.preferences.getString("nickname", ""), 1));

            // Each badge follows the same rule: a count above 0 shows the number, and 0 or a
            // negative value hides the badge with GONE. For example, a postNewsBadge of 3 shows
            // "3", while a missing key reads as 0 and hides it.
            int myPostCommentBadge = Singleton.preferences.getInt("postNewsBadge", 0);
            Singleton.log("POST NEWS BADGE(DEFAULT):" + myPostCommentBadge);
            if (myPostCommentBadge > 0) {
                myPostCommentBadgeTextView.setVisibility(View.VISIBLE);
                myPostCommentBadgeTextView.setText(String.valueOf(myPostCommentBadge));
            } else {
                myPostCommentBadgeTextView.setVisibility(View.GONE);
            }

            //互相有興趣
            int mutualInterestedBadge = Singleton.preferences.getInt("mutualInterestBadge", 0);
            if (mutualInterestedBadge > 0) {
                mutualInterestedBadgeTextView.setVisibility(View.VISIBLE);
                mutualInterestedBadgeTextView.setText(String.valueOf(mutualInterestedBadge));
            } else {
                mutualInterestedBadgeTextView.setVisibility(View.GONE);
            }

            //有興趣你
            int interestedInMeBadge = Singleton.preferences.getInt("interestBadge", 0);
            if (interestedInMeBadge > 0) {
                interestedInMeBadgeTextView.setVisibility(View.VISIBLE);
                interestedInMeBadgeTextView.setText(String.valueOf(interestedInMeBadge));
            } else {
                interestedInMeBadgeTextView.setVisibility(View.GONE);
            }

            int visitorBadge = Singleton.preferences.getInt("visitorBadge", 0);
            visitorBadgeTextView.setText(String.valueOf(visitorBadge));
            if (visitorBadge > 0) {
                visitorBadgeTextView.setVisibility(View.VISIBLE);
                visitorBadgeTextView.setText(String.valueOf(visitorBadge));
            } else {
                visitorBadgeTextView.setVisibility(View.GONE);
            }

            // The expiry is read every time but used only when Singleton.isVip() is true, where it
            // is formatted into vip_expire_on. Non-VIP users get the pink "become VIP" text
            // instead.
            int vipExpiration = Singleton.preferences.getInt("vipExpiration", 0);
            if (Singleton.isVip() == true) {
                vipInfoTextView.setText(String.format(getString(R.string.vip_expire_on), Singleton.toBirthdayDateString(vipExpiration)));
                vipInfoTextView.setTextColor(getResources().getColor(R.color.blue_text_color));
            } else {
                vipInfoTextView.setText(getString(R.string.become_vip_now));
                vipInfoTextView.setTextColor(getResources().getColor(R.color.pink_text_color));
            }

            // Shows the stored point count followed by the coin word, for example 120 points gives
            // "120" plus a space and the localized coin label.
            int myCoins = Singleton.preferences.getInt("point", 0);
            accountInfoTextView.setText(String.valueOf(myCoins) + " " + getString(R.string.coin));
        }
    }
    @Override
    public void didClickOnUserPicture(String userID,int index) {

        // Read once when the tap happens and declared final so the picker callback can use it.
        // Later changes to preferences do not reach an open picker.
        final String picture = Singleton.preferences.getString("picture", "");

        List<String> items = Arrays.asList(new String[]{getString(R.string.view_photo),
                getString(R.string.choose_photo), getString(R.string.take_photo)});

        getHandyActivity().showPickerDialog(items, new HandyFragmentActivity.HandyOnClickListener() {
            @Override
            public void didClickOnItem(int index) {
                // Viewing wraps the single stored picture name in a one-element list starting at
                // position 0. An empty stored name is passed through unchanged.
                if (index == 0) {

                    ArrayList<String> imageFilePaths = new ArrayList<String>();
                    imageFilePaths.add(picture);

                    Intent intent = new Intent().setClass(getActivity(), MultiPhotoViewerActivity.class);
                    intent.putExtra("IS_BROWSING_USER_PROFILE_PICTURES", true);
                    intent.putExtra("INITIAL_IMAGE_POSTION", 0);
                    intent.putStringArrayListExtra("IMAGE_FILE_PATH_ARRAY", imageFilePaths);
                    startActivity(intent);
                } else if (index == 1) {
                    // Choosing or taking a photo first shows a confirmation, and the gallery or
                    // camera intent starts only when OK is pressed.
                    getHandyActivity().showYesNoDialog(getString(R.string.notice),
                            getString(R.string.upload_photo_prompt),
                            new HandyFragmentActivity.OkOnClickListener() {
                                @Override
                                public void didClickOk() {
                                    getHandyActivity().startPickImageIntent();
                                }
                            });
                } else if (index == 2) {
                    // 相機拍攝
                    getHandyActivity().showYesNoDialog(getString(R.string.notice), getString(R.string.upload_photo_prompt),
                            new HandyFragmentActivity.OkOnClickListener() {
                                @Override
                                public void didClickOk() {
                                    getHandyActivity().startTakePictureIntent();
                                }
                            });
                }
            }
        });

    }

    @Override
    public void didClickOnUserSignature() {
        Intent intent = new Intent().setClass(getActivity(), EditTextActivity.class);
        intent.putExtra("TITLE_TEXT", getString(R.string.self_signature));
        intent.putExtra("PLACEHOLDER_TEXT", getString(R.string.enter_signature));
        intent.putExtra("ORIGINAL_TEXT", Singleton.preferences.getString("intro", ""));
        intent.putExtra("MAX_LENGTH", 1000);
        intent.putExtra("EDIT_REQUEST", 500);
        startActivity(intent);
    }

    /**
     * Unlike didClickOnUserPicture, this picker has no view option and no confirmation, so gallery
     * is index 0 and camera is index 1.
     */
    private void showUploadPhotoActionPicker() {
        // Captured once so both picker branches use the activity that was current when the picker
        // opened.
        final HandyFragmentActivity activity = getHandyActivity();
        List<String> titles = Arrays.asList(new String[]{getString(R.string.choose_photo), getString(R.string.take_photo)});
        activity.showPickerDialog(titles, new HandyFragmentActivity.HandyOnClickListener() {
            @Override
            public void didClickOnItem(int index) {
                if (index == 0) {
                    // 本地端相簿
                    activity.startPickImageIntent();
                } else if (index == 1) {
                    activity.startTakePictureIntent();
                }
            }
        });
    }

    ConnectionService.RequestDelegate getAlbumDelegate = new ConnectionService.RequestDelegate() {
        @Override
        public void onResult(boolean success, HashMap<String, Object> data) {
            if (success) {
                try {
                    // If the cast or the row reload throws, the exception is dropped and the old
                    // pictures stay on screen. A missing "album" key stores null, which the album
                    // row's click handler tolerates.
                    publicAlbumJsonArray = (JSONArray)data.get("album");
                    // Passes the add-photo prompt text and two true flags to reloadPictures, which
                    // the row view uses when it redraws.
                    publicAlbumRowView.reloadPictures(publicAlbumJsonArray,true,getString(R.string.add_photo_rightnow),true);
                    Singleton.log("PROCESS ALBUM SUCCESS!");
                } catch (Exception e) {
                }
            } else {
                Singleton.log("GET ALBUM FAIL!");
            }
        }
    };


    public void updateSelfPictureImageView(String pictureFileName) {
        // pictureFileName must not be null, since equals is called on it. A non-empty name loads
        // the thumbnail by adding the THUMBNAIL_ prefix, so abc.jpg loads THUMBNAIL_abc.jpg, and
        // an empty name shows the default user drawable.
        if (!pictureFileName.equals("")) {
            ImageLoader.getInstance().displayImage("http://images.example/THUMBNAIL_" + pictureFileName,
                    userInfoView.pictureImageView, Singleton.thumbnailDisplayImageOptions);
        } else {
            userInfoView.pictureImageView.setImageResource(R.drawable.image_user);
        }
    }
}
