/*
 * Sends string messages to Unity through UnitySendMessage, always to the GameManager object, with
 * msgKey as the method name. Intent extras are flattened into a JSON object string first. Only
 * intents whose extras contain google.message_id are forwarded, as OnFirebaseMsgReceived.
 */
package com.dordania.util;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgUtils {
    private static final String _PlatformObj = "GameManager";

    //发送消息到U3d
    public static void sendMsgToUnity(String msgKey, String msgValue) {
        UnityPlayer.UnitySendMessage(_PlatformObj, msgKey, msgValue);
    }

    /**
     * Nothing is sent when there are no extras or when a value cannot be put into the JSON object.
     */
    public static void SendIntentMsgToUnity(String msgKey, Intent intent) {
        try {
            if (intent.getExtras() != null) {
                JSONObject data = new JSONObject();
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    data.put(key, value);
                }
                sendMsgToUnity(msgKey, data.toString());
            }

        } catch (JSONException e) {
        }
    }

    public static void OnGetIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        if (extras.containsKey("google.message_id")) {
            SendIntentMsgToUnity("OnFirebaseMsgReceived", intent);
        }
    }
}
