/*
 * Plain stand-in for the channel's ad service: no network and no real ads. Each ad is one solid
 * placeholder with the word 广告 and a close button, shown over the activity's content; the view's
 * tag is its kind. A reward video rewards when it is closed after it has played VIDEO_SECONDS.
 */
package com.adservice.standin;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdService {
    public static final String BANNER = "banner";
    public static final String NATIVE_EXPRESS = "nativeExpress";
    public static final String REWARD_VIDEO = "rewardVideo";
    public static final int VIDEO_SECONDS = 15;

    public static class Listener {
        public void onShown() {}
        public void onClosed() {}
        public void onRewarded() {}
    }

    public static void show(Activity activity, final String kind, final Listener listener) {
        final FrameLayout ad = new FrameLayout(activity);
        ad.setTag(kind);
        ad.setBackgroundColor(BANNER.equals(kind) ? 0xFF1565C0 : NATIVE_EXPRESS.equals(kind) ? 0xFFE65100 : 0xFF4A148C);
        TextView word = new TextView(activity);
        word.setText("广告");
        word.setTextColor(Color.WHITE);
        word.setTextSize(24);
        ad.addView(word, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        final boolean[] played = {false};
        Button close = new Button(activity);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ViewGroup) ad.getParent()).removeView(ad);
                if (played[0]) {
                    listener.onRewarded();
                }
                listener.onClosed();
            }
        });
        ad.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));

        if (BANNER.equals(kind)) {
            activity.addContentView(ad, new FrameLayout.LayoutParams(-1, 160, Gravity.BOTTOM));
        } else if (NATIVE_EXPRESS.equals(kind)) {
            activity.addContentView(ad, new FrameLayout.LayoutParams(720, 540, Gravity.CENTER));
        } else {
            activity.addContentView(ad, new FrameLayout.LayoutParams(-1, -1));
            ad.postDelayed(new Runnable() {
                public void run() {
                    played[0] = true;
                }
            }, VIDEO_SECONDS * 1000);
        }
        listener.onShown();
    }
}
