/*
 * Keeps the chosen university's settings as strings in a private SharedPreferences file named
 * university_information. It does this through one shared instance per application context. Every
 * setter goes through put, and every getter returns an empty string for a key that was never
 * written, so callers test for "" rather than null. clearData removes all keys at once. Several
 * keys can be written here but have no getter in this class.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 소속 대학 정보(SharedPreferences) 보관 싱글톤
 */
public class UniversityInformation {

    /**
     * Cached instance, replaced whenever getInstance sees a different application context.
     */
    private static UniversityInformation sInstance;
    private final SharedPreferences mPref;
    private final Context mContext;

    private UniversityInformation(Context context) {
        // The static instance holds the application context rather than the caller's context, so
        // it never keeps an Activity alive.
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences("university_information", Context.MODE_PRIVATE);
    }

    public static synchronized UniversityInformation getInstance(Context context) {
        // Because the check compares application contexts, a new Application (as each Robolectric
        // test gets) yields a fresh instance bound to that application's preferences instead of
        // the stale one.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) sInstance = new UniversityInformation(context);
        return sInstance;
    }

    private void put(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a set already sees the new value.
        mPref.edit().putString(key, value).apply();
    }

    public void clearData() {
        mPref.edit().clear().apply();
    }

    public String getUniversityCode() { return mPref.getString("university_code", ""); }
    public void setUniversityCode(String code) { put("university_code", code); }

    public String getUniversityName() { return mPref.getString("university_name", ""); }
    public void setUniversityName(String name) { put("university_name", name); }

    public void setUniversityEName(String eName) { put("university_ename", eName); }

    public String getUniversityUrl() { return mPref.getString("university_url", ""); }
    public void setUniversityUrl(String url) { put("university_url", url); }

    public String getUniversityAccessUrl() { return mPref.getString("university_access_url", ""); }
    public void setUniversityAccessUrl(String url) { put("university_access_url", url); }

    public String getFingerprintUseYN() { return mPref.getString("fingerprint_use_yn", ""); }
    public void setFingerprintUseYN(String yn) { put("fingerprint_use_yn", yn); }

    public void setUniversityMobileOpenYn(String yn) { put("university_mobile_open_yn", yn); }

    public void setUniversityContacts(String contacts) { put("university_contacts", contacts); }

    public void setHomeUrl(String url) { put("home_url", url); }

    public void setAuthcodeUseYN(String yn) { put("authcode_use_yn", yn); }

    public void setUseKakaoContactsUrl(String url) { put("kakao_contacts_url", url); }

    public void setUseKakaoContactsYN(String yn) { put("kakao_contacts_yn", yn); }
}
