/*
 * Checks thinklandSwitch against answers served by SwitchServer. It covers which area and switch
 * answers open the switch and how a1 to a4 land in its getters. It also covers what the switch
 * keeps on a state-0 answer or when a5 to a8 are missing, and that it calls back whatever the
 * limit server does. Tests that repeat serve and awaitSwitch check a second case on a fresh
 * instance.
 */
package com.mivonex.sjtkdz.mi;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import static com.mivonex.sjtkdz.mi.SwitchServer.awaitSwitch;
import static com.mivonex.sjtkdz.mi.SwitchServer.on;
import static com.mivonex.sjtkdz.mi.SwitchServer.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class thinklandSwitchTest {
    @Rule public MockWebServer server = new MockWebServer();

    /**
     * Eight distinct values, so the assertions show which field feeds each getter.
     */
    private static final String ALL = "\"a1\":1,\"a2\":2,\"a3\":3,\"a4\":4,\"a5\":5,\"a6\":6,\"a7\":7,\"a8\":8";

    @Test
    public void safeAreaAndStateOneOpenTheSwitch() throws Exception {
        serve(server, "0", on(ALL));
        awaitSwitch("key", "mi");
        thinklandSwitch sw = thinklandSwitch.getInstance();
        assertTrue(sw.getIsOpen());
        // The four getters read a1 to a4 in order: 1, 2, 3, 4.
        assertEquals("1 2 3 4", sw.getAdDelay() + " " + sw.getAdMax() + " " + sw.getAutoClose() + " " + sw.getShowDelay());

        // Requests are taken in arrival order: the area lookup, then the limit form, then the
        // switch form.
        assertEquals("/ip", server.takeRequest().getPath());
        // Encoded twice: the first pass turns the name into percent escapes and the second turns
        // each % into %25. The form is expected to carry the literal unknow for pro1 and city1.
        String twice = URLEncoder.encode(URLEncoder.encode("广东省", "utf-8"), "utf-8");
        assertEquals("channel=mi&pro1=unknow&pro2=" + twice + "&city1=unknow&city2=" + URLEncoder.encode(URLEncoder.encode("深圳市", "utf-8"), "utf-8"),
                server.takeRequest().getBody().readUtf8());
        assertEquals("k=key", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void limitedOrUnansweredAreaKeepsItClosed() throws Exception {
        serve(server, "1", on(ALL));
        awaitSwitch("key", "mi");
        assertFalse(thinklandSwitch.getInstance().getIsOpen());

        // A dropped limit connection also leaves the switch closed.
        serve(server, null, on(ALL));
        awaitSwitch("key", "mi"); // it calls back from the switch server's answer
        assertFalse(thinklandSwitch.getInstance().getIsOpen());
    }

    @Test
    public void areaAnswerWithANewlineOrNoNumberStillCallsBack() throws Exception {
        // A trailing newline after 0 still counts as unlimited, while an answer that is no number
        // keeps the switch closed.
        serve(server, "0\n", on(ALL));
        awaitSwitch("key", "mi");
        assertTrue(thinklandSwitch.getInstance().getIsOpen());

        serve(server, "busy", on(ALL));
        awaitSwitch("key", "mi");
        assertFalse(thinklandSwitch.getInstance().getIsOpen());
    }

    @Test
    public void stateZeroKeepsTheDefaultsAndCallsBack() throws Exception {
        // State 0 leaves the switch closed and all four getters at the default 10.
        serve(server, "0", "{\"state\":0}");
        awaitSwitch("key", "mi");
        thinklandSwitch sw = thinklandSwitch.getInstance();
        assertFalse(sw.getIsOpen());
        assertEquals("10 10 10 10", sw.getAdDelay() + " " + sw.getAdMax() + " " + sw.getAutoClose() + " " + sw.getShowDelay());
    }

    @Test
    public void dataWithoutA5ToA8FallsBack() throws Exception {
        serve(server, "0", on("\"a1\":1,\"a2\":2,\"a3\":3,\"a4\":4"));
        awaitSwitch("key", "mi");
        thinklandSwitch sw = thinklandSwitch.getInstance();
        assertTrue(sw.getIsOpen());
        // With a5 to a8 absent, the A8 callback must never run. fail would throw while the looper
        // runs it, so 60 simulated seconds pass with no call.
        sw.doShowInstA8(() -> fail("a8 falls back to 0: no A8 interstitial"));
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
    }
}
