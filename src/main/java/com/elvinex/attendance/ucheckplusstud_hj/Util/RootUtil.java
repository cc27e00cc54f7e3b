/*
 * Reports the device as rooted if the build tags contain test-keys or any listed su or Superuser
 * path exists; the first match returns true.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Util;

import android.os.Build;

import java.io.File;

/**
 * 루팅 단말 판별
 */
public class RootUtil {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"
    };

    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
