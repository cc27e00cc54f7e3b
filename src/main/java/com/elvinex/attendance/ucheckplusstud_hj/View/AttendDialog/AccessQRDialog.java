/*
 * Shows a dialog that records a building check-in from a QR code, with an optional fingerprint
 * check first. When the constructor gets a non-empty QR string, the dialog posts the check-in to
 * the university access server right away. Otherwise it shows an input scene, and the confirm
 * button posts a delayed message to mDelayHandler. That handler either runs doFingerprintCheck,
 * whose success callback is onAuthenticated, or goes straight to startQRScan, which notifies the
 * OnQREventListener and dismisses the dialog. Server responses go to
 * completeAccessRecordProcessing or setPopupData, which switch the layout to the result scene. The
 * posted user data comes from the static TARGET_ACCESS_ITEM, which the constructor sets.
 */
package com.elvinex.attendance.ucheckplusstud_hj.View.AttendDialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.SurveyActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Fragment.FingerprintUiHelper;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_hj.R;
import com.elvinex.attendance.ucheckplusstud_hj.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_hj.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_hj.VO_Access.AccessUserInfoItem;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 *
 * QR 일련번호 입력 다이얼로그 클래스
 */
public class AccessQRDialog extends BaseRequestableDialog implements FingerprintUiHelper.Callback{


    /**
     * Input scene with the animated QR image and the confirm and cancel buttons. init hides it
     * when QR data was passed in and onAuthenticated shows it again.
     */
    private LinearLayout mQRContentsContainerLL;
    /**
     * Progress area that stays visible while the check-in request for passed-in QR data is
     * pending.
     */
    private LinearLayout mQRProgressLL;
    /**
     * Bound to the same view id as mProgressSceneLL in init, so both fields show or hide one
     * layout.
     */
    private LinearLayout mQRTotalContainerLL;

    private Button mInputQRCancelBtn;
    private Button mInputQRConfirmBtn;

    /**
     * Result text that setPopupData fills with a timestamp line, a blank line and the message.
     */
    private TextView mAttendResultMsgTv;

    private ImageView mResultIconIv;
    private ImageView mQRAnimeIv;
    private Button mResultCloseBtn;
    /**
     * Notified by startQRScan. It may stay null, in which case confirming only dismisses the
     * dialog.
     */
    private OnQREventListener mOnQREventListener;

    private LinearLayout mProgressSceneLL;
    private LinearLayout mAttendResultSceneLL;
    private Context mContext;
    /**
     * A null or empty value selects the manual scan flow, and any other value triggers an
     * immediate request. getParams also sends it as qr_code.
     */
    private String mQRData;

    /**
     * Static, so every instance shares the value from the most recent constructor call, and
     * getParams reads it when the request body is built.
     */
    public static AccessUserInfoItem TARGET_ACCESS_ITEM;


    /**
     *QR 스캔 팝업을 위한 이벤트 리스너 인터페이스
     */
    public interface OnQREventListener {
        /**
         * QR 리딩 시작 클릭 이벤트
         */
        void onClickQRStart();
    }

    /**
     * QR 팝업 클래스의 이벤트 리스너 설정
     *
     * @param onQREventListener QR 이벤트 리스너 구현체
     */
    public void setOnQREventListener(OnQREventListener onQREventListener) {
        // Replaces any earlier listener. It must be set before the confirm flow reaches
        // startQRScan, or no scan is started.
        mOnQREventListener= onQREventListener;
    }


    /**
     * 접속 기록 만들기(QR)
     * @param context   Context 구현체
     * @param qrData    QR code String
     * @param targetData 저장할 데이터
     */
    public AccessQRDialog(Context context, String qrData, AccessUserInfoItem targetData) {
        // The base constructor creates the Volley queue and retry policy that requestAccessRecord
        // relies on.
        super(context);

        // 다이얼로그 설정
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Assigned before init, because init may queue the check-in request whose parameters read
        // this field.
        TARGET_ACCESS_ITEM =targetData;

        mContext = context;
        mQRData = qrData;
        // Runs last so that mContext and mQRData are already set when init chooses the starting
        // scene.
        init();
    }


    /**
     * Inflates the layout and binds every view field. With QR data it shows the progress area and
     * posts the check-in. Without QR data it wires the confirm and cancel buttons and plays the QR
     * animation. In both cases the close button dismisses the dialog.
     */
    private void init() {
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.access_qr_dialog, null);

        mAttendResultMsgTv = contentView.findViewById(R.id.attendance_check_dialog_result_message_tv);

        mProgressSceneLL = contentView.findViewById(R.id.attendance_check_dialog_process_ll);
        mAttendResultSceneLL = contentView.findViewById(R.id.attendance_check_dialog_result_ll);

        mQRContentsContainerLL = contentView.findViewById(R.id.attendance_check_qr_inner_input_ll);
        mQRProgressLL = contentView.findViewById(R.id.attendance_check_qr_inner_progress_ll);

        mQRTotalContainerLL = contentView.findViewById(R.id.attendance_check_dialog_process_ll);

        mResultIconIv = contentView.findViewById(R.id.attendance_check_dialog_result_iv);

        mQRAnimeIv = contentView.findViewById(R.id.attendance_check_qr_anime_iv);


        mInputQRCancelBtn = contentView.findViewById(R.id.attendance_check_qr_input_cancel_btn);
        mInputQRConfirmBtn = contentView.findViewById(R.id.attendance_check_qr_input_ok_btn);

        mResultCloseBtn = contentView.findViewById(R.id.attendance_check_dialog_close_btn);

        // The fingerprint views are bound here, but only doFingerprintCheck makes that scene
        // visible.
        mFingerprintSceneLL = contentView.findViewById(R.id.fingerprint_check_dialog_process_ll);
        mFingerprintStateIv = contentView.findViewById(R.id.fingerprint_icon_attend_iv);
        mFingerprintStateTv = contentView.findViewById(R.id.fingerprint_text_attend_tv);
        setContentView(contentView);

        //url로 넘어서 호출되었는지 파라미터에 따라 다르게 처리
        if(!TextUtils.isEmpty(mQRData)){
            mQRTotalContainerLL.setVisibility(View.VISIBLE);
            mQRContentsContainerLL.setVisibility(View.GONE);
            mAttendResultSceneLL.setVisibility(View.GONE);
            mFingerprintSceneLL.setVisibility(View.GONE);
            mQRProgressLL.setVisibility(View.VISIBLE);

            // The endpoint is the access base URL from UniversityInformation with /api/checkin
            // appended.
            String url = UniversityInformation.getInstance(getContext()).getUniversityAccessUrl() + "/api/checkin";
            requestAccessRecord(url, mQRData);

        }
        else {
            // Confirm sends message 0 after 500 ms, and mDelayHandler handles it. Each tap inside
            // that window queues another message.
            mInputQRConfirmBtn.setOnClickListener(view -> mDelayHandler.sendEmptyMessageDelayed(0, 500));
            mInputQRCancelBtn.setOnClickListener(view -> dismiss());


            // A Glide target that can play the animated drawable qr_anime in mQRAnimeIv.
            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(mQRAnimeIv);

            Glide.with(getContext()).load(R.drawable.qr_anime).into(imageViewTarget);

        }
        // Default close action. On a failed result, completeAccessRecordProcessing sets an
        // equivalent listener again.
        mResultCloseBtn.setOnClickListener(view -> dismiss());
    }



    /**
     * Called by FingerprintUiHelper on success, and called directly by doFingerprintCheck when the
     * device lacks fingerprint support. It reveals the input scene and then hands off to
     * startQRScan, which dismisses the dialog.
     */
    @Override
    public void onAuthenticated() {
        mQRTotalContainerLL.setVisibility(View.VISIBLE);
        mQRContentsContainerLL.setVisibility(View.VISIBLE);
        mAttendResultSceneLL.setVisibility(View.GONE);
        mFingerprintSceneLL.setVisibility(View.GONE);
        mQRProgressLL.setVisibility(View.GONE);
        startQRScan();
    }

    /**
     * Only logs the failure. The scene does not change and the dialog stays open.
     */
    @Override
    public void onError() {
        ULog.e("지문 인식 실패2.");
    }

    /**
     * 지문 다이얼로그 화면에 대한 객체 정의
     */
    private FingerprintUiHelper mFingerprintUiHelper;

    /**
     * Alias that initFingerprint regenerates with enrollment invalidation, and that
     * doFingerprintCheck passes to initCipher.
     */
    static final String DEFAULT_KEY_NAME = "default_key";
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    /**
     * Wraps mDefaultCipher and is handed to FingerprintUiHelper.startListening.
     */
    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintManager mFingerprintManager;
    private Cipher mDefaultCipher;
    /**
     * Alias that initFingerprint generates with invalidatedByEnrollment set to false.
     */
    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";

    private LinearLayout mFingerprintSceneLL;
    private ImageView mFingerprintStateIv;
    private TextView mFingerprintStateTv;

    /**
     * Set on the first key-store failure in initCipher, so the delete-and-retry path runs at most
     * once per dialog instance. Nothing resets it.
     */
    private boolean mRetryCipher;

    /**
     * Obtains the AndroidKeyStore, an AES key generator and an AES/CBC/PKCS7 cipher, and rethrows
     * any missing provider as a RuntimeException. It then requires a secure lock screen and
     * enrolled fingerprints. If either is missing, it shows a non-cancelable alert whose button
     * opens security settings and dismisses this dialog, and it returns before creating any key.
     */
    private void initFingerprint() {
        ULog.e("fingerprint 초기화 개시");
        try {

            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            mDefaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        KeyguardManager keyguardManager = mContext.getSystemService(KeyguardManager.class);

        FingerprintManager fingerprintManager = mContext.getSystemService(FingerprintManager.class);
        // Keys that require user authentication can only be generated when the device has a secure
        // lock screen.
        if (!keyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a fingerprint or lock screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_not_locked));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mContext.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    dismiss();
                }

            });

            builder.show();
            return;
        }
        try {
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                // This happens when no fingerprints are registered.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                builder.setCancelable(false);
                builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        dismiss();
                    }

                });

                builder.show();
                return;
            }


        } catch (SecurityException ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_permission_rejected));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }

            });

            builder.show();
        }

        // Generates fresh keys under both aliases on every call.
        createKey(DEFAULT_KEY_NAME, true);
        createKey(KEY_NAME_NOT_INVALIDATED, false);
        ULog.e("fingerprint 초기화 완료");
    }

    /**
     * Loads the key store and generates an AES/CBC/PKCS7 key under keyName, requiring user
     * authentication for each use. On API 24 and above, invalidatedByEnrollment decides whether
     * enrolling a new fingerprint makes the key unusable. Checked key-store errors are rethrown
     * unchecked.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void createKey(String keyName, boolean invalidatedByEnrollment) {

        try {
            // Loading with null initialises the AndroidKeyStore instance. This is required before
            // any key operation.
            mKeyStore.load(null);

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);


            // This is a workaround to avoid crashes on devices whose API level is < 24
            // because KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
            // visible on API level +24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);

            }
            mKeyGenerator.init(builder.build());

            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }



    /**
     * Puts the cipher into encrypt mode with the key stored under keyName, generating a key
     * without user authentication if none exists. It returns false only when the key was
     * permanently invalidated. Other key errors first delete the alias and retry once, then fall
     * back to a newly generated key; if that fallback fails, a toast is shown and true is still
     * returned.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        SecretKey secretKey = null;
        try {
            mKeyStore.load(null);

            SecretKey storedKey = (SecretKey) mKeyStore.getKey(keyName, null);
            // No stored key: a key without user authentication is generated under the same alias.
            // Generation errors are only logged, which leaves storedKey null for cipher.init.
            if (storedKey == null) {
                try {
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(false)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);


                    // This is a workaround to avoid crashes on devices whose API level is < 24
                    // because KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
                    // visible on API level +24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setInvalidatedByBiometricEnrollment(false);

                    }
                    mKeyGenerator.init(builder.build());

                    storedKey = mKeyGenerator.generateKey();
                }catch(Exception ex){
                    ULog.e("failed to make secret key : " + ex.getMessage());
                }
            }

            // The key exists to decrypt or encrypt data.
            cipher.init(Cipher.ENCRYPT_MODE, storedKey);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (KeyStoreException | InvalidKeyException | UnrecoverableKeyException e) {

            try {
                // On the first failure the alias is deleted and the method recurses. The recursive
                // call finds no key and takes the generate branch above. Later failures skip
                // straight to the fallback below.
                if(!mRetryCipher) {
                    mRetryCipher = true;
                    mKeyStore.deleteEntry(keyName);

                    return initCipher(cipher, keyName);
                }

                try {
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(false)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);


                    // This is a workaround to avoid crashes on devices whose API level is < 24
                    // because KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
                    // visible on API level +24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setInvalidatedByBiometricEnrollment(false);

                    }
                    mKeyGenerator.init(builder.build());

                    secretKey = mKeyGenerator.generateKey();
                }catch(Exception ex){
                    ULog.e("failed to make secret key : " + e.getMessage());
                }

                // The key exists to decrypt or encrypt data.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                return true;
            }catch (KeyStoreException | InvalidKeyException keyStoreException){
                Toast.makeText(getContext(), keyStoreException.getMessage(),Toast.LENGTH_LONG).show();
                return true;
            }
        }
    }

    /**
     * Stores the object that doFingerprintCheck later passes to startListening.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject){
        mCryptoObject = cryptoObject;
    }

    /**
     * The listener starts the actual scan. The dialog is dismissed whether or not a listener was
     * set.
     */
    private void startQRScan() {
        if (mOnQREventListener != null)
            mOnQREventListener.onClickQRStart();

        dismiss();
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the dialog, and handleMessage runs there.
     */
    final Handler mDelayHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //지문 체크
            String needFingerPrintYn = UniversityInformation.getInstance(getContext()).getFingerprintUseYN();

            ULog.e("needFingerPrintYn : " + needFingerPrintYn);

            // Only a case-insensitive "Y" from the university settings triggers the fingerprint
            // check. Null, empty or any other value shows the input scene and goes straight to the
            // scan.
            if(!TextUtils.isEmpty(needFingerPrintYn) && needFingerPrintYn.equalsIgnoreCase("Y")) {
                ULog.e("지문 인증 필요.");
                doFingerprintCheck();
            }else{
                ULog.e("지문 인증 여부 정보가 없거나 지문 인증을 하지 않도록 설정되어 있음.");
                mQRTotalContainerLL.setVisibility(View.VISIBLE);
                mQRContentsContainerLL.setVisibility(View.VISIBLE);
                mFingerprintSceneLL.setVisibility(View.GONE);
                mQRProgressLL.setVisibility(View.GONE);
                startQRScan();
            }

        }
    };

    /**
     * Calls onAuthenticated directly when the API level is below 23, the service lookup throws, or
     * no sensor is detected. It returns after a toast when the permission is missing. It shows an
     * alert that dismisses the dialog when no fingerprint is enrolled. Otherwise it shows the
     * fingerprint scene, prepares the keys and cipher, and starts listening.
     */
    private void doFingerprintCheck(){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            onAuthenticated();
            return;
        }
        if(mContext.checkSelfPermission(android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(),"No Fingerprint Permission", Toast.LENGTH_SHORT).show();
            return;
        }
        try{
            mFingerprintManager = mContext.getSystemService(FingerprintManager.class);
        }catch(Exception ex){
            Toast.makeText(getContext(),"No Fingerprint Hardware", Toast.LENGTH_SHORT).show();
            onAuthenticated();
        }

        if(mFingerprintManager==null||!mFingerprintManager.isHardwareDetected()){
            onAuthenticated();
            return;
        }

        if (!mFingerprintManager.hasEnrolledFingerprints()) {
            // This happens when no fingerprints are registered.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_not_registration));
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }

            });

            builder.show();
            return;
        }
        mFingerprintSceneLL.setVisibility(View.VISIBLE);
        mAttendResultSceneLL.setVisibility(View.GONE);
        mQRContentsContainerLL.setVisibility(View.GONE);
        mQRProgressLL.setVisibility(View.GONE);
        mQRTotalContainerLL.setVisibility(View.GONE);
        // The order matters: initFingerprint creates mKeyStore, mKeyGenerator and mDefaultCipher,
        // which initCipher and the CryptoObject then use.
        initFingerprint();
        initCipher(mDefaultCipher, DEFAULT_KEY_NAME);
        setCryptoObject(new FingerprintManager.CryptoObject(mDefaultCipher));

        // The helper reports results back through this dialog's Callback methods, onAuthenticated
        // and onError. It also updates the fingerprint icon and text views.
        mFingerprintUiHelper = new FingerprintUiHelper(mFingerprintManager, mFingerprintStateIv, mFingerprintStateTv, this);
        ULog.e("지문 센서 사용 가능, 리스닝 개시");

        if (mDefaultCipher != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Exceptions thrown while starting the sensor are only logged. The fingerprint
                    // scene stays visible.
                    mFingerprintUiHelper.startListening(mCryptoObject);
                }
            }catch(Exception ex){
              ULog.e("fingerprint exception : " + ex.getMessage());
            }
        }
    }

    /**
     * Stops fingerprint listening when a dismiss listener is registered, then registers that
     * listener with Dialog. onStop stops listening again.
     */
    public void setOnDismissListener(OnDismissListener listener){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(mFingerprintUiHelper!=null)
                    mFingerprintUiHelper.stopListening();
            }
        }catch(Exception ex){
            ULog.e("fingerprint exception : " + ex.getMessage());
        }
        super.setOnDismissListener(listener);
    }

    @Override
    protected void onStop() {
        // The base onStop also stops this dialog's request queue.
        super.onStop();
        if (mFingerprintUiHelper != null) mFingerprintUiHelper.stopListening();
    }

    /**
     * 출석 처리 최종 완료 처리
     *
     * @param result 출석 결과
     * @param reason 출석 실패 사유
     */
    private void completeAccessRecordProcessing(int result, String reason){
        // Switches to the result scene. For result 1, reason holds the server's value JSON, which
        // is parsed to launch the survey. The success popup is filled afterwards, even when
        // parsing fails. Any other result shows the failure text plus a message translated from
        // reason.
        mFingerprintSceneLL.setVisibility(View.GONE);
        mQRProgressLL.setVisibility(View.GONE);
        mQRContentsContainerLL.setVisibility(View.GONE);
        mAttendResultSceneLL.setVisibility(View.VISIBLE);
        mProgressSceneLL.setVisibility(View.GONE);

        if(result==1) {
            try {
                //출석처리 성공 후 설문으로 넘어가야 하는데 서버로부터 받은 데이터로 출석 데이터를 생성해줘야 함.
                JSONObject resultObj = new JSONObject(reason);

                //우선 설문연동이 되었다. 가정하고 처리
                ULog.e("move to survey activity");

                Intent surveyIntent = new Intent(getContext(), SurveyActivity.class);

                //출석데이터를 임의로 만들어줘야 함. 출석 데이터가 없으면 그 때 부터 바로 설문 화면을 로딩함
                surveyIntent.putExtra("IS_FORCE_RESULT", true);
                // optString returns an empty string for a missing key, so SurveyActivity receives
                // empty extras rather than null.
                surveyIntent.putExtra("FORCE_LOCATION", resultObj.optString("last_building"));

                surveyIntent.putExtra("FORCE_DATE", resultObj.optString("last_check_time"));

                // CLEAR_TASK combined with NEW_TASK removes the task's existing activities, so the
                // survey becomes the root activity.
                surveyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                getContext().startActivity(surveyIntent);
                dismiss();
            }catch(Exception ex){
                ULog.e("failed to parse json : " + ex.getMessage());
            }


            setPopupData(R.drawable.check_green, mContext.getString(R.string.access_result_ok));

        }else {
            // reason is a result code here, and CommonUtil turns it into display text.
            setPopupData(R.drawable.x_red, mContext.getString(R.string.access_result_failed) + " " + CommonUtil.getResultMsgResFromResultString(reason, getContext()));
            mResultCloseBtn.setOnClickListener(view -> {
                dismiss();
            });
        }
    }



    /**
     * 접속 기록 업데이트
     *
     * @param url 요청 URL
     * @param qrCode QR 코드 문자열
     */
    private void requestAccessRecord(String url, String qrCode){

        // Posts form parameters, and the integer result in the response JSON picks the outcome. A
        // result of 1 passes the value field on as success. Any other result with a result_msg_cd
        // shows that message, and without one it is treated as a failure. An empty response body
        // changes nothing on screen. Parse errors become a failure with an empty reason.
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject responseObj = new JSONObject(response);
                    int result = responseObj.getInt("result");
                    String resultMsg = responseObj.optString("result_msg_cd");

                    //정상결과 및 다른 전송결과에 대한 처리
                    switch (result) {
                        case 0:
                        default:

                            //에러처리
                            if (!TextUtils.isEmpty(resultMsg)) {
                                //만일 기존 유저가 이미 존재하고 재 로그인(재발급)하여 토큰값이 일치하지 않는 경우로 판단하는 경우 토큰값을 아예 지우고 재 로그인 요청.
                                //메시지 있는 경우 결과 값 보여주면서 정상 처리되지 않음을 표시
                                //로그인한 기기와 동일한 기기에서만 접근이 가능합니다.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(resultMsg)||"error.api.incorrect_phone".equalsIgnoreCase(resultMsg)) {
                                    dismiss();
                                    Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(resultMsg, getContext()), Toast.LENGTH_SHORT).show();
                                    UserInformation.getInstance(getContext()).clearData();
                                    Intent gotoRegistIntent = new Intent(getContext(), RegistStudActivity.class);
                                    gotoRegistIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    getContext().startActivity(gotoRegistIntent);
                                    ((Activity)mContext).finish();
                                } else {
                                    setPopupData(R.drawable.x_red, CommonUtil.getResultMsgResFromResultString(resultMsg, getContext()));
                                }
                            } else {
                                // resultMsg is empty on this path, so the failure message gets its
                                // text from an empty code.
                                completeAccessRecordProcessing(result, resultMsg);
                            }
                            break;
                        case 1:
                            completeAccessRecordProcessing(result, responseObj.optString("value"));
                            break;
                    }
                }


            } catch (Exception ex) {
                completeAccessRecordProcessing(0, "");
            }
        }, error -> {
            ULog.e("error : " + error.getMessage());
            // Network errors only fill the result popup, and the close button keeps its dismiss
            // action.
            setPopupData(R.drawable.x_red, CommonUtil.getResultMsgResFromResultString(mContext.getString(R.string.network_error), getContext()));
        }) {
            @Override
            protected Map<String, String> getParams() {

                // Volley calls this when it builds the body, so the static item's fields are read
                // at send time. user_type is always "S".
                Map<String, String> params =new HashMap<String,String>();
                params.put("user_name", TARGET_ACCESS_ITEM.user_nm);
                params.put("user_key", TARGET_ACCESS_ITEM.user_cd);
                params.put("user_dept_name", TARGET_ACCESS_ITEM.dept_nm);
                params.put("user_type", "S");
                params.put("user_phone", TARGET_ACCESS_ITEM.user_phone_number);
                params.put("qr_code", mQRData);
                params.put("user_temp_yn", TARGET_ACCESS_ITEM.temperature_yn);
                params.put("visit_purpose", TARGET_ACCESS_ITEM.visit_purpose);
                params.put("visit_place", TARGET_ACCESS_ITEM.visit_place);
                params.put("out_yn", TARGET_ACCESS_ITEM.chulguk_yn);
                params.put("corona_yn", TARGET_ACCESS_ITEM.corona_symptoms_yn);
                return params;
            }
        };

        // Uses the base policy: a 10-second initial timeout with one retry.
        request.setRetryPolicy(getRequestPolicy());

        getRequestQueue().add(request);
    }

    /**
     * Hides the progress area and shows the result scene. The message is prefixed by the current
     * time in yyyy-MM-dd HH:mm:ss format and a blank line.
     */
    private void setPopupData(int iconRes, String message){
        //가져온 데이터를 셋팅
        mProgressSceneLL.setVisibility(View.GONE);
        mAttendResultSceneLL.setVisibility(View.VISIBLE);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mResultIconIv.setImageResource(iconRes);
        mAttendResultMsgTv.setText(formatter.format(new Date()) + "\n\n" + message);
    }

}
