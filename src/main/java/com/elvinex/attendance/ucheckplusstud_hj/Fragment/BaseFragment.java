package com.elvinex.attendance.ucheckplusstud_hj.Fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.BaseFragmentActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_hj.R;
import com.elvinex.attendance.ucheckplusstud_hj.Util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * 서버 요청 객체와 음성 안내를 쓰는 화면 조각의 공통 부모
 */
public class BaseFragment extends Fragment {

    protected RequestQueue mRequestQueue;
    protected RetryPolicy mPolicy;
    protected final int SOCKET_TIMEOUT = 10000;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mRequestQueue = Volley.newRequestQueue(context);
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    protected void say(String text) {
        ((BaseFragmentActivity) getActivity()).say(text);
    }

    /**
     * 대학 서버에 토큰과 함께 목록을 요청한다. result 1은 목록, 2는 자료 없음(빈 목록), 0은 오류 키이며
     * error.api.tokeninvalid이면 사용자 정보를 지우고 학생 등록부터 다시 한다.
     */
    protected void requestList(String path, Map<String, String> params, Response.Listener<JSONArray> onList) {
        params.put("token", UserInformation.getInstance(getContext()).getToken());
        String url = UniversityInformation.getInstance(getContext()).getUniversityUrl() + path;
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            if (!isAdded()) return;
            JSONObject root;
            try {
                root = new JSONObject(response);
            } catch (JSONException e) {
                showMessage(getString(R.string.network_error));
                return;
            }
            switch (root.optInt("result")) {
                case 1:
                    JSONArray list = root.optJSONArray("value");
                    onList.onResponse(list == null ? new JSONArray() : list);
                    break;
                case 2:
                    onList.onResponse(new JSONArray());
                    showMessage(getString(R.string.no_data));
                    break;
                default:
                    String key = root.optString("value");
                    if ("error.api.tokeninvalid".equalsIgnoreCase(key)) {
                        restartRegistration();
                    } else {
                        showMessage(CommonUtil.getResultMsgResFromResultString(key, getContext()));
                    }
                    break;
            }
        }, error -> {
            if (isAdded()) showMessage(getString(R.string.network_error));
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /** A text list with its empty view, filled by showRows. */
    protected ArrayAdapter<String> bindList(ListView list, View emptyView) {
        list.setEmptyView(emptyView);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        return adapter;
    }

    /** Shows each row's text under key. */
    protected static void showRows(ArrayAdapter<String> adapter, JSONArray rows, String key) {
        adapter.clear();
        for (int i = 0; i < rows.length(); i++) {
            adapter.add(rows.optJSONObject(i).optString(key));
        }
    }

    private void showMessage(String message) {
        say(message);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void restartRegistration() {
        showMessage(getString(R.string.error_api_tokeninvalid));
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
