package com.elvinex.attendance.ucheckplusstud_hj.Activity;

public class NFCAttendanceActivity extends BaseFragmentActivity {
}
