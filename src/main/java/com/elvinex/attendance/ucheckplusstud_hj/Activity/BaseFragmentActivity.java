package com.elvinex.attendance.ucheckplusstud_hj.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_hj.R;

/**
 * 모든 화면의 공통 틀: 툴바, 학생 정보 바, 파란 제목 바, 내용 영역, 하단 대학명 바, 로딩 화면, 메뉴 드로어,
 * 서버 요청 객체와 음성 안내
 */
public class BaseFragmentActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    protected RequestQueue mRequestQueue;
    protected RetryPolicy mPolicy;
    protected final int SOCKET_TIMEOUT = 10000;

    private static final Class<?>[] DRAWER_TARGETS = {
            PadActivity.class, PopQuizListActivity.class, PushSettingActivity.class
    };

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    private View mStudentInfoBar;
    private TextView mBlueTitleBarTv;
    private TextView mBottomBarTv;
    private View mLoadingWrapper;
    private ViewGroup mContentFrame;
    private ProgressDialog mProgressDialog;

    private TextToSpeech mTts;
    private boolean mTtsReady;
    private String mPendingSpeech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.base_activity);

        mRequestQueue = Volley.newRequestQueue(this);
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        mTts = new TextToSpeech(this, this);

        mDrawerLayout = findViewById(R.id.base_drawer_layout);
        mToolbar = findViewById(R.id.base_toolbar);
        mStudentInfoBar = findViewById(R.id.base_student_info_ll);
        mBlueTitleBarTv = findViewById(R.id.base_blue_title_bar_tv);
        mBottomBarTv = findViewById(R.id.base_bottom_bar_tv);
        mLoadingWrapper = findViewById(R.id.base_loading_wrapper_rl);
        mContentFrame = findViewById(R.id.base_content_frame);

        setSupportActionBar(mToolbar);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        ListView drawerList = findViewById(R.id.base_drawer_lv);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_menu_items)));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            mDrawerLayout.closeDrawers();
            Intent intent = new Intent(this, DRAWER_TARGETS[position]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInformation user = UserInformation.getInstance(this);
        ((TextView) findViewById(R.id.base_student_name_tv)).setText(user.getStudentName());
        ((TextView) findViewById(R.id.base_student_number_tv)).setText(user.getsNumber());
        mBottomBarTv.setText(UniversityInformation.getInstance(this).getUniversityName());
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        mTts.shutdown();
        super.onDestroy();
    }

    /** 화면 레이아웃은 내용 영역에 들어간다. */
    @Override
    public void setContentView(int layoutResID) {
        mContentFrame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mContentFrame, true);
    }

    public void setContentFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.base_content_frame, fragment).commit();
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onInit(int status) {
        mTtsReady = (status == TextToSpeech.SUCCESS);
        if (mTtsReady && mPendingSpeech != null) {
            say(mPendingSpeech);
            mPendingSpeech = null;
        }
    }

    /** 음성 안내. 엔진이 준비되기 전의 안내는 준비되면 읽는다. */
    public void say(String text) {
        if (mTtsReady) {
            mTts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        } else {
            mPendingSpeech = text;
        }
    }

    public void disableDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    public void showProgressDialog(String title, String message) {
        hideProgressDialog();
        mProgressDialog = ProgressDialog.show(this, title, message);
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public void showAlertDialog(String title, String message, boolean cancelable, boolean finishOnOk) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    if (finishOnOk) finish();
                })
                .show();
    }

    public void setLoadingWrapperViewVisibility(int visibility) {
        mLoadingWrapper.setVisibility(visibility);
    }

    public void setBottomBarVisibility(int visibility) {
        mBottomBarTv.setVisibility(visibility);
    }

    public void setStudentInfoBarVisibility(int visibility) {
        mStudentInfoBar.setVisibility(visibility);
    }

    public void setToolBarVisibility(int visibility) {
        mToolbar.setVisibility(visibility);
    }

    public void setBlueTitleBarText(String text) {
        mBlueTitleBarTv.setText(text);
        mBlueTitleBarTv.setVisibility(View.VISIBLE);
    }
}
