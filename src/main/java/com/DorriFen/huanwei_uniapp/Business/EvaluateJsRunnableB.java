package com.DorriFen.huanwei_uniapp.Business;

class EvaluateJsRunnableB implements Runnable {

    final JavascriptInterface jsInterface;
    final String url;

    EvaluateJsRunnableB(JavascriptInterface jsInterfaceParam, String urlParam) {
        jsInterface = jsInterfaceParam;
        url = urlParam;
    }

    @Override
    public void run() {
        jsInterface.mWebView.evaluateJavascript(url, new EvaluateJsCallbackB(this));
    }
}
