package com.elvinex.attendance.ucheckplusstud_hj.Activity;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud_hj.Fragment.FingerprintUiHelper;
import com.elvinex.attendance.ucheckplusstud_hj.R;

/**
 * 지문 확인 후 NEXT_ACTIVITY_ID가 가리키는 화면(HOME: PadActivity)으로 간다.
 */
public class FingerPrintCheckActivity extends BaseFragmentActivity implements FingerprintUiHelper.Callback {

    private FingerprintUiHelper mFingerprintUiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_check_activity);
        disableDrawer();

        mFingerprintUiHelper = new FingerprintUiHelper(getSystemService(FingerprintManager.class),
                findViewById(R.id.fingerprint_check_icon_iv), findViewById(R.id.fingerprint_check_text_tv), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        say(getString(R.string.fingerprint_hint));
        mFingerprintUiHelper.startListening(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated() {
        if ("HOME".equals(getIntent().getStringExtra("NEXT_ACTIVITY_ID"))) {
            startActivity(new Intent(this, PadActivity.class));
        }
        finish();
    }

    @Override
    public void onError() {
        say(getString(R.string.fingerprint_not_recognized));
    }
}
