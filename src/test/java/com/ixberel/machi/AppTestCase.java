/*
 * Gives every chat test a shared harness. Before each test it deletes the app database, starts
 * StubServer on a free port and routes all plain HTTP through that port as a proxy. It then resets
 * the Singleton caches and ConnectionService fetch flags that a new process would start with
 * empty. Static helpers act either as the app, through ConnectionService and a Result callback, or
 * as another person, through apiAs's raw form POST. Every wait goes through waitUntil, which
 * drives Robolectric's main looper so posted callbacks run while it polls, and fails after 20
 * seconds.
 */
package com.ixberel.machi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.StubServer;

/**
 * Each test starts with an empty database and a fresh backend stand-in, reached through the
 * JVM's proxy setting, as a device would reach the real server.
 */
@RunWith(MachiTestRunner.class)
public abstract class AppTestCase {

    /** What a ConnectionService callback delivered, once it has run. */
    public static class Result implements ConnectionService.RequestDelegate {
        /**
         * done turns true only inside onResult, so await can poll it; until then success is false
         * and data is null.
         */
        public boolean done, success;
        public HashMap<String, Object> data;

        /**
         * A second delivery overwrites success and data, and done stays true.
         */
        @Override
        public void onResult(boolean success, HashMap<String, Object> data) {
            this.done = true;
            this.success = success;
            this.data = data;
        }
    }

    @Before
    public void startBackend() {
        // mkdirs comes first so the data directory exists; deleting a machi.db that is not there
        // just returns false, so the first test needs no special case.
        new File("/data/data/com.ixberel.machi").mkdirs();
        new File("/data/data/com.ixberel.machi/machi.db").delete();
        // Port 0 lets StubServer choose the port. The returned port becomes the proxy port, so
        // HttpURLConnection sends every http request to it, whatever host the URL names.
        int port = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // An empty exclusion list makes even loopback hosts go through the proxy, instead of the
        // JVM's default exclusions.
        System.setProperty("http.nonProxyHosts", "");
        // getInstance runs before the clears, so the static collections below are set up before
        // they are emptied.
        Singleton.getInstance(RuntimeEnvironment.getApplication());
        // A new process would start with these empty.
        Singleton.nearbyUsers.clear();
        Singleton.focusUsers.clear();
        Singleton.userDict.clear();
        Singleton.giftObjectDict.clear();
        Singleton.downloadObjectDict.clear();
        Singleton.needReloadNearbyUser = true;
        ConnectionService.isFetchingMessage = false;
        ConnectionService.isFetchingInterestedInMe = false;
    }

    /** Lets answers still on their way land in this test, not in the next one. */
    @After
    public void letRequestsLand() {
        // A fixed 500 ms of looper idling in 10 ms steps, so late callbacks write into this test's
        // state rather than into the next test's fresh one.
        final long end = System.currentTimeMillis() + 500;
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    /** Registers an account through the app's own ConnectionService; the app is then logged in as it. */
    public static String registerApp(String email, String nickname, String gender) {
        // The nickname and gender travel through preferences, not as arguments, so they are
        // committed before the request goes out.
        Singleton.preferenceEditor.putString("nickname", nickname).putString("gender", gender).commit();
        Result result = new Result();
        ConnectionService.sendRegisterWithEmail(email, "secret1", result);
        // Both the transport flag and the body's result field must report success; any other
        // answer fails the test here rather than leaving the app logged out.
        assertTrue(await(result).success && "success".equals(result.data.get("result")));
        return Singleton.myUserID();
    }

    /** Registers 小明 in the app and has 小華 write the texts 文0 to 文(count - 1), oldest first; returns 小華's id. */
    public static String huaWritesPosts(int count) {
        registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        // Posts are made in loop order, so text 0 is the oldest and text count - 1 the newest; a
        // count of 0 posts nothing.
        for (int i = 0; i < count; i++) {
            apiAs(hua, "postAction", "message", "文" + i, "picture", "");
        }
        return hua;
    }

    /** Registers another person on the backend, without the app; returns the new userID. */
    public static String createUser(String email, String nickname, String gender) {
        try {
            // The body is parsed as JSON. A non-JSON body or a missing userID makes the
            // constructor or getString throw, rethrown unchecked so tests need no throws clause.
            return new JSONObject(apiAs("", "registerEmailAction", "email", email, "password", "secret1",
                    "nickname", nickname, "gender", gender, "age", "25", "deviceID", "other-device")).getString("userID");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the backend as another person would (form POST through the proxy); returns the body. */
    public static String apiAs(String userID, String endpoint, String... keysAndValues) {
        try {
            // userID always comes first. Values are URL-encoded as UTF-8 but keys are appended as
            // given, so keys must be plain form-safe names.
            StringBuilder body = new StringBuilder("userID=" + URLEncoder.encode(userID, "UTF-8"));
            // keysAndValues is read in pairs: ("age", "25") appends &age=25. An odd count throws
            // ArrayIndexOutOfBoundsException, which surfaces as a RuntimeException.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example:8080/" + endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body is written and closed before getInputStream, which sends the request; an
            // error status makes getInputStream throw.
            OutputStream output = connection.getOutputStream();
            output.write(body.toString().getBytes("UTF-8"));
            output.close();
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body has no token, and the result is then an empty
            // string.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            String response = scanner.hasNext() ? scanner.next() : "";
            connection.disconnect();
            return response;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void idle() {
        // Runs everything already queued on the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a toast shows; returns its text. */
    public static String waitForToast() {
        // The latest toast stays recorded for the rest of the test, so a toast shown earlier in
        // the same test ends this wait at once.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(View parent, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if
        // parent has no view with that id.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until Home's own profile refresh has been stored. */
    public static void waitForProfileRefresh() {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // 0 is the default when the key is absent, so any stored positive fetch time ends
                // the wait.
                return Singleton.preferences.getInt("LAST_FETCH_SELF_INFO_TIME", 0) > 0;
            }
        });
    }

    /** Runs the main looper until the callback has run. */
    public static Result await(Result result) {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return result.done;
            }
        });
        return result;
    }

    /**
     * Checked on the test thread between looper passes, so it may make blocking calls such as HTTP
     * requests.
     */
    public interface Condition {
        boolean met();
    }

    public static void waitUntil(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each looper pass, so one that already holds costs only
        // the final idle.
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs posted callbacks, and the 10 ms sleep gives other threads, such as HTTP
            // responses, time to post theirs.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle after the condition holds lets work posted by the same event, such as a list
        // redraw, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
