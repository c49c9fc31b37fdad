/*
 * These tests check MainActivity's device queries and GetWIFIRssi's signal levels against values
 * set through Robolectric shadows. They cover the $KEY$:$value$ device info string, a UUID derived
 * from ANDROID_ID, and the MAC, storage path, GAID, language and emulator answers. They also check
 * the network type named from the active network's transports, and the WiFi and LTE levels.
 */
package com.dordania.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.calvemex.xzdd122.GetWIFIRssi;
import com.dordania.AppTestBase;
import com.dordania.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class DeviceTest extends AppTestBase {

    @Test
    public void deviceInfoIdsPathsAndLanguage() {
        MainActivity activity = launch();
        // Each field appears as a $KEY$:$value$ pair in one string.
        assertTrue(activity.getDeviceInfo().contains("$BRAND$:$" + Build.BRAND + "$"));
        assertTrue(activity.getDeviceInfo().contains("$MODEL$:$" + Build.MODEL + "$"));

        // Android answers the System lookup of ANDROID_ID from Secure; Robolectric keeps the tables apart.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String uuid = activity.getUUID();
        // 36 characters is the hyphenated UUID form.
        assertEquals(36, uuid.length());
        assertEquals(uuid, activity.GetDeviceId());
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        // A new ANDROID_ID gives a new UUID, so it is derived each time rather than kept.
        assertNotEquals(uuid, activity.getUUID());

        // The empty first alternative lets an empty string pass; otherwise it must be
        // macBytesIsNull or six uppercase hex pairs joined by colons.
        assertTrue(activity.getMACAddress().matches("|macBytesIsNull|([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), activity.getSDCardPath());
        assertEquals("", activity.getGAID());
        assertEquals(Locale.getDefault().toString(), activity.getDeviceLanguage());
        assertEquals(Build.VERSION.SDK_INT, activity.getAndroidSDKInt());
        assertFalse(activity.isEmulator());
    }

    @Test
    public void networkTypeFollowsTheActiveNetworkTransport() {
        MainActivity activity = launch();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The shadow keeps this capabilities object, so the later transport edits apply without
        // setting it again.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertEquals("WiFi", activity.GetNetworkType());

        shadowOf(capabilities).removeTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("MobileNetwork", activity.GetNetworkType());
        shadowOf(capabilities).removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // A network with neither transport gives "NoInternet", with no space.
        assertEquals("NoInternet", activity.GetNetworkType());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // No active network gives "No Internet", with a space, which is a different string from
        // the one above.
        assertEquals("No Internet", activity.GetNetworkType());
    }

    @Test
    public void signalStrengthsFromWifiRssiAndTheLastKnownCell() {
        MainActivity activity = launch();
        // Robolectric stands in for the RSSI-to-level table with a share of the top level.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        // With a top level of 4, a share of 0.5 gives level 2 and the full share gives 4.
        assertEquals(2, GetWIFIRssi.GetWIFISignalStrength());
        ShadowWifiManager.setSignalLevelInPercent(1f);
        assertEquals(4, GetWIFIRssi.GetWIFISignalStrength());

        TelephonyManager telephony = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setAllCellInfo(null);
        assertEquals(0, GetWIFIRssi.GetTeleSignalStrength());
        shadowOf(telephony).setAllCellInfo(Collections.emptyList());
        // A null cell list and an empty one both give level 0.
        assertEquals(0, GetWIFIRssi.GetTeleSignalStrength());
        CellInfo weak = CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-112).build()).build();
        CellInfo strong = CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-80).build()).build();
        shadowOf(telephony).setAllCellInfo(Arrays.asList(weak, strong));
        // The level follows the last cell in the list: RSRP -80 dBm maps to 4 and -112 dBm to 1.
        assertEquals(4, GetWIFIRssi.GetTeleSignalStrength());
        shadowOf(telephony).setAllCellInfo(Arrays.asList(strong, weak));
        assertEquals(1, GetWIFIRssi.GetTeleSignalStrength());
    }
}
