/*
 * Runs the example from start to end. It stores and reads back a setting, logs a line, then
 * fetches a page from a local MockWebServer through the library's OkHttp wrapper. The test then
 * checks that the body reached the callback. The wait loop idles the main looper as well as
 * sleeping, so a callback posted there can run.
 */
package com.yy.base.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.base.logger.MLog;
import com.yy.base.okhttp.OkHttpUtils;
import com.yy.base.okhttp.callback.Callback;
import com.yy.base.utils.SettingFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The short example, run with: mvn -q test -Dtest=ExampleTest
 * Robolectric creates ExampleApplication as Android would; the example then uses the library once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleTest {

    @Test
    public void example() throws Exception {
        SettingFlags.setStringValue("greeting", "hello");
        System.out.println("setting greeting = " + SettingFlags.getStringValue("greeting"));
        MLog.info("Example", "the example app is up");

        // A one-element array lets the anonymous callback hand back its result; null means no
        // callback has come yet.
        final String[] result = new String[1];
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("a page from the local server"));
        server.start();
        try {
            // parseNetworkResponse turns the response into the String that onResponse receives. A
            // failure goes to onError, whose text then fails the assertEquals below.
            OkHttpUtils.getDefault().get().url(server.url("/page").toString()).build().execute(new Callback<String>() {
                @Override
                public String parseNetworkResponse(Response response, int id) throws Exception {
                    return response.body().string();
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    result[0] = "error: " + e;
                }

                @Override
                public void onResponse(String response, int id) {
                    result[0] = response;
                }
            });
            // Polls for up to ten seconds in 50 ms steps; on timeout result[0] stays null and the
            // assertion fails.
            long end = System.currentTimeMillis() + 10000;
            while (result[0] == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
        } finally {
            // Shut down in finally so the server's port and thread are released even if the
            // request or the wait throws.
            server.shutdown();
        }
        System.out.println("fetched: " + result[0]);
        assertEquals("a page from the local server", result[0]);
    }
}
