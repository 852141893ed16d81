/*
 * Lets a host report video state and show or hide a page's full-screen custom view.
 */
package com.DorriFen.huanwei_uniapp.Business.SafeWebViewClient;

import android.view.View;
import android.webkit.WebChromeClient;

public interface IVideo {
    boolean isVideoState();

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();
}
