/*
 * Small working replacement for the privacy library: shows the privacy notice over the activity
 * until the player agrees once (remembered in SharedPreferences); refusing finishes the activity.
 */
package com.game.shenlanprivacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class SlShowYsxy {
    private static SlShowYsxy instance;

    public static SlShowYsxy getInstance() {
        if (instance == null) {
            instance = new SlShowYsxy();
        }
        return instance;
    }

    public void initView(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("privacy", Activity.MODE_PRIVATE);
        if (prefs.getBoolean("agreed", false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意用户协议与隐私政策后开始游戏。")
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("agreed", true).apply();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
