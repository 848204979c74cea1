// Small stand-in written for this project: replaces the JPush SDK's JPushInterface
// (cn.jpush.android.api). No push service is reached: the registration id is made on this device
// the first time it is asked for and kept, and setAlias keeps the alias, both in private preferences.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ALIAS = "alias";

    /** Makes the registration id if there is none yet. */
    public static void init(Context context) {
        getRegistrationID(context);
    }

    /** The id kept for this install; "" when context is null. */
    public static synchronized String getRegistrationID(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        return id;
    }

    /** Keeps alias as this install's alias; sequence only tags the request. */
    public static void setAlias(Context context, int sequence, String alias) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
