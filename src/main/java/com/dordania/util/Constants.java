/*
 * Shared log switch and request codes for startActivityForResult, such as the photo picker's.
 */
package com.dordania.util;

public class Constants {
    public static final boolean SHOW_LOG = false;//正式版本false
    public static final int REQUEST_CODE_PHOTO_PATH = 1;
    public static final int REQUEST_CODE_GOOGLE_SIGN_IN = 2;
}
