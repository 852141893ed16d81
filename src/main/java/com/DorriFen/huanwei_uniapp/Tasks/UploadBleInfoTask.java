/*
 * Runs a background loop, once per second, that answers a pending web-page request for nearby
 * Bluetooth devices and uploads changed Bluetooth readings with the current location. Each tick in
 * doTask reads flags and settings from JavascriptHeader and the shared GlobalData.BleList, which
 * is read and written here only while holding GlobalData.lockeBleList. filterData picks devices
 * whose signal band changed, or whose last upload is older than BleRate seconds. uploadData marks
 * those devices as uploaded, adds latitude, longitude and address, and posts through
 * PublicNetworkRequest on the main thread. getBluetoothInfoCallBack turns recently heard matching
 * devices into a JavascriptResponse and passes it to a JavaScript function in the WebView.
 */
package com.DorriFen.huanwei_uniapp.Tasks;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.DorriFen.huanwei_uniapp.Business.JavascriptHeader;
import com.DorriFen.huanwei_uniapp.Business.JavascriptInterface;
import com.DorriFen.huanwei_uniapp.CurrentLocationInfo;
import com.DorriFen.huanwei_uniapp.JavascriptResponse;
import com.DorriFen.huanwei_uniapp.Model.BluetoothInfoBaseModel;
import com.DorriFen.huanwei_uniapp.Model.BluetoothInfoModel;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_StringTool;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_SystemPermissionsManger;
import com.DorriFen.huanwei_uniapp.publics.PublicNetworkRequest;
import com.DorriFen.huanwei_uniapp.utils.GlobalData;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;

public class UploadBleInfoTask extends Thread {

    //记录当前秒次数
    private int times=0;

    /**
     * Never returns: each pass runs one tick and then sleeps about a second, and an exception
     * during the sleep is swallowed so the loop continues. This one-second pace makes the tick
     * count in filterData roughly equal to seconds.
     */
    public void run() {
        while(true){
            doTask();
            try {
                sleep(1 * 1000);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Any exception from either step is caught and printed, so one bad tick cannot end the thread.
     */
    private void doTask(){
        try {
            // The flag stays set while the list is stale, so the callback is retried on later
            // ticks until the list has been refreshed within the last 5 seconds.
            if (JavascriptHeader.NeedDoCallBack_getBluetoothInfo){
                long t=new Date().getTime()- GlobalData.LastBleListUpTime.getTime();
                //蓝牙列表在5秒内更新过才回调
                if (t<5*1000){
                    //调用回调
                    getBluetoothInfoCallBack();
                }
            }
            //开启上传后才上传
            if (JavascriptHeader.startUploadLocationAndBleSwitch) {
                filterData();
            }
        }
        catch (Exception e){
            System.out.println("dotask错误"+e.getMessage());
        }
    }

    /**
     * A device qualifies when its name matches BleRegular, it is not marked isUpload, and either
     * its current signal falls in a different threshold band than its last uploaded signal, or the
     * band is the same and it was never uploaded or was last uploaded more than BleRate seconds
     * ago.
     */
    private void filterData(){
        List<BluetoothInfoBaseModel> listWaitingForUpload=new ArrayList<>();
        //定义当前时间
        Date now=new Date();
        // Copies of mac, name and signal are taken under the lock, so uploadData works on
        // snapshots rather than the live models.
        synchronized (GlobalData.lockeBleList) {
            //遍历所有蓝牙设备
            for (Map.Entry<String, BluetoothInfoModel> entry : GlobalData.BleList.entrySet()) {
                BluetoothInfoModel curBle= entry.getValue();
                //先确定是否是要留下的设备
                Pattern pattern = Pattern.compile(JavascriptHeader.BleRegular);
                if (!pattern.matcher(curBle.name).matches()){
                    continue;
                }
                //跳过已经上传过的蓝牙
                if (curBle.isUpload){
                    continue;
                }

                //检查是否达到上传条件
                int curF=faZhiQuJian(curBle.si);
                int upF=faZhiQuJian(curBle.upSi);
                // Example with thresholds -60 and -80: a last uploaded -75 is band 1; a current
                // -70 is also band 1 and is re-sent only after BleRate seconds, while a current
                // -55 is band 0 and is queued at once.
                if (curF==upF){
                    //检查上次上传时间，距离是否超标（防止同一信号，被长期锁定）
                    if (curBle.upTimer==null || now.getTime()-curBle.upTimer.getTime()>JavascriptHeader.BleRate*1000){
                        listWaitingForUpload.add(copyModelToBaseModel(curBle));
                    }
                }
                else{
                     listWaitingForUpload.add(copyModelToBaseModel(curBle));
                }
            }
        }

        if(listWaitingForUpload.size()>0){
            // A non-empty upload resets the idle counter, so the empty upload below only follows a
            // run of idle ticks.
            times=0;
            //执行上传
            uploadData(listWaitingForUpload,now);
        }
        else{
            //累加器
            times++;
        }

        // times counts consecutive ticks with nothing to send; with BleRate 10, the eleventh idle
        // tick, about 11 seconds, sends an empty data array that still carries the location, then
        // the count restarts.
        if (times>JavascriptHeader.BleRate){
            //重置累加器
            times=0;
            //提交空数组
            uploadData(new ArrayList<BluetoothInfoBaseModel>(),now);
        }

    }

    private List<BluetoothInfoBaseModel> copyModelToBaseModelS(List<BluetoothInfoModel> list){
        List<BluetoothInfoBaseModel> result=new ArrayList<>();
        for(BluetoothInfoModel model:list){
            result.add(copyModelToBaseModel(model));
        }
        return result;
    }

    /**
     * Keeps only mac, name and current signal; timers and upload marks are not carried over.
     */
    private BluetoothInfoBaseModel copyModelToBaseModel(BluetoothInfoModel model){
        BluetoothInfoBaseModel result=new BluetoothInfoBaseModel();
        result.init(model.mac,model.name,model.si);
        return result;
    }

    //返回信号强度所在的阈值区间下标，不在任何区间返回-1
    private int faZhiQuJian(short si){
        Integer[] fa=JavascriptHeader.BleFaZhi;
        // Returns the first index whose threshold the signal strictly exceeds, so the order of
        // BleFaZhi defines the bands: with -60 and -80, a signal of -50 gives 0, -70 gives 1, -60
        // gives 1 because equality does not count, and -90 gives -1.
        for(int i=0;i<fa.length;i++){
            if(si>fa[i]){
                return i;
            }
        }
        return -1;
    }

    public void set(){

    }

    private void uploadData(List<BluetoothInfoBaseModel> listWaitingForUpload,Date upTimer){
        //检查是否有上传地址
        if (JavascriptHeader.startUploadLocationAndBleUrl.isEmpty()){
            // Returning here leaves the devices unmarked, so they qualify again on the next tick.
            return;
        }

        final JSONArray jdata=new JSONArray();
        final JSONObject jsonDatas=new JSONObject();

        // Marks each device still in BleList with this tick's time and the sent values, which
        // filterData reads on later ticks. The marks are set before the location checks below, so
        // they remain even when no request is made.
        synchronized (GlobalData.lockeBleList){
            for (BluetoothInfoBaseModel b:listWaitingForUpload){
                if (GlobalData.BleList.containsKey(b.mac)){
                    BluetoothInfoModel model=GlobalData.BleList.get(b.mac);
                    model.upTimer=upTimer;
                    model.isUpload=true;
                    model.upSi=b.si;
                    model.upMac=b.mac;
                    model.upName=b.name;
                }
            }
        }
        AMapLocation location=null;
        Boolean noLocation=false;
        CurrentLocationInfo current= JavascriptInterface.getCurrentLocationInfo();
        // Nothing is posted when the location service exists but is not started, when no map
        // location is available, including when there is no location service, or when GPS is off.
        if (current!=null && !current.isStarted(GlobalData.mMainActivity)){
            noLocation=true;
        }
        if (current!=null){
            location= current.getCurrentMapLocation();
        }
        noLocation=noLocation||location==null;

        // checkGps runs even when noLocation is already true, so its permission prompt can appear
        // regardless.
        if (!checkGps()){
            noLocation=true;
        }

        if (noLocation){
            return;
        }
        try{

            // Each device becomes an object with cCode from the name, mac, and the signal as a
            // string, so -70 is sent as "-70".
            for(BluetoothInfoBaseModel item:listWaitingForUpload){
                JSONObject obj=new JSONObject();
                obj.put("cCode",item.name);
                obj.put("mac",item.mac);
                obj.put("sign",String.valueOf(item.si));
                jdata.add(obj);
            }
            jsonDatas.put("data",jdata);
            jsonDatas.put("lat",location.getLatitude());
            jsonDatas.put("lng",location.getLongitude());
            jsonDatas.put("address", location.getAddress());
            jsonDatas.toJSONString();
        }
        catch (Exception e){
            System.out.println(e.getMessage());
        }

        //发起网络请求
        Handler handler=new Handler(Looper.getMainLooper());
        // Posted to the main looper because the network call and the Toast below show Toasts,
        // which need a thread with a Looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                PublicNetworkRequest.getInstance(GlobalData.mMainActivity).updateUserLocationAndBle(jsonDatas, new PublicNetworkRequest.OnDataReceiveListener() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Errors are only printed; the devices stay marked as uploaded.
                        System.out.println("输出，上传出错："+e.getMessage());
                    }
                    @Override
                    public void onResponse(boolean isSuccess, String code, String msg, String data) {
                    }
                });
                if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_getCurrentLocationAndBleRealtimeInfoCallback)){
                    Toast.makeText(GlobalData.mMainActivity,"回调方法为空",Toast.LENGTH_SHORT).show();
                }

            }
        });




    }

    private void getBluetoothInfoCallBack(){
        // Cleared first, so each request from the page is answered at most once, even when the
        // callback name is empty.
        JavascriptHeader.NeedDoCallBack_getBluetoothInfo=false;
        //获取子线程中的上下文
        final Activity activity=GlobalData.mMainActivity;
        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_getBluetoothInfoCallback)){
            //在主线程提示
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,"回调方法为空,不执行",Toast.LENGTH_SHORT).show();
                }
            });
        }
        else{
            final List<BluetoothInfoBaseModel> lstResult=new ArrayList<>();
            Map<String, BluetoothInfoModel> bleList= GlobalData.BleList;
            String ResponseStr;

            Date now=new Date();

            synchronized (GlobalData.lockeBleList){
                //从当前蓝牙列表里面，制作返回对象
                for(String key:bleList.keySet()){
                    BluetoothInfoModel current=bleList.get(key);
                    Pattern pattern = Pattern.compile(JavascriptHeader.BleRegular);

                    //超过13秒,不返回给前端（表明13秒内，此蓝牙单元没有信号）
                    if(now.getTime()-current.timer.getTime()>13*1000){
                        continue;
                    }

                    if (pattern.matcher(bleList.get(key).name).matches()){
                        BluetoothInfoModel model=bleList.get(key);
                        BluetoothInfoBaseModel baseInfo=new BluetoothInfoBaseModel();
                        baseInfo.init(model.mac,model.name,model.si);
                        lstResult.add(baseInfo);
                    }
                }
                ResponseStr=JSON.toJSONString(new JavascriptResponse(true,"成功",lstResult));
            }

            //将结果作为转义后的字符串参数传给回调方法
            final String url="javascript:"+JavascriptHeader.Macro_getBluetoothInfoCallback+"("+JSON.toJSONString(ResponseStr)+")";
            //在主线程执行回调
            Handler handler=new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // WebView methods must run on the UI thread, hence the post; the JavaScript
                    // return value is only logged.
                    GlobalData.mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            //此处为 js 返回的结果
                            Log.e("TAG", "onReceiveValue: " + s);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns true when the GPS provider is enabled; when it is off, it calls showCheckPermissions
     * and returns whatever a second isProviderEnabled check reports.
     */
    private boolean checkGps(){

        LocationManager locationManager
                = (LocationManager) GlobalData.mMainActivity.getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            TAR_SystemPermissionsManger.showCheckPermissions(GlobalData.mMainActivity);
            if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
                return true;
            }
            else{
                return false;
            }
        }
        else{
            return true;
        }
    }

}
