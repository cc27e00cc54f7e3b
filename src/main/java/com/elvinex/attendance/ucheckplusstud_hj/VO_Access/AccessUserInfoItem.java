package com.elvinex.attendance.ucheckplusstud_hj.VO_Access;

/**
 * QR 출입 기록에 보내는 사용자 정보와 문진 답변
 */
public class AccessUserInfoItem {
    public String user_nm;
    public String user_cd;
    public String dept_nm;
    public String user_phone_number;
    public String temperature_yn;
    public String visit_purpose;
    public String visit_place;
    public String chulguk_yn;
    public String corona_symptoms_yn;
}
