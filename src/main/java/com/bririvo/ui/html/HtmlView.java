/*
 * Hosts an HTML page in a WebView, loading either an http/https address as given or a file from
 * the app's assets, and shows a progress dialog until the page finishes or fails. Page scripts
 * talk back to Java through alert(): MyChromeClient passes "____"-prefixed messages to the pending
 * JSCallBack and "___"-prefixed ones to the JavaFunCallBack as name|params, and shows any other
 * message in a native dialog. setFormValue and getFormValue call the page's initFormValue and
 * formValue functions through javascript: URLs. startLoadHtml needs htmlFileName set first, either
 * by the constructor or by startLoadHtmlWithName.
 */
package com.bririvo.ui.html;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

public class HtmlView extends WebView {

	public void setLoadCompleteLinsener(HtmlLoadComplete loadCompleteLinsener) {
		this.loadCompleteLinsener = loadCompleteLinsener;
	}

	public void setJavaMethodCall(JavaFunCallBack javaMethodCall) {
		this.javaMethodCall = javaMethodCall;
	}

	public void setLoadErrorLinsener(HtmlLoadError loadErrorLinsener) {
		this.loadErrorLinsener = loadErrorLinsener;
	}

	public HtmlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HtmlView(Context context, String htmlFileName) {
		super(context);
		this.htmlFileName = htmlFileName;
	}
	public HtmlView(Context context) {
		super(context);
	}

	private ProgressDialog progressDialog;
	private HtmlLoadComplete loadCompleteLinsener;
	private JavaFunCallBack javaMethodCall;
	private HtmlLoadError loadErrorLinsener;
	private JSCallBack jsCallBack;
	private String htmlFileName;

	/**
	 * Builds a new dialog on every call and replaces the field, so dismissDialog and the page
	 * callbacks only close the dialog stored last. A theme id of 0 selects the context's default
	 * dialog theme.
	 */
	private void showDialog() {
		progressDialog = new ProgressDialog(getContext(),
				0);
		progressDialog.show();
		progressDialog.setMessage("加载中... 请稍后");

	}

	/**
	 * Precondition: startLoadHtml must have run, because progressDialog is only assigned in
	 * showDialog.
	 */
	public void dismissDialog() {
		progressDialog.dismiss();
	}

	/**
	 * 根据参数，开始加载html
	 * 
	 * @param htmlFileName
	 *            assets中的文件名，或http/https远程网址
	 */
	public void startLoadHtmlWithName(String htmlFileName) {

		this.htmlFileName = htmlFileName;
		startLoadHtml();

	}

	public void startLoadHtml() {
		showDialog();
		// Returning true consumes the long press, so the WebView's own long-press handling does
		// not run.
		this.setOnLongClickListener(new OnLongClickListener() {

			public boolean onLongClick(View v) {

				return true;
			}
		});
		this.setLongClickable(false);
		this.getSettings().setJavaScriptEnabled(true);

		this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		this.requestFocus();
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		addJavascriptInterface(new JSInvoke(), "js2java");
		if (htmlFileName.startsWith("http://")
				|| htmlFileName.startsWith("https://")) {
			loadUrl(htmlFileName);
		} else {
			loadUrl(String.format("file:///android_asset/%s", htmlFileName));
		}
		setWebViewClient(new MyWebViewClient());
		setWebChromeClient(new MyChromeClient());

	}

	public static class JSInvoke {

	}

	/**
	 * Runs script by loading it as a javascript: URL, so functionInfo must be a complete statement
	 * such as "f(1)".
	 */
	public void invokeJS(String functionInfo) {
		loadUrl(String.format("javascript:%s", functionInfo));
	}

	public interface JavaFunCallBack {
		public void javaFunCall(String javaFunName, String paramJson);
	}

	public interface JSCallBack {
		public void jsFunCallFinish(String result);
	}

	public void setReadonly() {

	}

	public interface HtmlLoadComplete {
		public void htmlLoadComplete(HtmlView view);
	}

	public interface HtmlLoadError {
		public void htmlLoadError(HtmlView view);
	}

	// 设置html的表单的值
	public void setFormValue(Map<String, Object> params) {

		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. The JSON then survives as a single-quoted JS string literal: it's
		// becomes it\'s.
		invokeJS(String.format("initFormValue('%s')",
				Json.toJson(params, JsonFormat.compact()).replace("\\", "\\\\").replace("'", "\\'")));

	}

	public void getFormValue(JSCallBack callBack) {
		// Only one callback can be pending. A second call before the "____" alert arrives replaces
		// the first, and the earlier caller never gets a result.
		jsCallBack = callBack;
		invokeJS("alert('____'+formValue())");
	}

	public class MyWebViewClient extends WebViewClient {

		public boolean shouldOverviewUrlLoading(WebView view, String url) {

			view.loadUrl(url);
			return true;
		}

		public void onPageFinished(WebView view, String url) {

			progressDialog.dismiss();
			if (url.startsWith("file://") && null != loadCompleteLinsener) {
				loadCompleteLinsener.htmlLoadComplete(HtmlView.this);

			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			progressDialog.dismiss();
			if (failingUrl.startsWith("file://") && null != loadErrorLinsener) {
				loadErrorLinsener.htmlLoadError(HtmlView.this);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}
	}

	public class MyChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {

		}

		/**
		 * Every branch returns true, so the WebView shows no alert of its own and this code must
		 * finish each JsResult with cancel().
		 */
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			// "____"前缀：formValue()返回的表单值
			if (message.startsWith("____")) {

				if (null != jsCallBack) {

					jsCallBack.jsFunCallFinish(message.substring(4));
				}

				result.cancel();

				return true;
			}
			// "___"前缀：JS调用Java方法，格式为 方法名|参数
			if (message.startsWith("___")) {
				// The limit of 2 keeps later pipes in the parameters: "___save|a|b" gives "save"
				// and "a|b", while "___ping" gives only "ping" and an empty parameter string.
				// javaMethodCall has no null check, so it must be set before a page sends such
				// alerts.
				String[] temp = message.substring(3).split("\\|", 2);
				if (temp.length == 1) {
					javaMethodCall.javaFunCall(temp[0], "");

				}
				if (temp.length == 2) {
					javaMethodCall.javaFunCall(temp[0], temp[1]);

				}
				result.cancel();

				return true;
			}
			// Other messages appear in a native dialog, and the script stays blocked until YES
			// cancels the result.
			new AlertDialog.Builder(getContext()).setTitle("").setMessage(message)
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					}).create().show();
			return true;
		}
	}
}
