package com.elvinex.attendance.ucheckplusstud_hj.VO_PushSetting;

/**
 * 푸시 설정 목록의 한 줄. type 0은 스위치 줄(PushSettingSwitchItem)이다.
 */
public class PushSettingItem {
    public int type;
}
