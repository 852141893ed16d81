/*
 * Receives the result of a script run by EvaluateJsRunnableA on the WebView and writes it to the
 * error log under the tag "TAG".
 */
package com.DorriFen.huanwei_uniapp.Business;

import android.util.Log;
import android.webkit.ValueCallback;

class EvaluateJsCallbackA implements ValueCallback<String> {
    final EvaluateJsRunnableA runnable;

    EvaluateJsCallbackA(EvaluateJsRunnableA runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onReceiveValue(String value) {
        Log.e("TAG", "onReceiveValue: " + value);
    }
}
