/*
 * Shows the signed-in student's card (photo, name, student number, department) from the
 * UserInformation singleton and refreshes part of that profile from the server. onCreate wires the
 * click handlers and then posts to the university's /api/user endpoint; a successful reply writes
 * phone, department and photo URL back into UserInformation and redraws the views through
 * updateUI. Two failure codes run tokenInvalidProc, which wipes stored user data and restarts
 * registration in a fresh task. The progress dialog opened before each request is closed by
 * whichever listener finishes it.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.elvinex.attendance.ucheckplusstud_hj.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_hj.R;
import com.elvinex.attendance.ucheckplusstud_hj.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_hj.Util.ULog;
import com.melnykov.fab.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PadActivity extends BaseFragmentActivity {

    private FloatingActionButton mLogoutFab;

    private ImageView        mUserPictureIv;
    private TextView         mUserNameTv;
    private TextView         mUserNumberTv;
    private TextView         mUserDeptTv;
    private LinearLayout     mMoveAttendCheckLL;
    private LinearLayout     mUserStatusCheckLL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 스크린샷 방지
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.pad_activity);

        mUserStatusCheckLL  = findViewById(R.id.pad_user_status_check_ll);
        mMoveAttendCheckLL  = findViewById(R.id.pad_move_attend_check_ll);
        mUserPictureIv      = findViewById(R.id.pad_user_picture_iv);
        mUserNameTv         = findViewById(R.id.pad_user_name_tv);
        mUserNumberTv       = findViewById(R.id.pad_user_number_tv);
        mUserDeptTv         = findViewById(R.id.pad_user_dept_tv);
        mLogoutFab          = findViewById(R.id.pad_logout_floating_btn);

        // Attendance check replaces this screen: CLEAR_TOP with SINGLE_TOP reuses an instance
        // already in the back stack and drops the activities above it, and finish removes this
        // one, so back does not return here.
        mMoveAttendCheckLL.setOnClickListener(view -> {
            Intent attendanceListIntent = new Intent(PadActivity.this, AttendanceCheckActivity.class);
            attendanceListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(attendanceListIntent);
            finish();
        });

        // The survey screen is opened without finishing, so back returns to this card.
        mUserStatusCheckLL.setOnClickListener(view -> {
            Intent surveyIntent = new Intent(PadActivity.this, SurveyActivity.class);
            surveyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(surveyIntent);
        });

        // Logout asks for confirmation first; only the positive button changes any state.
        mLogoutFab.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.dialog_tag));
            builder.setMessage(getString(R.string.logout_confirm_msg));
            builder.setPositiveButton(getString(R.string.ok),
                    (dialog, which) -> {
                        // Only user data is cleared here; unlike tokenInvalidProc, the stored last
                        // update date is kept and the task's back stack is not cleared.
                        UserInformation.getInstance(getContext()).clearData();

                        Intent signUpIntent = new Intent(getContext(), RegistStudActivity.class);
                        signUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(signUpIntent);
                        finish();
                    });

            // The empty listener keeps the default behaviour, which just dismisses the dialog.
            builder.setNegativeButton(getString(R.string.cancel_btn), (dialog, which) -> {

            });
            builder.show();
        });

        // Tapping the photo opens the full-screen QR screen and keeps this one underneath.
        mUserPictureIv.setOnClickListener(view -> {
            Intent bigQrIntent = new Intent(getContext(), PadBigQRActivity.class);
            bigQrIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(bigQrIntent);
        });

        // api 호출
        requestUserCardData(UniversityInformation.getInstance(getContext()).getUniversityAccessUrl() + "/api/user");
    }

    /**
     * Everything shown comes from the UserInformation singleton, so the views reflect whatever was
     * last stored; it runs only after a result of 1, and until then the views keep their layout
     * defaults.
     */
    private void updateUI(){
        // 유저 정보 표시
        String userPhotoUrl  = UserInformation.getInstance(getContext()).getUserPhotoUrl();

        // The signature is the current time in milliseconds, so each call forms a new Glide cache
        // key and the photo is fetched again instead of reused from cache; the placeholder shows
        // while it loads or when the URL is empty.
        Glide.with(getContext())
                .load(userPhotoUrl).asBitmap().centerCrop()
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .placeholder(R.drawable.emptyuser)
                .into(new BitmapImageViewTarget(mUserPictureIv));

        // Name and number are not part of the card response; they are whatever was stored before
        // this screen opened.
        String studentName      = UserInformation.getInstance(getContext()).getStudentName();
        String userNumber       = UserInformation.getInstance(getContext()).getsNumber();
        String userDeptName     = UserInformation.getInstance(getContext()).getUserDeptName();

        mUserNameTv.setText(studentName);
        mUserNumberTv.setText(userNumber);
        mUserDeptTv.setText(userDeptName);
    }

    /** 사용자 카드 정보 요청 **/
    private void requestUserCardData(String url){
        ULog.e("cardData url : " + url);

        // Every completed request closes this dialog, either in the finally block of the success
        // listener or in the error listener.
        showProgressDialog("", getString(R.string.loading));

        // POST with form fields supplied by getParams below; the body is read as a plain string
        // and parsed as JSON by hand.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            // An empty body returns at once; the finally block still hides the
                            // dialog.
                            if(TextUtils.isEmpty(response)) return;
                            try{
                                JSONObject jsonObject = new JSONObject(response);
                                // optInt yields 0 when "result" is missing or not a number, so
                                // such a reply takes the failure branch below.
                                int          result        = jsonObject.optInt("result");
                                String       msgCode       = jsonObject.optString("result_msg_cd");

                                // result : 1 -> 성공, 0 -> 실패
                                switch (result){
                                    case 1 : {
                                        ULog.d("requestSurveyStatus : " + "통신 결과 성공");
                                        // The optString reads below return an empty string for
                                        // absent keys, so a missing field stores "" rather than
                                        // null.
                                        JSONObject valueJO = jsonObject.optJSONObject("value");

                                        String phoneNumber   = valueJO.optString("phone_number");
                                        String deptName      = valueJO.optString("dept_name");

                                        // 프로필 사진
                                        String photoUrl    = valueJO.optString("photo_url");

                                        // NFC는 사용하지 않음.
                                        String nfc           = "";

                                        // Phone, department, photo URL and a blank NFC value
                                        // overwrite the stored profile before the views are
                                        // redrawn.
                                        UserInformation userInformation = UserInformation.getInstance(getContext());

                                        userInformation.setUserPhoneNumber(phoneNumber);
                                        userInformation.setUserDeptName(deptName);

                                        userInformation.setUserPhotoUrl(photoUrl);
                                        userInformation.setUserNFC(nfc);

                                        updateUI();

                                    }return;
                                    // With a message code, its mapped text is shown in a toast;
                                    // the two codes checked next force re-registration, any other
                                    // code is shown again as text. With no code, only the raw JSON
                                    // and URL are logged.
                                    case 0 : {
                                        if(!TextUtils.isEmpty(msgCode)){
                                            Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(msgCode, getContext()), Toast.LENGTH_SHORT).show();

                                            if("error.api.tokeninvalid".equalsIgnoreCase(msgCode) ||
                                                    "error.api.incorrect_phone".equalsIgnoreCase(msgCode) ){
                                                tokenInvalidProc();

                                            }else{
                                                String msgString = CommonUtil.getResultMsgResFromResultString(msgCode, getContext());
                                                Toast.makeText(getContext(), msgString, Toast.LENGTH_SHORT).show();
                                            }
                                            hideProgressDialog();
                                        }else{
                                            ULog.e("[오류] 데이터 수신 실패 : " + jsonObject.toString() + " url : " + url);

                                        }
                                    }return;
                                    // Any other result value does nothing here except the dialog
                                    // hiding in finally.
                                    default: break;
                                }

                            }catch (Exception e) {
                                ULog.e("requestUserCardData 알 수 없는 오류 : " + e.getMessage());
                            }
                        }catch (Exception e) {
                            ULog.e("requestUserCardData 알 수 없는 오류 2 : " + e.getMessage());
                        } finally {
                            // Runs after the returns inside both cases too, so the dialog is
                            // hidden on every parsed or unparsed reply.
                            hideProgressDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged; the card keeps its current contents.
                ULog.e("사용자 카드 정보 수신 실패(PAD) : " + error.getMessage());
                hideProgressDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body, so the student number is
                // read at send time, not when the request object is created.
                Map<String, String> userInfoMap = new HashMap<>();

                userInfoMap.put("user_key",  UserInformation.getInstance(getContext()).getsNumber());
                // user_type은 학생(S)으로 고정
                userInfoMap.put("user_type",  "S");

                ULog.e("card params : " + userInfoMap.toString());
                return userInfoMap;
            }
        };
        // Uses the activity's shared retry policy and request queue fields.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Used when the server rejects the token or phone: local credentials are dropped and the
     * student must register again.
     */
    private void tokenInvalidProc(){
        ULog.i("토큰 무효 처리 실시");

        UserInformation.getInstance(getContext()).clearData();
        // Also clears the stored last update date, which plain logout leaves in place.
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent signUpIntent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK empties the whole task, so registration becomes the only
        // activity left, not just the screens above it.
        signUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(signUpIntent);

        setLoadingWrapperViewVisibility(View.GONE);
        finish();
    }
}
