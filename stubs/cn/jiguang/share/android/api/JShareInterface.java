// Small stand-in written for this project: replaces the JShare SDK's JShareInterface
// (cn.jiguang.share.android.api). No outside service is reached: share reports completion, and
// authorize reports that no account was authorised unless a test has set testAuthorizedToken.
// Listeners are called later on the main thread.
package cn.jiguang.share.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import cn.jiguang.share.android.model.AccessTokenInfo;

public class JShareInterface {

    /** Error code given to authorize's onError when no account was authorised. */
    public static final int ERROR_NOT_AUTHORIZED = 40001;
    /** Error code given to onError for a name that is not in getPlatformList(). */
    public static final int ERROR_UNKNOWN_PLATFORM = 40002;

    private static final List<String> PLATFORMS = Arrays.asList("Wechat", "WechatMoments", "SinaWeibo");

    /**
     * Test-only: when set by a test, authorize answers onComplete with this token instead of
     * onError. Production code never sets it.
     */
    public static volatile AccessTokenInfo testAuthorizedToken;

    public static void init(Context context) {
    }

    /** A new list of the platform names, which the caller may change. */
    public static List<String> getPlatformList() {
        return new ArrayList<>(PLATFORMS);
    }

    public static void share(String name, ShareParams shareParams, final PlatActionListener listener) {
        final Platform platform = new Platform(name);
        final boolean known = PLATFORMS.contains(name);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (known) {
                    listener.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
                } else {
                    listener.onError(platform, Platform.ACTION_SHARE, ERROR_UNKNOWN_PLATFORM,
                            new IllegalArgumentException("Unknown platform: " + platform.getName()));
                }
            }
        });
    }

    public static void authorize(String name, final AuthListener listener) {
        final Platform platform = new Platform(name);
        final boolean known = PLATFORMS.contains(name);
        final AccessTokenInfo token = testAuthorizedToken;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!known) {
                    listener.onError(platform, Platform.ACTION_AUTHORIZING, ERROR_UNKNOWN_PLATFORM,
                            new IllegalArgumentException("Unknown platform: " + platform.getName()));
                } else if (token != null) {
                    listener.onComplete(platform, Platform.ACTION_AUTHORIZING, token);
                } else {
                    listener.onError(platform, Platform.ACTION_AUTHORIZING, ERROR_NOT_AUTHORIZED,
                            new IllegalStateException("No account was authorised on " + platform.getName()));
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
