/*
 * Launches the app end to end under Robolectric and asserts nothing. It starts local HTTP servers
 * from a settings file and points the three thinkland URL properties, which SwitchServer also
 * sets, at them. It then starts whichever activity the manifest names as launcher and advances the
 * main looper's clock step by step. Log output streamed to standard output is the only record of
 * the run.
 */
package com.mivonex.sjtkdz.mi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

import standin.StandInServers;

import static org.robolectric.Shadows.shadowOf;

/** The start: Robolectric plays Android and starts the launcher activity, beside the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // The settings path is opened with FileInputStream, so it resolves against the JVM's
        // working directory.
        String servers = StandInServers.start("stubs/servers.properties");
        System.setProperty("thinkland.ipUrl", servers + "/ip");
        System.setProperty("thinkland.myUrl", servers + "/limit");
        System.setProperty("thinkland.mySwitchUrl", servers + "/switch");

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is looked up by name, so the run follows whatever activity the
        // manifest declares.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(activity, launch).setup();
        // Thirty-seven passes, 0 through 36, move the simulated clock 37 seconds, past the
        // 36-second point where the banner is expected. The real 100 ms sleep on each pass lets
        // the server and network threads answer before idling runs the tasks that are due.
        for (int second = 0; second <= 36; second++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
    }
}
