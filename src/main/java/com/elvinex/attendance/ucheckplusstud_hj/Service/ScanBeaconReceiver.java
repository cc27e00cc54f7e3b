/*
 * On the ScanBeaconReceiver.scan action, starts a Bluetooth LE scan and saves the address of the
 * first device reported, through Setting. The scan ends on that first result or after SCAN_PERIOD,
 * whichever comes first. onReceive itself returns right away and leaves the scan running.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elvinex.attendance.ucheckplusstud_hj.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_hj.Util.ULog;

/**
 * 스캔 알람을 받으면 블루투스 LE 스캔을 하고, 찾은 기기 주소를 저장한다.
 */
public class ScanBeaconReceiver extends BroadcastReceiver {

    /**
     * Delay in milliseconds before the forced stop, as postDelayed takes it: ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"ScanBeaconReceiver.scan".equals(intent.getAction())) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, nothing is scanned and nothing is stored.
        if (adapter == null || !adapter.isEnabled()) return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;

        Context appContext = context.getApplicationContext();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ULog.i("비콘 발견 : " + result.getDevice().getAddress());
                Setting.getInstance(appContext).setBluetoothMacAddress(result.getDevice().getAddress());
                // Stopping after the first result keeps later results from overwriting the saved
                // address.
                scanner.stopScan(this);
            }
        };
        scanner.startScan(callback);
        // The delayed stop covers the case where no device is ever found.
        new Handler(Looper.getMainLooper()).postDelayed(() -> scanner.stopScan(callback), SCAN_PERIOD);
    }
}
