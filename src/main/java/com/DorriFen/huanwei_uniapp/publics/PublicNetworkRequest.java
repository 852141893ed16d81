/*
 * Wraps OkHttpUtils HTTP posts for the app behind one shared instance, whose context is replaced
 * by each getInstance call and used for Toasts and preferences. The upload and fetch methods check
 * their target URL and, where needed, the user token from JavascriptHeader, add fields to the
 * caller's JSON object, and hand it to postRequest. postRequest sends that object as a JSON body.
 * It reports the response envelope's IsSuccess, ErrorCode and ErrorMsg, together with the raw
 * response, to an OnDataReceiveListener. Login instead sends a signed form field and stores the
 * returned user data in SharedPreferences on success, and postUploadFile sends files as a
 * multipart form.
 */
package com.DorriFen.huanwei_uniapp.publics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.DorriFen.huanwei_uniapp.Business.JavascriptHeader;
import com.DorriFen.huanwei_uniapp.Model.TokenModel;
import com.DorriFen.huanwei_uniapp.utils.httputils.MD5;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bririvo.util.PathMap;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * APP网络请求 功能提供
 */
public class PublicNetworkRequest {

    /**
     * Replaced on each getInstance call, so Toasts and SharedPreferences use the context of the
     * most recent caller.
     */
    public Context context = null;

    /**
     * 请求对象
     */
    private static PublicNetworkRequest instance;

    /**
     * 单例模式--需要上下文
     */
    public static PublicNetworkRequest getInstance(Context mContext) {
        // The first call creates the instance; later calls keep it and only swap its context.
        if (instance == null) {
            instance = new PublicNetworkRequest(mContext);
        } else {
            instance.context = mContext;
        }
        return instance;
    }

    public PublicNetworkRequest(Context mContext) {
        context = mContext;
    }

    /**
     * 数据监听
     */
    public interface OnDataReceiveListener {
        /**
         * Receives transport failures and also exceptions thrown while handling a response, in
         * which case call is null.
         */
        public abstract void onError(Call call, Exception e, int id);

        /**
         * status is the server's success flag, ecode and emsg its code and message, and body the
         * whole raw response text; a blank response arrives as false with code "0".
         */
        public abstract void onResponse(boolean status, String ecode, String emsg, String body);
    }

    public OnDataReceiveListener onDataReceiveListener = null;


    /**
     * 登录
     */
    public void Login( String username,  String password, final OnDataReceiveListener onDataReceiveListener) {
        // Login sends form data, not a JSON body: the username and password map goes through
        // MD5.addSign, and the JSON text of the result is sent as the single field content.
        String method = URLManager.LOGIN;

        HashMap<String,String> pathMap =new HashMap<>();
        pathMap.put("username",username);
        pathMap.put("password",password);
        PathMap signedMap = MD5.addSign(pathMap);

        Log.d("===========","=========="+JSON.toJSONString(signedMap));

        // The Connection: close header asks the server to close the connection after this
        // response.
        OkHttpUtils.post()
                .url(method)
                .addHeader("Connection","close")
                .addParams("content",JSON.toJSONString(signedMap))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        onDataReceiveListener.onError(call, e, id);
                    }

                    @Override
                    public void onResponse(String results, int id) {
                        try {
                            System.out.println("results---" + results);
                            // A blank response is reported as a failure with code 0 and is not
                            // parsed.
                            if (results == null || results.trim().equals("")) {
                                Toast.makeText(context, "" + "", Toast.LENGTH_LONG).show();
                                onDataReceiveListener.onResponse(false, "0", "请求结果为null", "");
                            } else {
                                JSONObject jsonObject = JSON.parseObject(results);
                                // Login responses use a different envelope from postRequest:
                                // status, scode, msg and body at the top level.
                                boolean status=jsonObject.getBooleanValue("status");
                                JSONObject body=jsonObject.getJSONObject("body");
                                String ecode = jsonObject.getString("scode");
                                String emsg = jsonObject.getString("msg");
                                // Body fields are read only on success; a missing body then throws
                                // and is reported through onError.
                                if (status){
                                    String userid=body.getString("userid");
                                    String token=body.getString("token");
                                    String fullname=body.getString("fullname");
                                    String hwsLng=body.getString("hwsLng");
                                    String hwsLat=body.getString("hwsLat");
                                    boolean fbqx=body.getBooleanValue("fbqx");
                                    String taskType=body.getString("taskType");
                                    //登录成功时 存储用户信息
                                    SharedPreferences.Editor editor = context.getSharedPreferences("loginUser", context.MODE_PRIVATE).edit();
                                    editor.putString("username", username);
                                    editor.putString("password", password);
                                    editor.putString("userid",userid);
                                    editor.putString("fullname",fullname);
                                    editor.putBoolean("fbqx",fbqx);
                                    editor.putString("hwsLng",hwsLng);
                                    editor.putString("hwsLat",hwsLat);
                                    editor.putString("token",token);
                                    editor.putString("taskType",taskType);
                                    // commit writes synchronously before the listener is told of
                                    // the result, so a listener can read the stored values at
                                    // once.
                                    editor.commit();
                                }
                                onDataReceiveListener.onResponse(status,ecode,emsg,results);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parsing or storage exception is reported as an error with a null
                            // call.
                            onDataReceiveListener.onError(null, e, id);
                        }

                    }
                });
    }

    //上传地理位置通用方法
    public void updateUserLocation(JSONObject pathMap,final OnDataReceiveListener onDataReceiveListener){

        String uploadLocationUrl=JavascriptHeader.uploadLocationUrl;

        // Both the URL and the token must be non-empty; otherwise a Toast is shown and the
        // listener is never called.
        if (uploadLocationUrl.isEmpty()){
            Toast.makeText(context, "uploadLocationUrl == null", Toast.LENGTH_LONG).show();
            return;
        }

        if (JavascriptHeader.setUserInfo.isEmpty()){
            Toast.makeText(context, "setUserInfo == null", Toast.LENGTH_LONG).show();
            return;
        }

        // The token is sent as the raw setUserInfo string, and the caller's object is changed in
        // place.
        pathMap.put("token",JavascriptHeader.setUserInfo);

        //发起请求
        postRequest(uploadLocationUrl, pathMap, new OnDataReceiveListener() {
            @Override
            public void onError(Call call, Exception e, int id) {
                onDataReceiveListener.onError(call,e,id);
            }

            @Override
            public void onResponse(boolean isSuccess, String errcode, String errmsg, String byBodyStr) {
                onDataReceiveListener.onResponse(isSuccess,errcode,errmsg,byBodyStr);
            }
        });
    }

    //上传地理位置和蓝牙信息 通用方法
    public void updateUserLocationAndBle(JSONObject pathMap,final OnDataReceiveListener onDataReceiveListener){
        String uploadLocationUrl=JavascriptHeader.startUploadLocationAndBleUrl;
        if (uploadLocationUrl.isEmpty()){
            Toast.makeText(context, "uploadLocationUrl == null", Toast.LENGTH_LONG).show();
            return;
        }

        if (JavascriptHeader.setUserInfo.isEmpty()){
            Toast.makeText(context, "setUserInfo == null", Toast.LENGTH_LONG).show();
            return;
        }

        // Here the token is parsed into a TokenModel, so it is sent as a nested JSON object rather
        // than a string; a parse failure is not caught here and reaches the caller.
        TokenModel model=JSON.parseObject(JavascriptHeader.setUserInfo,TokenModel.class);
        pathMap.put("token",model);
        postRequest(uploadLocationUrl, pathMap, new OnDataReceiveListener() {
            @Override
            public void onError(Call call, Exception e, int id) {
                onDataReceiveListener.onError(call,e,id);
            }

            @Override
            public void onResponse(boolean isSuccess, String errcode, String errmsg, String byBodyStr) {
                onDataReceiveListener.onResponse(isSuccess,errcode,errmsg,byBodyStr);
            }
        });
    }

    //获取通知通用方法
    public void getNotificationData(JSONObject pathMap,final OnDataReceiveListener onDataReceiveListener){
        String uploadLocationUrl=JavascriptHeader.getNotificationDataUrl;
        if (uploadLocationUrl.isEmpty()){
            Toast.makeText(context, "uploadLocationUrl == null", Toast.LENGTH_LONG).show();
            return;
        }

        if (JavascriptHeader.setUserInfo.isEmpty()){
            Toast.makeText(context, "setUserInfo == null", Toast.LENGTH_LONG).show();
            return;
        }

        pathMap.put("token",JavascriptHeader.setUserInfo);
        // source is always sent as the string "1", alongside the raw token.
        pathMap.put("source","1");
        postRequest(uploadLocationUrl, pathMap, new OnDataReceiveListener() {
            @Override
            public void onError(Call call, Exception e, int id) {
                onDataReceiveListener.onError(call,e,id);
            }

            @Override
            public void onResponse(boolean isSuccess, String errcode, String errmsg, String byBodyStr) {
                onDataReceiveListener.onResponse(isSuccess,errcode,errmsg,byBodyStr);
            }
        });
    }

    //获取APP登录数据
    public void GetAppLoginData(JSONObject pathMap,final OnDataReceiveListener onDataReceiveListener){
        String uploadLocationUrl=URLManager.GetAppLoginUrl;
        if (uploadLocationUrl.isEmpty()){
            Toast.makeText(context, "uploadLocationUrl == null", Toast.LENGTH_LONG).show();
            return;
        }

        // This request needs no user token; only the AppId from URLManager is added.
        pathMap.put("AppId",URLManager.ProjectId);
        postRequest(uploadLocationUrl, pathMap, new OnDataReceiveListener() {
            @Override
            public void onError(Call call, Exception e, int id) {
                onDataReceiveListener.onError(call,e,id);
            }

            @Override
            public void onResponse(boolean isSuccess, String errcode, String errmsg, String byBodyStr) {
                onDataReceiveListener.onResponse(isSuccess,errcode,errmsg,byBodyStr);
            }
        });

    }

    /**
     *
     * @param method 远程请求方法
     * @param pathMap 请求参数键值对
     * @param onDataReceiveListener 数据监听
     */
     public void postRequest( String method,
                             Object pathMap,
                             final OnDataReceiveListener onDataReceiveListener) {

        // pathMap may be any object fastjson can serialize, such as a JSONObject or a map.
        String jsonData=JSON.toJSONString(pathMap);

        OkHttpUtils.postString()
                .mediaType(MediaType.parse("application/json"))
                .url(method)
                .content(jsonData)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        onDataReceiveListener.onError(call, e, id);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            if (response == null || response.trim().equals("")) {
                                Toast.makeText(context, "response == null", Toast.LENGTH_LONG).show();
                                onDataReceiveListener.onResponse(false, "0", "请求结果为null", "");
                            } else {
                                JSONObject body=JSON.parseObject(response);
                                // Example:
                                // {"result":{"IsSuccess":true,"ErrorCode":"0","ErrorMsg":""}}
                                // gives onResponse(true, "0", "", that same text); a response
                                // without result throws and is reported through onError with a
                                // null call.
                                JSONObject result=body.getJSONObject("result");
                                boolean isSuccess=result.getBooleanValue("IsSuccess");
                                String errcode=result.getString("ErrorCode");
                                String errmsg = result.getString("ErrorMsg");
                                onDataReceiveListener.onResponse(isSuccess,errcode,errmsg,response);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onDataReceiveListener.onError(null, e, id);
                        }
                    }
                });
    }

    public void postUploadFile(String method, List<String> list, final OnDataReceiveListener onDataReceiveListener)
    {

        // Files are attached as fields mFile0, mFile1 and so on, in list order, each with its own
        // file name; an empty list sends a form with no files.
        PostFormBuilder builder = OkHttpUtils.post();
        int i = 0;
        for (String picpath : list) {
            File file = new File(picpath);
            builder.addFile("mFile" + i, file.getName(), file);
            i++;
        }
        builder.url(method);

        RequestCall build = builder.build();
        build.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e("============","===========errmsg=+"+e.getMessage());
                onDataReceiveListener.onError(call, e, id);

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // Every response counts as success with code "0" and an empty message; the
                    // body is not inspected, and exceptions from the listener are only printed.
                    onDataReceiveListener.onResponse(true, "0", "", response);
                } catch (Exception e) {
                e.printStackTrace();}
            }
        });

    }


    public void setOnDataReceiveListener(OnDataReceiveListener onDataReceiveListener) {
        this.onDataReceiveListener = onDataReceiveListener;

    }

}
