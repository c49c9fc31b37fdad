/*
 * Returns the device brand and model exactly as Android's Build fields report them.
 */
package com.dordania.util;

import android.os.Build;

public class SystemUtil {

    /**
     * 获取手机厂商
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 获取手机型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
