/*
 * Sends one HTTP request per call on an AsyncTask and reports the parsed JSON to an HttpResp
 * callback. A start method stores the URL, arguments, callback and method in fields, and
 * BackRunThread reads them when it runs. It checks connectivity, sends a GET with a query string
 * or a multipart POST, and returns the raw body or a JSON-serialized HttpError. onPostExecute
 * dismisses any progress dialog, parses the text, and calls success with the whole map only when
 * status is "200"; any other status goes to fail with the server's status and message.
 */
package com.bririvo.kits.http;

import android.accounts.NetworkErrorException;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.bririvo.AppConfig;
import com.bririvo.kits.Apps;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.nutz.json.Json;
import org.nutz.lang.Streams;

@Deprecated
public class _HttpWebKit {
	/**
	 * post =postHttp
	 */
	public static enum HTTP_TYPE {
		HTTP_POST, HTTP_GET;
	}
	/**
	 * A callback that ignores both outcomes, for callers that must pass an HttpResp but do not act
	 * on the result.
	 */
	public static class EmptyResp implements HttpResp{

		@Override
		public void success(Object data) {

		}

		@Override
		public void fail(HttpError error) {

		}
	}
	/**
	 * In milliseconds; both timeouts apply to GET through HttpURLConnection and to POST through
	 * the HttpClient parameters.
	 */
	private final int read_time_out = 15 * 1000;
	private final int connect_time_out = 5 * 1000;
	private HTTP_TYPE type; // 网络访问方式
	private HttpResp respAct; // 网络访问 成功还是失败
	private Map<String, Object> baseArgs;

	private String apiExtUrl; // http 扩展URl 例如 user

	/**
	 * Set only by the InWait methods and dismissed in onPostExecute when non-null.
	 */
	private ProgressDialog _processBar;

	private _HttpWebKit() {

	}

	public HTTP_TYPE getType() {
		return type;
	}

	public void setType(HTTP_TYPE type) {
		this.type = type;
	}

	public HttpResp getRespAct() {
		return respAct;
	}

	public void setRespAct(HttpResp respAct) {
		this.respAct = respAct;
	}

	public Map<String, Object> getBaseArgs() {
		return baseArgs;
	}

	public void setBaseArgs(Map<String, Object> baseArgs) {
		this.baseArgs = baseArgs;
	}

	public String getRequestURL() {
		return apiExtUrl;
	}

	public void setRequestURL(String extUrl) {
		this.apiExtUrl = extUrl;
	}

	public static _HttpWebKit create() {
		return new _HttpWebKit();
	}

	public String convert(String utfString) {
		if (utfString == null) {
			utfString = "";
		}
		StringBuffer sb = new StringBuffer(1000);
		sb.setLength(0);
		for (int i = 0; i < utfString.length(); i++) {
			char c = utfString.charAt(i);

			sb.append("\\u");
			int j = (c >>> 8); // 取出高8位
			String tmp = Integer.toHexString(j);
			if (tmp.length() == 1)
				sb.append("0");
			sb.append(tmp);

			// 然后补低位
			j = (c & 0xFF); // 取出低8位
			tmp = Integer.toHexString(j);
			if (tmp.length() == 1)
				sb.append("0");
			sb.append(tmp);
		}
		return (new String(sb));
	}

	public void startGetHttp(String _apiExtUrl, Map<String, Object> _baseArgs,
			HttpResp resp) {
		startHttp(_apiExtUrl, _baseArgs, null, resp, HTTP_TYPE.HTTP_GET);

	}

	/**
	 * Shows the dialog on ctx, which must be able to host one, before starting the GET; the dialog
	 * closes in onPostExecute.
	 */
	public void startGetHttpInWait(Context ctx, String _apiExtUrl,
			Map<String, Object> _baseArgs, HttpResp resp) {
		_processBar = ProgressDialog.show(ctx, "", "正在获取信息，请稍候！");
		_processBar.show();
		startGetHttp(_apiExtUrl, _baseArgs, resp);
	}

	public void startPostHttpInWait(Context ctx, String _apiExtUrl,
			Map<String, Object> _baseArgs, HttpResp resp) {
		_processBar = ProgressDialog.show(ctx, "", "正在加载，请稍候！");
		_processBar.show();
		startPOSTHttp(_apiExtUrl, _baseArgs, resp);
	}

	public void startPOSTHttp(String _apiExtUrl, Map<String, Object> _baseArgs,
			HttpResp resp) {
		startHttp(_apiExtUrl, _baseArgs, null, resp, HTTP_TYPE.HTTP_POST);

	}

	/**
	 * Behaves exactly like startPOSTHttp, since onPostExecute always passes the whole map on
	 * success.
	 */
	public void startPOSTHttpFullResp(String _apiExtUrl,
			Map<String, Object> _baseArgs, HttpResp resp) {
		startHttp(_apiExtUrl, _baseArgs, null, resp, HTTP_TYPE.HTTP_POST);
	}

	/**
	 * A null map becomes an empty HashMap. The fields are read by the task only when it runs, so
	 * an instance carries one request at a time.
	 */
	private void startHttp(String _apiExtUrl, Map<String, Object> _baseArgs,
			Object _rawData, HttpResp _respAct, HTTP_TYPE _type) {
		baseArgs = _baseArgs == null ? new HashMap<String, Object>() : _baseArgs;
		this.apiExtUrl = _apiExtUrl;
		this.respAct = _respAct;
		this.type = _type;
		new BackRunThread().execute("");
	}

	/**
	 * 判定当前是否有网络连接
	 */
	public static boolean isConnectInternet(Context ctx) {
		ConnectivityManager conManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}

	public static String encode(String val) {
		try {
			return URLEncoder.encode(val, "UTF-8");
		} catch (Exception e) {
		}
		return "";
	}

	public static boolean isHttpProtocol(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	private class BackRunThread extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Without a network this surfaces as code 102 before any connection is attempted.
				if (!isConnectInternet(AppConfig.getStaticContext())) {
					throw new NetworkErrorException();
				}
				if (type == HTTP_TYPE.HTTP_GET) {
					URL url = new URL(connectGetURL());
					System.out.println("HttpKit -- http get url = " + url);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestProperty("User-Agent", "Ophone/XM");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setConnectTimeout(connect_time_out); // 设置超时时间
					conn.setReadTimeout(read_time_out);
					conn.connect();
					InputStream is = conn.getInputStream();
					String tmpStr = Streams.readAndClose(new BufferedReader(
							new InputStreamReader(is, "UTF-8")));
					if (Apps.isDebug()) {
						Log.d("HTTP GET:", url.toString());
						Log.d("HTTP RESP:", tmpStr);
					}

					// The body is returned as is, with no unwrapping, so it must already be plain
					// JSON for onPostExecute to parse.
					return tmpStr;
				}
				if (type == HTTP_TYPE.HTTP_POST) {
					DefaultHttpClient httpClient = null;

					// httpClient是 Apache用来执行发送GET、POST请求的库
					if (Apps.isDebug()) {
						Log.d("HTTP POST:", baseUrl());
						Log.d("HTTP POST DATA:", baseArgs.toString());
					}
					MultipartEntity reqEntity = null;
					reqEntity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);

					// Null values still send their key as an empty UTF-8 text part; HttpFile
					// values become file parts.
					for (Map.Entry<String, Object> m : baseArgs.entrySet()) {
						if (m.getValue() instanceof HttpFile) {
							HttpFile hf = (HttpFile) m.getValue();
							reqEntity.addPart(m.getKey(), hf.getFileBody());
						} else {
							if (m.getValue() != null) {
								reqEntity
										.addPart(m.getKey(), new StringBody(m
												.getValue().toString(), Charset
												.forName("UTF-8")));
							}else{
								reqEntity.addPart(m.getKey(), new StringBody("", Charset
										.forName("UTF-8")));
							}
						}
					}
					httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter(
							"http.connection.timeout", connect_time_out);
					httpClient.getParams().setParameter("http.socket.timeout",
							read_time_out);
					HttpPost httpPost = new HttpPost(baseUrl());
					httpPost.setEntity(reqEntity);
					try {
						HttpResponse response = httpClient.execute(httpPost);
						InputStream is = response.getEntity().getContent();
						String tmpStr = Streams.readAndClose(new BufferedReader(
								new InputStreamReader(is, "UTF-8")));
						if (Apps.isDebug()) {
							Log.d("HTTP RESP:", tmpStr);
						}
						return tmpStr;
					} finally {
						// Runs even when execute or reading throws, releasing the connections of
						// the client created for this POST.
						httpClient.getConnectionManager().shutdown();
					}
				}

				return null;
			} catch (Exception e) {
				// Both the java.net and HttpClient timeout exceptions map to 101, no network to
				// 102, and anything else to 103. The error is serialized so that onPostExecute
				// parses it like a response.
				if (e instanceof SocketTimeoutException) {
					return Json.toJson(HttpError.error("101",
							e));
				} else if(e instanceof ConnectTimeoutException){
					return Json.toJson(HttpError.error("101",
							e));
				} else if (e instanceof NetworkErrorException) {
					return Json.toJson(HttpError.error("102",
							e));
				} else {
					return Json.toJson(HttpError.error("103",
							e));
				}
			}
		}

		/**
		 * Builds a query string of "&k=v" pairs. For example, {a:1,b:2} gives "base?&a=1&b=2", in
		 * map iteration order. Null or empty values are skipped, and values are URL-encoded.
		 */
		private String connectGetURL() {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> m : baseArgs.entrySet()) {
				if (m.getValue() == null || m.getValue().toString().equals(""))
					continue;
				// encode escapes "/" in values, so the "//" collapse below can only affect keys.
				// With no usable arguments the URL ends in a bare "?".
				sb.append(String.format("&%s=%s", m.getKey(), encode(m.getValue().toString())));
			}
			return String.format("%s?%s", baseUrl(), sb.toString().replace("//",
					"/"));
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected void onPostExecute(String rawtype) {
			if (_processBar != null)
				_processBar.dismiss();

			// null arises only when type was neither GET nor POST.
			if (rawtype == null) {
				respAct.fail(HttpError.error("201", "", "无数据返回"));
			} else {
				try {
					Map jsonMap = (Map) Json.fromJson(rawtype);
					String status = jsonMap.get("status").toString();
					// Only the text "200" counts as success. A missing status or message key, or a
					// body that is not a JSON object, throws, and the catch reports it as code
					// 103.
					if (status.equals("200")) {
						respAct.success(jsonMap);
					} else {
						// The error carries the server's own status and message rather than a
						// local code.
						HttpError error = new HttpError();
						error.setStatus(status);
						error.setMessage(jsonMap.get("message").toString());
						respAct.fail(error);
					}
				} catch (Exception e) {
					respAct.fail(HttpError.error("103", e));
				}
			}
		}

		public String baseUrl() {

			String url = isHttpProtocol(apiExtUrl) ? apiExtUrl : String.format(
					"%s/%s", Apps.apiUrl(), apiExtUrl);
			return isHttpProtocol(url) ? url.substring(0, 8)
					+ url.substring(8).replace("//", "/") : url;
		}
	}

}
