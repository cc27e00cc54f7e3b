/*
 * Acts only on the RestartReceiver.restart action. It starts BackgroundAttendService unless
 * ActivityManager already lists it, found by matching the service's fully qualified class name
 * against each running service's component class name.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 서비스 생존 확인 알람을 받으면, BackgroundAttendService가 실행 중이 아닐 때만 다시 시작한다.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checking the action first ignores unrelated broadcasts, and the running check keeps a
        // live instance from being started again.
        if ("RestartReceiver.restart".equals(intent.getAction()) && !isServiceRunning(context)) {
            context.startService(new Intent(context, BackgroundAttendService.class));
        }
    }

    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BackgroundAttendService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
