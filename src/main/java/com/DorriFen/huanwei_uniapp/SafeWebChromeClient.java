/*
 * WebChromeClient installed by MainActivity. Most overrides only delegate to the default behavior,
 * leaving console messages, progress, JavaScript dialogs and icons unchanged. onReceivedTitle also
 * logs each page title. The geolocation prompt is answered without asking the user: access is
 * granted only when the requesting origin has the same scheme and authority as
 * URLManager.WebViewLoadingUrl, and the decision is not retained.
 */
package com.DorriFen.huanwei_uniapp;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.DorriFen.huanwei_uniapp.publics.URLManager;

public class SafeWebChromeClient extends WebChromeClient {
    /**
     * Holds the runtime class name, used as the log tag.
     */
    public final String TAG = this.getClass().getName();
    /**
     *提供消息来源（行和网址），消息级别（错误，信息，警告）
     *和来自任何网页的消息
     *我们很可能会从显示javascript和日志的CONSOLE_MESSAGE标签中获取消息
     *来自HTML标签的错误。
     * @return boolean
     *如果成功处理控制台消息，则返回true。
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }
    /**
     * 告知客户端当前的新进展。
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }
    /**
     *告知应用程序发送javascript的警告消息
     * @return boolean
     *如果客户端选择处理，则返回true
     *消息本身。
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }
    /**
     *告知客户端渲染javascript确认消息
     * @return boolean
     *如果客户端选择处理，则返回true
     *消息本身。
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }
    /**
     *告知客户端显示一个输入框以显示美化的javascript
     *提示gui
     * @return boolean
     *如果客户端选择处理，则返回true
     *消息本身。
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }
    /**
     * 当前网页收藏更新
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }
    /**
     * 用于更新应显示在标题栏中的标题
     * @param view
     * @param title
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Logged at error level, so titles show up even when logs are filtered to errors.
        Log.e(TAG,"view==" + view +" title==" + title);
        super.onReceivedTitle(view, title);
    }
    //管理位置许可
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        //只给应用自己的页面开启，且不保存
        Uri page = Uri.parse(URLManager.WebViewLoadingUrl), asker = Uri.parse(origin);
        // Both scheme and authority must match, port included. If the load URL has scheme https
        // and authority host:8443, an origin with exactly that pair is allowed, while the same
        // host without the port, or over http, is refused. The false third argument makes WebView
        // ask again on each request.
        callback.invoke(origin, page.getScheme().equals(asker.getScheme()) && page.getAuthority().equals(asker.getAuthority()), false);
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
}
