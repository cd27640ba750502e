/*
 * Checks UnityPlayerActivity under Robolectric. It covers launch with the privacy dialog and
 * switch requests, and the forwarding of lifecycle and input to the UnityPlayer view. It also
 * covers the ad timings, the reward toast, messages to the game, both exit paths and the fixed-ad
 * limit. Ads are found as children of the content view whose tag equals their kind, and calls to
 * the game are read back from the UnityPlayer log tag. idle advances the main looper's clock by
 * whole seconds and runs what comes due, with no real waiting.
 */
package com.mivonex.sjtkdz.mi;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.adservice.standin.AdService;
import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import static com.mivonex.sjtkdz.mi.SwitchServer.awaitSwitch;
import static com.mivonex.sjtkdz.mi.SwitchServer.on;
import static com.mivonex.sjtkdz.mi.SwitchServer.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * As a JUnit rule the server starts before each test and shuts down after it, so each test
     * gets its own port.
     */
    @Rule public MockWebServer server = new MockWebServer();

    private static UnityPlayerActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // resumed and its views are attached.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private static List<View> ads(UnityPlayerActivity activity, String kind) {
        ArrayList<View> ads = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Untagged children such as the UnityPlayer view give a null tag, which equals no
            // kind, so they are skipped.
            if (kind.equals(content.getChildAt(i).getTag())) {
                ads.add(content.getChildAt(i));
            }
        }
        return ads;
    }

    private static List<String> unityLog() {
        List<String> calls = new ArrayList<>();
        // Messages come back in logging order for the whole test, so they include the start and
        // resume that setup caused.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void launcherStartsTheGameWithPrivacyNoticeAndSwitch() throws Exception {
        serve(server, "0", on("\"a1\":1,\"a2\":2,\"a3\":3,\"a4\":4"));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof UnityPlayer && content.isFocused());
        // Robolectric gives each test empty SharedPreferences, so no agreement is stored and the
        // privacy notice is expected to be showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The area lookup and the limit check arrive first and are dropped, so the third request,
        // to the switch, can be checked for the game's key.
        server.takeRequest(10, TimeUnit.SECONDS);
        server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("k=" + Constans.Switch_ID, server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
    }

    @Test
    public void lifecycleAndInputReachTheUnityPlayer() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        activity.onLowMemory();
        // Three memory calls are made but only two lowMemory entries are expected, so one of these
        // trim levels must not reach the player.
        activity.onTrimMemory(UnityPlayerActivity.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(UnityPlayerActivity.TRIM_MEMORY_RUNNING_CRITICAL);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        controller.windowFocusChanged(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0);
        // The joystick source makes this a generic motion event, the path for sticks, apart from
        // the touch above.
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        activity.dispatchGenericMotionEvent(stick);
        Intent intent = new Intent("next");
        controller.newIntent(intent);
        // newIntent must replace the activity's intent; the expected log shows it reaches the
        // player with no call.
        assertSame(intent, activity.getIntent());
        controller.pause().stop().destroy();

        // Destroy shows up as quit, and key down and up each inject one event.
        assertEquals(Arrays.asList("start", "resume", "lowMemory", "lowMemory", "configurationChanged",
                "windowFocusChanged false", "injectEvent KeyEvent", "injectEvent KeyEvent", "injectEvent MotionEvent",
                "injectEvent MotionEvent", "pause", "stop", "quit"), unityLog());
    }

    @Test
    public void bannerShowsAfter36Seconds() {
        UnityPlayerActivity activity = start();
        // After setup and 35 simulated seconds there is no banner; one more second, 36 in all,
        // gives exactly one.
        idle(35);
        assertEquals(0, ads(activity, AdService.BANNER).size());
        idle(1);
        assertEquals(1, ads(activity, AdService.BANNER).size());
    }

    @Test
    public void interstitialWaitsForTheGateThenA6AndA7() throws Exception {
        serve(server, "0", on("\"a1\":1,\"a2\":2,\"a3\":3,\"a4\":4,\"a5\":100,\"a6\":2,\"a7\":600,\"a8\":0"));
        // The switch singleton holds these values before the activity exists.
        awaitSwitch(Constans.Switch_ID, "");
        UnityPlayerActivity activity = start();
        UnityPlayerActivity.TableScreenAd("fd");
        idle(5);
        assertEquals("before the 36-second gate", 0, ads(activity, AdService.NATIVE_EXPRESS).size());

        // Thirty-one more seconds bring the clock to 36, the gate. The call then shows nothing
        // after 1 second and one ad after 2, matching a6 = 2.
        idle(31);
        UnityPlayerActivity.TableScreenAd();
        idle(1);
        assertEquals("a6 delays it", 0, ads(activity, AdService.NATIVE_EXPRESS).size());
        idle(1);
        assertEquals(1, ads(activity, AdService.NATIVE_EXPRESS).size());
        // A second call well inside a7 = 600 seconds adds no ad; the count stays at 1 five seconds
        // later.
        UnityPlayerActivity.TableScreenAd();
        idle(5);
        assertEquals("not again inside a7", 1, ads(activity, AdService.NATIVE_EXPRESS).size());
    }

    @Test
    public void interstitialA8ShowsWhileA8IsOn() throws Exception {
        serve(server, "0", on("\"a1\":1,\"a2\":2,\"a3\":3,\"a4\":4,\"a5\":100,\"a6\":0,\"a7\":600,\"a8\":1"));
        awaitSwitch(Constans.Switch_ID, "");
        UnityPlayerActivity activity = start();
        // With a6 = 0 and a8 = 1, TableScreenAdA8 after the 36-second gate is expected to show one
        // ad within a second.
        idle(36);
        UnityPlayerActivity.TableScreenAdA8();
        idle(1);
        assertEquals(1, ads(activity, AdService.NATIVE_EXPRESS).size());
    }

    @Test
    public void rewardVideoShowsTheToastWhenItRewards() {
        UnityPlayerActivity activity = start();
        UnityPlayerActivity.ShowVideo();
        // Sixteen seconds, VIDEO_SECONDS plus one, pass before the close button is clicked; it is
        // child 1 because the text is added first, and closing then rewards, which is expected to
        // raise the toast.
        idle(AdService.VIDEO_SECONDS + 1);
        ((ViewGroup) ads(activity, AdService.REWARD_VIDEO).get(0)).getChildAt(1).performClick();
        idle(1);
        assertEquals("恭喜获得攻击力提升", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void javaStarSendsSwitchPayToTheGame() {
        start();
        UnityPlayerActivity.JavaStar();
        // JavaStar is expected to send SwitchPay with argument 1 to UIData, logged after the start
        // and resume from setup.
        assertEquals(Arrays.asList("start", "resume", "UnitySendMessage UIData.SwitchPay(1)"), unityLog());
    }

    @Test
    public void backKeyOnReleaseAndQuitGameEndTheGame() {
        UnityPlayerActivity activity = start();
        // The press alone must not finish the activity; only the release does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        UnityPlayerActivity quitting = start();
        // QuitGame is static, and it is expected to finish the activity started last.
        UnityPlayerActivity.QuitGame();
        assertTrue(quitting.isFinishing());
    }

    @Test
    public void fixedAdAtMostOnceIn15Seconds() {
        UnityPlayerActivity activity = start();
        // The first call right after start allows the ad and an immediate second call refuses it;
        // the clock is never advanced to see it allow again.
        assertTrue(activity.isCanShowFixedAd());
        assertFalse(activity.isCanShowFixedAd());
    }
}
