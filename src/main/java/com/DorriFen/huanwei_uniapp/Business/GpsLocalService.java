/*
 * Provides a device position for callers that poll for it, keeping the location manager, the
 * chosen provider and the latest fix in fields. getLocation(Context) returns the stored fix if
 * there is one. Otherwise it starts from the last known location and asks for one new update,
 * which mListener converts with calWGS84toGCJ02 and stores.
 */
package com.DorriFen.huanwei_uniapp.Business;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.DorriFen.huanwei_uniapp.utils.GpsCoordinateUtils;

import java.util.List;

public class GpsLocalService {
    private LocationManager locationManager;
    private String locationProvider;
    /**
     * Latest converted fix. Once it is set, getLocation(Context) returns it without refreshing,
     * and only mListener replaces it.
     */
    private Location location;
    static final String TAG = GpsLocalService.class.getName();

    public Location getLocation() {
        return location;
    }

    //获取地理位置信息（得到位置信息要经过一段时间的，所以要延时调用）
    public Location getLocation(Context mContext) {
        if (locationManager == null) {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        // Network is preferred over GPS when both are enabled, and the choice is kept for later
        // calls. If neither is enabled, nothing is stored, so the next call checks again.
        if (locationProvider == null) {
            List<String> providers = locationManager.getProviders(true);
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                //如果是网络定位
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                //如果是GPS定位
                locationProvider = LocationManager.GPS_PROVIDER;
            } else {
                Toast.makeText(mContext, "没有可用的位置提供器", Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        if (location != null) {
            return location;
        }
        location = locationManager.getLastKnownLocation(locationProvider);
        // One new fix is requested even when a last known location exists. A null looper means the
        // callback runs on the calling thread's looper, so that thread needs one.
        locationManager.requestSingleUpdate(locationProvider, mListener, null);
        if (location != null) {
            Log.e(TAG, "-----" + location.getLongitude() + "," + location.getLatitude());
            // The log shows the unconverted values. The result holds latitude at index 0 and
            // longitude at index 1, and a null or shorter array leaves the fix unchanged.
            double[] latLong = GpsCoordinateUtils.calWGS84toGCJ02(location.getLatitude(), location.getLongitude());
            if (latLong != null && latLong.length > 1) {
                location.setLatitude(latLong[0]);
                location.setLongitude(latLong[1]);
            }
            return location;
        }
        // No fix yet, but the pending single update may fill the field, so a later call can
        // succeed.
        return null;
    }

    LocationListener mListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }


        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            double[] latLong = GpsCoordinateUtils.calWGS84toGCJ02(location.getLatitude(), location.getLongitude());
            if (latLong != null && latLong.length > 1) {
                location.setLatitude(latLong[0]);
                location.setLongitude(latLong[1]);
            }
            GpsLocalService.this.location = location;
        }
    };
}
