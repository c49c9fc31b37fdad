/*
 * Reports the device's current WiFi and cellular signal levels to Unity code. Both static methods
 * reach system services through the application context of the current Unity activity, so that
 * activity must already exist. WiFi strength comes from the connected network's RSSI scaled into
 * five levels. Cellular strength comes from the reported cell list, keeping the level of the last
 * recognised cell. No state is shared between calls.
 */
package com.calvemex.xzdd122;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GetWIFIRssi {
	public static int GetWIFISignalStrength(){
		WifiManager wifiManager=
                (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo=wifiManager.getConnectionInfo();

        // Scaling into 5 levels gives a result from 0 (weakest) to 4 (strongest).
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
	}

	public static int GetTeleSignalStrength(){
        // Stays 0 when the list is missing or empty, or holds no GSM, CDMA, LTE or WCDMA cell.
        int level=0;
        TelephonyManager telephonyManager=
                (TelephonyManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cellInfoList=telephonyManager.getAllCellInfo();
        if(cellInfoList==null){
            return level;
        }

        // The last recognised cell wins
        for(CellInfo c: cellInfoList){
            if(c instanceof CellInfoGsm){
                // The per-cell level is the platform's bucketed value, normally 0 to 4, so both
                // methods return the same scale.
                level=((CellInfoGsm)c).getCellSignalStrength().getLevel();
            }
            else if(c instanceof CellInfoCdma){
                level=((CellInfoCdma)c).getCellSignalStrength().getLevel();
            }
            else if(c instanceof CellInfoLte){
                level=((CellInfoLte)c).getCellSignalStrength().getLevel();
            }
            else if(c instanceof CellInfoWcdma){
                level=((CellInfoWcdma) c).getCellSignalStrength().getLevel();
            }
        }
        return level;
    }
}
