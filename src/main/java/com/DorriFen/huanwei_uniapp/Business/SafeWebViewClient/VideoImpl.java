/*
 * Shows a web page's fullscreen video over the activity window and restores the page afterwards.
 * onShowCustomView stores the view and its callback, adds the view to the decor view at full size,
 * hides the WebView and sets the fullscreen window flag. onHideCustomView undoes these steps and
 * then tells the stored callback that the view is hidden. A non-null mCustomView is the shared
 * fullscreen state: isVideoState reports it, a second show is refused while it is set, and a hide
 * without it does nothing.
 */
package com.DorriFen.huanwei_uniapp.Business.SafeWebViewClient;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * 网页视频全屏：把WebView给出的全屏视图盖在Activity窗口上（加到DecorView），退出时移除并恢复WebView。
 */
public class VideoImpl implements IVideo {
    private Activity mActivity;
    private WebView mWebView;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCallback;

    public VideoImpl(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @Override
    public boolean isVideoState() {
        return mCustomView != null;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (mCustomView != null) {
            //已有全屏视图时不再显示新的
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCallback = callback;
        // The decor view is the window's root view, so the added view covers the activity's
        // content, WebView included.
        ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
        decorView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setVisibility(View.GONE);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
        decorView.removeView(mCustomView);
        mCustomView = null;
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mWebView.setVisibility(View.VISIBLE);
        if (mCallback != null) {
            mCallback.onCustomViewHidden();
            mCallback = null;
        }
    }
}
