/*
 * Shows a large QR code for the student on its own screen and closes on any tap. Each time the
 * screen resumes, requestQRData posts a date-derived auth key, the student number and the device
 * ID to a QR service. A "00" result with a non-empty data.code is rendered through
 * CommonUtil.generateQRCode into the image view; an empty code hides the image, and any other
 * result or missing data opens an alert whose text comes from resultMsgString. The image is sized
 * in onCreate to a square just narrower than the screen.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_hj.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_hj.R;
import com.elvinex.attendance.ucheckplusstud_hj.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_hj.Util.ULog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PadBigQRActivity extends BaseFragmentActivity {

    private RelativeLayout   mPadBigQRContainerRL;
    private ImageView        mPadBigQRIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 스크린샷 방지
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.pad_big_qr_activity);

        mPadBigQRContainerRL = findViewById(R.id.pad_big_qr_container_rl);
        mPadBigQRIv = findViewById(R.id.pad_big_qr_iv);

        RelativeLayout.LayoutParams qrParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Width is the screen width minus 10dp in pixels, and height copies it to make a square;
        // for example a 1080 px wide screen at density 3 gives 1080 - 30 = 1050, so a 1050 x 1050
        // image centered in the container.
        qrParams.width = getResources().getDisplayMetrics().widthPixels
                - ((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        qrParams.height = qrParams.width;
        qrParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mPadBigQRIv.setLayoutParams(qrParams);

        // Both the container and the image close the screen, so a tap anywhere dismisses it even
        // when the image is hidden.
        mPadBigQRContainerRL.setOnClickListener(view -> finish());
        mPadBigQRIv.setOnClickListener(view -> finish());
    }

    // QR 요청용 인증 키 생성
    private String generateQRAuthKey(){
        // The key depends only on the local calendar date, so it stays the same all day and
        // changes at midnight in the device's time zone.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        int yearValue       = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to get 1 to 12.
        int monthValue      = c.get(Calendar.MONTH) + 1;
        int dayOfMonth      = c.get(Calendar.DAY_OF_MONTH);

        int dateProduct     = yearValue * monthValue * dayOfMonth;
        int dateSum         = yearValue + monthValue + dayOfMonth;
        // Key is product plus sum; for day 5 of month 3 in year Y that is 15Y + (Y + 8) = 16Y + 8.
        // Even the largest product, a four-digit year times 12 times 31, stays well inside int
        // range.
        int authKey         = dateProduct + dateSum;

        return String.valueOf(authKey);
    }

    // 출석체크 코드를 가져오기 위한 소스
    private void requestQRData(){
        // The dialog opened here is closed by the finally block of the success listener or by the
        // error listener.
        showProgressDialog("", getString(R.string.loading));

        // POST to a fixed QR service address, with form fields from getParams below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://qr.campus.example/iLib/midqrinfo.asp",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // An empty body hides the image instead of leaving an earlier code on
                            // screen.
                            if(TextUtils.isEmpty(response)){
                                refreshQRImage("");
                                return;
                            }

                            try {
                                JSONObject          responseJO      = new JSONObject(response);
                                // returnType = "00" -> 성공, Other -> 에러
                                String      returnType      = responseJO.optString("result");

                                if("00".equals(returnType)){
                                    // isNull is true both when "data" is absent and when it is
                                    // JSON null, and either case shows a no-data alert.
                                    if(!responseJO.isNull("data")){
                                        JSONObject dataJO   = responseJO.getJSONObject("data");
                                        String     qrCode   = dataJO.optString("code");

                                        // A success result with an empty code hides the image
                                        // rather than drawing a blank QR.
                                        if(!TextUtils.isEmpty(qrCode)) {
                                            // qr 생성
                                            refreshQRImage(qrCode);

                                        }else{
                                            refreshQRImage("");
                                            return;
                                        }

                                    }else{
                                        showAlertDialog(getString(R.string.error), "[" + returnType + "] " + getString(R.string.no_data), false, true);
                                    }

                                }else{
                                    // The alert text is prefixed with the raw result code in
                                    // brackets, followed by the message resultMsgString maps it
                                    // to.
                                    showAlertDialog(getString(R.string.error), "[" + returnType + "] " + resultMsgString(returnType), false, true);
                                }

                            } catch (Exception e) {
                                ULog.e("알 수 없는 오류 : " + e.getMessage());
                            }

                        } catch (Exception e){
                            ULog.e("알 수 없는 오류 2 : " + e.getMessage());

                        } finally {
                            // Also runs after the early returns above, so every reply closes the
                            // dialog.
                            hideProgressDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ULog.e("QR 정보 수신 실패 : " + error.getMessage());
                hideProgressDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Called by Volley when the body is built, so the auth key uses the date at send
                // time.
                params.put("authkey", generateQRAuthKey());
                params.put("idno", UserInformation.getInstance(getContext()).getsNumber());
                params.put("deviceid", Setting.getInstance(getContext()).getDeviceIMEI());

                ULog.e("params : " + params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * A non-empty code is encoded and shown; an empty one hides the image. The code is logged
     * either way.
     */
    private void refreshQRImage(String qrCode) {
        if (!TextUtils.isEmpty(qrCode)) {
            Bitmap qrBitMap = CommonUtil.generateQRCode(qrCode);
            mPadBigQRIv.setImageBitmap(qrBitMap);
            mPadBigQRIv.setVisibility(View.VISIBLE);
        }else{
            mPadBigQRIv.setVisibility(View.GONE);
        }

        ULog.i("QR 코드 처리 완료, 코드 : " + qrCode);
    }

    // 결과 코드에 해당하는 메세지
    private String resultMsgString(String returnStr){
        // An empty code gives the no-data text; a code matched below gets its own string resource,
        // and any unmatched code gets the generic error text.
        String resultMsg = "";

        if(TextUtils.isEmpty(returnStr)) return getContext().getString(R.string.no_data);

        // "00" -> Succeed / Other -> Failed
        if ("00".equals(returnStr)) resultMsg = getContext().getString(R.string.hj_req_qr_code_00);
        else if ("01".equals(returnStr)) resultMsg = getContext().getString(R.string.hj_req_qr_code_01);
            else if ("02".equals(returnStr)) resultMsg = getContext().getString(R.string.hj_req_qr_code_02);
                else if ("90".equals(returnStr)) resultMsg = getContext().getString(R.string.hj_req_qr_code_90);
                    else if ("91".equals(returnStr)) resultMsg = getContext().getString(R.string.hj_req_qr_code_91);
                        else if ("99".equals(returnStr)) resultMsg = getContext().getString(R.string.hj_req_qr_code_99);
        else resultMsg = getContext().getString(R.string.error);

        return resultMsg;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requested on every resume, not only in onCreate, so a fresh code is fetched on first
        // display and each time the screen comes back to the foreground.
        requestQRData();
    }
}
