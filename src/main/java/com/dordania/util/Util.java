/*
 * Per-Activity helper that wraps the Activity and its PackageManager. It queries installed apps,
 * launches or installs them, reads device and network details, uses the clipboard and shows
 * toasts. Several queries catch their own failures and return 0, an empty string or a marker
 * string instead of throwing.
 */
package com.dordania.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dordania.activity.MainActivity;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Util {
    private final Activity m_oActivity;
    private final PackageManager m_oPackageMgr;

    public Util(Activity activity) {
        m_oActivity = activity;
        m_oPackageMgr = activity.getPackageManager();
    }

    //检测是否安装了对应的应用
    public int checkHasInstallAPK(String packageName) {
        try {
            PackageInfo packageInfo = m_oPackageMgr.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Two empty names restart this app: MainActivity is started in a new task, then the current
     * process is killed. Otherwise the given explicit component is opened with ACTION_VIEW.
     */
    public void lauchApp(String packageName, String activityName) {
        if (packageName.equals("") && activityName.equals("")) {
            Intent intent = new Intent(m_oActivity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_oActivity.startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(packageName, activityName));
            intent.setAction(Intent.ACTION_VIEW);
            m_oActivity.startActivity(intent);
        }
    }

    public void installAPK(String path) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The authority is the package name plus .FileProvider and must match a FileProvider
        // declared in the manifest; the read grant lets the installer open the content URI.
        Uri contentUri = FileProvider.getUriForFile(m_oActivity, m_oActivity.getPackageName() + ".FileProvider", new File(path));
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        m_oActivity.startActivity(install);
    }

    public String getDeviceInfo() {
        // The output uses $ wherever JSON would use a double quote, e.g. {$BOARD$:$x$, ...}.
        return String.format("{$BOARD$:$%s$,$BRAND$:$%s$, $DEVICE$:$%s$, $DISPLAY$:$%s$, $MANUFACTURER$:$%s$, $MODEL$:$%s$, $PRODUCT$:$%s$}",
                Build.BOARD, Build.BRAND, Build.DEVICE, Build.DISPLAY, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT);
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        try {
            return getUUID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public  String getGAID() {
        AdvertisingIdClient.Info gAInfo = null;
        try {
            // getAdvertisingIdInfo blocks and throws when called on the main thread; that and any
            // other failure give an empty string.
            gAInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_oActivity.getApplicationContext());
        } catch (Exception e) {
        }

        return gAInfo != null ? gAInfo.getId() : "";
    }

    public String getMACAddress() {
        String macSerial = "";
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                // Only the interface named wlan0 is read. Each byte becomes two uppercase hex
                // digits followed by a colon, and the last colon is dropped, e.g. bytes 0x0A,0xBC
                // give 0A:BC. No hardware address gives macBytesIsNull; no wlan0 or an exception
                // gives an empty string.
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) {
                        return "macBytesIsNull";
                    }
                    StringBuilder res = new StringBuilder();
                    for (byte b : macBytes) {
                        res.append(String.format("%02X:", b));
                    }

                    if (res.length() > 0) {
                        res.deleteCharAt(res.length() - 1);
                    }

                    macSerial = res.toString();
                    break;
                }
            }
        } catch (Exception ex) {
        }

        return macSerial;
    }

    public String getUUID() {
        try {
            final String androidId = Settings.System.getString(m_oActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The high 64 bits come from ANDROID_ID's hash and the low 64 from Build.SERIAL's,
            // each int sign-extended to long, so the same pair always yields the same UUID. A null
            // id throws and gives an empty string.
            return new UUID(androidId.hashCode(), Build.SERIAL.hashCode()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getSDCardPath() {
        try {
            return Environment.getExternalStorageDirectory().getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public void copyTextToClipboard(final String text) {
        // Posted to the UI thread so callers on other threads can use it; the clip is labelled
        // playerId.
        m_oActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) m_oActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("playerId", text);
                cm.setPrimaryClip(mClipData);
            }
        });
    }

    public String getTextFromClipboard() {
        ClipboardManager cm = (ClipboardManager) m_oActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = cm.getPrimaryClip();
        // 剪贴板为空时返回空字符串
        if (clipData == null || clipData.getItemCount() == 0) {
            return "";
        }
        ClipData.Item item = clipData.getItemAt(0);
        CharSequence text = item.getText();
        return text != null ? text.toString() : "";
    }

    public void gotoAPPStore(String AppStoreBrowserUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppStoreBrowserUrl));
        if (m_oPackageMgr.resolveActivity(intent, 0) == null) {
            //没有安装要跳转的应用
        } else {
            //可以跳转
            m_oActivity.startActivity(intent);
        }
    }

    public void startActivityByScheme(String scheme) {
        Uri uri = Uri.parse(scheme);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // There is no resolve check here, so a URI that no activity handles makes startActivity
        // throw ActivityNotFoundException.
        m_oActivity.startActivity(it);
    }

    /**
     * The result is WiFi or MobileNetwork by transport, No Internet with a space when there is no
     * active network, and NoInternet otherwise, including other transports such as Ethernet.
     */
    private String getNetworkStatus(Activity oActivity) {
        ConnectivityManager cm = (ConnectivityManager) oActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network n = cm.getActiveNetwork();
            if (n == null) {
                return "No Internet";
            }

            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc != null) {
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "WiFi";
                }

                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return "MobileNetwork";
                }
            }
        }

        return "NoInternet";
    }

    public String getNetworkType(Activity oActivity) {
        return getNetworkStatus(oActivity);
    }

    public void ShowToast(final String msg) {
        // Runs on the calling thread, unlike copyTextToClipboard, so the caller needs a Looper
        // thread such as the UI thread.
        Toast.makeText(m_oActivity, msg, Toast.LENGTH_SHORT).show();
    }
}
