/*
 * Routes banner, native express and reward-video ad requests, and exit, through one shared
 * instance onto the UI thread of the activity given by setAdActivity. Each ad call hands AdService
 * the ad kind and a listener. That listener logs when the ad is shown and closed, and when the ad
 * rewards it calls ShowTs on that same activity.
 */
package com.mivonex.sjtkdz.mi;

import android.app.Activity;
import android.util.Log;

import com.adservice.standin.AdService;

public class MyMISdk {

    private static MyMISdk instance;
    private Activity mActivity;

    private String MYTAG = "MyMISdk";

    public static MyMISdk getInstance() {
        if (instance == null) {
            instance = new MyMISdk();
        }
        return instance;
    }

    /**
     * Must run before any ad or exit call, since those calls dereference mActivity and throw
     * NullPointerException while it is null. Reward videos also need a UnityPlayerActivity here,
     * because the reward callback casts to it.
     */
    public void setAdActivity(Activity activity) {
        mActivity = activity;
    }

    public void showBannerAd() {
        showAd(AdService.BANNER);
    }

    public void ShowNativeExpressAd() {
        showAd(AdService.NATIVE_EXPRESS);
    }

    public void PlayRewardVideo() {
        showAd(AdService.REWARD_VIDEO);
    }

    public void exitGame() {
        final Activity activity = mActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    private void showAd(final String kind) {
        // The field is read once here, so the ad and all its callbacks use the activity set at
        // call time, even if setAdActivity replaces it before the runnable runs.
        final Activity activity = mActivity;
        // Views may only be touched on the UI thread, so the show call is posted there whatever
        // thread made the request.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdService.show(activity, kind, new AdService.Listener() {
                    @Override
                    public void onShown() {
                        Log.e(MYTAG, kind + " shown");
                    }

                    @Override
                    public void onClosed() {
                        Log.e(MYTAG, kind + " closed");
                    }

                    @Override
                    public void onRewarded() {
                        ((UnityPlayerActivity) activity).ShowTs();
                    }
                });
            }
        });
    }
}
