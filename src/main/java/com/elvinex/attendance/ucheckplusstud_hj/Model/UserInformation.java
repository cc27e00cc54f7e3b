/*
 * Stores the signed-in student's data as strings in the private SharedPreferences file
 * user_information: token, student number, name, phone, department, photo URL and a few flags.
 * Access goes through one shared instance, which is rebuilt when the application context changes.
 * Reads default to the empty string. clearData wipes every key, and some keys, such as role and
 * user_id, are only written here.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 로그인한 학생 정보(SharedPreferences) 보관 싱글톤
 */
public class UserInformation {

    /**
     * Shared instance. getInstance is synchronized, so concurrent first calls create only one.
     */
    private static UserInformation sInstance;
    private final SharedPreferences mPref;
    private final Context mContext;

    private UserInformation(Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences("user_information", Context.MODE_PRIVATE);
    }

    public static synchronized UserInformation getInstance(Context context) {
        // A call with a different application context replaces the cached instance, so later reads
        // and writes go to the new context's preferences.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) sInstance = new UserInformation(context);
        return sInstance;
    }

    private void put(String key, String value) {
        // apply is asynchronous on disk, but the new value is visible to getters immediately.
        mPref.edit().putString(key, value).apply();
    }

    public void clearData() {
        mPref.edit().clear().apply();
    }

    /**
     * An empty result means no token was ever stored or clearData has run since.
     */
    public String getToken() { return mPref.getString("token", ""); }
    public void setToken(String token) { put("token", token); }

    public void setRole(String role) { put("role", role); }

    public void setUserID(String userID) { put("user_id", userID); }

    public String getsNumber() { return mPref.getString("s_number", ""); }
    public void setsNumber(String sNumber) { put("s_number", sNumber); }

    public String getStudentName() { return mPref.getString("student_name", ""); }
    public void setStudentName(String name) { put("student_name", name); }

    public void setCarrierCheck(String carrierCheck) { put("carrier_check", carrierCheck); }

    public String getUserPhoneNumber() { return mPref.getString("user_phone_number", ""); }
    public void setUserPhoneNumber(String phoneNumber) { put("user_phone_number", phoneNumber); }

    public String getUserDeptName() { return mPref.getString("user_dept_name", ""); }
    public void setUserDeptName(String deptName) { put("user_dept_name", deptName); }

    public String getUserPhotoUrl() { return mPref.getString("user_photo_url", ""); }
    public void setUserPhotoUrl(String photoUrl) { put("user_photo_url", photoUrl); }

    public void setUserNFC(String nfc) { put("user_nfc", nfc); }
}
