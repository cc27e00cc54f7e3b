package com.elvinex.attendance.ucheckplusstud_hj.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_hj.R;
import com.elvinex.attendance.ucheckplusstud_hj.VO_Access.AccessUserInfoItem;
import com.elvinex.attendance.ucheckplusstud_hj.View.AttendDialog.AccessQRDialog;

/**
 * 출입 문진. 답변 후 QR을 스캔해 출입을 기록한다. IS_FORCE_RESULT로 열리면 기록된 건물과 시각을 보여 준다.
 */
public class SurveyActivity extends BaseFragmentActivity {

    private static final int QR_SCAN_REQ_CODE = 1919;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_activity);

        if (getIntent().getBooleanExtra("IS_FORCE_RESULT", false)) {
            findViewById(R.id.survey_form_ll).setVisibility(View.GONE);
            TextView resultTv = findViewById(R.id.survey_result_tv);
            resultTv.setText(getString(R.string.survey_force_result,
                    getIntent().getStringExtra("FORCE_LOCATION"), getIntent().getStringExtra("FORCE_DATE")));
            resultTv.setVisibility(View.VISIBLE);
            return;
        }

        UserInformation user = UserInformation.getInstance(this);
        ((TextView) findViewById(R.id.survey_user_name_tv)).setText(user.getStudentName());
        ((TextView) findViewById(R.id.survey_user_number_tv)).setText(user.getsNumber());
        ((TextView) findViewById(R.id.survey_user_dept_tv)).setText(user.getUserDeptName());
        ((TextView) findViewById(R.id.survey_user_phone_tv)).setText(user.getUserPhoneNumber());

        findViewById(R.id.survey_access_qr_btn).setOnClickListener(view -> {
            AccessQRDialog dialog = new AccessQRDialog(this, null, buildAccessItem());
            dialog.setOnQREventListener(() -> {
                try {
                    startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), QR_SCAN_REQ_CODE);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.qr_scanner_not_found), Toast.LENGTH_SHORT).show();
                }
            });
            dialog.show();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == QR_SCAN_REQ_CODE && resultCode == RESULT_OK && data != null) {
            new AccessQRDialog(this, data.getStringExtra("SCAN_RESULT"), buildAccessItem()).show();
        }
    }

    private AccessUserInfoItem buildAccessItem() {
        UserInformation user = UserInformation.getInstance(this);
        AccessUserInfoItem item = new AccessUserInfoItem();
        item.user_nm = user.getStudentName();
        item.user_cd = user.getsNumber();
        item.dept_nm = user.getUserDeptName();
        item.user_phone_number = user.getUserPhoneNumber();
        item.temperature_yn = yn(R.id.survey_temperature_cb);
        item.visit_purpose = ((EditText) findViewById(R.id.survey_visit_purpose_et)).getText().toString();
        item.visit_place = ((EditText) findViewById(R.id.survey_visit_place_et)).getText().toString();
        item.chulguk_yn = yn(R.id.survey_abroad_cb);
        item.corona_symptoms_yn = yn(R.id.survey_symptoms_cb);
        return item;
    }

    private String yn(int checkBoxId) {
        return ((CheckBox) findViewById(checkBoxId)).isChecked() ? "Y" : "N";
    }
}
