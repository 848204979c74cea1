// Small stand-in written for this project: replaces the JShare SDK's Logger
// (cn.jiguang.share.android.utils): debug logging.
package cn.jiguang.share.android.utils;

import android.util.Log;

public class Logger {
    public static void dd(String tag, String msg) {
        Log.d(tag, msg);
    }
}
