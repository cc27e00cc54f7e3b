package com.elvinex.attendance.ucheckplusstud_hj.Bluetooth;

import android.bluetooth.BluetoothAdapter;

/**
 * 기본 블루투스 어댑터 상태 제어 싱글톤
 */
public class BluetoothHelper {

    private static BluetoothHelper sInstance;

    public static synchronized BluetoothHelper getInstance() {
        if (sInstance == null) sInstance = new BluetoothHelper();
        return sInstance;
    }

    public boolean bluetoothIsEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** 어댑터가 없으면 false */
    public boolean enableBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && (adapter.isEnabled() || adapter.enable());
    }

    public void disableBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.disable();
    }
}
