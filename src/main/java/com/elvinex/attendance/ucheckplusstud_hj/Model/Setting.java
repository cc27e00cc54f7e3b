package com.elvinex.attendance.ucheckplusstud_hj.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * 앱 환경 값(SharedPreferences) 보관 싱글톤
 */
public class Setting {

    private static Setting sInstance;
    private final SharedPreferences mPref;
    private final Context mContext;

    private Setting(Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public static synchronized Setting getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) sInstance = new Setting(context);
        return sInstance;
    }

    public boolean getLastBluetoothState() {
        return mPref.getBoolean("last_bluetooth_state", false);
    }

    public void setLastBluetoothState(boolean isOn) {
        mPref.edit().putBoolean("last_bluetooth_state", isOn).apply();
    }

    public void setBluetoothMacAddress(String address) {
        mPref.edit().putString("bluetooth_mac_address", address).apply();
    }

    public void setLastUpdateDate(String date) {
        mPref.edit().putString("last_update_date", date).apply();
    }

    /** 단말 식별값. 최신 안드로이드는 IMEI를 읽을 수 없어 ANDROID_ID를 사용한다. */
    public String getDeviceIMEI() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
