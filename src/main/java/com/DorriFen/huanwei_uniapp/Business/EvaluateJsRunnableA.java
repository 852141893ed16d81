/*
 * When run, evaluates the stored script string on the JavascriptInterface's WebView and passes an
 * EvaluateJsCallbackA that logs the result. WebView calls belong on the UI thread, so run() should
 * execute there.
 */
package com.DorriFen.huanwei_uniapp.Business;

class EvaluateJsRunnableA implements Runnable {

    final JavascriptInterface jsInterface;
    final String url;

    EvaluateJsRunnableA(JavascriptInterface jsInterface, String url) {

        this.jsInterface = jsInterface;
        this.url = url;
    }

    @Override
    public void run() {
        jsInterface.mWebView.evaluateJavascript(url, new EvaluateJsCallbackA(this));
    }
}
