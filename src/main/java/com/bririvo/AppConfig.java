package com.bririvo;

import android.content.Context;

/**
 * Holds the application Context for the library's static helpers (AppFile, AndroidFile, the http
 * kits, Apps). BaseActivity sets it in onCreate; a caller without a BaseActivity sets it itself.
 */
public class AppConfig {

    private static Context staticContext;

    public static void setStaticContext(Context context) {
        staticContext = context;
    }

    public static Context getStaticContext() {
        return staticContext;
    }
}
