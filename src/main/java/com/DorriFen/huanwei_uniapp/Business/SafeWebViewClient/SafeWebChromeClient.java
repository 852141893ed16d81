/*
 * WebChromeClient that passes the page's custom-view show and hide requests to an IVideo host. It
 * grants geolocation only to origins with the same scheme and authority as
 * URLManager.WebViewLoadingUrl. Received titles are logged, and the other overrides keep the
 * default behaviour.
 */
package com.DorriFen.huanwei_uniapp.Business.SafeWebViewClient;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.DorriFen.huanwei_uniapp.publics.URLManager;

public class SafeWebChromeClient extends WebChromeClient {
    public final String TAG = getClass().getName();
    /**
     * May be null, in which case show and hide requests are ignored.
     */
    private IVideo mIVideo;

    public SafeWebChromeClient(IVideo videoCallBack) {
        mIVideo = videoCallBack;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onHideCustomView() {
        if (mIVideo != null) {
            mIVideo.onHideCustomView();
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (mIVideo != null) {
            mIVideo.onShowCustomView(view, callback);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.e(TAG, "view==" + view + " title==" + title);
        super.onReceivedTitle(view, title);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        //只给应用自己的页面开启位置许可，且不保存
        Uri page = Uri.parse(URLManager.WebViewLoadingUrl), asker = Uri.parse(origin);
        callback.invoke(origin, page.getScheme().equals(asker.getScheme()) && page.getAuthority().equals(asker.getAuthority()), false);
        // The base implementation does nothing, so calling it after invoke leaves the decision
        // unchanged.
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
}
