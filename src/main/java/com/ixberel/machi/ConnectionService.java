/*
 * Connects the app to one HTTP API. Each public static method packs its arguments, plus values
 * read from Singleton preferences, into a HashMap and hands it to sendGetRequest or
 * sendPostRequest. The reply text then becomes a callback result. Both senders first stamp shared
 * credential fields into the map, run the request on a new thread, and post the reply (or null on
 * any failure) back to the main looper, so every callback runs on the main thread. Reply handlers
 * parse JSON with org.json and write through to shared state: preferences via the Singleton
 * editor, the local user and Message tables, and sets and maps on Singleton. The userID, deviceID
 * and accessToken sent with every request come from preferences that sign-in fills, so sign-in
 * must complete before other calls carry a valid identity.
 */
package com.ixberel.machi;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionService {

    /**
     * Re-entry guard for getMessage. While it is true, getMessage returns without sending a
     * request or invoking its callback. Nothing in this class sets it back to false.
     */
    static boolean isFetchingMessage = false;
    /**
     * Re-entry guard for getInterestedInMe with the same rule: while it is true, calls return
     * silently and the callback is never invoked. This class only ever sets it to true.
     */
    static boolean isFetchingInterestedInMe = false;

    /**********************/
    /*  機智人 - 登入註冊  */
    /********************/

    static public void sendRegisterWithEmail(String email, String password, final RequestDelegate callback) {

        // A fresh UUID becomes this install's device ID. It is committed before the request
        // because addCommonFields reads deviceID from preferences and replaces the dict entry;
        // without the commit the two would disagree and the old ID would be sent.
        final String deviceID = Singleton.getUUID();
        Singleton.preferenceEditor.putString("deviceID", deviceID);
        Singleton.preferenceEditor.commit();

        // Registration carries the profile gathered earlier in preferences. Keys never written
        // fall back to an empty nickname and picture, age 18 and gender male.
        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("email", email);
        dict.put("password", password);
        dict.put("deviceType", "ANDROID");
        dict.put("deviceID", deviceID);
        dict.put("nickname", Singleton.preferences.getString("nickname", ""));
        dict.put("picture", Singleton.preferences.getString("picture", ""));
        dict.put("age", Singleton.preferences.getInt("age", 18));
        dict.put("gender", Singleton.preferences.getString("gender", "male"));

        sendPostRequest("http://api.example:8080/registerEmailAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                // A null response covers every transport failure, including HTTP error statuses.
                // HttpURLConnection.getInputStream throws for those, and the sender turns that
                // into null.
                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    try {
                        // All three keys are required even on a rejected registration. If
                        // accessToken is absent, getString throws and the catch reports plain
                        // failure, so the server's message never reaches the caller.
                        JSONObject responseObject = new JSONObject(response);
                        String result = responseObject.getString("result");
                        String message = responseObject.getString("message");
                        String accessToken = responseObject.getString("accessToken");

                        // The order matters. saveSelfUserInfo stores the new userID, then the
                        // token and device ID are committed, and only then does checkLoginAction
                        // run. Its addCommonFields reads userID, deviceID and accessToken from
                        // preferences at send time, so running it earlier would send stale values.
                        if (result.equals("success")) {

                            ConnectionService.saveSelfUserInfo(responseObject);

                            Singleton.preferenceEditor.putString("accessToken", accessToken);
                            Singleton.preferenceEditor.putString("deviceID", deviceID);
                            Singleton.preferenceEditor.commit();

                            ConnectionService.checkLoginAction(Singleton.getEmptyRequestDelegate());
                        }

                        // Here success true means only that the reply parsed. A result other than
                        // success still arrives as onResult(true, output) with the server's
                        // message, so the caller must inspect the result entry.
                        HashMap<String, Object> output = new HashMap<String, Object>();
                        output.put("result", result);
                        output.put("message", message);
                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                        return;
                    }
                }
            }
        });
    }

    static public void sendLoginWithEmail(String email, String password, final RequestDelegate callback) {

        // Same device-ID step as registration: a new UUID is committed before sending so that
        // addCommonFields and the dict carry the same value. Every sign-in therefore replaces the
        // stored device ID.
        final String deviceID = Singleton.getUUID();
        Singleton.preferenceEditor.putString("deviceID", deviceID);
        Singleton.preferenceEditor.commit();

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("email", email);
        dict.put("password", password);
        dict.put("deviceID", deviceID);
        dict.put("deviceType", "ANDROID");

        sendPostRequest("http://api.example:8080/loginWithEmailAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                // Null means the transport failed or the server answered with an error status; the
                // callback then gets no message to show.
                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        String result = responseObject.getString("result");
                        // accessToken is read before the result is checked, so a rejected sign-in
                        // must still include the key or it turns into a plain failure.
                        String accessToken = responseObject.getString("accessToken");
                        String message = responseObject.getString("message");

                        // Same sequence as registration: profile first, then token and device ID
                        // committed, then checkLoginAction, whose common fields are read from
                        // preferences when it sends.
                        if (result.equals("success")) {

                            ConnectionService.saveSelfUserInfo(responseObject);

                            Singleton.preferenceEditor.putString("accessToken", accessToken);
                            Singleton.preferenceEditor.putString("deviceID", deviceID);
                            Singleton.preferenceEditor.commit();
                            ConnectionService.checkLoginAction(Singleton.getEmptyRequestDelegate());
                        }

                        // The caller tells a rejected sign-in from an accepted one only by the
                        // result entry; success true just means the reply parsed.
                        HashMap<String, Object> output = new HashMap<String, Object>();
                        output.put("result", result);
                        output.put("message", message);
                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Fire-and-forget. The reply is ignored and callback is never invoked, so nothing can wait on
     * it. The userID and deviceID put here are replaced by addCommonFields with the preference
     * values.
     */
    static public void checkLoginAction(final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("deviceID", Singleton.preferences.getString("deviceID", ""));

        sendPostRequest("http://api.example:8080/checkLoginAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {
                return;
            }
        });
    }

    /**
     * Copies the signed-in user's profile JSON into preferences. Every field is required: the
     * first missing or mistyped key throws and the catch only logs, so commit is never reached on
     * that path. Doubles are narrowed to float for putFloat.
     */
    private static void saveSelfUserInfo(JSONObject userInfoObject) {

        try {
            // Read before any put, so the check reflects what was stored earlier. It defaults to
            // true when the key has never been written.
            boolean isFirstTimeGetUserInfo = Singleton.preferences.getBoolean("IS_FIRST_TIME_GET_USER_INFO", true);

            Singleton.preferenceEditor.putString("userID", userInfoObject.getString("userID"));
            Singleton.preferenceEditor.putInt("isHidden", userInfoObject.getInt("isHidden"));
            Singleton.preferenceEditor.putInt("vipExpiration", userInfoObject.getInt("vipExpiration"));
            Singleton.preferenceEditor.putString("nickname", userInfoObject.getString("nickname"));
            Singleton.preferenceEditor.putString("picture", userInfoObject.getString("picture"));
            Singleton.preferenceEditor.putInt("age", userInfoObject.getInt("age"));
            Singleton.preferenceEditor.putString("gender", userInfoObject.getString("gender"));
            Singleton.preferenceEditor.putString("constellation", userInfoObject.getString("constellation"));
            Singleton.preferenceEditor.putFloat("height", (float)userInfoObject.getDouble("height"));
            Singleton.preferenceEditor.putFloat("weight", (float)userInfoObject.getDouble("weight"));
            Singleton.preferenceEditor.putString("intro", userInfoObject.getString("intro"));
            Singleton.preferenceEditor.putString("interest", userInfoObject.getString("interest"));
            Singleton.preferenceEditor.putString("job", userInfoObject.getString("job"));
            Singleton.preferenceEditor.putString("city", userInfoObject.getString("city"));
            Singleton.preferenceEditor.putFloat("latitude", (float)userInfoObject.getDouble("latitude"));
            Singleton.preferenceEditor.putFloat("longitude", (float)userInfoObject.getDouble("longitude"));
            Singleton.preferenceEditor.putInt("visitCount", userInfoObject.getInt("visitCount"));
            Singleton.preferenceEditor.putInt("lastLogin", userInfoObject.getInt("lastLogin"));
            Singleton.preferenceEditor.putInt("bid", userInfoObject.getInt("bid"));
            Singleton.preferenceEditor.putInt("isCelebrity", userInfoObject.getInt("isCelebrity"));
            Singleton.preferenceEditor.putInt("isVerified", userInfoObject.getInt("isVerified"));
            Singleton.preferenceEditor.putInt("followerCount", userInfoObject.getInt("followerCount"));
            Singleton.preferenceEditor.putInt("isFreezed", userInfoObject.getInt("isFreezed"));
            Singleton.preferenceEditor.putInt("point", userInfoObject.getInt("point"));
            Singleton.preferenceEditor.putInt("machiPoint", userInfoObject.getInt("machiPoint"));
            Singleton.preferenceEditor.putInt("visitorBadge", userInfoObject.getInt("visitorBadge"));
            Singleton.preferenceEditor.putInt("interestBadge", userInfoObject.getInt("interestBadge"));
            Singleton.preferenceEditor.putInt("mutualInterestBadge", userInfoObject.getInt("mutualInterestBadge"));
            Singleton.preferenceEditor.putInt("postNewsBadge", userInfoObject.getInt("postNewsBadge"));
            Singleton.preferenceEditor.putInt("pushNotification", userInfoObject.getInt("pushNotification"));
            Singleton.preferenceEditor.putInt("pushMessage", userInfoObject.getInt("pushMessage"));
            Singleton.preferenceEditor.putInt("pushInterest", userInfoObject.getInt("pushInterest"));
            Singleton.preferenceEditor.putInt("pushPostComment", userInfoObject.getInt("pushPostComment"));

            // Read from the JSON again because the puts above are not visible through preferences
            // until commit.
            int isFreezed = userInfoObject.getInt("isFreezed");
            if (isFreezed == 1) {
                Singleton.generateIsFreezedFile();
            }

            // Search defaults are seeded once. A male profile sets SEARCH_GENDER_2 to female, a
            // female profile sets it to an empty string, and any other gender value leaves it
            // untouched. The flag is cleared in every case, so later profile reloads never
            // overwrite a filter the user chose.
            if (isFirstTimeGetUserInfo) {
                // Set default
                String myGender = userInfoObject.getString("gender");
                if (myGender.equals("male")) {
                    Singleton.preferenceEditor.putString("SEARCH_GENDER_2", "female");
                } else if (myGender.equals("female")) {
                    Singleton.preferenceEditor.putString("SEARCH_GENDER_2", "");
                }
                Singleton.preferenceEditor.putBoolean("IS_FIRST_TIME_GET_USER_INFO", false);
            }
            // One commit writes the whole profile, the seeded filter and the cleared flag
            // together.
            Singleton.preferenceEditor.commit();

        } catch (Exception ex) {
            Singleton.log("SAVE SELF USER INFO EXCEPTION: " + ex.toString());
        }
    }

    static public void getSelfInfo(final RequestDelegate callback) {

        // With no stored user ID there is nothing to fetch, so the call fails at once without a
        // network request.
        String myUserID = Singleton.myUserID();
        if (myUserID.equals("")) {
            callback.onResult(false, null);
            return;
        }

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", myUserID);

        sendGetRequest("http://api.example:8080/getSelfInfo", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {
                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    try {
                        JSONObject myUserInfoObject = new JSONObject(response);
                        // saveSelfUserInfo catches its own errors, so success true is reported
                        // even when a field was absent and nothing was saved. Only a reply that is
                        // not a JSON object fails here.
                        ConnectionService.saveSelfUserInfo(myUserInfoObject);
                        callback.onResult(true, null);

                    } catch (Exception ex) {
                        Singleton.log("GET SELF INFO EXCEPTION: " + ex.toString());
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    static public void sendUpdateUserInfo(HashMap<String,Object> dict, final RequestDelegate callback) {

        // dict belongs to the caller and is changed in place: userID, deviceID and then the common
        // fields are added to it. With no signed-in user the method returns without invoking
        // callback.
        String myUserID = Singleton.myUserID();
        if (myUserID.equals("")) {
            return;
        }
        dict.put("userID", myUserID);
        dict.put("deviceID", Singleton.preferences.getString("deviceID", ""));

        sendPostRequest("http://api.example:8080/updateUserInfoAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {
                // The body is not inspected. Any readable reply, even an error message, counts as
                // success, and no local profile is updated here.
                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    /**
     * Same request as checkLoginAction, but this variant reports the server's result string to the
     * caller.
     */
    static public void sendCheckLogin(final RequestDelegate callback) {
        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("deviceID", Singleton.preferences.getString("deviceID", ""));

        sendPostRequest("http://api.example:8080/checkLoginAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                JSONObject responseObject;
                String loginResult;
                // There is no null check. A null response makes the JSONObject constructor throw
                // inside the try, and the catch reports failure.
                try {
                    responseObject = new JSONObject(response);
                    loginResult = responseObject.getString("result");

                    HashMap<String,Object> output = new HashMap<String, Object>();
                    output.put("result", loginResult);
                    callback.onResult(true, output);

                } catch (Exception ex) {
                    callback.onResult(false, null);
                    return;
                }
            }
        });
    }

    /********************/
    /*  機智人 - 搜尋  *
    /**************/

    static public void getNearbyUser(final boolean refreshData, final RequestDelegate callback) {

        // Get data
        float myLatitude = Singleton.preferences.getFloat("latitude", 25.039877f);
        // These fallbacks apply only when the keys were never stored. The same defaults recur in
        // getNearbyBid and getPost.
        float myLongitude = Singleton.preferences.getFloat("longitude", 121.512730f);
        float searchRange = Singleton.preferences.getFloat("range", 5.0f);
        String searchGender = Singleton.preferences.getString("SEARCH_GENDER_2", "");
        // Age filter defaults span 18 to 120. The city and constellation filters default to empty
        // strings.
        int lowAge = Singleton.preferences.getInt("SEARCH_LOW_AGE", 18);
        int highAge = Singleton.preferences.getInt("SEARCH_HIGH_AGE", 120);
        String city = Singleton.preferences.getString("SEARCH_CITY", "");
        String constellation = Singleton.preferences.getString("SEARCH_CONSTELLATION", "");

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("latitude", myLatitude);
        dict.put("longitude", myLongitude);

        // A refresh starts the cursor at Integer.MAX_VALUE so every int timestamp lies before it.
        // Later pages continue from nearbyBeforeTime, which the reply handler sets to the last
        // kept user's timestamp.
        if (refreshData) {
            dict.put("beforeTime", Integer.MAX_VALUE);
        } else {
            dict.put("beforeTime", Singleton.nearbyBeforeTime);
        }

        dict.put("gender", searchGender);
        dict.put("lowAge", lowAge);

        // highAge is capped at 120: 45 is sent as 45, and 150 is sent as 120.
        if (highAge < 120) {
            dict.put("highAge", highAge);
        } else {
            dict.put("highAge", 120);
        }

        dict.put("range", searchRange);
        dict.put("city", city);
        dict.put("constellation", constellation);

        // Page size 18 is also the threshold used for noMoreNearbyUser in the reply handler, so
        // the two must change together.
        dict.put("count", 18);

        sendGetRequest("http://api.example:8080/getNearbyUser", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);

                }  else {
                    try {
                        JSONArray userArray = new JSONArray(response);
                        ArrayList<UserObject> nearbyUserObjects = new ArrayList<UserObject>();

                        for (int i = 0; i < userArray.length(); i++) {
                            JSONObject userObject = userArray.getJSONObject(i);
                            UserObject convertedUserObject = ConnectionService.convertToUserObject(userObject);
                            // timestamp is read separately because convertToUserObject does not
                            // read it. If the key is absent, getInt throws and the whole page
                            // fails.
                            convertedUserObject.timestamp = userObject.getInt("timestamp");
                            // Entries with timestamp 0 or below are dropped. They still count
                            // toward the raw length used for noMoreNearbyUser.
                            if (convertedUserObject.timestamp > 0) {
                                nearbyUserObjects.add(convertedUserObject);
                            }
                        }

                        // An empty kept list resets the cursor to 0, so the next paged call asks
                        // for users before time 0.
                        if (nearbyUserObjects.size() == 0) {
                            Singleton.nearbyBeforeTime = 0;
                        } else {
                            // The cursor is the last kept entry's timestamp, which relies on the
                            // server returning users in descending time order.
                            Singleton.nearbyBeforeTime = nearbyUserObjects.get(nearbyUserObjects.size() - 1).timestamp;
                        }

                        HashMap<String,Object> output = new HashMap<String, Object>();
                        output.put("userObjects", nearbyUserObjects);

                        // On refresh, isChange is computed while nearbyUsers still holds the
                        // earlier list; the list is then cleared and the new page appended. A
                        // paged call only appends, and its output has no isChange entry.
                        if (refreshData) {
                            output.put("isChange", Singleton.isNearbyUsersChanged(nearbyUserObjects));
                            Singleton.nearbyUsers.clear();
                            Singleton.needReloadNearbyUser = false;
                        }
                        Singleton.nearbyUsers.addAll(nearbyUserObjects);
                        // Measured on the raw array, not the kept entries. With 18 entries and 2
                        // dropped, 16 users are kept and noMoreNearbyUser stays false; with 17
                        // entries it becomes true.
                        Singleton.noMoreNearbyUser = userArray.length() < 18;

                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /**
     * Reports through UserCallback, which hands back the list directly rather than a map. count is
     * fixed at 100, and mode is passed through unchanged.
     */
    static public void getRank(String mode, final UserCallback callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("mode", mode);
        dict.put("count", 100);

        sendGetRequest("http://api.example:8080/getRank", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                // There is no null check. A null response makes the JSONArray constructor throw,
                // and the catch reports failure.
                try {
                    JSONArray userArray = new JSONArray(response);
                    ArrayList<UserObject> rankUserObjects = new ArrayList<UserObject>();

                    for (int i = 0; i < userArray.length(); i++) {
                        JSONObject userObject = userArray.getJSONObject(i);
                        if (userObject == null) {
                            continue;
                        }

                        // Each ranked user also goes through convertToUserObject's writes to the
                        // local user table and Singleton.userDict.
                        UserObject rankUserObject = ConnectionService.convertToUserObject(userObject);
                        rankUserObjects.add(rankUserObject);
                    }
                    callback.onResult(true, rankUserObjects);

                } catch (Exception ex) {
                    callback.onResult(false, null);
                }
            }
        });
    }

    static public void getUserByName(String searchNickname, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("nickname", searchNickname);

        sendGetRequest("http://api.example:8080/getUserByName", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                // The searched nickname goes out URL-encoded as a query value, and the reply is
                // expected to be a JSON array of user objects.
                JSONArray userInfoArray;
                ArrayList<UserObject> searchedUserObjects = new ArrayList<UserObject>();
                try {
                    userInfoArray = new JSONArray(response);

                    for (int i=0; i<userInfoArray.length(); i++) {
                        JSONObject userInfoObject = userInfoArray.getJSONObject(i);
                        UserObject convertedUserObject = ConnectionService.convertToUserObject(userInfoObject);
                        // convertToUserObject returns a blank object instead of throwing when a
                        // field is absent. A null or empty userID therefore marks an entry that
                        // failed to parse, and such entries are skipped rather than failing the
                        // search.
                        if (convertedUserObject.userID != null && !convertedUserObject.userID.equals("")) {
                            searchedUserObjects.add(convertedUserObject);
                        }
                    }

                    HashMap<String,Object> output = new HashMap<String, Object>();
                    // Results come back under the INTEREST_USER key, which callers must use to
                    // read them.
                    output.put("INTEREST_USER", searchedUserObjects);
                    callback.onResult(true, output);

                } catch (Exception ex) {
                    callback.onResult(false, null);
                }
            }
        });
    }

    /**
     * Builds a UserObject from one user JSON entry and caches it in both the local user table and
     * Singleton.userDict. Every field is read into locals before any is assigned. So a missing or
     * mistyped key throws before the object is touched: the catch logs, and the returned object
     * keeps its default fields with nothing cached. Callers never see an exception from it.
     */
    static UserObject convertToUserObject(JSONObject jsonObject) {

        UserObject userObject = new UserObject();
        try {
            String userID = jsonObject.getString("userID");
            String picture = jsonObject.getString("picture");
            String nickname = jsonObject.getString("nickname");
            int age = jsonObject.getInt("age");
            String gender = jsonObject.getString("gender");
            String constellation = jsonObject.getString("constellation");

            // height and weight are read as int, while saveSelfUserInfo stores them as floats.
            // org.json truncates a fractional value toward zero, so 172.8 becomes 172.
            int height = jsonObject.getInt("height");
            int weight = jsonObject.getInt("weight");
            int vipExpiration = jsonObject.getInt("vipExpiration");
            int visitCount = jsonObject.getInt("visitCount");
            int lastLogin = jsonObject.getInt("lastLogin");

            float latitude = (float) jsonObject.getDouble("latitude");
            float longitude = (float) jsonObject.getDouble("longitude");

            String intro = jsonObject.getString("intro");
            int bid = jsonObject.getInt("bid");

            int isHidden = jsonObject.getInt("isHidden");
            int isVerified = jsonObject.getInt("isVerified");
            int isCelebrity = jsonObject.getInt("isCelebrity");
            int followerCount = jsonObject.getInt("followerCount");
            // sentGiftValue and receivedGiftValue must be present for the parse to succeed, but
            // they are kept only on the object and not in the table.
            int sentGiftValue = jsonObject.getInt("sentGiftValue");
            int receivedGiftValue = jsonObject.getInt("receivedGiftValue");

            String interest = jsonObject.getString("interest");
            String job = jsonObject.getString("job");
            String city = jsonObject.getString("city");

            userObject.userID = userID;
            userObject.picture = picture;
            userObject.nickname = nickname;
            userObject.age = age;
            userObject.gender = gender;
            userObject.constellation = constellation;
            userObject.height = height;
            userObject.weight = weight;
            userObject.vipExpiration = vipExpiration;
            userObject.visitCount = visitCount;
            userObject.lastLogin = lastLogin;
            userObject.latitude = latitude;
            userObject.longitude = longitude;
            userObject.intro = intro;
            userObject.bid = bid;
            userObject.isHidden = isHidden;
            userObject.interest = interest;
            userObject.job = job;
            userObject.city = city;
            userObject.isVerified = isVerified;
            userObject.isCelebrity = isCelebrity;
            userObject.followerCount = followerCount;
            userObject.sentGiftValue = sentGiftValue;
            userObject.receivedGiftValue = receivedGiftValue;

            // Save data to userTable
            Singleton.dbManager.sendExecSQL(
                    "REPLACE INTO user (userID, isHidden, vipExpiration, nickname, picture, age, gender, constellation, height, weight, intro, interest, job, isCelebrity, isVerified, latitude, longitude, visitCount, lastLogin, bid, followerCount) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{userID, isHidden, vipExpiration, nickname, picture, age, gender, constellation, height, weight, intro, interest, job, isCelebrity, isVerified, latitude, longitude, visitCount, lastLogin, bid, followerCount});

            // The map entry is replaced on every conversion, so the most recent fetch of a user
            // wins in memory.
            Singleton.userDict.put(userID, userObject);

        } catch (Exception ex) {
            Singleton.log("CONVERT TO USER OBJECT EXCEPTION: " + ex.toString());
        }

        return userObject;
    }

    static public void getUserInfo(ArrayList<String> userIDArray, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        // The whole ID list goes out as one JSON text value produced by Singleton.toJSON, not as
        // repeated parameters.
        dict.put("userIDs", Singleton.toJSON(userIDArray));

        sendPostRequest("http://api.example:8080/getUserInfo", dict, new UserListResponseHandler(callback));
    }

    static public void getNearbyBid(final RequestDelegate callback) {

        // Same location and range defaults as getNearbyUser. The fixed count is 32, and no paging
        // cursor or user filter is sent.
        float myLatitude = Singleton.preferences.getFloat("latitude", 25.039877f);
        float myLongitude = Singleton.preferences.getFloat("longitude", 121.512730f);
        float searchRange = Singleton.preferences.getFloat("range", 5.0f);

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("latitude", myLatitude);
        dict.put("longitude", myLongitude);
        dict.put("range", searchRange);
        dict.put("count", 32);

        sendGetRequest("http://api.example:8080/getNearbyBid", dict, new FocusUsersResponseHandler(callback));
    }

    static public void getAlbum(String targetUserID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("targetUserID", targetUserID);

        sendGetRequest("http://api.example:8080/getAlbum", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                // The album reaches the caller as the raw JSONArray under album; its entries are
                // not converted or cached.
                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    JSONArray albumArray;

                    try {
                        albumArray = new JSONArray(response);

                        HashMap<String,Object> output = new HashMap<String, Object>();
                        output.put("album", albumArray);
                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /*************/
    /*  機智值  */
    /***********/

    static public void getMachiValue(String targetUserID, final RequestDelegate callback) {

        // Sends both the viewer and the target. The reply must hold an integer machiValue, which
        // is boxed into the output map.
        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("targetUserID", targetUserID);

        sendGetRequest("http://api.example:8080/getMachiValue", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    JSONObject responseObject;
                    int machiValue;

                    try {
                        responseObject = new JSONObject(response);
                        machiValue = responseObject.getInt("machiValue");

                        HashMap<String,Object> output = new HashMap<String, Object>();
                        output.put("machiValue", new Integer(machiValue));
                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /************/
    /*  訊息  */
    /**********/

    static public void getMessage(final RequestDelegate callback) {

        if (isFetchingMessage)                          // Only this place calls isFetchingMessage = true
            return;

        // Set before the request leaves. While it stays set, later calls return without invoking
        // their callback, so a skipped caller gets no signal at all.
        isFetchingMessage = true;

        // afterTime comes from FETCH_MESSAGE_MAX_TIMESTAMP, which is 0 when never stored. With
        // count 50000, all newer messages are requested in one page. The starting timestamp and
        // user ID are captured here and handed to the reply handler.
        final int currentMaxMessageTimestamp = Singleton.preferences.getInt("FETCH_MESSAGE_MAX_TIMESTAMP", 0);
        final String myUserID = Singleton.myUserID();

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", myUserID);
        dict.put("afterTime", currentMaxMessageTimestamp);
        dict.put("count", 50000);
        dict.put("stickerSupported", "1");

        sendGetRequest("http://api.example:8080/getMessage", dict, new MessagesResponseHandler(callback, currentMaxMessageTimestamp, myUserID));
    }

    static public void sendMessage(final MessageObject messageObject, final RequestDelegate callback) {

        // Check if it is in sending state
        if (Singleton.sendingMessageIDSet.contains(messageObject.messageID))
            return;
        // messageID is the in-flight key. A second send of the same ID while the first is pending
        // returns without a request or a callback.
        Singleton.sendingMessageIDSet.add(messageObject.messageID);

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("receiverUserID", messageObject.receiver);
        dict.put("type", messageObject.type);
        dict.put("content", messageObject.content);
        dict.put("messageID", messageObject.messageID);

        sendPostRequest("http://api.example:8080/sendMessageAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                // Remove from sending state
                Singleton.sendingMessageIDSet.remove(messageObject.messageID);

                // The ID was released just above on every outcome, so a failed send can be retried
                // with the same messageID.
                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    // An empty body counts as failure even though the transport worked.
                    if (response.equals("")) {
                        callback.onResult(false, null);
                        return;
                    }

                    try {
                        HashMap<String,Object> output = new HashMap<String, Object>();
                        JSONObject responseJsonObject = new JSONObject(response);
                        // The server's timestamp replaces the local one in the Message row, and
                        // isSent becomes 1. The update is issued before the callback, and the same
                        // timestamp is returned in the output.
                        int messageTimestamp = responseJsonObject.getInt("timestamp");

                        // Update state is to isSent
                        Singleton.dbManager.sendExecSQL("UPDATE Message SET isSent=1, timestamp=? WHERE messageID=?",
                                new Object[] {messageTimestamp, messageObject.messageID});
                        output.put("timestamp", messageTimestamp);

                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        Singleton.log("SEND MESSAGE PARSE RESULT EXCEPTION: " + ex.toString());
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /**
     * Marks the thread with readUserID as read on the server. Success means only that a reply was
     * readable; no local rows are changed here.
     */
    static public void sendMessageRead(String readUserID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("readUserID", readUserID);

        sendPostRequest("http://api.example:8080/messageReadAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {
                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    /**
     * Deletes one chat thread on the server only. The local Message rows are not touched by this
     * call.
     */
    static public void sendDeleteChatThread(String deletedUserID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("deletedUserID", deletedUserID);
        dict.put("deviceID", Singleton.preferences.getString("deviceID", ""));

        sendPostRequest("http://api.example:8080/deleteChatThreadAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {
                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    /**
     * Server-side read-all for the signed-in user. Any readable reply counts as success, and local
     * state is left to the caller.
     */
    static public void sendReadAllMessage(final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());

        sendPostRequest("http://api.example:8080/readAllMessagesAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    /**
     * Server-side deletion of every chat of the signed-in user. Local message data is not cleared
     * here.
     */
    static public void sendDeleteAllChat(final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());

        sendPostRequest("http://api.example:8080/deleteAllChatAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    /********************/
    /*  佈告欄 - Post  *
    /******************/

    public interface UserCallback {
        /**
         * Callback for calls that return a plain user list. On failure the list is null.
         */
        void onResult(boolean success, ArrayList<UserObject> output);
    }

    static public void getPost(String mode, final boolean refreshData, final RequestDelegate callback) {

        // Get location data
        float myLatitude = Singleton.preferences.getFloat("latitude", 25.039877f);
        float myLongitude = Singleton.preferences.getFloat("longitude", 121.512730f);
        float searchRange = Singleton.preferences.getFloat("range", 5.0f);

        // Clearing first matters: getPostsLastTimestamp(mode) below then reads the emptied bucket,
        // so a refresh does not continue after the old posts.
        if (refreshData) {
            Singleton.postDataObject.clearPosts(mode);
        }

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("latitude", myLatitude);
        dict.put("longitude", myLongitude);
        dict.put("range", searchRange);
        // Ten posts per page. The city, gender and constellation filters reuse the nearby-search
        // preferences.
        dict.put("count", 10);
        dict.put("beforeTime", Singleton.postDataObject.getPostsLastTimestamp(mode));
        dict.put("mode", mode);
        dict.put("city", Singleton.preferences.getString("SEARCH_CITY", ""));
        dict.put("gender", Singleton.preferences.getString("SEARCH_GENDER_2", ""));
        dict.put("constellation", Singleton.preferences.getString("SEARCH_CONSTELLATION", ""));

        sendGetRequest("http://api.example:8080/getPost", dict, new PostsResponseHandler(callback, refreshData, mode));
    }

    static public void postAction(String message, String picture, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("message", message);
        dict.put("picture", picture);

        sendPostRequest("http://api.example:8080/postAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    try {
                        // Only JSONException is caught. The new postID is returned, but unlike
                        // commentAction no local post entry is created.
                        JSONObject data = new JSONObject(response);

                        String newPostID = data.getString("postID");
                        HashMap<String,Object> outputDict = new HashMap<String, Object>();
                        outputDict.put("postID", newPostID);
                        callback.onResult(true, outputDict);

                    } catch (JSONException e) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    static public void getComment(final String postID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("postID", postID);
        // A fixed beforeTime and count 100 replace a paging cursor, so only a single page of
        // comments is ever requested.
        dict.put("beforeTime", 2000000000);
        dict.put("count", 100);

        // postID goes to the handler so the parsed comments can be tied to their post.
        sendGetRequest("http://api.example:8080/getComment", dict, new CommentsResponseHandler(callback, postID));
    }

    static public void commentAction(final String postID, final String comment, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("postID", postID);
        dict.put("comment", comment);

        sendPostRequest("http://api.example:8080/commentAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    try {
                        JSONObject data = new JSONObject(response);
                        String newCommentID = data.getString("commentID");

                        HashMap<String,Object> outputDict = new HashMap<String, Object>();
                        outputDict.put("commentID", newCommentID);

                        // Add the comment to Singleton
                        CommentObject commentObject = new CommentObject();
                        commentObject.userObject = Singleton.getSelfUserObject();
                        commentObject.commentID = newCommentID;
                        commentObject.comment = comment;
                        commentObject.postID = postID;
                        commentObject.timestamp = Singleton.getCurrentTimestamp();

                        Singleton.postDataObject.addComment(postID, commentObject, true);

                        callback.onResult(true, outputDict);

                    } catch (JSONException e) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    static public void deletePostAction(String postID, final RequestDelegate callback) {

        // The local post cache is not changed here; callers update it themselves after success.
        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("postID", postID);

        sendPostRequest("http://api.example:8080/deletePostAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    static public void reportPostAction(PostObject postObject, int reason, final RequestDelegate callback) {

    /*
    reportedUserID
    postID
    userID：回報人
     */

        HashMap<String,Object> dict = new HashMap<String, Object>();
        // Reporter, reported author and post ID are sent. postObject.userObject must be non-null,
        // or this line throws before any request is made.
        dict.put("userID", Singleton.myUserID());
        dict.put("reportedUserID", postObject.userObject.userID);
        dict.put("postID", postObject.postID);

        sendPostRequest("http://api.example:8080/reportPostAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    static public void getPostLike(String postID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("postID", postID);
        dict.put("count", 100);
        // A fixed window as in getComment: one page of up to 100 likes, with no cursor.
        dict.put("beforeTime", 2000000000);

        sendGetRequest("http://api.example:8080/getPostLike", dict, new PostLikesResponseDelegate(callback));
    }

    static public void likePostAction(String postID, final RequestDelegate callback) {

        // Any readable reply counts as a like. Local like counts are not updated here.
        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("postID", postID);

        sendPostRequest("http://api.example:8080/likePostAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    static public void getUserPost(String targetUserID, boolean refreshData, final RequestDelegate callback) {

        // Profile posts share one user bucket regardless of targetUserID. A paged call after
        // switching targets therefore continues from the previous target's cursor unless
        // refreshData is true.
        if (refreshData) {
            Singleton.postDataObject.clearPosts("user");
        }

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("targetUserID", targetUserID);
        dict.put("count", 10);
        dict.put("beforeTime", Singleton.postDataObject.getPostsLastTimestamp("user"));

        sendGetRequest("http://api.example:8080/getUserPost", dict, new UserPostsResponseDelegate(callback, refreshData));
    }

    static public void getPostNews(int beforeTime, final RequestDelegate callback) {

        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("userID", Singleton.myUserID());
        // The caller supplies the cursor. Pages hold up to 25 items.
        params.put("beforeTime", beforeTime);
        params.put("count", 25);

        sendGetRequest("http://api.example:8080/getPostNews", params, new PostNewsResponseDelegate(callback));
    }

    /*************/
    /*    會友互動  */
    /***********/

    static public void getInterestedInUserID(final RequestDelegate callback) {

        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("userID", Singleton.myUserID());

        sendGetRequest("http://api.example:8080/getInterestedUserIDs", params, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    try {
                        JSONArray userIDArray = new JSONArray(response);
                        // IDs are only added, so an ID missing from the reply stays in the local
                        // set. The whole set is then written back as JSON text.
                        for (int i=0; i<userIDArray.length(); i++) {

                            String userID = userIDArray.getString(i);
                            Singleton.myInterestedInUserIDSet.add(userID);
                        }

                        Singleton.preferenceEditor.putString("MY_INTERESTED_IN_USER_ID_SET", Singleton.toJSON(Singleton.myInterestedInUserIDSet));
                        Singleton.preferenceEditor.commit();

                        callback.onResult(true, null);

                    } catch (JSONException e) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    static public void sendAddInterest(final String targetUserID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("targetUserID", targetUserID);

        sendPostRequest("http://api.example:8080/addInterestAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    // The local set and its saved copy change only after a readable reply, so a
                    // failed request leaves the local interest state as it was.
                    Singleton.myInterestedInUserIDSet.add(targetUserID);
                    Singleton.preferenceEditor.putString("MY_INTERESTED_IN_USER_ID_SET", Singleton.toJSON(Singleton.myInterestedInUserIDSet));
                    Singleton.preferenceEditor.commit();
                    callback.onResult(true, null);
                }
            }
        });
    }

    static public void sendRemoveInterest(final String targetUserID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("targetUserID", targetUserID);

        sendPostRequest("http://api.example:8080/removeInterestAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    // Same rule as adding: removal is applied locally only after a readable reply,
                    // then the set is saved as JSON text.
                    Singleton.myInterestedInUserIDSet.remove(targetUserID);
                    Singleton.preferenceEditor.putString("MY_INTERESTED_IN_USER_ID_SET", Singleton.toJSON(Singleton.myInterestedInUserIDSet));
                    Singleton.preferenceEditor.commit();
                    callback.onResult(true, null);
                }
            }
        });
    }

    /**
     * success false always comes with answer false, so answer is meaningful only when success is
     * true.
     */
    public interface YesNoCallback {
        void onResult(boolean success, boolean answer);
    }

    static public void isInterested(final String targetUserID, final YesNoCallback callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("targetUserID", targetUserID);

        sendGetRequest("http://api.example:8080/isInterested", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, false);
                } else {

                    try {
                        JSONObject responseJsonObject = new JSONObject(response);
                        // Any result other than 0 counts as interested, for example 1. The local
                        // set is corrected either way so that it matches the server's answer.
                        if (responseJsonObject.getInt("result") == 0) {
                            Singleton.myInterestedInUserIDSet.remove(targetUserID);
                            Singleton.preferenceEditor.putString("MY_INTERESTED_IN_USER_ID_SET", Singleton.toJSON(Singleton.myInterestedInUserIDSet));
                            Singleton.preferenceEditor.commit();
                            callback.onResult(true, false);
                        } else {
                            Singleton.myInterestedInUserIDSet.add(targetUserID);
                            Singleton.preferenceEditor.putString("MY_INTERESTED_IN_USER_ID_SET", Singleton.toJSON(Singleton.myInterestedInUserIDSet));
                            Singleton.preferenceEditor.commit();
                            callback.onResult(true, true);
                        }

                    } catch (Exception ex) {
                        callback.onResult(false, false);
                    }
                }
            }
        });
    }

    static public void getInterestedInMe(int beforeTime, final RequestDelegate callback) {

        // Calls made while a fetch is marked in progress return without a request or a callback.
        if (isFetchingInterestedInMe) {
            return;
        }
        isFetchingInterestedInMe = true;

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("count", 25);
        dict.put("beforeTime", beforeTime);

        sendGetRequest("http://api.example:8080/getInterestedInMe", dict, new InterestedInMeResponseDelegate(callback));
    }

    static public void getMyInterestedIn(int beforeTime, final RequestDelegate callback) {

        // Same paging shape as getInterestedInMe, with a caller cursor and 25 items, but with no
        // re-entry guard.
        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("count", 25);
        dict.put("beforeTime", beforeTime);

        sendGetRequest("http://api.example:8080/getMyInterestedIn", dict, new MyInterestedInResponseDelegate(callback));
    }

    static public void getMutualInterested(int beforeTime, final RequestDelegate callback) {

        /*
        beforeTime： 用timestamp取event之前的
        count: 記錄數
         */

        HashMap<String,Object> dict = new HashMap<String, Object>();
        // Cursor paging with 25 items per page, as in the other interest lists.
        dict.put("userID", Singleton.myUserID());
        dict.put("count", 25);
        dict.put("beforeTime", beforeTime);

        sendGetRequest("http://api.example:8080/getMutualInterested", dict, new MutualInterestResponseDelegate(callback));
    }

    static public void sendVisit(String visitedUserID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        // Records a profile visit. Any readable reply counts as success.
        dict.put("userID", Singleton.myUserID());
        dict.put("visitedUserID", visitedUserID);

        sendPostRequest("http://api.example:8080/visitAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    public static void getVisitor(int beforeTime, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("count", 25);
        dict.put("beforeTime", beforeTime);

        sendGetRequest("http://api.example:8080/getVisitor", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    // Parsing is handed to dbHandler, together with the database, the raw text and
                    // an empty list. The callback goes along with them, so its result comes from
                    // VisitorParseTask and not from this method.
                    Singleton.dbHandler.post(new VisitorParseTask(Singleton.dbManager.getDataBase(), response, new ArrayList<UserObject>(), callback));
                }
            }
        });
    }

    // TODO: Test this
    public static void getBlockedUser(int beforeTime, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("beforeTime", beforeTime);
        dict.put("count", 25);

        sendGetRequest("http://api.example:8080/getBlockedUser", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    try {
                        JSONArray blockedObjectArray = new JSONArray(response);
                        ArrayList<UserObject> returnedBlockedObjects = new ArrayList<UserObject>();
                        for (int i=0; i<blockedObjectArray.length(); i++) {

                            JSONObject jsonObject = blockedObjectArray.getJSONObject(i);
                            UserObject blockedObject = ConnectionService.convertToUserObject(jsonObject);
                            // The block time arrives as timestamp and is stored in interestTime,
                            // reusing that field for the blocked list.
                            blockedObject.interestTime = jsonObject.getInt("timestamp");
                            returnedBlockedObjects.add(blockedObject);
                        }

                        HashMap<String,Object> output = new HashMap<String, Object>();
                        // Results come back under the BLOCKED_USER key.
                        output.put("BLOCKED_USER", returnedBlockedObjects);
                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    static public void sendUnblockUser(final String unblockedUserID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        // Any readable reply counts as success. No local block list is changed here.
        dict.put("unblockedUserID", unblockedUserID);
        dict.put("deviceID", Singleton.preferences.getString("deviceID", ""));

        sendPostRequest("http://api.example:8080/unblockUserAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    static public void sendBlockUser(String blockedUserID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        // Server-side block only; any readable reply counts as success.
        dict.put("blockedUserID", blockedUserID);
        dict.put("deviceID", Singleton.preferences.getString("deviceID", ""));

        sendPostRequest("http://api.example:8080/blockUserAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {
                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    static public void sendReportUser(String reportedUserID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("reportedUserID", reportedUserID);
        dict.put("deviceID", Singleton.preferences.getString("deviceID", ""));

        sendPostRequest("http://api.example:8080/reportUserAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {
                // Success is exactly whether a reply was readable; data is always null.
                callback.onResult(response != null, null);
            }
        });
    }

    /****************/
    /*  設定 - Settings  */
    /**************/

    static public void sendChangePassword(String oldPassword, String newPassword, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("newPassword", newPassword);
        // Both passwords travel as form fields of the POST body.
        dict.put("originalPassword", oldPassword);
        dict.put("deviceID", Singleton.preferences.getString("deviceID", ""));

        sendPostRequest("http://api.example:8080/changePasswordAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // The server's result string is returned untouched; success true means
                        // only that the reply parsed.
                        String result = responseObject.getString("result");
                        HashMap<String,Object> output = new HashMap<String, Object>();
                        output.put("result", result);
                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    static public void sendRecoverPassword(String email, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        // Only the email is sent besides the common fields. The result string is passed back as
        // is.
        dict.put("email", email);

        sendPostRequest("http://api.example:8080/recoverPasswordAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        String result = responseObject.getString("result");
                        HashMap<String,Object> output = new HashMap<String, Object>();
                        output.put("result", result);
                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /**********************/
    /*  Purchase & Gift  */
    /********************/

    static public void bidAction(int bid, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        dict.put("userID", Singleton.myUserID());
        dict.put("bid", new Integer(bid));

        sendPostRequest("http://api.example:8080/bidAction", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // totalBid from the reply is returned so the caller can show the new total
                        // without another fetch.
                        int totalBid = responseObject.getInt("totalBid");
                        HashMap<String,Object> output = new HashMap<String, Object>();
                        output.put("totalBid", totalBid);
                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    static public void verifyAndroidPurchase(String productID, String orderID, String purchaseToken,
                                             String developerPayload, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        // Purchase details are passed through unchanged to the server for checking.
        dict.put("userID", Singleton.myUserID());
        dict.put("productID", productID);
        dict.put("orderID", orderID);
        dict.put("purchaseToken", purchaseToken);
        dict.put("developerPayload", developerPayload);

        sendPostRequest("http://api.example:8080/verifyAndroidPurchase", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // result, voidedTimeUS and message are all required. If any is absent the
                        // call fails, even if the server accepted the purchase.
                        String result = responseObject.getString("result");
                        String voidedTimeUS = responseObject.getString("voidedTimeUS");
                        String message = responseObject.getString("message");
                        HashMap<String,Object> output = new HashMap<String, Object>();
                        output.put("result", result);
                        output.put("voidedTimeUS", voidedTimeUS);
                        output.put("message", message);
                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /**
     * Callback for gift lists. On failure the list is null.
     */
    public interface GiftCallback {
        void onResult(boolean success, ArrayList<GiftObject> giftObjects);
    }


    static public void sendGift(String targetUserID, String giftID, final RequestDelegate callback) {

        HashMap<String,Object> dict = new HashMap<String, Object>();
        // Any readable reply counts as success; local gift data is not updated.
        dict.put("userID", Singleton.myUserID());
        dict.put("targetUserID", targetUserID);
        dict.put("giftID", giftID);

        sendPostRequest("http://api.example:8080/sendGift", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    callback.onResult(true, null);
                }
            }
        });
    }

    static public void getReceivedGifts(String targetUserID, final GiftCallback callback) {

        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("targetUserID", targetUserID);
        // The language value is the string resource current_language, sent with the request.
        dict.put("language", Singleton.applicationContext.getString(R.string.current_language));

        sendGetRequest("http://api.example:8080/getReceivedGifts", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {

                    ArrayList<GiftObject> giftObjects = new ArrayList<GiftObject>();

                    try {
                        JSONArray jsonArray = new JSONArray(response);

                        for (int i=0; i<jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            GiftObject giftObject = new GiftObject();
                            giftObject.giftID = jsonObject.getString("giftID");
                            giftObject.name = jsonObject.getString("name");
                            giftObject.price = jsonObject.getInt("price");
                            // The sender comes from each entry's userID field.
                            giftObject.senderUserID = jsonObject.getString("userID");
                            giftObjects.add(giftObject);
                        }

                        callback.onResult(true, giftObjects);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    static public void getGiftList(final GiftCallback callback) {

        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("language", Singleton.applicationContext.getString(R.string.current_language));

        sendGetRequest("http://api.example:8080/getGiftList", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {

                    ArrayList<GiftObject> giftObjects = new ArrayList<GiftObject>();

                    try {
                        JSONArray jsonArray = new JSONArray(response);

                        for (int i=0; i<jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            GiftObject giftObject = new GiftObject();
                            giftObject.giftID = jsonObject.getString("giftID");
                            giftObject.name = jsonObject.getString("name");
                            giftObject.price = jsonObject.getInt("price");

                            giftObjects.add(giftObject);
                            // Each gift is also cached by giftID in giftObjectDict, so a later
                            // list overwrites earlier entries with the same ID.
                            Singleton.giftObjectDict.put(giftObject.giftID, giftObject);
                        }

                        callback.onResult(true, giftObjects);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    static public void gainPrize(String prizeID, HashMap<String,Object> receiverInfoDict, final RequestDelegate callback) {

        // receiverInfoDict belongs to the caller and is changed in place: userID, prizeID and the
        // common fields are added to it.
        receiverInfoDict.put("userID", Singleton.myUserID());
        receiverInfoDict.put("prizeID", prizeID);

        sendPostRequest("http://api.example:8080/gainPrize", receiverInfoDict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);
                } else {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        HashMap<String,Object> output = new HashMap<String, Object>();
                        output.put("result", responseObject.getString("result"));
                        // result is required, but message is optional: optString gives an empty
                        // string when it is absent.
                        output.put("message", responseObject.optString("message"));
                        callback.onResult(true, output);

                    } catch (Exception ex) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /**
     * Callback for prize lists. On failure the list is null.
     */
    public interface PrizeCallback {
        void onResult(boolean success, ArrayList<PrizeObject> prizeObjects);
    }

    static public void getPrizeList(final PrizeCallback callback) {

        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("language", Singleton.applicationContext.getString(R.string.current_language));

        sendGetRequest("http://api.example:8080/getPrizeList", dict, new HttpRequestDelegate() {
            @Override
            public void didGetResponse(String url, String response) {

                if (response == null) {
                    callback.onResult(false, null);

                } else {
                    ArrayList<PrizeObject> prizeObjects = new ArrayList<PrizeObject>();

                    try {
                        JSONArray jsonArray = new JSONArray(response);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            PrizeObject prizeObject = new PrizeObject();
                            prizeObject.prizeID = jsonObject.getString("prizeID");
                            prizeObject.name = jsonObject.getString("name");
                            prizeObject.price = jsonObject.getInt("price");
                            prizeObject.remaining = jsonObject.getInt("remaining");
                            prizeObject.shortDescription = jsonObject.getString("shortDescription");
                            prizeObject.longDescription = jsonObject.getString("longDescription");
                            prizeObject.pictureUrl = jsonObject.getString("pictureUrl");
                            // finishTime is kept as the server's string; every field is required,
                            // and one absent key fails the whole list.
                            prizeObject.finishTime = jsonObject.getString("finishTime");

                            prizeObjects.add(prizeObject);
                        }

                        callback.onResult(true, prizeObjects);

                    } catch (Exception ex) {
                        Singleton.log("GET PRIZE LIST EXCEPTION: " + ex.toString());
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /******************/
    /*  Base Connection  */
    /******************/

    // TODO: Optimize HashMap usage

    public interface RequestDelegate {
        /**
         * data is null on every failure path. On success it is also null for calls that return
         * nothing.
         */
        void onResult(boolean success, HashMap<String,Object> data);
    }

    public interface HttpRequestDelegate {
        /**
         * response is null on any failure. url is the base URL passed in, without the query
         * string.
         */
        void didGetResponse(String url, String response);
    }

    /**
     * Stamps the fields every request carries. Because HashMap.put replaces, these override any
     * userID or deviceID the caller put, using the values from preferences. It runs on the
     * caller's thread before the worker starts, so the map is complete before the worker reads it.
     */
    private static void addCommonFields(HashMap<String,Object> params) {

        // A new nonce per request, so two otherwise identical requests carry different nonce and
        // hash pairs.
        String nonce = Singleton.getUUID();
        params.put("accessToken", Singleton.preferences.getString("accessToken", ""));
        params.put("userID", Singleton.preferences.getString("userID", ""));
        params.put("deviceID", Singleton.preferences.getString("deviceID", ""));
        params.put("version", Singleton.getVersion());
        params.put("platform", "ANDROID");
        params.put("nonce", nonce);
        // hash is the md5 of the nonce followed by a fixed suffix string.
        params.put("hash", Singleton.md5(nonce + "REQUEST_HASH_SALT_PLACEHOLDER"));
    }

    public static void sendGetRequest(final String url, final HashMap<String,Object> params, final HttpRequestDelegate delegate) {

        // The handler is bound to the main looper, so the delegate always runs on the main thread
        // whichever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        addCommonFields(params);

        // One new thread per request with no queue. Replies from separate calls can therefore
        // arrive in any order.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    // Setup params
                    StringBuilder paramsStringBuffer = new StringBuilder();
                    // Keys are appended raw and values URL-encoded, each pair followed by '&'. For
                    // example, a=1 and b=x y give a=1&b=x+y& in HashMap order. A null value throws
                    // NullPointerException, which the outer catch turns into a null response.
                    for (String key : params.keySet()) {
                        paramsStringBuffer.append(key + "=" + URLEncoder.encode(params.get(key).toString(), "UTF-8") + "&");
                    }

                    // Initializations
                    String responseString = null;
                    URL connectUrl = new URL(url  + "?" + paramsStringBuffer.toString());
                    HttpURLConnection connection = (HttpURLConnection) connectUrl.openConnection();
                    connection.setRequestMethod("GET");
                    // Ten seconds bounds only the connect phase; no read timeout is set here.
                    connection.setConnectTimeout(10000);
                    connection.connect();

                    BufferedInputStream bufferedInputStream = null;
                    try {
                        // getInputStream throws for HTTP error statuses. The empty catch leaves
                        // responseString null, so the caller sees the same null as for a network
                        // failure.
                        bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                        responseString = convertStreamToString(bufferedInputStream);

                    } catch (Exception e) {
                    }

                    if (bufferedInputStream != null)
                        bufferedInputStream.close();
                    connection.disconnect();

                    // A final copy is needed so the posted Runnable can capture the value.
                    final String finalResponseString = responseString;
                    handler.post(new Runnable() {
                        public void run() {
                            delegate.didGetResponse(url, finalResponseString);
                        }
                    });
                } catch (Exception ex) {
                    // Any earlier failure, such as a malformed URL, a failed connect or a null
                    // parameter value, still reaches the delegate, with null.
                    handler.post(new Runnable() {
                        public void run() {
                            delegate.didGetResponse(url, null);
                        }
                    });
                }

                return;
            }
        });

        thread.start();
    }

    public static void sendPostRequest(final String url, final HashMap<String,Object> params, final HttpRequestDelegate delegate) {

        // Same threading as sendGetRequest: main-looper handler, common fields added before the
        // thread, and the delegate always on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        addCommonFields(params);

        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    // Initializations
                    String responseString = null;

                    URL connectUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) connectUrl.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);           // The connection supports POST
                    connection.setDoInput(true);            // The connection supports input
                    connection.setConnectTimeout(10000);
                    connection.setRequestProperty("charset", "utf-8");

                    // Setup params
                    StringBuilder paramsStringBuffer = new StringBuilder();
                    // Form encoding with both key and value encoded and '&' only between pairs.
                    // For example, a=1 and b=x y give a=1&b=x+y.
                    for (String key : params.keySet()) {
                        if (paramsStringBuffer.length() != 0) {
                            paramsStringBuffer.append('&');
                        }
                        paramsStringBuffer.append(URLEncoder.encode(key, "UTF-8"));
                        paramsStringBuffer.append('=');
                        paramsStringBuffer.append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
                    }

                    // URLEncoder output is pure ASCII, so the byte length equals the character
                    // length and Content-Length is right whatever the default charset.
                    byte[] paramsData = paramsStringBuffer.toString().getBytes();
                    connection.setRequestProperty("Content-Length", String.valueOf(paramsData.length));

                    // Writes the params into connection
                    DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                    outStream.write(paramsData);
                    outStream.flush();
                    outStream.close();

                    try {
                        // The stream is not closed here, because convertStreamToString closes it.
                        // An error status makes getInputStream throw, leaving responseString null.
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                        responseString = convertStreamToString(bufferedInputStream);

                    } catch (Exception e) {
                    }
                    connection.disconnect();


                    final String finalResponseString = responseString;
                    handler.post(new Runnable() {
                        public void run() {
                            delegate.didGetResponse(url, finalResponseString);
                        }
                    });

                    // Returning here keeps the outer catch from also posting a null reply after a
                    // successful one.
                    return;

                } catch (Exception ex) {
                    handler.post(new Runnable() {
                        public void run() {
                            delegate.didGetResponse(url, null);
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * Drains the stream as UTF-8 in 1024-character chunks and always closes it. It returns null
     * for a null stream, a read error or a close error, so a body read cleanly but failing to
     * close is discarded. An empty body yields an empty string, not null.
     */
    static String convertStreamToString(InputStream is) {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (Exception e) {
                return null;

            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                    // A return in finally replaces the normal result, so this null wins even after
                    // a complete read.
                    return null;
                }
            }
            return writer.toString();
        }
        return null;
    }
}
