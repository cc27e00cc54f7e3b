/*
 * Startup gate for the student attendance app, with one exception: a launch by an NFC tag is
 * forwarded straight to the NFC attendance screen. On a normal launch, onCreate records whether
 * Bluetooth was on, and each onResume turns Bluetooth on, checks location services and runtime
 * permissions, then calls initProcFinished. initProcFinished starts the background service and
 * either seeds fixed university settings or refreshes the login token over Volley. The token reply
 * is turned into what-codes for mInitHandler, which moves on to fingerprint check, home,
 * registration or a retry dialog. mInitProcStarted and mCheckPermission are shared between the
 * lifecycle callbacks and keep startup and the permission request from running twice.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_hj.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_hj.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_hj.R;
import com.elvinex.attendance.ucheckplusstud_hj.Service.BackgroundAttendService;
import com.elvinex.attendance.ucheckplusstud_hj.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_hj.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_hj.Util.ULog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IntroActivity extends BaseFragmentActivity{

	private LinearLayout mRuntimePermissionLL;
	private RelativeLayout mSplashRL;
	private Button mRuntimePermissionDemandBtn;
	private Context mContext;

	/**
	 * Built in onCreate and reused for each token refresh. It stays null on an NFC launch, which
	 * finishes before reaching that code.
	 */
	protected RequestQueue mRequestQueue;
	/**
	 * 10 second socket timeout with zero retries, so one failed attempt goes straight to the error
	 * listener.
	 */
	protected RetryPolicy mPolicy;

	private final int PERMISSION_REQ_CODE = 1818;
	/**
	 * Set on the first permission result; after that the request button does nothing and later
	 * results are ignored.
	 */
	private boolean mCheckPermission;
	private boolean mInitProcStarted;	// 권한 결과 직후의 onResume에서 시작 처리를 다시 하지 않도록

	protected final int SOCKET_TIMEOUT = 10000;

	private String[] mNeedPermission = new String[] {
			android.Manifest.permission.ACCESS_FINE_LOCATION
			,android.Manifest.permission.READ_EXTERNAL_STORAGE
			,android.Manifest.permission.WRITE_EXTERNAL_STORAGE
			,android.Manifest.permission.READ_PHONE_STATE
			,android.Manifest.permission.CAMERA
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		// Any of the three NFC discovery actions counts as a tag launch; everything else is a
		// normal start.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
				NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
				NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			String nfcMac = CommonUtil.getNfcMAC(getIntent());
			ULog.e("NFC에 의한 실행, MAC : " + nfcMac);

			Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String nfc_tag_hex = CommonUtil.getNfcTag(intent,nfcTag);
			ULog.e("TAG 데이터 : " + nfc_tag_hex);

			 Intent nfc_intent = new Intent(getContext(), NFCAttendanceActivity.class);
			 nfc_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			 nfc_intent.putExtra("NFC_MAC", nfcMac);
			 nfc_intent.putExtra("NFC_TAG", nfc_tag_hex);
			 // Ndef.get returns null for tags without NDEF support, so NFC_TYPE is null for those
			 // tags.
			 nfc_intent.putExtra("NFC_TYPE", Ndef.get(nfcTag) != null ? Ndef.get(nfcTag).getType() : null);

			 // finish() inside onCreate makes Android skip onStart and onResume, so none of the
			 // Bluetooth or permission checks run on this path.
			 startActivity(nfc_intent);
			 finish();
			 return;

		}else{
			ULog.i("통상 실행.");
			setContentView(R.layout.intro);
		}

		say(getResources().getString(R.string.tts_ucheck_start));

		mContext = this;
		disableDrawer();

		mRequestQueue = Volley.newRequestQueue(mContext);
		mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

		mSplashRL = findViewById(R.id.splash_intro_rl);
		mRuntimePermissionLL = findViewById(R.id.runtime_permission_introduce_ll);

		mRuntimePermissionDemandBtn = findViewById(R.id.runtime_permission_introduce_btn);
		mRuntimePermissionDemandBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				demandPermission();
			}
		});

		// Saved before onResume may switch Bluetooth on, so the rejection and close paths can
		// switch it back off only when it was off to begin with.
		if (BluetoothHelper.getInstance().bluetoothIsEnabled()) {
			Setting.getInstance(this).setLastBluetoothState(true);
		} else {
			Setting.getInstance(this).setLastBluetoothState(false);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including after returning from location settings or the permission
		// dialog, so the checks repeat until they pass or the user closes the app.
		if(startBluetoothCheck()){
			ULog.i("블루투스가 켜져 있으면 켠다.");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				ULog.i("6.0버전 이상이므로 GPS 위치권한도 체크");
				checkGPSStatus();
			}else {
				// Below Android 6.0 the listed permissions are granted at install, so no location
				// or permission check is needed.
				initProcFinished();
			}
		} else {
			ULog.e("[오류] 블루투스 체크 실패. 블루투스 체크 실패 안내 팝업 출력");

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.dialog_tag));
			builder.setMessage(getString(R.string.bluetooth_init_failed));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			if(!isFinishing()) {
				builder.show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so the next resume, for example after visiting location settings, can run the
		// startup path again.
		mInitProcStarted = false;
	}

	private void demandPermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// Requests all five permissions at once; only a grant of every one counts as success.
			if(!mCheckPermission) requestPermissions(mNeedPermission, PERMISSION_REQ_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == PERMISSION_REQ_CODE && !mCheckPermission){
			mCheckPermission = true;
			boolean permissionWarn = false;
			// The first denied entry shows a toast, restores Bluetooth to off if it was off at
			// launch, and finishes; the break stops more toasts.
			for(int i = 0;i < grantResults.length;i++){
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
					Toast.makeText(mContext,getString(R.string.reject_permission_error),Toast.LENGTH_LONG).show();
					if(!Setting.getInstance(mContext).getLastBluetoothState()) BluetoothHelper.getInstance().disableBluetoothAdapter();
					permissionWarn = true;
					finish();
					break;
				}
			}
			if(!permissionWarn){
				ULog.i("6.0+ 런타임 요청 권한 상태 허용됨 확인");
				initProcFinished();
			}
		}
	}

	private boolean checkIfAlreadyhavePermission() {

		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return true;
		}else {
			// number of granted permissions
			int result = 0;
			for(int i=0;i<mNeedPermission.length;i++){
				if(ContextCompat.checkSelfPermission(this, mNeedPermission[i]) == PackageManager.PERMISSION_GRANTED) result++;
			}
			// True only when every entry is granted; for example, 4 of 5 granted gives false and
			// leads to the permission panel.
			return (result == mNeedPermission.length);
		}
	}

	private void initProcFinished(){

		// onResume and onRequestPermissionsResult can both reach this method in one resume cycle;
		// this guard lets only the first call act.
		if(mInitProcStarted) return;
		mInitProcStarted = true;
		ULog.i("처리 완료. 홈 화면으로 이동.");
		// Clears the stored Bluetooth MAC address before the background service starts.
		Setting.getInstance(this).setBluetoothMacAddress(null);
		startService(new Intent(this, BackgroundAttendService.class));

		UniversityInformation ui = UniversityInformation.getInstance(this);
		String universityCode = ui.getUniversityCode();
		String universityName = ui.getUniversityName();
		String universityURL = ui.getUniversityUrl();
		// University settings count as present only when code, name and URL are all non-empty; if
		// any one is empty, the else branch rewrites them.
		if (!TextUtils.isEmpty(universityCode) &&
				!TextUtils.isEmpty(universityName) &&
				!TextUtils.isEmpty(universityURL)) {

		if(checkAuth()){
			ULog.i("사용자 정보 존재 확인됨. 토큰 갱신 시도.");
			// The result arrives asynchronously in mInitHandler, which decides where to go next.
			requestRefreshToken(this);
		}else {
			ULog.i("사용자 정보 없음, 학생등록 화면으로 이동.");
			Intent i = new Intent(this, RegistStudActivity.class);
			startActivity(i);
			finish();
		}

	}else{

			// Clears all stored university data, then writes a fixed set of values so later
			// screens find code, name and URLs present.
			ui.clearData();

			ui.setUniversityAccessUrl("http://covcheck.campus.example");
			ui.setUniversityCode("HYEJEON");
			ui.setUniversityName("예시대학교");
			ui.setUniversityEName("EXAMPLE UNIVERSITY");
			ui.setUniversityUrl("http://ucheck.campus.example/sac");
			ui.setFingerprintUseYN("N");
            ui.setUniversityMobileOpenYn("N");
            ui.setUniversityContacts("");
			ui.setHomeUrl("http://ucheck.campus.example");
			ui.setAuthcodeUseYN("N");
			ui.setUseKakaoContactsUrl("http://pf.kakao.com/_example");
			ui.setUseKakaoContactsYN("Y");

			String sNumber = UserInformation.getInstance(getContext()).getsNumber();
			// With a student number already stored, goes straight to the home pad; otherwise the
			// user registers first. No token refresh happens on this path.
			if(!TextUtils.isEmpty(sNumber)) {

				Intent i = new Intent(getContext(), PadActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();

			}else{

				Intent i = new Intent(getContext(), RegistStudActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();

			}

		}

	}

	private void checkGPSStatus(){

		ULog.i("문제 단말 여부 : " + CommonUtil.checkDeviceHasGPSIssue());

		LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Warns only when location is fully off, meaning both GPS and network providers are
		// disabled, and the device is flagged by checkDeviceHasGPSIssue or runs Android 8.0 or
		// newer. For example, Android 9 with both providers off gets the dialog, while an
		// unflagged Android 7 device skips the check.
		if((CommonUtil.checkDeviceHasGPSIssue() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
				(manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false &&
				manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false)){
			openGPSWarningDialog();
		}else{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(checkIfAlreadyhavePermission()) {
					initProcFinished();
				}else{
					// Swaps the splash for the permission explanation; the request starts only
					// when its button is pressed.
					mSplashRL.setVisibility(View.GONE);
					mRuntimePermissionLL.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void openGPSWarningDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_tag));
		builder.setMessage(getString(R.string.turnoff_gps_feature));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Re-runs the same check; if location is still off, the dialog opens again.
				checkGPSStatus();
			}
		});
		builder.setNeutralButton(getString(R.string.pref_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// The dialog closes here; returning from settings triggers onResume, which checks
				// location again.
				startActivity(intent);
			}
		});
		builder.setNegativeButton(getString(R.string.close_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(!Setting.getInstance(mContext).getLastBluetoothState()) BluetoothHelper.getInstance().disableBluetoothAdapter();
				finish();
			}
		});
		if(!isFinishing()) {
			builder.show();
		}
	}

	private boolean startBluetoothCheck(){
		boolean result = true;
		// Returns true when Bluetooth is already on or when the enable call reports success; only
		// a failed enable gives false.
		if(!BluetoothHelper.getInstance().bluetoothIsEnabled()){
			ULog.i("블루투스 상태가 꺼져있어서 켬.");
			if(!BluetoothHelper.getInstance().enableBluetoothAdapter()){
				result = false;
			}
		}
		return result;

	}

	private boolean checkAuth(){
		boolean result = false;
		UserInformation ui = UserInformation.getInstance(this);
		String name = ui.getStudentName();
		String token = ui.getToken();
		String sNumber = ui.getsNumber();
		// A stored login requires name, token and student number all to be non-empty; any one
		// missing sends the user to registration.
		if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(sNumber)) result = true;

		return result;
	}

	private void checkFingerprint(){

		ULog.i("토큰 리프레시에 이어 지문 인증 여부 확인");

		String isUse = UniversityInformation.getInstance(getContext()).getFingerprintUseYN();
		// Only "Y", in any letter case, requires the fingerprint screen; null, empty or any other
		// value goes straight to the home pad.
		if(!TextUtils.isEmpty(isUse) && isUse.equalsIgnoreCase("Y")){
			ULog.e("토큰 지문 인증 필요.");
			mInitHandler.sendEmptyMessage(3);
		}else{
			ULog.e("지문 인증 불필요");
			Intent intent = new Intent(this, PadActivity.class);
			startActivity(intent);
			finish();
		}

	}


	private synchronized void requestRefreshToken(final Context param_context){

		ULog.e("responseRefreshToken 호출됨");
		String universityURL = UniversityInformation.getInstance(param_context).getUniversityUrl();
		// The POST goes to the stored university URL with the refresh path appended.
		String accessPath = universityURL+"/sacApp2/refreshToken.do";

		StringRequest request = new StringRequest(
				Request.Method.POST,
				accessPath,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject root = null;
						try {
							ULog.i("responseRefreshToken 수신");
							if(!TextUtils.isEmpty(response)){
								root = new JSONObject(response);
								// A missing or non-numeric result gives 0, which falls into the
								// case 0 path.
								int result = root.optInt("result");
								JSONObject object = root.optJSONObject("value");
								switch (result){
									case 1:
										// Throws if "value" is missing or not an object; the catch
										// below turns that into the retry dialog (what-code 4).
										String token = object.optString("token");
										String role = object.optString("role");
										String userId = object.optString("user_id");
										String sName = object.optString("user_nm");
										String sNumber = object.optString("user_no");
										String carrierCheck = object.optString("carrier_check");

										UserInformation information = UserInformation.getInstance(mContext);
										information.setToken(token);
										information.setRole(role);
										information.setUserID(userId);
										information.setsNumber(sNumber);
										information.setStudentName(sName);
										information.setCarrierCheck(carrierCheck);

										// Saves the returned identity fields first, then continues
										// to the fingerprint step after a one-second delay.
										mInitHandler.sendEmptyMessageDelayed(1, 1000);
										break;
									case 0:
									case 2:
										// Passes the result code on as the message what-code, with
										// the "value" string as obj.
										mInitHandler.sendMessage(Message.obtain(mInitHandler, result, root.optString("value")));
										break;
									default:
										ULog.e("[오류] 알수없는 결과코드 : "+root.optString("value"));
										mInitHandler.sendMessage(Message.obtain(mInitHandler, 2, "error"));
										break;
								}
							}else{
								// An empty body is treated like a network failure, and code 4
								// opens the ignore, retry or close dialog.
								mInitHandler.sendEmptyMessageDelayed(4, 1000);
							}
						} catch (Exception e) {
							mInitHandler.sendEmptyMessageDelayed(4, 1000);
						}

					}
				},
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						mInitHandler.sendEmptyMessageDelayed(4, 1000);

					}
				}
		) {

			@Override
			protected Map<String, String> getParams(){
				Map<String, String> data = new HashMap<String, String>();
				data.put("token", UserInformation.getInstance(param_context).getToken());
				data.put("is_rooted",( RootUtil.isDeviceRooted() ? "Y" : "N"));
				data.put("locale",CommonUtil.getDeviceLanguage(getContext()));
				ULog.e("리프레시 토큰시 사용하는 토큰 존재 : " + !TextUtils.isEmpty(data.get("token")));
				return data;
			}

		};
		request.setRetryPolicy(mPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * Created during activity construction on the main thread, so its messages run on the UI
	 * thread. It receives every what-code produced by requestRefreshToken and checkFingerprint.
	 */
	private Handler mInitHandler = new Handler(){

		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					checkFingerprint();
					break;
				case 2:
					String m1 = (String)msg.obj;
					if(!TextUtils.isEmpty(m1)){
						// Converts the server's result string into a display message before
						// showing it.
						Toast.makeText(mContext, CommonUtil.getResultMsgResFromResultString(m1, mContext),Toast.LENGTH_SHORT).show();
					}
					finish();
					break;
				case 0:
					String m2 = (String)msg.obj;
					if(!TextUtils.isEmpty(m2)){
						Toast.makeText(mContext, CommonUtil.getResultMsgResFromResultString(m2, mContext),Toast.LENGTH_SHORT).show();
						// Only an invalid token wipes the user data and forces registration;
						// CLEAR_TASK also removes this activity. Any other code 0 message only
						// shows a toast.
						if(m2.equalsIgnoreCase("error.api.tokeninvalid")){
							ULog.i("토큰 무효, 재로그인 필요");
							UserInformation.getInstance(mContext).clearData();
							// Clearing the last update date as well makes the next login start
							// without stored update state.
							Setting.getInstance(mContext).setLastUpdateDate(null);

							Intent i = new Intent(mContext, RegistStudActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
						}
					}
					break;
				case 3:
					Intent fingerprintIntent = new Intent(IntroActivity.this, FingerPrintCheckActivity.class);
					fingerprintIntent.putExtra("NEXT_ACTIVITY_ID", "HOME");
					startActivity(fingerprintIntent);
					finish();
					break;
				case 4:
					say(getString(R.string.error_cont_ignore));
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setCancelable(false);
					builder.setTitle(getString(R.string.dialog_tag));
					builder.setMessage(getString(R.string.error_cont_ignore));
					// Ignore skips the failed refresh and continues with the stored token, then
					// goes to fingerprint or home.
					builder.setPositiveButton(getString(R.string.ignore), (dialog, which) -> {
						say(getString(R.string.ignore));
						checkFingerprint();
					});
					builder.setNeutralButton(getString(R.string.retry_btn), (dialog, which) -> {
						// Retry sends a fresh refresh request, and its outcome comes back through
						// this handler again.
						requestRefreshToken(getContext());
					});
					builder.setNegativeButton(getString(R.string.close), (dialog, which) -> {
						say(getString(R.string.close));
						finish();
					});
					if(!isFinishing()) {
						builder.show();
					}else{
						finish();
					}
					break;
				default:
					// Reached only by unexpected what-codes, which simply close the intro screen.
					finish();
					break;
			}
		}
	};
}
