// Stand-in for okhttputils' StringCallback (com.zhy.http.okhttp.callback), which no registry
// serves. RequestCall.execute answers it on the main thread: onResponse with the body of a 2xx
// response, onError with the failure (a non-2xx response included).
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
