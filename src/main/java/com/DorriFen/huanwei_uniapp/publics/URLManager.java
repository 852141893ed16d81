/*
 * Holds server base URLs and endpoint URLs as static strings, with endpoints built from the base
 * that getServerIp picks by isLocalServer.
 */
package com.DorriFen.huanwei_uniapp.publics;

/**
 * 服务器 url 集合
 */
public class URLManager {
    public static String ImageServer_IP = "http://203.0.113.10:18881";
    public static String LOCAL_IP = "http://192.168.43.33:9090"; //本地服务器ip
    public static String REMOTE_IP = "http://203.0.113.10:19803";//远程服务器ip
    /**
     * Static fields initialize in declaration order, so this flag is set before HUANWEI calls
     * getServerIp.
     */
    public static boolean isLocalServer = false;//是否使用本地服务器

    public static String getServerIp(){
        if(isLocalServer){//切换服务器
            return LOCAL_IP;
        }else{
            return REMOTE_IP;
        }
    }
    /**
     * Evaluated once at class initialization; later changes to isLocalServer do not update this or
     * the URLs built from it.
     */
    public static String HUANWEI = getServerIp();
    public  static String NETWORK_BURL = "" + HUANWEI ;


    public static String IMGUPLOAD = ImageServer_IP+"/comm/fileupload";//图片上传

    public static String LOGIN =  NETWORK_BURL + "/ServiceUser/login";//登录
    public static String QrLogin =  NETWORK_BURL + "/ServiceUser/QrLogin";

    public static String WebViewLoadingUrl= NETWORK_BURL +"/#/";

    public static String GetAppLoginUrl="http://203.0.113.20:8022/api/AppInfo/GetAppLogin";

    public static String ProjectId="<PROJECT_ID>";
}
