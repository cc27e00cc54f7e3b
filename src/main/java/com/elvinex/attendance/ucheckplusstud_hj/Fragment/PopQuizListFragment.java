package com.elvinex.attendance.ucheckplusstud_hj.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvinex.attendance.ucheckplusstud_hj.Activity.PopQuizActivity;
import com.elvinex.attendance.ucheckplusstud_hj.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 쪽지시험이 있는 수강 과목 목록. 줄을 누르면 그 과목의 쪽지시험 화면을 연다.
 */
public class PopQuizListFragment extends BaseFragment {

    private JSONArray mLectures = new JSONArray();
    private ArrayAdapter<String> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pop_quiz_list_fragment, container, false);
        ListView listView = v.findViewById(R.id.pop_quiz_list_lv);
        mAdapter = bindList(listView, v.findViewById(R.id.pop_quiz_list_empty_tv));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject lecture = mLectures.optJSONObject(position);
            Intent intent = new Intent(getContext(), PopQuizActivity.class);
            intent.putExtra("LECTURE_NAME", lecture.optString("lecture_name"));
            intent.putExtra("LECTURE_NUMBER", lecture.optInt("lecture_no"));
            intent.putExtra("CLASS_NO", lecture.optInt("class_no"));
            startActivity(intent);
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshList();
    }

    public void refreshList() {
        requestList("/sacApp2/popQuizList.do", new HashMap<>(), lectures -> {
            mLectures = lectures;
            showRows(mAdapter, lectures, "lecture_name");
        });
    }
}
