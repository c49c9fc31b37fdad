// Stand-in for the Unity engine's player: no engine runs here. It is a plain view that the activity
// shows, and UnitySendMessage logs each message under the tag "Unity" instead of calling the game.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
    }

    /** Logs "object\tmethod\ttext", one line a message, in the order sent. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "\t" + methodName + "\t" + message);
    }

    public View getView() {
        return this;
    }
}
