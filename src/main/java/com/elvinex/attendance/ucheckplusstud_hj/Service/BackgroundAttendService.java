/*
 * Keeps two repeating wakeup alarms running while the service is alive. One sends a broadcast to
 * ScanBeaconReceiver every 30 seconds for the Bluetooth scan and attendance check, and the other
 * sends one to RestartReceiver every 10 seconds. onStartCommand registers both alarms and
 * onDestroy cancels both. Each alarm method first cancels any alarm that matches its
 * PendingIntent, so registering again replaces the schedule instead of adding a second one.
 * mIsStarted and mIsRestartStarted record whether each alarm is currently set.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.elvinex.attendance.ucheckplusstud_hj.Util.ULog;

public class BackgroundAttendService extends Service {

    private AlarmManager mScanAlarmManager;
    private AlarmManager mRestartAlarmManager;

    private final long SCAN_REPEAT_TIME = 30000;                        //블루투스 스캔 알람 반복 간격(millis)
    private final long SERVICE_ALIVE_CHECK_TIME = 10000;        //서비스 살아있는지 확인 간격
    /**
     * True from the moment the scan alarm is set until it is cancelled; it stops the alarm from
     * being scheduled a second time.
     */
    private boolean mIsStarted;
    private boolean mIsRestartStarted;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ULog.e("서비스의 onCreate");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ULog.e("서비스의 onStartCommand");
        scanBeaconAlarm(true);          //블루투스 스캔, 출석 인식 알람 등록
        registerRestartAlarm(true);     //서비스 재시작 알람 등록
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // onStartCommand registers both alarms again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanBeaconAlarm(false);
        registerRestartAlarm(false);
        ULog.e("서비스의 onDestroy");
    }
    /*기존 알람 삭제하고 재등록*/
    public void scanBeaconAlarm(boolean isRunning) {
        ULog.e("scanBeaconAlarm 호출됨, 활성상태 : " + isRunning);

        Intent intent = new Intent(this, ScanBeaconReceiver.class);
        intent.setAction("ScanBeaconReceiver.scan");
        // Request code 0 with the same component and action gives a PendingIntent that matches the
        // one from an earlier call, so the cancel below removes the alarm set then.
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        if (mScanAlarmManager != null) {
            mScanAlarmManager.cancel(sender);
        }

        mScanAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (isRunning && !mIsStarted) {
            mIsStarted = true;
            // The first broadcast fires about one second from now on the elapsed-realtime clock
            // and wakes the device; after that it repeats every SCAN_REPEAT_TIME (30000 ms).
            mScanAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, SCAN_REPEAT_TIME, sender);
        } else {
            mScanAlarmManager.cancel(sender);
            mIsStarted = false;
        }
    }

    public void registerRestartAlarm(boolean isOn) {
        ULog.e("registerRestartAlarm 호출됨, 활성상태 : " + isOn);
        Intent intent = new Intent(this, RestartReceiver.class);
        intent.setAction("RestartReceiver.restart");
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        if (mRestartAlarmManager != null) {
            mRestartAlarmManager.cancel(sender);
        }

        mRestartAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (isOn && !mIsRestartStarted) {
            mIsRestartStarted = true;
            // Uses the same scheme as the scan alarm but repeats every SERVICE_ALIVE_CHECK_TIME
            // (10000 ms).
            mRestartAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, SERVICE_ALIVE_CHECK_TIME, sender);
        } else {
            mRestartAlarmManager.cancel(sender);
            mIsRestartStarted = false;
        }
    }
}
