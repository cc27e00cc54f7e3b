/*
 * Emulates a contactless card over NFC. When a reader sends a command, processCommandApdu compares
 * it byte for byte with a SELECT command built once from a fixed application id, and answers with
 * one of two fixed status byte arrays. The static hex helpers build those arrays when the class
 * loads. onStartCommand moves the service to the foreground with a custom notification that opens
 * IntroActivity when tapped, and toasts tell the user when the service is created and destroyed.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.elvinex.attendance.ucheckplusstud_hj.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_hj.R;
import com.elvinex.attendance.ucheckplusstud_hj.Util.ULog;

import java.util.Arrays;

public class NFCCardService extends HostApduService {
	private static final String SMART_ID_CARD_AID = "D410000005494401";
	private static final String SELECT_APDU_HEADER = "00A40400";
	private static final byte[] SELECT_OK_SW = HexStringToByteArray("9000");
	private static final byte[] UNKNOWN_CMD_SW = HexStringToByteArray("0000");
	/**
	 * Built from the two constants above. For the 16-character id the length byte is 08, so the
	 * command is 4 header bytes plus 1 length byte plus 8 id bytes, 13 bytes in all.
	 */
	private static final byte[] SELECT_APDU = BuildSelectApdu(SMART_ID_CARD_AID);

	private Messenger _handler;

	@Override
	public void onCreate() {
		super.onCreate();
		Toast.makeText(this, getString(R.string.nfc_is_activated), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Toast.makeText(this, getString(R.string.nfc_is_deactivated), Toast.LENGTH_SHORT).show();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ULog.e("Service - onStartCommand");
		// Runs on every start command, so the foreground notification is posted again each time
		// the service is started or restarted.
		startForegroundService();
		// Under START_STICKY the system may restart the service with a null intent, so the intent
		// is checked before use.
		if (intent != null) {
			intent.getExtras();
		}
		return START_STICKY;
	}


	//외부기기가 보내온 메시지 받는 부분
	@Override
	public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
		Toast.makeText(getApplicationContext(), "[debug] NFC 리더기 응답함! : \n\ncommand APDU : " + commandApdu + " extra data : " + String.valueOf(extras), Toast.LENGTH_SHORT).show();
		// Only an exact match of the whole command, length included, counts as the select; any
		// other command gets UNKNOWN_CMD_SW.
		if (Arrays.equals(SELECT_APDU, commandApdu)) {
			ULog.d("외부로부터 APDU 명령을 받았다. : " + new String(commandApdu) + " bundle : " + String.valueOf(extras));
			return SELECT_OK_SW;
		} else {
			ULog.d("외부로부터 알 수 없는 명령을 받았다. : " + new String(commandApdu) + " bundle : " + String.valueOf(extras));
			return UNKNOWN_CMD_SW;
		}
	}

	@Override
	public void onDeactivated(int reason) {
		Toast.makeText(getApplicationContext(), "[debug] 리더기와의 연결이 끊어졌습니다 : reason : " + reason, Toast.LENGTH_SHORT).show();
		ULog.i("Deactivated: " + reason);
	}

	public static byte[] BuildSelectApdu(String aid) {
		// The length byte is the id's byte count written as two hex digits, so the id needs an
		// even number of characters; an odd id makes the whole string odd and HexStringToByteArray
		// throws.
		return HexStringToByteArray(SELECT_APDU_HEADER + String.format("%02X", aid.length() / 2) + aid);
	}

	public static byte[] HexStringToByteArray(String s) throws IllegalArgumentException {
		int len = s.length();
		if (len % 2 == 1) {
			throw new IllegalArgumentException("Hex string must have even number of characters");
		}
		byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters
		// Each pair of characters becomes one byte: the high nibble shifted left 4 plus the low
		// nibble. For example, "A4" gives (10 << 4) + 4 = 164, stored as byte -92. Characters that
		// are not hex digits are not rejected, because Character.digit returns -1 for them.
		for (int i = 0; i < len; i += 2) {
			// Convert each character into a integer (base-16), then bit-shift into place
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	//포그라운드 서비스 기능
	private void startForegroundService(){
		Intent notificationIntent = new Intent(this, IntroActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		RemoteViews customView = new RemoteViews(getPackageName(), R.layout.nfc_card_service_notify);
		NotificationCompat.Builder builder;
		// Notification channels exist only from Android O on. Creating a channel whose id already
		// exists keeps the existing channel, so repeating this on every start adds no duplicate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channel_id = getString(R.string.channel_id); // getString으로 가져옴
			String channel_name = getString(R.string.channel_name);
			NotificationChannel channel =
				new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
			builder = new NotificationCompat.Builder(this, channel_id);
		}
		else
			builder = new NotificationCompat.Builder(this);
		// The custom RemoteViews layout replaces the standard notification content, and tapping it
		// fires pendingIntent to open IntroActivity. The notification is then posted with id 1203
		// through startForeground, which keeps the service in the foreground.
		builder.setSmallIcon(R.drawable.ic_setting_menu_icon_white)
			.setContent(customView)
			.setContentIntent(pendingIntent);

		// id값은
		// 정의해야하는 각 알림의 고유한 int값
		// 식별자 역할
		startForeground(1203, builder.build());
	}

}
