/*
 * Drives an HtmlView on a Robolectric activity through the WebView client and chrome client that
 * ShadowWebView exposes, calling their callbacks by hand instead of running page script. The test
 * loads an asset page and ends its load itself. It then feeds onJsAlert the messages a page would
 * raise, with every callback recording into seen, whose final order is compared. It also checks
 * the javascript: URLs that getFormValue and setFormValue load, and how a plain alert is shown and
 * answered.
 */
package com.bririvo.ui.html;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import com.DorriFen.huanwei_uniapp.Business.Host;
import com.bririvo.util.PathMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** HtmlView loads an asset or a remote page; the page calls Java and hands its form values over through alert prefixes. */
@RunWith(RobolectricTestRunner.class)
public class HtmlViewTest {

    @Test public void pagesAndAlertBridge() {
        HtmlView view = new HtmlView(Robolectric.buildActivity(Activity.class).setup().get());
        List<String> seen = new ArrayList<>();
        // Every listener appends to seen, so the final list records which callbacks fired and in
        // what order.
        view.setLoadCompleteLinsener(v -> seen.add("loaded"));
        view.setJavaMethodCall((name, json) -> seen.add(name + ":" + json));
        String page = "file:///android_asset/form.html";
        view.startLoadHtmlWithName("form.html");
        ShadowWebView web = shadowOf(view);
        assertEquals(page, web.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertNotNull(web.getJavascriptInterface("js2java"));
        // The loading dialog stays up until onPageFinished is called by hand below.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("加载中... 请稍后", shadowOf(loading).getMessage());
        web.getWebViewClient().onPageFinished(view, page);
        assertFalse(loading.isShowing());

        // the page's alert('___name|json') calls Java; alert('____' + formValue()) answers getFormValue
        WebChromeClient chrome = web.getWebChromeClient();
        // Each alert gets its own JsResult. With no-op listeners, wasCancelled is the only sign of
        // how each alert was closed.
        JsResult[] results = {new JsResult(r -> { }), new JsResult(r -> { }), new JsResult(r -> { }), new JsResult(r -> { })};
        // Three underscores mark a call into Java. The text up to the first | is the name and the
        // rest is the JSON, so a | inside the value survives.
        assertTrue(chrome.onJsAlert(view, page, "___save|{\"note\":\"左|右\"}", results[0]));
        // With no | present, the name is close and the JSON part is empty.
        chrome.onJsAlert(view, page, "___close", results[1]);
        // getFormValue loads a script that alerts four underscores followed by the form value. The
        // reply, fed in by hand below, reaches the seen::add callback.
        view.getFormValue(seen::add);
        assertEquals("javascript:alert('____'+formValue())", web.getLastLoadedUrl());
        chrome.onJsAlert(view, page, "____{\"name\":\"张三\"}", results[2]);
        assertEquals("[loaded, save:{\"note\":\"左|右\"}, close:, {\"name\":\"张三\"}]", seen.toString());
        // The bridge alerts are cancelled at once, so none of them leaves a dialog open.
        assertTrue(shadowOf(results[0]).wasCancelled() && shadowOf(results[1]).wasCancelled() && shadowOf(results[2]).wasCancelled());
        view.setFormValue(PathMap.one("name", "李四"));
        assertEquals("javascript:initFormValue('{\"name\":\"李四\"}')", web.getLastLoadedUrl());
        view.setFormValue(PathMap.one("name", "O'Neil C:\\a"));
        // The quote is escaped for the single-quoted script string, and the backslash is doubled
        // twice: once by the JSON and once for the script, giving four.
        assertEquals("javascript:initFormValue('{\"name\":\"O\\'Neil C:\\\\\\\\a\"}')", web.getLastLoadedUrl());

        // any other alert is shown to the user
        assertTrue(chrome.onJsAlert(view, page, "你好", results[3]));
        // A plain alert stays unanswered until the user presses its button.
        assertFalse(shadowOf(results[3]).wasCancelled());
        assertEquals("你好", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work, after which the alert's result is cancelled.
        Host.idle();
        assertTrue(shadowOf(results[3]).wasCancelled());

        // a remote page is loaded as it is, and its end is not the asset's load-complete
        view.startLoadHtmlWithName("http://127.0.0.1:9/p.html");
        assertEquals("http://127.0.0.1:9/p.html", web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(view, "http://127.0.0.1:9/p.html");
        // Only the asset's load counted, so loaded appears exactly once.
        assertEquals(1, seen.stream().filter("loaded"::equals).count());
    }
}
