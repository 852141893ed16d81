/*
 * Runs one HTTP request per call on an Android AsyncTask and hands the parsed JSON to an HttpResp
 * callback on the UI thread. A start method records the URL, arguments, callback, method and parse
 * mode in instance fields, and BackRunThread reads them when it runs. doInBackground checks
 * connectivity, sends a GET with the arguments as path segments or a multipart POST, and strips a
 * JSONP-style wrapper. onPostExecute dismisses any progress dialog, parses the text and calls
 * success or fail. Failures in the background step come back as a JSON-serialized HttpError string
 * (codes 101, 102, 103), so they travel the same parse path.
 */
package com.bririvo.kits.http;

import android.accounts.NetworkErrorException;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.nutz.json.Json;
import org.nutz.lang.Streams;

@Deprecated
public class _HttpKitOld {
    /**
     * Key in the response map whose value is handed to success in HTTP_NODE_SHOWDATA mode.
     */
    private static final String SHOW_DATA = "show_data";

    /**
     * 获取http 网络节点，控制解析逻辑
     */
    private static enum HTTP_NODE {
        /**
         * SHOWDATA passes only the show_data payload, and only on a success status; FULLTEXT
         * passes the whole parsed map whatever its status.
         */
        HTTP_NODE_SHOWDATA, HTTP_NODE_FULLTEXT
    }

    /**
     * post =postHttp
     */
    public static enum HTTP_TYPE {
        HTTP_POST, HTTP_GET
    }

    /**
     * These fields are written by startHttp and read later by BackRunThread, so they must stay
     * unchanged until onPostExecute has run; an instance carries one request at a time.
     */
    private HTTP_NODE dataNode; // 数据解析 节点
    private HTTP_TYPE type; // 网络访问方式
    private HttpResp respAct; // 网络访问 成功还是失败
    private Map<String, Object> baseArgs;
    private String apiExtUrl; // http 扩展URl 例如 user
    /**
     * Set only by the InWait methods and dismissed in onPostExecute when non-null.
     */
    private ProgressDialog _processBar;

    /**
     * Instances come only from create().
     */
    private _HttpKitOld() {
    }

    public HTTP_NODE getDataNode() {
        return dataNode;
    }

    public void setDataNode(HTTP_NODE dataNode) {
        this.dataNode = dataNode;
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

    /**
     * Accepts either an absolute http(s) URL, used as is, or a path segment that baseUrl prefixes
     * with the API root and app key.
     */
    public void setRequestURL(String extUrl) {
        this.apiExtUrl = extUrl;
    }

    public static _HttpKitOld create() {
        return new _HttpKitOld();
    }

    public String convert(String utfString) {
        if (utfString == null) {
            utfString = "";
        }
        // Each char produces six output chars, so the buffer grows past its initial capacity for
        // inputs longer than 166 chars.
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

    /**
     * Returns at once; the callback fires later from onPostExecute.
     */
    public void startGetHttp(String _apiExtUrl, Map<String, Object> _baseArgs, HttpResp resp) {
        startHttp(_apiExtUrl, _baseArgs, null, resp, HTTP_TYPE.HTTP_GET, HTTP_NODE.HTTP_NODE_SHOWDATA);

    }

    /**
     * ctx must be able to host a dialog, and the call must be made on the UI thread, since
     * AsyncTask.execute requires it.
     */
    public void startGetHttpInWait(Context ctx, String _apiExtUrl, Map<String, Object> _baseArgs, HttpResp resp) {
        _processBar = ProgressDialog.show(ctx, "", "正在获取信息，请稍候！");
        _processBar.show();
        startGetHttp(_apiExtUrl, _baseArgs, resp);
    }

    public void startPostHttpInWait(Context ctx, String _apiExtUrl, Map<String, Object> _baseArgs, HttpResp resp) {
        _processBar = ProgressDialog.show(ctx, "", "正在提交信息，请稍候！");
        _processBar.show();
        startPOSTHttp(_apiExtUrl, _baseArgs, resp);
    }

    public void startPOSTHttp(String _apiExtUrl, Map<String, Object> _baseArgs, HttpResp resp) {
        startHttp(_apiExtUrl, _baseArgs, null, resp, HTTP_TYPE.HTTP_POST, HTTP_NODE.HTTP_NODE_SHOWDATA);

    }

    /**
     * Same multipart POST, but the callback receives the whole parsed response map, including
     * responses whose status is not a success value.
     */
    public void startPOSTHttpFullResp(String _apiExtUrl, Map<String, Object> _baseArgs, HttpResp resp) {
        startHttp(_apiExtUrl, _baseArgs, null, resp, HTTP_TYPE.HTTP_POST, HTTP_NODE.HTTP_NODE_FULLTEXT);

    }

    /**
     * A null argument map becomes an empty HashMap, so both request builders can iterate it
     * without a null check.
     */
    private void startHttp(String _apiExtUrl, Map<String, Object> _baseArgs, Object _rawData,
            HttpResp _respAct, HTTP_TYPE _type, HTTP_NODE _dataNode) {
        baseArgs = _baseArgs == null ? new HashMap<String, Object>() : _baseArgs;
        this.apiExtUrl = _apiExtUrl;
        this.respAct = _respAct;
        this.type = _type;
        this.dataNode = _dataNode;
        new BackRunThread().execute("");
    }

    /**
     * 判定当前是否有网络连接
     */
    public static boolean isConnectInternet(Context ctx) {
        ConnectivityManager conManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false; otherwise this reports whether that network is available,
        // not whether any server is reachable.
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }
        return false;
    }

    /**
     * Form-style encoding, so a space becomes "+"; any exception yields an empty string.
     */
    public static String encode(String val) {
        try {
            return URLEncoder.encode(val, "UTF-8");
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Case-sensitive prefix test; a null url throws NullPointerException.
     */
    public static boolean isHttpProtocol(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * One-shot task per request; it reads the outer instance's fields rather than taking its own
     * arguments.
     */
    private class BackRunThread extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Checking first makes a missing network surface as code 102 rather than as a
                // connect failure.
                if (!isConnectInternet(AppConfig.getStaticContext())) {
                    throw new NetworkErrorException();
                }
                if (type == HTTP_TYPE.HTTP_GET) {
                    URL url = new URL(connectGetURL());
                    System.out.println("HttpKit -- http get url = " + url);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "Ophone/XM");
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
                    conn.setRequestProperty("Charset", "UTF-8");
                    // HttpURLConnection reports either timeout as SocketTimeoutException, which
                    // the catch maps to code 101.
                    conn.setConnectTimeout(15000); // 设置超时时间
                    conn.setReadTimeout(15000);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    String tmpStr = Streams.readAndClose(new BufferedReader(new InputStreamReader(is,
                            "UTF-8")));
                    if (Apps.isDebug()) {
                        Log.d("HTTP GET:", url.toString());
                        Log.d("HTTP RESP:", tmpStr);
                    }

                    // Both the GET and POST branches pass the body through removeNotUsed before
                    // returning.
                    return removeNotUsed(tmpStr);
                }
                if (type == HTTP_TYPE.HTTP_POST) {
                    DefaultHttpClient httpClient = null;

                    // httpClient是 Apache用来执行发送GET、POST请求的库
                    if (Apps.isDebug()) {
                        Log.d("HTTP POST:", baseUrl());
                        Log.d("HTTP POST DATA:", baseArgs.toString());
                    }
                    MultipartEntity reqEntity = null;
                    reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                    // Each argument becomes one part: HttpFile values as file parts, others as
                    // UTF-8 text from toString(), and null values as an empty text part so the key
                    // is still sent.
                    for (Map.Entry<String, Object> m : baseArgs.entrySet()) {
                        if (m.getValue() instanceof HttpFile) {
                            HttpFile hf = (HttpFile) m.getValue();
                            reqEntity
                                    .addPart(m.getKey(),
                                            hf.getFileBody());
                        } else {
                            if (m.getValue() != null) {
                                reqEntity.addPart(m.getKey(), new StringBody(m
                                        .getValue().toString(), Charset
                                        .forName("UTF-8")));
                            } else {
                                reqEntity.addPart(m.getKey(), new StringBody("", Charset
                                        .forName("UTF-8")));
                            }
                        }
                    }
                    httpClient = new DefaultHttpClient();
                    // Connect timeout is 5 seconds here, against 15 for GET; socket (read) timeout
                    // is 15 seconds.
                    httpClient.getParams().setParameter("http.connection.timeout",
                            5000);
                    httpClient.getParams().setParameter("http.socket.timeout",
                            15000);
                    HttpPost httpPost = new HttpPost(baseUrl());
                    httpPost.setEntity(reqEntity);
                    try {
                        HttpResponse response = httpClient.execute(httpPost);
                        InputStream is = response.getEntity().getContent();
                        String tmpStr = Streams.readAndClose(new BufferedReader(new InputStreamReader(is,
                                "UTF-8")));
                        if (Apps.isDebug()) {
                            Log.d("HTTP RESP:", tmpStr);
                        }
                        return removeNotUsed(tmpStr);
                    } finally {
                        // Runs even when execute or reading throws, releasing the connections of
                        // the client that each POST creates anew.
                        httpClient.getConnectionManager().shutdown();
                    }
                }

                // Returning null makes onPostExecute report fail with code 201.
                return null;
            } catch (Exception e) {
                // Errors are returned as JSON text instead of thrown: 101 for a socket timeout,
                // 102 for no network, 103 for anything else, such as a malformed URL or an I/O
                // failure.
                if (e instanceof SocketTimeoutException) {
                    return Json.toJson(HttpError.error(
                            "101",
                            e));
                } else if (e instanceof NetworkErrorException) {
                    return Json.toJson(HttpError.error(
                            "102",
                            e));
                } else {
                    return Json.toJson(HttpError.error(
                            "103",
                            e));
                }
            }
        }

        /**
         * Builds path-style parameters. For example, {page:2} appends "/page/2". Null or empty
         * values are skipped, order follows map iteration, and values are URL-encoded.
         */
        private String connectGetURL() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> m : baseArgs.entrySet()) {
                if (m.getValue() == null || m.getValue().toString().equals(""))
                    continue;
                // Keys are inserted unencoded while Uri.encode escapes "/" in values, so the later
                // "//" collapse can only act on keys; an empty key turns "//v" into "/v".
                sb.append(String.format("/%s/%s", m.getKey(), Uri.encode(m.getValue().toString())));
            }
            // The "//" collapse applies only to the appended parameters.
            return String.format("%s%s", baseUrl(), sb.toString().replace("//", "/"));
        }

        /**
         * Strips a JSONP-style ?( ... ) wrapper. A CRLF or byte order mark directly before "?({"
         * is removed first so the prefix test can match; then substring(2, length-1) drops "?("
         * and the last char, so ?({"a":1}) becomes {"a":1}. Text without the wrapper is returned
         * unchanged.
         */
        private String removeNotUsed(String jsonStr) {
            String xmlToJosn = jsonStr.replace("\r\n?({", "?({");
            String tmpstr = xmlToJosn.replace("\ufeff?({", "?({");
            if (tmpstr.startsWith("?({")) {
                tmpstr = tmpstr.substring(2, tmpstr.length() - 1);
            }
            return tmpstr;
        }

        @SuppressWarnings("rawtypes")
        @Override
        protected void onPostExecute(String rawtype) {
            // Runs on the UI thread, so dismissing the dialog and invoking the callback here is
            // allowed.
            if (_processBar != null)
                _processBar.dismiss();

            // null comes only from doInBackground falling through both type checks.
            if (rawtype == null) {
                respAct.fail(HttpError.error("201",
                        ""));
            } else {
                try {
                    // Error strings from doInBackground are parsed here too. A missing status or
                    // message key, or a body that is not a JSON object, throws, and the catch
                    // reports it as code 103.
                    Map jsonMap = (Map) Json.fromJson(rawtype);
                    // 表示成功获取数据
                    String status = jsonMap.get("status").toString();
                    if (dataNode == HTTP_NODE.HTTP_NODE_SHOWDATA) {
                        // Both "1" and "200" count as success, compared on the text from
                        // toString().
                        if (status.equals("1") || status.equals("200")) {
                            Object obj = jsonMap.get(SHOW_DATA);
                            // Without show_data the callback gets a new map holding only the
                            // message, which may itself be null.
                            if (obj == null) {
                                Map m = new HashMap();
                                m.put("message", jsonMap.get("message"));
                                respAct.success(m);
                            } else {
                                respAct.success(obj);
                            }
                        } else {
                            respAct.fail(HttpError.error(
                                    "103",
                                    jsonMap.get("message").toString(), ""));
                        }
                    }
                    // FULLTEXT skips the status check and passes the whole map, even for error
                    // responses.
                    if (dataNode == HTTP_NODE.HTTP_NODE_FULLTEXT) {
                        respAct.success(jsonMap);
                    }
                } catch (Exception e) {
                    respAct.fail(HttpError.error("103",
                            e));
                }
            }
        }

        public String baseUrl() {

            String url = isHttpProtocol(apiExtUrl) ? apiExtUrl
                    : String.format("%s/%s/app_key/%s/", Apps.apiUrl(), apiExtUrl,
                            Apps.appKey());
            return isHttpProtocol(url) ? url.substring(0, 8) + url.substring(8).replace("//", "/")
                    : url;
        }
    }

}
