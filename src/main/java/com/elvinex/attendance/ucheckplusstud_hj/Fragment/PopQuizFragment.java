package com.elvinex.attendance.ucheckplusstud_hj.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvinex.attendance.ucheckplusstud_hj.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 한 과목의 쪽지시험. 앞면은 시험 목록, 뒷면은 고른 시험의 제목과 문제
 */
public class PopQuizFragment extends BaseFragment {

    public interface OnViewFlipperStateListener {
        void OnFlipStateChange(boolean isFront);
    }

    private final int mLectureNumber;
    private final int mClassNo;
    private JSONArray mQuizzes = new JSONArray();
    private ArrayAdapter<String> mAdapter;
    private ViewFlipper mViewFlipper;
    private TextView mQuizTitleTv;
    private TextView mQuizQuestionTv;
    private OnViewFlipperStateListener mOnViewFlipperStateListener;

    public PopQuizFragment(int lectureNumber, int classNo) {
        mLectureNumber = lectureNumber;
        mClassNo = classNo;
    }

    public void setOnViewFlipperStateListener(OnViewFlipperStateListener listener) {
        mOnViewFlipperStateListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pop_quiz_fragment, container, false);
        mViewFlipper = v.findViewById(R.id.pop_quiz_vf);
        mQuizTitleTv = v.findViewById(R.id.pop_quiz_title_tv);
        mQuizQuestionTv = v.findViewById(R.id.pop_quiz_question_tv);
        ListView listView = v.findViewById(R.id.pop_quiz_lv);
        mAdapter = bindList(listView, v.findViewById(R.id.pop_quiz_empty_tv));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject quiz = mQuizzes.optJSONObject(position);
            mQuizTitleTv.setText(quiz.optString("title"));
            mQuizQuestionTv.setText(quiz.optString("question"));
            flipTo(false);
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshList();
    }

    public void refreshList() {
        Map<String, String> params = new HashMap<>();
        params.put("lecture_no", String.valueOf(mLectureNumber));
        params.put("class_no", String.valueOf(mClassNo));
        requestList("/sacApp2/popQuizView.do", params, quizzes -> {
            mQuizzes = quizzes;
            showRows(mAdapter, quizzes, "title");
        });
    }

    /** 뒷면(시험 내용)을 보이는 중인지 */
    public boolean getIsFlipped() {
        return mViewFlipper.getDisplayedChild() == 1;
    }

    /** 앞면(시험 목록)으로 되돌린다. */
    public void restoreViewFlipper() {
        flipTo(true);
    }

    private void flipTo(boolean isFront) {
        mViewFlipper.setDisplayedChild(isFront ? 0 : 1);
        if (mOnViewFlipperStateListener != null) mOnViewFlipperStateListener.OnFlipStateChange(isFront);
    }
}
