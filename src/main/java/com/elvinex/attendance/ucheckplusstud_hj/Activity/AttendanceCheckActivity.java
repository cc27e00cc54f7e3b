package com.elvinex.attendance.ucheckplusstud_hj.Activity;

public class AttendanceCheckActivity extends BaseFragmentActivity {
}
