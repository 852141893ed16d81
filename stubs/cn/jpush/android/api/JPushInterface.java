// Stand-in for the JPush client SDK's JPushInterface (cn.jpush.android.api), which no registry
// serves. Only what the app's JPush wrapper calls: init, getRegistrationID, setAlias, stopPush,
// and isPushStopped to tell the state. There is no push channel behind it: the state is kept in
// the app's SharedPreferences ("jpush"): a registration id made by the first init of an install
// and kept from then on, the alias last set, and whether push is stopped (until the next init).
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    private static final String PREFS = "jpush";
    private static final String KEY_REGISTRATION_ID = "registrationID";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_STOPPED = "stopped";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Registers the install (once) and starts push again if it was stopped. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getString(KEY_REGISTRATION_ID, "").isEmpty()) {
            editor.putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", ""));
        }
        editor.putBoolean(KEY_STOPPED, false).commit();
    }

    /** The install's registration id; empty before the first init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setAlias(Context context, String alias) {
        prefs(context).edit().putString(KEY_ALIAS, alias).commit();
    }

    /** Stops push until the next init; the registration id and alias stay. */
    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).commit();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }
}
