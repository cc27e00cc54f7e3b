package com.elvinex.attendance.ucheckplusstud_hj.Activity;

public class RegistStudActivity extends BaseFragmentActivity {
}
