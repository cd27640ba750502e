/*
 * Hosts the Unity player as the only content view, forwards lifecycle, memory, focus,
 * configuration and input events to it, and bridges game calls to the ad SDK. Each public static
 * ad entry point builds a Message and sends it to the static handler made in onCreate, so ad work
 * runs on the main thread. Interstitial requests pass through the remote switch's chance and
 * interval checks before the native express ad is shown. Interstitials are dropped until the
 * 36-second timer in onCreate enables them and shows the banner. The static entry points need
 * onCreate to have run first, because mHandler is null until then.
 */
package com.mivonex.sjtkdz.mi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.game.shenlanprivacy.SlShowYsxy;
import com.unity3d.player.UnityPlayer;

import java.util.Date;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    /**
     * Stays false for 36 seconds after onCreate; interstitial messages that arrive while it is
     * false are discarded, not queued.
     */
    private boolean adsAllowed = false;

    private static final int SHOW_VIDEO = 4;
    private static final int SHOW_INSTL = 3;
    private static final int SHOW_INSTL_A8 = 5;
    private static int _selfSwitch = 0;
    /**
     * Last ad type given to the interstitial entry points; the no-argument variants set "fd".
     */
    private static String mType;

    /**
     * Epoch second after which isCanShowFixedAd may return true again; it starts at 0, so the
     * first call passes.
     */
    private int recordFixedDelay;

    /**
     * Static so the static entry points can reach it; each onCreate assigns a new handler.
     */
    private static Handler mHandler;

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // 窗口tittle隐藏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // every message below is handled on the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case SHOW_VIDEO:
                        MyMISdk.getInstance().PlayRewardVideo();
                        break;

                    // The switch decides whether to call back; only its callback shows the native
                    // express ad.
                    case SHOW_INSTL:

                        if (adsAllowed) {
                            thinklandSwitch.getInstance().doShowInst(new thinklandSwitchCallBack() {
                                @Override
                                public void result() {
                                    MyMISdk.getInstance().ShowNativeExpressAd();
                                }
                            });
                        }
                        break;

                    // Same flow as SHOW_INSTL, but the switch also requires its A8 flag to be
                    // positive.
                    case SHOW_INSTL_A8:
                        if (adsAllowed) {
                            thinklandSwitch.getInstance().doShowInstA8(new thinklandSwitchCallBack() {
                                @Override
                                public void result() {
                                    MyMISdk.getInstance().ShowNativeExpressAd();
                                }
                            });
                        }
                        Log.e("==============","ShowADA8");
                        break;

                    default:
                        break;
                }
            }
        };


        // Starts the background location and switch fetch; the callback arrives on the main thread
        // only after a 200 reply from the switch server.
        thinklandSwitch.getInstance().initSdk(Constans.Switch_ID, "", new thinklandSwitchCallBack() {
            @Override
            public void result() {
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                    }
                }, thinklandSwitch.getInstance().getShowDelay()*1000);
            }
        });


        SlShowYsxy.getInstance().initView(this);
        MyMISdk.getInstance().setAdActivity(this);

        // 36,000 ms after creation, interstitials are enabled and the banner is shown once.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                adsAllowed = true;
                MyMISdk.getInstance().showBannerAd();
            }
        }, 1000*36);
    }

    public void ShowTs()
    {

        // Waits one second on the calling thread's looper, so the caller needs one, then shows a
        // long toast on the UI thread.
        new Handler().postDelayed(new Runnable(){
            public void run() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayerActivity.this,"恭喜获得攻击力提升",Toast.LENGTH_LONG).show();
            }
        });
            }}, 1000);
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Replace the activity's intent with the one caught here.
        setIntent(intent);
    }

    @Override protected void onDestroy ()
    {
        // Stops the Unity player before the activity's own teardown runs.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // onPause()/onResume() are forwarded to UnityPlayer.
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override protected void onStart()
    {
        super.onStart();
        mUnityPlayer.start();
    }
    @Override protected void onStop()
    {
        super.onStop();
        mUnityPlayer.stop();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the most severe running trim level is forwarded; other levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Consumes both the down and the up of the back key so the system never finishes the
        // activity; the exit flow runs once, on key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                MyMISdk.getInstance().exitGame();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);

    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }

    //===================function======================
    public static void TableScreenAd(String type){

        // Records the type and queues an interstitial request; if onCreate has not yet set
        // mHandler, sendMessage throws NullPointerException.
        Log.e("ad", "========================onAdPresent");
        mType = type;
        Message msg = new Message();
        msg.what = SHOW_INSTL;
        mHandler.sendMessage(msg);
    }

    public static void TableScreenAd() {

        Log.e("ad", "============mType = fd============onAdPresent");
        mType = "fd";

        Message msg = new Message();
        msg.what = SHOW_INSTL;
        mHandler.sendMessage(msg);
    }

    public static void TableScreenAdA8() {

        Log.e("ad", "============mType = fd============onAdPresent_A8");
        mType = "fd";

        Message msg = new Message();
        msg.what = SHOW_INSTL_A8;
        mHandler.sendMessage(msg);
    }

    /**
     * Rewarded video is not gated by adsAllowed, so it works before the 36-second timer.
     */
    public  static void ShowVideo(){

        Log.e("ad", "========================ShowVideo");
        Message msg = new Message();
        msg.what = SHOW_VIDEO;
        mHandler.sendMessage(msg);
    }

    public static void JavaStar()
    {
        Log.e("_selfSwitch", "========================JavaStar1");
        // Sends "1" to the SwitchPay method on the Unity GameObject named UIData.
        UnityPlayer.UnitySendMessage("UIData", "SwitchPay","1");
    }

    public static void QuitGame()
    {
        MyMISdk.getInstance().exitGame();
    }


    /**
     * Allows one fixed ad per 15 seconds: a call at t=1000 returns true and sets 1015; calls from
     * 1001 to 1015 return false because the check is strict; 1016 passes.
     */
    public boolean isCanShowFixedAd() {

        Log.e("", "==========isCanShowFixedAd");

        if (getSecondTimestamp() > recordFixedDelay) {
            recordFixedDelay = getSecondTimestamp() + 15;
            return true;
        }
        Log.e("", "==========NNNNNNN0");
        return false;
    }

    private int getSecondTimestamp() {

        // Milliseconds since the epoch divided by 1000, then parsed back from a string into an
        // int.
        String timestamp = String.valueOf(new Date().getTime() / 1000);
        return Integer.valueOf(timestamp);
    }


}
