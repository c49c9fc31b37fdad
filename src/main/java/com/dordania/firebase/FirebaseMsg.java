/*
 * Turns incoming Firebase Cloud Messaging messages into either a local notification or a message
 * to Unity, and wraps token and topic calls for the game side. A message carrying a data payload
 * is copied into a JSON object, its Title, Body, bgImgUrl and Icon values are read, a notification
 * type is chosen from them, and the result goes to NotifySDK together with the original message. A
 * message with only a notification part is not shown locally; its id, title and body go to Unity
 * as a JSON string under OnFirebaseMsgReceived. The static helpers are asynchronous, and only
 * getToken reports its result, through OnFirebaseTokenRsp.
 */
package com.dordania.firebase;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dordania.notify.NotifyBean;
import com.dordania.util.MsgUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class FirebaseMsg extends FirebaseMessagingService
{
    @Override
    public void onNewToken(@NonNull String token)
    {
        super.onNewToken(token);
    }
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message)
    {
        super.onMessageReceived(message);

        // The data payload wins: a message carrying both a data map and a notification part takes
        // only this branch.
        if(message.getData().size() > 0){
            try {
                // Copying the map into a JSONObject lets the lookups below use has and getString,
                // and any key that is absent leaves its value as the empty string.
                JSONObject json = new JSONObject();
                Set<String> keys = message.getData().keySet();
                for (String key : keys) {
                    json.put(key,message.getData().get(key));
                }
                String title = "";
                if(json.has("Title")){
                    title = json.getString("Title");
                }
                String content = "";
                if(json.has("Body")){
                    content = json.getString("Body");
                }
                String bgImgUrl = "";
                if(json.has("bgImgUrl")){
                    bgImgUrl = json.getString("bgImgUrl");
                }
                String icon = "";
                if(json.has("Icon")){
                    icon = json.getString("Icon");
                }
                String type = NotifyBean.MsgType.Default;
                if(!bgImgUrl.isEmpty()){
                    if(content != null && !content.isEmpty()){
                        type = NotifyBean.MsgType.TxtAndImg;
                    }else{
                        type = NotifyBean.MsgType.JustImg;
                    }
                }
                NotifyBean notify = new NotifyBean();
                notify.setTitle(title).setContent(content).setDefaultIcon(icon).setMsgType(type).setUrlBackground(bgImgUrl);
                // Handing over the message lets NotifySDK.send copy its data entries into the tap
                // intent and forward them to Unity when the notification is posted.
                NotifySDK.getInstance().show(this,notify,message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (message.getNotification() != null) {
            try {
                JSONObject json = new JSONObject();
                // The keys here are lowercase, unlike the capitalised keys read from the data
                // branch above.
                json.put("messageId",message.getMessageId());
                json.put("title",message.getNotification().getTitle());
                json.put("body",message.getNotification().getBody());
                MsgUtils.sendMsgToUnity("OnFirebaseMsgReceived",json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取token
     */
    public static void getToken()
    {
        // The token comes back on a later callback, and only a successful task sends
        // OnFirebaseTokenRsp, so on failure Unity gets no reply at all.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task)
            {
                if(task.isSuccessful()){
                    String token = task.getResult();
                    JSONObject json = new JSONObject();
                    try
                    {
                        json.put("token",token);
                        MsgUtils.sendMsgToUnity("OnFirebaseTokenRsp",json.toString());
                    }catch (Throwable th){
                        th.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * 订阅推送
     */
    public static void subscribeToTopic(String topic)
    {
        // The completion listener is empty, so the caller never learns whether the subscription
        // succeeded.
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

            }
        });
    }
    /**
     * 取消订阅
     */
    public static void unsubscribeFromTopic(String topic)
    {
        // As with subscribing, the result of the task is not looked at.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

            }
        });
    }
}
