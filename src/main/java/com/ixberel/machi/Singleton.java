/*
 * Holds process-wide state in static fields and gives the rest of the app helpers it calls without
 * an instance. getInstance must run first: it binds the application context and builds, from it,
 * the preferences, the main-thread and database-thread handlers, the DatabaseManager, the screen
 * width, the saved interested-in set and the image loader options; every helper that reads
 * preferences, resources or dbManager depends on that. Session values live in SharedPreferences,
 * user profiles come from the User table and are memoized in userDict, and lists, downloads and
 * bitmaps are shared in memory until logoutAction resets them. Uploads go out through a new
 * TransferManager and report back on the main thread, while downloads are shared per filename
 * through downloadObjectDict.
 */
package com.ixberel.machi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.LruCache;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

/**
 * Application-wide state: preferences, database, caches, formatting and file transfers.
 */
public class Singleton {

    /**
     * Receives events from startUpload. All three methods run on the main thread through handler,
     * always with the filename given to startUpload, and progress is a percentage of that file's
     * length.
     */
    public interface FileUploadInterface {
        public void uploadProgressCallback(String filename, double progress);
        public void uploadFailedCallback(String filename);
        public void uploadCompletedCallback(String filename);
    }

    /**
     * Stored city values. Picker position i maps to CITY_CODES[i-1], because position 0 is the
     * "not restricted" or "not revealed" entry. Each code also names the string resource that
     * getPickerList shows for it.
     */
    static final String[] CITY_CODES = {"taipei", "new_taipei", "keelung", "taoyuan", "hsinchu_city", "hsinchu_county",
            "miaoli", "taichung", "changhua", "nantou", "yunlin", "chiayi_city", "chiayi_county", "tainan", "kaohsiung",
            "pingtung", "yilan", "hualien", "taitung", "penghu", "kinmen", "lienchiang"};
    /**
     * Stored constellation values, indexed like CITY_CODES: picker position i maps to entry i-1,
     * and each code names a string resource.
     */
    static final String[] CONSTELLATION_CODES = {"aries", "taurus", "gemini", "cancer", "leo", "virgo", "libra",
            "scorpio", "sagittarius", "capricorn", "aquarius", "pisces"};
    /**
     * App-private folder that holds the tmp_ partial download files and the crop temp file;
     * cleanupFileCache scans it.
     */
    static final String DATA_FOLDER_PATH = "/data/data/com.ixberel.machi/";

    /**
     * Rebuilt by getInstance whenever the application context it is given differs from the stored
     * one.
     */
    private static Singleton instance;

    public static Context applicationContext;
    public static Resources resources;
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor preferenceEditor;
    /**
     * Bound to the main looper; startUpload posts its callbacks here so listeners can touch views.
     */
    public static Handler handler;
    /**
     * Runs on its own HandlerThread, so work posted here runs one task at a time in posting order;
     * logoutAction relies on that order.
     */
    public static Handler dbHandler;
    public static DatabaseManager dbManager;
    public static PostDataObject postDataObject = new PostDataObject();
    public static int SCREEN_WIDTH;

    /**
     * The nearby list on screen. isNearbyUsersChanged compares fresh results against it, and
     * logoutAction clears it.
     */
    public static ArrayList<UserObject> nearbyUsers = new ArrayList<UserObject>();
    public static ArrayList<UserObject> focusUsers = new ArrayList<UserObject>();
    /**
     * logoutAction sets nearbyBeforeTime back to this starting value and needReloadNearbyUser back
     * to true; noMoreNearbyUser is not reset there.
     */
    public static int nearbyBeforeTime = Integer.MAX_VALUE;
    public static boolean needReloadNearbyUser = true;
    public static boolean noMoreNearbyUser = false;

    /**
     * Loaded in getInstance from the JSON array stored under MY_INTERESTED_IN_USER_ID_SET, and
     * empty when that key is absent. logoutAction clears both the preferences and this set.
     */
    public static HashSet<String> myInterestedInUserIDSet = new HashSet<String>();
    /**
     * Memo for getUserObject, keyed by userID. The shown code removes entries only through
     * logoutAction's clear, so a cached profile is returned as first read.
     */
    public static Map<String, UserObject> userDict = new HashMap<String, UserObject>();
    public static Map<String, GiftObject> giftObjectDict = new HashMap<String, GiftObject>();
    /**
     * One DownloadObject per filename, filled by startDownload. cleanupFileCache keeps a tmp_ file
     * only while its filename is a key here.
     */
    public static Map<String, DownloadObject> downloadObjectDict = new HashMap<String, DownloadObject>();
    public static Set<String> sendingMessageIDSet = new HashSet<String>();
    public static String chattingUserID = "";

    /**
     * Capacity is 4 * 1024 * 1024 = 4,194,304, counted in bytes because sizeOf returns bytes. A
     * 200x200 ARGB_8888 bitmap has 800 row bytes, so it costs 160,000 and about 26 of them fit
     * before the least recently used are evicted.
     */
    public static LruCache<String, Bitmap> bitmapLruCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    /**
     * Thumbnails show image_user while loading, and the other three show the empty drawable; all
     * are built in getInstance.
     */
    public static DisplayImageOptions thumbnailDisplayImageOptions, postImageOptions, stickerImageOptions, giftDisplayImageOptions;

    /**
     * Rebuilds every field below on the first call, or when the context belongs to a different
     * application context; otherwise it returns the existing instance untouched. Each rebuild
     * starts a new dbThread and makes a new DatabaseManager and an empty PostDataObject.
     */
    public static Singleton getInstance(Context context) {

        // The application contexts are compared by reference.
        if (instance == null || applicationContext != context.getApplicationContext()) {
            instance = new Singleton();
            applicationContext = context.getApplicationContext();
            resources = applicationContext.getResources();
            preferences = applicationContext.getSharedPreferences("machi", Context.MODE_PRIVATE);
            preferenceEditor = preferences.edit();
            handler = new Handler(Looper.getMainLooper());
            HandlerThread dbThread = new HandlerThread("dbThread");
            dbThread.start();
            dbHandler = new Handler(dbThread.getLooper());
            dbManager = new DatabaseManager();
            postDataObject = new PostDataObject();
            SCREEN_WIDTH = resources.getDisplayMetrics().widthPixels;
            // The "[]" default gives an empty set when nothing is stored; unparsable JSON also
            // gives an empty set, because jsonToStringArrayList logs and returns what it has.
            myInterestedInUserIDSet = new HashSet<String>(jsonToStringArrayList(preferences.getString("MY_INTERESTED_IN_USER_ID_SET", "[]")));

            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(applicationContext));
            thumbnailDisplayImageOptions = getDisplayImageOptions(R.drawable.image_user);
            postImageOptions = getDisplayImageOptions(R.drawable.empty);
            stickerImageOptions = getDisplayImageOptions(R.drawable.empty);
            giftDisplayImageOptions = getDisplayImageOptions(R.drawable.empty);
        }
        return instance;
    }

    /**
     * Images are cached in memory and on disk, and the given drawable is shown until the image
     * arrives.
     */
    private static DisplayImageOptions getDisplayImageOptions(int loadingImageResourceID) {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                .showImageOnLoading(loadingImageResourceID).build();
    }

    /**
     * Writes only in debug builds, under the tag "machi", so release builds print nothing.
     */
    public static void log(String message) {
        if (BuildConfig.DEBUG) {
            Log.d("machi", message);
        }
    }

    /*  Session  */

    public static String myUserID() {
        // "" means nobody is logged in; loginCompleted and logoutAction's clear depend on that.
        return preferences.getString("userID", "");
    }

    public static float myLatitude() {
        // 0 when nothing is stored; isLocationAvailable reads 0 as unknown.
        return preferences.getFloat("latitude", 0);
    }

    public static float myLongitude() {
        return preferences.getFloat("longitude", 0);
    }

    public static boolean loginCompleted() {
        // Both userID and accessToken must be non-empty. logoutAction clears all preferences, so
        // this is false right after logout.
        return !myUserID().equals("") && !preferences.getString("accessToken", "").equals("");
    }

    public static boolean isVip() {
        // vipExpiration is in seconds, like getCurrentTimestamp. With expiration 1000 it is true
        // at 999 and false at 1000, and a missing value of 0 is never VIP.
        return preferences.getInt("vipExpiration", 0) > getCurrentTimestamp();
    }

    public static boolean isCelebrity() {
        // Stored as an int flag; only exactly 1 counts as true.
        return preferences.getInt("isCelebrity", 0) == 1;
    }

    public static boolean isTablet() {
        // The size bits are masked out of screenLayout. Both LARGE and XLARGE count, because the
        // size constants rise with screen size.
        return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isLocationAvailable() {
        // 0 is the stored default, so a position with either coordinate exactly 0 also reads as
        // unavailable.
        return myLatitude() != 0 && myLongitude() != 0;
    }

    /**
     * Stops a second registration thread from starting while one runs; the thread clears it
     * whether or not registration worked.
     */
    private static boolean registeringGCM = false;

    /**
     * The push registration id, or "" while there is none; then asks the push service for one,
     * which is stored in GCM_TOKEN for Home to upload.
     */
    public static String getGCMToken() {
        // Returns at once. While no token is stored this returns "", and a later call sees the
        // token once the background thread has committed it.
        String token = preferences.getString("GCM_TOKEN", "");
        if (token.length() == 0 && !registeringGCM) {
            registeringGCM = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String registrationID = GoogleCloudMessaging.getInstance(applicationContext).register("YOUR_GCM_SENDER_ID");
                        // commit writes synchronously, which is acceptable because this runs on
                        // the background thread.
                        preferenceEditor.putString("GCM_TOKEN", registrationID).commit();
                    } catch (IOException e) {
                        log("GCM REGISTER EXCEPTION: " + e.toString());
                    }
                    // Cleared after both success and IOException, so the next call that finds no
                    // token tries again.
                    registeringGCM = false;
                }
            }).start();
        }
        return token;
    }

    /**
     * Clears all preferences, swaps the database on dbThread and blocks until that is done, then
     * resets the in-memory state. It waits on work posted to dbThread, so called on dbThread
     * itself the await would not return. activity is used only when finishActivity is true.
     */
    public static void logoutAction(Activity activity, boolean finishActivity) {

        // Also removes GCM_TOKEN and MY_INTERESTED_IN_USER_ID_SET, so getGCMToken registers again
        // on its next call.
        preferenceEditor.clear().commit();
        // Replaced on the database thread, after the parsing already queued there, which would
        // otherwise meet a closed database.
        final CountDownLatch replaced = new CountDownLatch(1);
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                dbManager.dropDatabase();
                dbManager = new DatabaseManager();
                replaced.countDown();
            }
        });
        try {
            // Blocks until the new DatabaseManager is in place, so code after logout never sees
            // the dropped database.
            replaced.await();
        } catch (InterruptedException e) {
        }

        postDataObject = new PostDataObject();
        nearbyUsers.clear();
        focusUsers.clear();
        nearbyBeforeTime = Integer.MAX_VALUE;
        needReloadNearbyUser = true;
        myInterestedInUserIDSet.clear();
        // Clearing this keeps getUserObject from serving profiles read under the previous account.
        userDict.clear();
        bitmapLruCache.evictAll();

        if (finishActivity) {
            activity.finish();
        }
    }

    /**
     * Returns "" if the package lookup throws.
     */
    public static String getVersion() {
        try {
            return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A delegate that ignores the result, for requests whose outcome the caller does not act on.
     */
    public static ConnectionService.RequestDelegate getEmptyRequestDelegate() {
        return new ConnectionService.RequestDelegate() {
            @Override
            public void onResult(boolean success, HashMap<String, Object> data) {
            }
        };
    }

    /*  Users  */

    public static UserObject getUserObject(String userID) {

        // A hit in userDict skips the database entirely; only a miss queries the User table.
        if (userDict.containsKey(userID)) {
            return userDict.get(userID);
        }

        Cursor cursor = dbManager.sendQuery("SELECT * FROM User WHERE userID=?", new String[]{userID});
        UserObject userObject = null;
        // When no row exists this returns null and caches nothing, so the next call queries again.
        if (cursor.moveToFirst()) {
            userObject = new UserObject();
            userObject.userID = userID;
            userObject.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            userObject.picture = cursor.getString(cursor.getColumnIndex("picture"));
            userObject.gender = cursor.getString(cursor.getColumnIndex("gender"));
            userObject.constellation = cursor.getString(cursor.getColumnIndex("constellation"));
            userObject.city = cursor.getString(cursor.getColumnIndex("city"));
            userObject.intro = cursor.getString(cursor.getColumnIndex("intro"));
            userObject.interest = cursor.getString(cursor.getColumnIndex("interest"));
            userObject.job = cursor.getString(cursor.getColumnIndex("job"));
            userObject.isHidden = cursor.getInt(cursor.getColumnIndex("isHidden"));
            userObject.vipExpiration = cursor.getInt(cursor.getColumnIndex("vipExpiration"));
            userObject.age = cursor.getInt(cursor.getColumnIndex("age"));
            userObject.height = cursor.getInt(cursor.getColumnIndex("height"));
            userObject.weight = cursor.getInt(cursor.getColumnIndex("weight"));
            userObject.isVerified = cursor.getInt(cursor.getColumnIndex("isVerified"));
            userObject.isCelebrity = cursor.getInt(cursor.getColumnIndex("isCelebrity"));
            userObject.latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
            userObject.longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
            userObject.visitCount = cursor.getInt(cursor.getColumnIndex("visitCount"));
            userObject.lastLogin = cursor.getInt(cursor.getColumnIndex("lastLogin"));
            userObject.followerCount = cursor.getInt(cursor.getColumnIndex("followerCount"));
            userObject.bid = cursor.getInt(cursor.getColumnIndex("bid"));
            userDict.put(userID, userObject);
        }
        // Closed on both paths, whether or not a row was found.
        cursor.close();
        return userObject;
    }

    /**
     * Built from preferences on each call and never put in userDict, so it always shows the latest
     * saved profile.
     */
    public static UserObject getSelfUserObject() {

        UserObject userObject = new UserObject();
        userObject.userID = myUserID();
        userObject.nickname = preferences.getString("nickname", "");
        userObject.picture = preferences.getString("picture", "");
        userObject.gender = preferences.getString("gender", "");
        userObject.constellation = preferences.getString("constellation", "");
        userObject.city = preferences.getString("city", "");
        userObject.intro = preferences.getString("intro", "");
        userObject.interest = preferences.getString("interest", "");
        userObject.job = preferences.getString("job", "");
        userObject.age = preferences.getInt("age", 0);
        // Height and weight are stored as floats and rounded to int; for example, 172.5 becomes
        // 173.
        userObject.height = Math.round(preferences.getFloat("height", 0));
        userObject.weight = Math.round(preferences.getFloat("weight", 0));
        userObject.isHidden = preferences.getInt("isHidden", 0);
        userObject.vipExpiration = preferences.getInt("vipExpiration", 0);
        userObject.isCelebrity = preferences.getInt("isCelebrity", 0);
        userObject.isVerified = preferences.getInt("isVerified", 0);
        userObject.followerCount = preferences.getInt("followerCount", 0);
        userObject.latitude = myLatitude();
        userObject.longitude = myLongitude();
        return userObject;
    }

    public static String getMyPicture() {
        return preferences.getString("picture", "");
    }

    /**
     * Tells whether a refreshed nearby page differs, by user and order, from the one shown.
     */
    public static boolean isNearbyUsersChanged(ArrayList<UserObject> newNearbyUsers) {

        // Compares only userID at each position: [a, b] against [b, a] is a change, while new
        // field values for the same users in the same order are not.
        if (newNearbyUsers.size() != nearbyUsers.size()) {
            return true;
        }
        for (int i = 0; i < newNearbyUsers.size(); i++) {
            if (!newNearbyUsers.get(i).userID.equals(nearbyUsers.get(i).userID)) {
                return true;
            }
        }
        return false;
    }

    /*  Time and text  */

    public static int getCurrentTimestamp() {
        // Seconds since the epoch, truncated to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static String formatTimestamp(String pattern, int timestamp) {
        // timestamp * 1000L is done in long arithmetic; in int, a current value near 1,700,000,000
        // times 1000 would overflow. Formats in the device's default time zone and locale.
        return new SimpleDateFormat(pattern).format(new Date(timestamp * 1000L));
    }

    /**
     * Today's times as hours and minutes, older ones as a date.
     */
    public static String toChatThreadTimeString(int timestamp) {
        // Compares calendar days in the device's zone, so a message sent at 23:59 shows as MM/dd
        // from midnight on.
        if (toDateString(timestamp).equals(toDateString(getCurrentTimestamp()))) {
            return toMessageTimeString(timestamp);
        }
        return formatTimestamp("MM/dd", timestamp);
    }

    public static String toDateString(int timestamp) {
        return formatTimestamp("yyyy/MM/dd", timestamp);
    }

    public static String toMessageTimeString(int timestamp) {
        return formatTimestamp("HH:mm", timestamp);
    }

    public static String toBirthdayDateString(int timestamp) {
        return formatTimestamp("yyyy-MM-dd", timestamp);
    }

    /**
     * Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
     */
    public static int dpToPixel(int dp) {
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Shows each emoji code of Constants.EMOJI_SET_VALUES as its picture, scaled by size.
     */
    public static SpannableStringBuilder parseEmojiText(String text, int size) {

        // Spans do not change the text, so positions found in text stay valid in builder.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // size multiplies a 20 dp base; at density 2, size 2 gives 40 * 2 = 80 px squares.
        int emojiSize = dpToPixel(20) * size;
        for (int i = 0; i < Constants.EMOJI_SET_VALUES.length; i++) {
            String emoji = Constants.EMOJI_SET_VALUES[i];
            int index = text.indexOf(emoji);
            while (index >= 0) {
                // The emoji at index i uses drawable emoji_(i+1), so the first code shows emoji_1;
                // a fresh drawable is fetched for each occurrence.
                Drawable drawable = resources.getDrawable(getDrawableResourceID("emoji_" + (i + 1)));
                drawable.setBounds(0, 0, emojiSize, emojiSize);
                builder.setSpan(new ImageSpan(drawable), index, index + emoji.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the whole match, so every separate occurrence gets its
                // own span.
                index = text.indexOf(emoji, index + emoji.length());
            }
        }
        return builder;
    }

    /**
     * 0 gives 1 and any other value gives 0; used to flip 0/1 flags.
     */
    public static int inverseInt(int value) {
        return value == 0 ? 1 : 0;
    }

    public static boolean isValidEmail(String email) {
        return Pattern.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", email);
    }

    public static boolean isMultiMedia(String type) {
        return type.equals("image") || type.equals("audio");
    }

    /*  Pickers and resources by name  */

    public static ArrayList<String> getPickerList(Context context, String type, boolean withAll) {

        ArrayList<String> list = new ArrayList<String>();
        // The first entry matches index 0, which indexToCity and indexToConstellationString turn
        // into "".
        list.add(context.getString(withAll ? R.string.not_restricted : R.string.not_revealed));
        // Any type other than "gender" or "city" gets the constellation codes.
        String[] codes = type.equals("gender") ? new String[]{"male", "female"}
                : type.equals("city") ? CITY_CODES : CONSTELLATION_CODES;
        for (String code : codes) {
            list.add(context.getString(getStringResourceID(code)));
        }
        return list;
    }

    /**
     * Index 0 of a picker list is "not restricted" or "not revealed", both stored as "".
     */
    public static String indexToCity(int index) {
        // Index 1 gives "taipei", 22 gives "lienchiang", and 0 or 23 gives "".
        return index <= 0 || index > CITY_CODES.length ? "" : CITY_CODES[index - 1];
    }

    public static String indexToConstellationString(int index) {
        // Index 1 gives "aries", 12 gives "pisces", and anything outside 1..12 gives "".
        return index <= 0 || index > CONSTELLATION_CODES.length ? "" : CONSTELLATION_CODES[index - 1];
    }

    public static String constellationToDisplayString(String constellation) {
        // "" is the stored value for "not revealed", so it gets that label and no resource lookup.
        if (constellation.equals("")) {
            return resources.getString(R.string.not_revealed);
        }
        return resources.getString(getStringResourceID(constellation));
    }

    public static int getStringResourceID(String name) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return resources.getIdentifier(name, "string", applicationContext.getPackageName());
    }

    public static int getDrawableResourceID(String name) {
        return resources.getIdentifier(name, "drawable", applicationContext.getPackageName());
    }

    /*  JSON and hashes  */

    public static String toJSON(Collection<String> strings) {
        // A JSON array of the strings; jsonToStringArrayList reads it back.
        return new JSONArray(strings).toString();
    }

    /**
     * Never throws: unparsable input is logged and gives an empty list.
     */
    public static ArrayList<String> jsonToStringArrayList(String json) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            log("JSON TO STRING ARRAY EXCEPTION: " + e.toString());
        }
        return list;
    }

    public static String md5(String text) {
        try {
            // Hashes the UTF-8 bytes of text.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes from printing sign-extended; byte -1
                // becomes "ff", and the result is always 32 hex characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // "" if MD5 or UTF-8 is unavailable.
            return "";
        }
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /*  Files  */

    public static String getExternalMediaFolderPath() {
        // mkdirs runs on every call and its result is not checked; the trailing "/" lets callers
        // append a file name.
        File folder = new File(Environment.getExternalStorageDirectory(), "machi");
        folder.mkdirs();
        return folder.getAbsolutePath() + "/";
    }

    public static String getExternalTempImagePath() {
        // A fixed name, so each capture overwrites the previous one.
        return getExternalMediaFolderPath() + "TEMP_CAMERA.jpg";
    }

    public static String getTempImagePath() {
        return DATA_FOLDER_PATH + "tmp_crop.jpg";
    }

    /**
     * Pass the extension without a dot: "jpg" gives a random UUID followed by ".jpg".
     */
    public static String getUUIDFileName(String extension) {
        return getUUID() + "." + extension;
    }

    public static String getRealPathFromURI(Uri uri, Context context) {

        // file: URIs carry the path directly; any other URI is resolved through the MediaStore
        // DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            String path = null;
            // Null when the cursor is null or empty, or when the query throws.
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            if (cursor != null) {
                cursor.close();
            }
            return path;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean fileExist(String path) {
        return new File(path).exists();
    }

    /**
     * Returns normally even when copying fails; the exception is only logged.
     */
    public static void copyFile(File source, File target) {
        try {
            InputStream input = new FileInputStream(source);
            OutputStream output = new FileOutputStream(target);
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            input.close();
            output.close();
        } catch (Exception e) {
            log("COPY FILE EXCEPTION: " + e.toString());
        }
    }

    public static String fileNameFromUrl(String url) {
        // Keeps the text after the last '/': "a/b.jpg" gives "b.jpg", and with no slash
        // lastIndexOf gives -1, so the whole string is returned.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static int getAudioDuration(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            // Milliseconds as reported; missing metadata makes parseInt throw, which gives 0.
            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
            return duration;
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap getCachedBitmap(String key) {
        return bitmapLruCache.get(key);
    }

    public static void putCachedBitmap(String key, Bitmap bitmap) {
        bitmapLruCache.put(key, bitmap);
    }

    /**
     * Removes the partial files that downloads which never finished left behind.
     */
    public static void cleanupFileCache() {
        // listFiles is null when the folder is missing or unreadable.
        File[] files = new File(DATA_FOLDER_PATH).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // A partial file is "tmp_" plus its filename: tmp_abc.jpg stays only while "abc.jpg"
            // is a key. getTempImagePath's tmp_crop.jpg matches the prefix too, so it is removed
            // unless "crop.jpg" is a key.
            if (name.startsWith("tmp_") && !downloadObjectDict.containsKey(name.substring(4))) {
                file.delete();
            }
        }
    }

    /**
     * Marks a frozen account on the external storage, so the mark outlives a reinstall.
     */
    public static void generateIsFreezedFile() {
        try {
            // createNewFile does nothing when the file already exists, so repeated calls are
            // harmless.
            new File(getExternalMediaFolderPath() + ".isFreezed").createNewFile();
        } catch (Exception e) {
            log("GENERATE FREEZED FILE EXCEPTION: " + e.toString());
        }
    }

    /*  Transfers  */

    public static TransferManager getTransferManager() {

        // A new client per call, so uploads share no transfer state. It uses plain HTTP and takes
        // the proxy from system properties, with port 80 when only the host is set.
        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setProtocol(Protocol.HTTP);
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost != null && !proxyHost.equals("")) {
            configuration.setProxyHost(proxyHost);
            configuration.setProxyPort(Integer.parseInt(System.getProperty("http.proxyPort", "80")));
        }
        return new TransferManager(new AmazonS3Client(
                new BasicAWSCredentials("S3_ACCESS_KEY_PLACEHOLDER", "S3_SECRET_KEY_PLACEHOLDER"), configuration));
    }

    public static void startUpload(final String filename, final FileUploadInterface uploadInterface) {

        // The file is read from the external media folder, and filename is also used as the object
        // key.
        final File file = new File(getExternalMediaFolderPath() + filename);
        // The listener goes with the request, so it also hears a transfer that ends before upload
        // returns.
        getTransferManager().upload(new PutObjectRequest("uploads.example", filename, file).withProgressListener(new ProgressListener() {
            // Events report bytes since the previous event, so the listener keeps a running total.
            long transferred = 0;

            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                // Captured in finals before posting, because the listener runs on a transfer
                // thread and the callbacks must run on the main thread.
                final int code = progressEvent.getEventCode();
                transferred += progressEvent.getBytesTransfered();
                // A percentage of the file length: 512 KB of 2 MB gives 25.0.
                final double progress = 100.0 * transferred / file.length();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Completion and failure events trigger only their own callback, with no
                        // final progress update.
                        if (code == ProgressEvent.COMPLETED_EVENT_CODE) {
                            uploadInterface.uploadCompletedCallback(filename);
                        } else if (code == ProgressEvent.FAILED_EVENT_CODE) {
                            uploadInterface.uploadFailedCallback(filename);
                        } else {
                            uploadInterface.uploadProgressCallback(filename, progress);
                        }
                    }
                });
            }
        }));
    }

    /**
     * Keeps one DownloadObject per filename: the first caller creates and starts it, and later
     * callers only join as delegates.
     */
    public static void startDownload(String filename, DownloadObject.FileDownloadInterface downloadInterface) {

        DownloadObject downloadObject = downloadObjectDict.get(filename);
        if (downloadObject == null) {
            downloadObject = new DownloadObject(filename);
            // Registered in the map before starting, so a second request joins this download and
            // cleanupFileCache keeps its tmp_ file.
            downloadObjectDict.put(filename, downloadObject);
            // Added before startDownload, so this delegate hears every event.
            downloadObject.addFileDownloadDelegate(downloadInterface);
            downloadObject.startDownload();
        } else {
            downloadObject.addFileDownloadDelegate(downloadInterface);
        }
    }
}
