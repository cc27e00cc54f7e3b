/*
 * Tests the background parts: BackgroundAttendService's two repeating alarms, the receivers they
 * trigger, and NFCCardService. Alarms are fired through ShadowAlarmManager by matching the action
 * of each alarm's saved intent, then the looper is idled so the broadcast is handled. The found
 * beacon address is read straight from the setting preferences file, and ActivityManager's
 * running-service list is set by hand to steer RestartReceiver.
 */
package com.elvinex.attendance.ucheckplusstud_hj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;

import com.elvinex.attendance.ucheckplusstud_hj.Service.BackgroundAttendService;
import com.elvinex.attendance.ucheckplusstud_hj.Service.NFCCardService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

public class BackgroundServicesTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns null when the key was never written, which separates "nothing stored" from any
     * stored value.
     */
    private static String storedBeaconAddress(Context context) {
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("bluetooth_mac_address", null);
    }

    private void fireAlarm(String action) {
        // Fires every scheduled alarm whose PendingIntent carries the given action, then idles so
        // the receiver runs.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarms().fireAlarm(alarm);
        }
        idle();
    }

    @Test
    public void serviceRegistersBothRepeatingAlarmsAndCancelsThemOnDestroy() {
        // create followed by startCommand with flags 0 and start ID 1, as the system would start
        // the service.
        ServiceController<BackgroundAttendService> service = Robolectric.buildService(BackgroundAttendService.class).create().startCommand(0, 1);
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        long scan = 0, restart = 0;
        for (ScheduledAlarm alarm : scheduled) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if ("ScanBeaconReceiver.scan".equals(action)) scan = alarm.interval;
            if ("RestartReceiver.restart".equals(action)) restart = alarm.interval;
        }
        // Repeat intervals in milliseconds: scan every 30 seconds, restart check every 10 seconds.
        assertEquals(30000, scan);
        assertEquals(10000, restart);
        service.destroy();
        // Destroying the service must cancel both alarms.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void scanAlarmScansAndStoresTheFoundAddress() {
        enableBluetooth();
        Robolectric.buildService(BackgroundAttendService.class).create().startCommand(0, 1);
        fireAlarm("ScanBeaconReceiver.scan");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Takes the callback the receiver registered with the LE scanner and feeds it one result
        // by hand, since no real device reports.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice("00:11:22:AA:BB:CC"), null, -60, 0));
        assertEquals("00:11:22:AA:BB:CC", storedBeaconAddress(app));
    }

    @Test
    public void scanWithBluetoothOffDoesNothing() {
        // With Bluetooth off, the receiver returns before scanning, so the key stays absent and
        // reads as null.
        BluetoothAdapter.getDefaultAdapter().disable();
        // setPackage makes the broadcast explicit to this app's receivers.
        app.sendBroadcast(new Intent("ScanBeaconReceiver.scan").setPackage(app.getPackageName()));
        idle();
        assertNull(storedBeaconAddress(app));
    }

    @Test
    public void restartAlarmLeavesARunningServiceAloneAndStartsAStoppedOne() {
        ServiceController<BackgroundAttendService> service = Robolectric.buildService(BackgroundAttendService.class).create().startCommand(0, 1);
        // Listing the service by component makes RestartReceiver's class-name check see it as
        // running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackgroundAttendService.class);
        ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setServices(Collections.singletonList(running));
        // Three restart alarms fire while the service is listed; any start that does happen goes
        // to the same controller with a new start ID.
        for (int startId = 2; startId < 5; startId++) {
            fireAlarm("RestartReceiver.restart");
            Intent started = shadowOf(app).getNextStartedService();
            // Android hands a start of a running service to that same instance.
            if (started != null) service.withIntent(started).startCommand(0, startId);
        }
        // Still exactly two alarms, so repeated restart checks leave the schedule unchanged.
        assertEquals(2, alarms().getScheduledAlarms().size());

        // With an empty running list, the next restart alarm must start the service.
        activityManager.setServices(Collections.emptyList());
        fireAlarm("RestartReceiver.restart");
        assertEquals(BackgroundAttendService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void nfcCardAnswersOnlyTheExactSelectAndPostsItsNotification() {
        // Exactly one HostApduService must be declared for this package.
        assertEquals(1, app.getPackageManager().queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).size());
        NFCCardService card = Robolectric.buildService(NFCCardService.class).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.nfc_is_activated), ShadowToast.getTextOfLatestToast());
        // The foreground notification uses the channel_id resource and the ID 1203.
        assertEquals(app.getString(R.string.channel_id), shadowOf(card).getLastForegroundNotification().getChannelId());
        assertEquals(1203, shadowOf(card).getLastForegroundNotificationId());

        byte[] select = NFCCardService.BuildSelectApdu("D410000005494401");
        // Only the exact select built from the expected identifier gets 90 00; the other two
        // commands get 00 00.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, card.processCommandApdu(select, null));
        byte[] longer = NFCCardService.HexStringToByteArray("00A4040008D41000000549440100");
        assertArrayEquals(new byte[] {0x00, 0x00}, card.processCommandApdu(longer, null));
        assertArrayEquals(new byte[] {0x00, 0x00}, card.processCommandApdu(NFCCardService.BuildSelectApdu("D410000005494402"), null));
    }
}
