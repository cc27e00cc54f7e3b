package com.elvinex.attendance.ucheckplusstud_hj.VO_PushSetting;

/**
 * 켜고 끄는 푸시 설정 한 줄. key는 서버 필드명, isYn은 "Y" 또는 "N"
 */
public class PushSettingSwitchItem extends PushSettingItem {
    public String key;
    public String isYn;
    public String titleMsg;
    public String descriptionMsg;
}
