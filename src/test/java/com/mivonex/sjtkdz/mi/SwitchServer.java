/*
 * Makes thinklandSwitch talk to a test's MockWebServer and runs its setup to the end. serve clears
 * the singleton and installs a dispatcher: /ip gets the fixed area in GBK, /switch gets the given
 * answer, and every other path gets the limit answer. It then publishes the three server URLs as
 * system properties. awaitSwitch calls initSdk and keeps idling the main looper until the callback
 * counts the latch down. Call serve before each awaitSwitch; repeating the pair in one test starts
 * over with new answers.
 */
package com.mivonex.sjtkdz.mi;

import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plays the three servers of the remote switch for a test; limitAnswer null drops the connection. */
class SwitchServer {
    /**
     * The area that /ip returns; thinklandSwitchTest expects its pro and city values, URL-encoded
     * twice, as pro2 and city2 in the limit request.
     */
    static final String AREA = "{\"pro\":\"广东省\",\"city\":\"深圳市\"}";

    /**
     * Wraps the given fields in a state-1 answer: on("\"a1\":1") gives
     * {"state":1,"data":{"a1":1}}.
     */
    static String on(String data) {
        return "{\"state\":1,\"data\":{" + data + "}}";
    }

    static void serve(MockWebServer server, final String limitAnswer, final String switchAnswer) throws Exception {
        // each test starts from a new process's switch, which reads the addresses anew
        Field instance = thinklandSwitch.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Both arguments are null: the first because the field is static and has no receiving
        // object, the second to clear it.
        instance.set(null, null);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths are matched exactly, and getPath includes any query string, so /ip?x or
                // /switch?x would fall through to the limit branch.
                if (request.getPath().equals("/ip")) {
                    // Only the area goes out in GBK; the other bodies are plain strings, which
                    // MockResponse encodes as UTF-8.
                    return new MockResponse().setBody(new Buffer().writeString(AREA, Charset.forName("GBK")));
                }
                if (request.getPath().equals("/switch")) {
                    return new MockResponse().setBody(switchAnswer);
                }
                return limitAnswer == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : new MockResponse().setBody(limitAnswer);
            }
        });
        System.setProperty("thinkland.ipUrl", server.url("/ip").toString());
        System.setProperty("thinkland.myUrl", server.url("/limit").toString());
        System.setProperty("thinkland.mySwitchUrl", server.url("/switch").toString());
    }

    /** Runs the switch's chain against the server and waits for its callback. */
    static void awaitSwitch(String key, String channel) throws InterruptedException {
        CountDownLatch called = new CountDownLatch(1);
        thinklandSwitch.getInstance().initSdk(key, channel, called::countDown);
        // the callback comes on the main looper, which the test's thread runs
        for (int wait = 0; wait < 1000 && !called.await(10, TimeUnit.MILLISECONDS); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the switch called back", called.getCount() == 0);
    }
}
