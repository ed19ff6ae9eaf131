package com.ixberel.machi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.StubServer;

/**
 * Each test starts with an empty database and a fresh backend stand-in, reached through the
 * JVM's proxy setting, as a device would reach the real server.
 */
@RunWith(MachiTestRunner.class)
public abstract class AppTestCase {

    /** What a ConnectionService callback delivered, once it has run. */
    public static class Result implements ConnectionService.RequestDelegate {
        public boolean done, success;
        public HashMap<String, Object> data;

        @Override
        public void onResult(boolean success, HashMap<String, Object> data) {
            this.done = true;
            this.success = success;
            this.data = data;
        }
    }

    @Before
    public void startBackend() {
        new File("/data/data/com.ixberel.machi").mkdirs();
        new File("/data/data/com.ixberel.machi/machi.db").delete();
        int port = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
        Singleton.getInstance(RuntimeEnvironment.getApplication());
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

    public interface Condition {
        boolean met();
    }

    public static void waitUntil(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
