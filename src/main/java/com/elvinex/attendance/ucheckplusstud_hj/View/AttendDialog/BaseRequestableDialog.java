/*
 * A Dialog base that gives each instance its own Volley request queue and retry policy, and stops
 * that queue when the dialog stops. Subclasses add requests through getRequestQueue and apply
 * getRequestPolicy to them.
 */
package com.elvinex.attendance.ucheckplusstud_hj.View.AttendDialog;

import android.app.Dialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

/**
 * 서버 통신을 사용하는 다이얼로그에서 공용으로 사용할 요청객체 및 서버 요청 속성들을 정의한 클래스
 */
public class BaseRequestableDialog extends Dialog {

    protected RequestQueue mRequestQueue;

    /**
     * Initial timeout in milliseconds for mPolicy.
     */
    protected final int SOCKET_TIMEOUT = 10000;

    protected RetryPolicy mPolicy;

    public BaseRequestableDialog(Context context) {
        super(context);
        mRequestQueue = Volley.newRequestQueue(getContext());
        // The policy allows one retry, and the retry's timeout grows by the default backoff
        // multiplier.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    // 닫힌 다이얼로그의 요청 큐 스레드를 멈춤
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the queue's dispatcher threads once the dialog is no longer visible.
        mRequestQueue.stop();
    }

    public RequestQueue getRequestQueue(){
        return mRequestQueue;
    }

    public RetryPolicy getRequestPolicy(){
        return mPolicy;
    }
}
