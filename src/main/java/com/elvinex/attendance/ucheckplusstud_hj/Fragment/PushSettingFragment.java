/*
 * Shows the user's push-notification switches, loads them from the university server and saves
 * them back. refreshList starts a load: requestUserPref posts the token to viewUserPref.do, and
 * parsePushSetting refills mPushSettingItemArr and notifies the adapter. Toggling a switch in the
 * adapter makes this fragment speak the new state. The save button asks for confirmation, then
 * requestSaveUserPref posts every switch's key and Y/N value; on success mNoticeHandler shows a
 * dialog whose OK reloads the list. mProcessLock blocks overlapping loads, and token errors from
 * either request go to tokenInvalidProc, which signs the user out.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.PadActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Adapter.PushSettingListAdapter;
import com.elvinex.attendance.ucheckplusstud_hj.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_hj.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_hj.R;
import com.elvinex.attendance.ucheckplusstud_hj.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_hj.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_hj.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_hj.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushSettingFragment extends BaseFragment{

    private RecyclerView mPushSettingLv;
    private Button mPushSaveBtn;
    private Button mPushCancelBtn;
    private PushSettingListAdapter mPushSettingListAdapter;
    /**
     * Backing list handed to the adapter at creation; parsePushSetting clears and refills this
     * same instance in place rather than assigning a new list, and requestSaveUserPref reads it to
     * build the save parameters.
     */
    private ArrayList<PushSettingItem> mPushSettingItemArr = new ArrayList<PushSettingItem>();
    /**
     * Set by refreshList before a load starts and cleared only in dismissLoadingDialog, which runs
     * on every load outcome; while true, further refreshList calls do nothing.
     */
    private boolean mProcessLock;
    /**
     * Holds whichever progress dialog the latest request opened; each request overwrites it, and
     * dismissLoadingDialog closes it.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null root, so the container is not used as the layout parent here.
        View v = inflater.inflate(R.layout.push_setting_fragment, null);
        // Views, the adapter and all click listeners are wired once per created view.
        bindEvent(v);
        return v;
    }

    private void bindEvent(View v)
    {
        mPushSettingLv = v.findViewById(R.id.qna_article_recycler_list);
        mPushCancelBtn = v.findViewById(R.id.push_setting_cancel_btn);
        mPushSaveBtn = v.findViewById(R.id.push_setting_save_btn);

        // The adapter shows whatever is in mPushSettingItemArr, which is empty until a load
        // completes.
        mPushSettingListAdapter = new PushSettingListAdapter(mPushSettingItemArr, getContext());

        mPushSettingLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mPushSettingLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mPushSettingLv.setItemAnimator(new DefaultItemAnimator());

        mPushSettingLv.setAdapter(mPushSettingListAdapter);

        mPushSettingListAdapter.setOnPushSettingEventListener(new PushSettingListAdapter.OnPushSettingEventListener() {
            @Override
            public void onSwitchValueChanged(PushSettingSwitchItem switchItem) {
                // Builds the spoken text by formatting the item title into the change template,
                // then appending the on or off phrase, for example a title of "Attendance"
                // followed by the "on" text when isYn is "Y".
                StringBuilder msg = new StringBuilder(String.format(getString(R.string.tts_push_item_state_change),switchItem.titleMsg));
                // Only "Y" (any case) counts as on; any other value, including "N", is announced
                // as off.
                String state =
                        (switchItem.isYn.equalsIgnoreCase("Y"))?
                                getString(R.string.tts_push_item_state_on):getString(R.string.tts_push_item_state_off);
                msg.append(state);
                
                say(msg.toString());
            }
        });

        // Saving happens only after the user confirms: the prompt is spoken and shown, and only
        // the positive button calls requestSaveUserPref.
        mPushSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //푸시세팅 저장 진행시 확인
                say(getString(R.string.push_save_confirm_msg));

                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(getString(R.string.dialog_tag));
                alert.setMessage(getString(R.string.push_save_confirm_msg));
                alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestSaveUserPref();
                    }
                });

                // A null listener means the negative button just closes the dialog and nothing is
                // sent.
                alert.setNegativeButton(getString(R.string.cancel_btn),null);

                // Skips showing the dialog when the host activity is already finishing.
                if(!getActivity().isFinishing())
                    alert.show();
            }
        });

        // Cancel closes the host activity without sending any changes.
        mPushCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Posts the current switch values to saveUserPref.do after showing a progress dialog. The
     * response's "result" picks the branch: 0 carries an error key in "value", 1 means success and
     * is handed to mNoticeHandler, and any other number only closes the dialog.
     */
    private void requestSaveUserPref()
    {
        //다이얼로그 보여주기
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request)+"\n"+getString(R.string.waiting));

        // The server base address comes from the stored university information, so both requests
        // go to the same host.
        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                universityUrl + "/sacApp2/saveUserPref.do",
                new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    ULog.i("requestSavePref : " + s.toString());
                    JSONObject resObj = new JSONObject(s);
                    int result = resObj.optInt("result");
                    //리절트 값에 따른 처리
                    switch (result) {
                        case 0:
                            String msg = resObj.optString("value");
                            if(!TextUtils.isEmpty(msg)) {

                                // These two error keys both mean the session is no longer valid,
                                // so the user is signed out instead of being shown a message.
                                if("error.api.tokeninvalid".equalsIgnoreCase(msg)
                                        || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    tokenInvalidProc();
                                } else {
                                    // Any other error key is mapped by CommonUtil to a readable
                                    // message, which is then both spoken and toasted.
                                    String resultString = CommonUtil.getResultMsgResFromResultString(msg,getContext());
                                    say(resultString);
                                    Toast.makeText(getContext(), resultString, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 사용자 환경설정 통신 실패" + " , result : " + result + " msg : " + msg.toString());
                                }
                            }else{
                                // An empty "value" with result 0 gives no specific reason, so the
                                // generic network error is reported.
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            // Success is passed through the handler as message 0, which is the
                            // only code mNoticeHandler acts on.
                            mNoticeHandler.sendEmptyMessage(0);
                            break;
                        default:
                            break;
                    }

                } catch (Exception e) {
                    ULog.e( "[오류] 환경설정 목록 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                finally {
                    // Runs on every path out of the listener, so the progress dialog is closed and
                    // mProcessLock is released even after an exception.
                    dismissLoadingDialog();
                }
            }
        },
                new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", UserInformation.getInstance(getContext()).getToken());

                if(mPushSettingItemArr != null)
                {
                    for (PushSettingItem pushItem : mPushSettingItemArr)
                    {
                        if(pushItem instanceof PushSettingSwitchItem)
                        {
                            PushSettingSwitchItem item = (PushSettingSwitchItem)pushItem;
                            params.put(item.key,(TextUtils.isEmpty(item.isYn))?"N":item.isYn);
                        }
                    }
                }
                return params;
            }
        };

        // The retry policy and the request queue are inherited fields shared with other requests
        // of the base fragment.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Loads the saved switch values from viewUserPref.do using only the token. Result 0 reports an
     * error as in the save request, 1 carries the settings object, and 2 means the server holds no
     * settings. Its only caller in this class is refreshList, which sets mProcessLock first.
     */
    private void requestUserPref()
    {
        mLoadingDialog = ProgressDialog.show(getContext(),
                getString(R.string.system_in_progress),
                getString(R.string.system_in_request)+"\n"+getString(R.string.waiting));

        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                universityUrl + "/sacApp2/viewUserPref.do",
                new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    ULog.i("requestUserPref : " + s.toString());
                    JSONObject resObj = new JSONObject(s);
                    int result = resObj.optInt("result");
                    //리절트 값에 따른 처리
                    switch(result)
                    {
                        case 0:
                            String msg = resObj.optString("value");
                            if(!TextUtils.isEmpty(msg)) {

                                if("error.api.tokeninvalid".equalsIgnoreCase(msg)
                                        || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    tokenInvalidProc();
                                } else {
                                    String resultString = CommonUtil.getResultMsgResFromResultString(msg,getContext());
                                    say(resultString);
                                    Toast.makeText(getContext(), resultString, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 사용자 환경설정 통신 실패" + " , result : " + result + " msg : " + msg.toString());
                                }
                            }else{
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            JSONObject value = resObj.optJSONObject("value");
                            // If result is 1 but "value" is missing or is not an object, the list
                            // keeps its previous contents.
                            if(value != null) {
                                ULog.e("value : "+value.toString());
                                parsePushSetting(value);
                            }

                            break;
                        case 2:
                            // With no stored settings the list is left as it was; nothing is built
                            // from defaults.
                            say(getString(R.string.no_data));
                            Toast.makeText(getContext(),getString(R.string.no_data),Toast.LENGTH_SHORT).show();
                            ULog.i("환경설정값이 하나도 없다.");
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Unlike the save request, a parse failure here is only spoken, not toasted.
                    ULog.e( "[오류] 환경설정 목록 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                }
                finally {
                    dismissLoadingDialog();
                }
            }
        },
                new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // A transport failure closes the progress dialog before the blocking warning is
                // shown.
                dismissLoadingDialog();
                say(getString(R.string.unable_yet_warning));

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The warning cannot be dismissed by back or an outside tap, so OK is the only way
                // out of it.
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.unable_yet_warning));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        say(getString(R.string.ok));
                        Intent intent = new Intent(getContext(),PadActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings back an existing PadActivity from the
                        // back stack, removing activities above it, instead of stacking a new
                        // copy; this activity is then finished.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                // Skips the dialog when the activity is already finishing, so this failure path
                // then ends without showing the warning.
                if(!getActivity().isFinishing())
                    builder.show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The view request sends only the token; the server identifies the user from it.
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                return params;
            }
        };

        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Rebuilds the list as seven switches in a fixed order, one per server key, all with type 0.
     * Each value is normalised: "Y" or "y" becomes "Y", and a missing key (optString gives an
     * empty string), "N" or any other text such as "1" becomes "N". The same keys are used as
     * parameter names when saving, so values round-trip by key.
     */
    private void parsePushSetting(JSONObject value)
    {
        // Cleared first so a repeated load replaces the rows instead of appending a second set.
        mPushSettingItemArr.clear();

        // Each pair links a server key to its raw value; the key becomes the item key, and the
        // value is read only for normalisation below.
        Pair<String,String> attendPush = new Pair<>("push_attend_yn",value.optString("push_attend_yn"));
        Pair<String,String> notifyPush = new Pair<>("push_notify_yn",value.optString("push_notify_yn"));
        Pair<String,String> suppliPush = new Pair<>("push_supplement_yn",value.optString("push_supplement_yn"));
        Pair<String,String> objectPush = new Pair<>("push_objection_yn",value.optString("push_objection_yn"));
        Pair<String,String> changePush = new Pair<>("push_change_plan_yn",value.optString("push_change_plan_yn"));
        Pair<String,String> cautionPush = new Pair<>("push_caution_yn",value.optString("push_caution_yn"));
        Pair<String,String> etcPush = new Pair<>("push_etc_yn",value.optString("push_etc_yn"));

        PushSettingSwitchItem attendSwitchItem = new PushSettingSwitchItem();
        attendSwitchItem.type = 0;
        attendSwitchItem.key = attendPush.first;
        attendSwitchItem.isYn = (TextUtils.isEmpty(attendPush.second) || !attendPush.second.equalsIgnoreCase("Y"))?"N":"Y";
        attendSwitchItem.titleMsg = getString(R.string.push_attend_title_msg);
        attendSwitchItem.descriptionMsg = getString(R.string.push_attend_description_msg);

        PushSettingSwitchItem notifySwitchItem = new PushSettingSwitchItem();
        notifySwitchItem.type = 0;
        notifySwitchItem.key = notifyPush.first;
        notifySwitchItem.isYn = (TextUtils.isEmpty(notifyPush.second) || !notifyPush.second.equalsIgnoreCase("Y"))?"N":"Y";
        notifySwitchItem.titleMsg = getString(R.string.push_notify_title_msg);
        notifySwitchItem.descriptionMsg = getString(R.string.push_notify_description_msg);

        PushSettingSwitchItem suppliSwitchItem = new PushSettingSwitchItem();
        suppliSwitchItem.type = 0;
        suppliSwitchItem.key = suppliPush.first;
        suppliSwitchItem.isYn = (TextUtils.isEmpty(suppliPush.second) || !suppliPush.second.equalsIgnoreCase("Y"))?"N":"Y";
        suppliSwitchItem.titleMsg = getString(R.string.push_supplement_title_msg);
        suppliSwitchItem.descriptionMsg = getString(R.string.push_supplement_description_msg);

        PushSettingSwitchItem objectSwitchItem = new PushSettingSwitchItem();
        objectSwitchItem.type = 0;
        objectSwitchItem.key = objectPush.first;
        objectSwitchItem.isYn = (TextUtils.isEmpty(objectPush.second) || !objectPush.second.equalsIgnoreCase("Y"))?"N":"Y";
        objectSwitchItem.titleMsg = getString(R.string.push_objection_title_msg);
        objectSwitchItem.descriptionMsg = getString(R.string.push_objection_description_msg);

        PushSettingSwitchItem changeSwitchItem = new PushSettingSwitchItem();
        changeSwitchItem.type = 0;
        changeSwitchItem.key = changePush.first;
        changeSwitchItem.isYn = (TextUtils.isEmpty(changePush.second) || !changePush.second.equalsIgnoreCase("Y"))?"N":"Y";
        changeSwitchItem.titleMsg = getString(R.string.push_change_plan_title_msg);
        changeSwitchItem.descriptionMsg = getString(R.string.push_change_plan_description_msg);

        PushSettingSwitchItem cautionSwitchItem = new PushSettingSwitchItem();
        cautionSwitchItem.type = 0;
        cautionSwitchItem.key = cautionPush.first;
        cautionSwitchItem.isYn = (TextUtils.isEmpty(cautionPush.second) || !cautionPush.second.equalsIgnoreCase("Y"))?"N":"Y";
        cautionSwitchItem.titleMsg = getString(R.string.push_caution_title_msg);
        cautionSwitchItem.descriptionMsg = getString(R.string.push_caution_description_msg);

        PushSettingSwitchItem etcSwitchItem = new PushSettingSwitchItem();
        etcSwitchItem.type = 0;
        etcSwitchItem.key = etcPush.first;
        etcSwitchItem.isYn = (TextUtils.isEmpty(etcPush.second) || !etcPush.second.equalsIgnoreCase("Y"))?"N":"Y";
        etcSwitchItem.titleMsg = getString(R.string.push_etc_title_msg);
        etcSwitchItem.descriptionMsg = getString(R.string.push_etc_description_msg);

        // The order of these adds is the row order on screen.
        mPushSettingItemArr.add(attendSwitchItem);
        mPushSettingItemArr.add(notifySwitchItem);
        mPushSettingItemArr.add(suppliSwitchItem);
        mPushSettingItemArr.add(objectSwitchItem);
        mPushSettingItemArr.add(changeSwitchItem);
        mPushSettingItemArr.add(cautionSwitchItem);
        mPushSettingItemArr.add(etcSwitchItem);

        // The list was changed in place, so a full refresh is needed for the RecyclerView to show
        // the new rows.
        mPushSettingListAdapter.notifyDataSetChanged();
    }

    /**
     * Closes the progress dialog only if one exists and is showing, so repeat calls, such as
     * tokenInvalidProc followed by the finally block, do no harm. It always clears mProcessLock,
     * which lets the next refreshList start a load.
     */
    private void dismissLoadingDialog()
    {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        mProcessLock = false;
    }

    /**
     * Entry point for loading. The lock makes a second call a no-op while a load is still pending,
     * and it is released only when that load ends.
     */
    public void refreshList()
    {
        if(!mProcessLock)
        {
            mProcessLock = true;

            // The request runs asynchronously, so the list is filled later by parsePushSetting and
            // not before the next line runs.
            requestUserPref();


            mPushSettingLv.setAdapter(mPushSettingListAdapter);
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs messages on the looper of the
     * thread that creates the fragment. Only what == 0, sent after a successful save, is handled.
     */
    private Handler mNoticeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0)
            {
                say(getString(R.string.push_save_success_msg));
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.push_save_success_msg));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reloading after OK makes the switches show the values as stored on the
                        // server rather than the local edits.
                        refreshList();
                    }
                });

                // The success dialog is not shown while the activity is finishing, and in that
                // case no reload follows.
                if(!getActivity().isFinishing())
                    builder.show();
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Signs the user out after a token error reported by either request: the stored user data and
     * the last update date are cleared, and the app restarts at registration.
     */
    private void tokenInvalidProc()
    {
        say(getString(R.string.error_api_tokeninvalid));
        // The progress dialog must close here because the activity is about to finish; the later
        // finally call then finds no dialog showing.
        dismissLoadingDialog();

        UserInformation.getInstance(getContext()).clearData();

        Setting.getInstance(getContext()).setLastUpdateDate(null);
        Intent intent = new Intent(getContext(), RegistStudActivity.class);

        // NEW_TASK with CLEAR_TASK removes every activity in the existing task, so back cannot
        // return to screens that used the old token.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finishing here ends the host activity right after the registration activity is started.
        getActivity().finish();
    }

}
