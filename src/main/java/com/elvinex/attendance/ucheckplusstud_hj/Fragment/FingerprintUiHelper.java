package com.elvinex.attendance.ucheckplusstud_hj.Fragment;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_hj.R;

/**
 * 지문 센서를 듣고 진행 상태를 아이콘과 문구로 보여 준다.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mStateTv;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;
    private boolean mSelfCancelled;

    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView stateTv, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mStateTv = stateTv;
        mCallback = callback;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mStateTv.setText(R.string.fingerprint_hint);
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!mSelfCancelled) {
            showError(errString);
            mCallback.onError();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(mStateTv.getContext().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        mIcon.setImageResource(R.drawable.check_green);
        mStateTv.setText(R.string.fingerprint_success);
        mCallback.onAuthenticated();
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.x_red);
        mStateTv.setText(error);
    }
}
