/*
 * When run, evaluates the stored script string on the JavascriptInterface's WebView and passes an
 * EvaluateJsCallbackB that logs the result. WebView calls belong on the UI thread, so run() should
 * execute there.
 */
package com.DorriFen.huanwei_uniapp.Business;

class EvaluateJsRunnableB implements Runnable {

    final JavascriptInterface jsInterface;
    final String url;

    EvaluateJsRunnableB(JavascriptInterface jsInterface, String url) {
        this.jsInterface = jsInterface;
        this.url = url;
    }

    @Override
    public void run() {
        jsInterface.mWebView.evaluateJavascript(url, new EvaluateJsCallbackB(this));
    }
}
