/*
 * Emulator check whose isEmulator answers false on every device.
 */
package com.dordania.util;

import android.app.Activity;

/**
 * 模拟器检测
 */
public class CheckEmulator {

    public CheckEmulator(Activity context) {
    }

    public boolean isEmulator() {
        return false;
    }
}
