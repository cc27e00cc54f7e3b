package com.elvinex.attendance.ucheckplusstud_hj.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 서비스 생존 확인 알람을 받으면 BackgroundAttendService를 다시 시작한다.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("RestartReceiver.restart".equals(intent.getAction())) {
            context.startService(new Intent(context, BackgroundAttendService.class));
        }
    }
}
