package com.DorriFen.huanwei_uniapp.Business.SafeWebViewClient;

import android.webkit.WebViewClient;

/**
 * 页面内的链接都在当前WebView中打开（WebViewClient的默认处理），SSL错误时取消加载（默认处理）。
 */
public class SafeWebViewClient extends WebViewClient {
}
