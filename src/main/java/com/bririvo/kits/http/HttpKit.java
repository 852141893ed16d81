/*
 * Sends one HTTP GET or POST on an AsyncTask and reports the outcome to an HttpPathMapResp. A get
 * or post call merges its arguments into baseArgs, stores the URL, callback and method in fields,
 * then starts BackRunThread. doInBackground builds a fresh Apache client and returns the body or a
 * JSON-serialized HttpError; onPostExecute wraps that string in a PathMap and calls success or
 * fail. The task reads the instance fields when it runs, so one HttpKit serves one request at a
 * time, and earlier arguments stay in baseArgs.
 */
package com.bririvo.kits.http;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.bririvo.AppConfig;
import com.bririvo.activity.intf.ProcessBarIntf;
import com.bririvo.kits.Apps;
import com.bririvo.util.PathMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.nutz.json.Json;
import org.nutz.lang.Streams;
import org.nutz.lang.Strings;

public class HttpKit {

    /**
     * Process-wide counter; each create call gives its current value to the new kit as its tag and
     * then increments it.
     */
    private static int queryTag = 0;

    /**
     * Connect timeout in milliseconds, read at the start of every request, so changing it affects
     * all later requests of every instance.
     */
    public static int ConnectTimeout = 3000;

    public static int ReadTimeout = 8000;

    /**
     * Selects the URL shape: PHP puts the app key and GET arguments in path segments, OTHER puts
     * them in a query string.
     */
    public enum PLATFORM {
        OTHER,
        PHP
    }

    /**
     * Tag passed to the progress view's start and stop calls so the view can match them.
     */
    private int querythradIt;

    private PLATFORM platform = PLATFORM.PHP;

    /**
     * Context that received a start call, kept so onPostExecute can hide its progress; null when
     * none was given or it is not a ProcessBarIntf.
     */
    private Context processShowIn;

    private String apiExtUrl;

    private HttpPathMapResp respAct;

    private HTTP_TYPE type;

    public enum HTTP_TYPE {
        HTTP_POST,
        HTTP_GET;
    }

    /**
     * When true, every parsed reply goes to success without the status check.
     */
    private boolean fullBack;

    /**
     * When false, the body is not parsed as JSON but wrapped with status "200" under the key
     * value.
     */
    private boolean jsonResp = true;

    /**
     * 在调用时要封装的参数信息
     */
    private Map<String, Object> baseArgs = new HashMap<>();


    /**
     * Added to every request of this kit after the caller's arguments, so on a shared key the
     * extra value wins.
     */
    private Map<String, Object> extraArgs;

    private HttpKit() {
    }

    /**
     * Kits are built only here or in create(PLATFORM), each taking a new tag; the default platform
     * is PHP.
     */
    public static HttpKit create() {
        HttpKit kit = new HttpKit();
        kit.querythradIt = queryTag++;
        return kit;
    }

    public static HttpKit create(PLATFORM pl) {
        HttpKit kit = new HttpKit();
        kit.platform = pl;
        kit.querythradIt = queryTag++;
        return kit;
    }

    public HttpKit setPlatForm(PLATFORM pl) {
        this.platform = pl;
        return this;
    }


    public HttpKit setFullBack(boolean fullBack) {
        this.fullBack = fullBack;
        return this;
    }

    public boolean isJsonResp() {
        return jsonResp;
    }

    public HttpKit setJsonResp(boolean jsonResp) {
        this.jsonResp = jsonResp;
        return this;
    }

    public HttpKit setExtraValue(Map<String, Object> args) {
        this.extraArgs = args;
        return this;
    }


    public void get(String apiExtUrl, Map<String, Object> args, HttpPathMapResp resp) {
        startHttp(apiExtUrl, args, null, resp, HTTP_TYPE.HTTP_GET);
    }

    /**
     * Without a callback, the reply goes to a DoNothing and is dropped.
     */
    public void get(String apiExtUrl, Map<String, Object> args) {
        startHttp(apiExtUrl, args, null, DoNothing.one(), HTTP_TYPE.HTTP_GET);
    }

    /**
     * Only a ProcessBarIntf context gets startLoading and is remembered for hiding; any other
     * context, or null, just sends the request.
     */
    public void get(Context processin, String apiExtUrl, Map<String, Object> args, HttpPathMapResp resp) {
        if (processin != null && processin instanceof ProcessBarIntf) {
            ((ProcessBarIntf) processin).startLoading(querythradIt);
            this.processShowIn = processin;
        }
        get(apiExtUrl, args, resp);
    }

    @Deprecated
    public void getInView(Context processin, String apiExtUrl, Map<String, Object> args, HttpPathMapResp resp) {
        get(processin, apiExtUrl, args, resp);
    }


    public void post(String apiExtUrl, Map<String, Object> args, HttpPathMapResp resp) {
        startHttp(apiExtUrl, args, null, resp, HTTP_TYPE.HTTP_POST);
    }

    public void post(String apiExtUrl, Map<String, Object> args) {
        startHttp(apiExtUrl, args, null, DoNothing.one(), HTTP_TYPE.HTTP_POST);
    }

    /**
     * Same as the GET form, but calls startSubmit on the progress view.
     */
    public void post(Context processin, String apiExtUrl, Map<String, Object> args, HttpPathMapResp resp) {
        if (processin != null && processin instanceof ProcessBarIntf) {
            ((ProcessBarIntf) processin).startSubmit(querythradIt);
            this.processShowIn = processin;
        }
        post(apiExtUrl, args, resp);
    }

    @Deprecated
    public void postInView(Context processin, String apiExtUrl, Map<String, Object> args, HttpPathMapResp resp) {
        post(processin, apiExtUrl, args, resp);
    }


    /**
     * <p>Http请求</p>
     *
     * @param apiExtUrl
     * @param args
     * @param writer
     * @param type
     */
    private void startHttp(String apiExtUrl, Map<String, Object> args, Object writer, HttpPathMapResp whatAct, HTTP_TYPE type) {

        // The caller's map is used and changed in place: extra arguments are put into it before it
        // is copied.
        if (args == null) {
            args = new HashMap<>();
        }
        if (extraArgs != null && !extraArgs.isEmpty()) {
            args.putAll(extraArgs);
        }
        // baseArgs is never cleared, so a second request on this kit also sends the first one's
        // keys unless they are overwritten.
        baseArgs.putAll(args);
        this.apiExtUrl = apiExtUrl;
        this.respAct = whatAct;
        this.type = type;
        new BackRunThread().execute("");
    }

    /**
     * Runs the request off the main thread and delivers the result on it, reading the outer kit's
     * fields rather than its own parameters.
     */
    private class BackRunThread extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... part) {
            // Declared outside the try so the finally block can shut it down on every exit,
            // including the error returns.
            ClientConnectionManager ccm = null;
            try {
                // With no active network the request fails at once with code 102 instead of
                // waiting for a timeout.
                if (!isConnectInternet(AppConfig.getStaticContext())) {
                    throw new NetworkErrorException();
                }


                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
                HttpProtocolParams.setUseExpectContinue(params, true);

                // The client pool, scheme registry and parameters are rebuilt for each request;
                // http and https use ports 80 and 443.
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ccm = new ThreadSafeClientConnManager(params, registry);

                DefaultHttpClient client = new DefaultHttpClient(ccm, params);

                // These parameter names are the connect and socket timeouts, both in milliseconds.
                client.getParams().setParameter("http.connection.timeout", ConnectTimeout);

                client.getParams().setParameter("http.socket.timeout", ReadTimeout);

                if (type == HTTP_TYPE.HTTP_GET) {


                    Log.d("HttpKit", "GET URL:" + contactUrl());

                    HttpGet getr = new HttpGet(contactUrl());

                    // The HTTP status code is not checked; any returned body, an error page
                    // included, is passed on as text and judged later by its JSON status.
                    HttpResponse res = client.execute(getr);

                    HttpEntity ent = res.getEntity();

                    InputStream isr = ent.getContent();

                    // The body is decoded as UTF-8 whatever charset the server declares.
                    String restr = Streams.readAndClose(new BufferedReader(new InputStreamReader(isr, "UTF-8")));

                    Log.d("HttpKit", "RESP DATA:" + restr);

                    return restr;
                }

                if (type == HTTP_TYPE.HTTP_POST) {
                    Log.d("HttpKit", "POST URL:" + baseUrl());
                    Log.d("HttpKit", "POST DATA:" + baseArgs.toString());

                    // One HttpFile or Bitmap value anywhere switches the whole form to multipart;
                    // otherwise it is sent URL-encoded.
                    boolean isImg = false;
                    for (Object value : baseArgs.values()) {
                        if (isImage(value)) {
                            isImg = true;
                            break;
                        }
                    }
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                    if (isImg) {
                        for (Entry<String, Object> entry : baseArgs.entrySet()) {
                            if (isImage(entry.getValue())) {
                                if (entry.getValue() instanceof HttpFile) {
                                    HttpFile file = (HttpFile) entry.getValue();
                                    entity.addPart(entry.getKey(), file.getFileBody());
                                }
                                // A Bitmap is first compressed to PNG and written to app storage
                                // by HttpFile before it is attached.
                                if (entry.getValue() instanceof Bitmap) {
                                    HttpFile file = HttpFile.getInstance((Bitmap) entry.getValue(), AppConfig.getStaticContext());
                                    entity.addPart(entry.getKey(), file.getFileBody());
                                }
                            } else {
                                // Plain values go as UTF-8 text parts, and null as an empty part.
                                if (entry.getValue() != null) {
                                    entity.addPart(entry.getKey(),
                                            new StringBody(entry.getValue().toString(), Charset.forName(HTTP.UTF_8)));
                                } else {
                                    entity.addPart(entry.getKey(),
                                            new StringBody("", Charset.forName(HTTP.UTF_8)));
                                }
                            }
                        }
                    } else {
                        for (Entry<String, Object> entry : baseArgs.entrySet()) {
                            // A null value is sent empty, as in the multipart form.
                            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString()));
                        }
                    }

                    // POST goes to baseUrl with no query arguments; they travel only in the body.
                    HttpPost postr = new HttpPost(baseUrl());

                    if (isImg) {
                        postr.setEntity(entity);
                    } else {
                        HttpEntity ent = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
                        postr.setEntity(ent);
                    }

                    HttpResponse res = client.execute(postr);

                    HttpEntity ent = res.getEntity();
                    InputStream isr = ent.getContent();
                    String restr = Streams.readAndClose(new BufferedReader(new InputStreamReader(isr, "UTF-8")));

                    Log.d("HttpKit", "HTTP RESP:" + restr);
                    return restr;
                }


            } catch (Exception e) {
                // Failures become a JSON HttpError string returned as if it were the server reply:
                // timeouts give 101, no network gives 102, and anything else, such as a file write
                // failure, gives 103.
                if (e instanceof SocketTimeoutException) {
                    return Json.toJson(HttpError.error("101", e));
                } else if (e instanceof ConnectTimeoutException) {
                    return Json.toJson(HttpError.error("101", e));
                } else if (e instanceof NetworkErrorException) {
                    return Json.toJson(HttpError.error("102", e));
                } else {
                    return Json.toJson(HttpError.error("103", e));
                }
            } finally {
                // Closes the pooled connections after each request, on success or failure.
                if (ccm != null) {
                    ccm.shutdown();
                }
            }
            // Reached only when type matches neither method; onPostExecute then reports code 201.
            return null;
        }

        private boolean isImage(Object obje) {
            return (obje instanceof HttpFile || obje instanceof Bitmap);
        }

        /**
         * Builds the GET URL from baseUrl and baseArgs; the argument order follows HashMap
         * iteration and is not defined.
         */
        private String contactUrl() {
            StringBuilder sb = new StringBuilder();
            // PHP form: each non-null, non-empty value becomes /key/value, encoded by Uri.encode,
            // which also escapes '/', so baseUrl B/app_key/K and {id=5} give B/app_key/K/id/5.
            if (platform == PLATFORM.PHP) {
                for (Entry<String, Object> entry : baseArgs.entrySet()) {
                    if (entry.getValue() != null && !entry.getValue().toString().equals("")) {
                        sb.append(String.format("/%s/%s", entry.getKey(), Uri.encode(entry.getValue().toString())));
                    }
                }
                // The double-slash collapse touches only the appended segments, so the // after
                // the scheme in baseUrl is kept.
                return String.format("%s%s", baseUrl(), sb.toString().replace("//", "/"));
            } else {
                // Pairs are added as &key=value with the value URL-encoded. Empty values are kept.
                for (Entry<String, Object> entry : baseArgs.entrySet()) {
                    if (entry.getValue() != null && entry.getKey() != null) {
                        sb.append(String.format("&%s=%s", entry.getKey(), encode(entry.getValue().toString())));
                    }
                }
                // Without an app key baseUrl has no '?', so one is added and the first pair keeps
                // its '&': B and {id=5} give B?&id=5; with key K the result is B?app_key=K&id=5.
                if (baseUrl().indexOf("?") == -1) {
                    return String.format("%s?%s", baseUrl(), sb.toString());
                } else {
                    return String.format("%s%s", baseUrl(), sb.toString());
                }
            }
        }

        public String baseUrl() {
            String hturl = apiExtUrl;
            if (!isHttpProtocol(apiExtUrl)) {
                hturl = String.format("%s%s", Apps.apiUrl(), apiExtUrl);
            }
            String appkey = Apps.appKey();
            if (platform == PLATFORM.PHP && !Strings.isEmpty(appkey)) {
                hturl = String.format("%s/app_key/%s", hturl, appkey);
            }

            if (platform == PLATFORM.OTHER && !Strings.isEmpty(appkey)) {
                hturl = String.format("%s?app_key=%s", hturl, appkey);
            }
            return hturl;
        }

        @Override
        protected void onPostExecute(String result) {

            // Hides the progress view first, swallowing its errors so the callback still runs.
            try {
                if (processShowIn != null && processShowIn instanceof ProcessBarIntf) {
                    ((ProcessBarIntf) processShowIn).stopLoadAndHide(querythradIt);
                }
            } catch (Exception e) {
                System.out.println("隐藏掉对应的进度跳异常：" + e.getMessage());
            }

            // A null result uses the two-argument error, so "Response Data is Empty" becomes the
            // response text and the message comes from the table entry for 201.
            if (result == null) {
                respAct.fail(HttpError.error("201", "Response Data is Empty"));
            } else {
                try {


                    PathMap session;

                    // With jsonResp off, the body is not parsed and the status is set to "200", so
                    // it passes the check below when the success status is the default.
                    if (!isJsonResp()) {
                        session = new PathMap();
                        session.put("status", "200");
                        session.put("value", result);
                    } else {
                        session = new PathMap(result);
                    }


                    if (fullBack) {
                        respAct.success(session);
                    } else {
                        // A missing status reads as "0"; the reply counts as success only when its
                        // status string equals Apps.sucStatus(), which is "200" unless a config
                        // object supplies another.
                        String status = session.getString("status", "0");
                        if (status.equals(Apps.sucStatus())){
                            respAct.success(session);
                        }else{
                            // The server's message field and the raw body go to the three-argument
                            // error, bypassing the table.
                            respAct.fail(HttpError.error("210",session.getString("message",""),result));
                        }
                    }
                } catch (Exception e) {
                    // A parse error, or an exception thrown by success itself, ends here as code
                    // 203 with the exception message as response text.
                    respAct.fail(HttpError.error("203",e));
                }
            }
        }
    }

    public static boolean isConnectInternet(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null) {
            return info.isAvailable();
        }
        return false;
    }

    /**
     * Form-style URL encoding in UTF-8, with a space becoming +; an encoding exception yields an
     * empty string.
     */
    public static String encode(String val) {
        try {
            return URLEncoder.encode(val, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }


    public static boolean isHttpProtocol(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }


}
