// Stand-in for okhttputils' OkHttpUtils (com.zhy.http.okhttp), which no registry serves.
// Only what the app calls: post() and postString(), whose builders make a RequestCall; the
// requests run on the real OkHttp 3 client shared here.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {

    private static OkHttpClient sClient;

    public static synchronized OkHttpClient getOkHttpClient() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    /** A POST of form fields, multipart when files are added. */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** A POST whose body is one string of the given media type. */
    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }
}
