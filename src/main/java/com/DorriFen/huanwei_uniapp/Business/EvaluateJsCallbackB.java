/*
 * Receives the result of a script run by EvaluateJsRunnableB on the WebView and writes it to the
 * error log under the tag "TAG".
 */
package com.DorriFen.huanwei_uniapp.Business;

import android.util.Log;
import android.webkit.ValueCallback;

class EvaluateJsCallbackB implements ValueCallback<String> {
    final EvaluateJsRunnableB runnable;

    EvaluateJsCallbackB(EvaluateJsRunnableB runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onReceiveValue(String s) {
        Log.e("TAG", "onReceiveValue: " + s);
    }
}
