/*
 * Holds a hard-coded Base64 public key string and hands it out only after a format check.
 * getBase64PublicKey runs validatePublicKeyFormat on first use, remembers a pass in a static flag,
 * and returns null while the check fails.
 */
package com.dordania.google;

import android.util.Log;

public class BillingConfig {
    private static final String TAG = "BillingConfig";
    
    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm6kDMfeR/J539VbKoxFhCBzOqCUdV4XaXz/m9MEvSXeGBSurxtMAxt+Rw1xe5h5//yrLZSZpiycpkpGniz47wToqb4w9nFRwap07Ws0DaAmzIa/jI9FGmvo3Z2u+NqrgZ2RrwTHo9OnDaB1Emt449OwJMTMIkOYWYraMR+HZRvxDe6w9zBdAb8nQoCQe7DdNSHnrVOrSmGlldYzZ259neTuAYhmhSvbKOMb2aDVlf0j4G3bAHnXEyl+KZZMIzBBaiMKP6uZP3NTii1Dr3P5Y9GiRNJJEmdxWh4kccDQoWtXhR5EpnM3nW4HGc9SJwbq9UKV8IR3cuQIkOu+L6Fz6AwIDAQAB";
    
    /**
     * Shared by all callers and only ever set to true by a passing check, so a failed check leaves
     * it false and the next call validates again.
     */
    private static boolean Qualified = false;
    
    public static String getBase64PublicKey() {
        // 已通过验证，直接返回
        if (Qualified) {
            return BASE64_PUBLIC_KEY;
        }
        
        // 未通过验证，进行验证
        Qualified = validatePublicKeyFormat();
        return Qualified ? BASE64_PUBLIC_KEY : null;
    }
    
    public static boolean validatePublicKeyFormat() {
        // The three checks run in order and the first failure logs and returns false; trimming
        // first keeps surrounding whitespace from failing the prefix or character checks.
        String key = BASE64_PUBLIC_KEY.trim();
        
        // 检查长度
        if (key.length() < 200) {
            Log.e(TAG, "Public key too short: " + key.length() + " chars (expected ~308)");
            return false;
        }
        
        // 检查是否以 MIIBIjAN 开头
        if (!key.startsWith("MIIBIjAN")) {
            Log.e(TAG, "Public key does not start with expected prefix");
            return false;
        }
        
        // 检查是否包含有效的Base64字符
        if (!key.matches("^[A-Za-z0-9+/=]+$")) {
            Log.e(TAG, "Public key contains invalid Base64 characters");
            return false;
        }
        
        return true;
    }
}
