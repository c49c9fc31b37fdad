/*
 * Delivers string messages from Java to the game by calling UnityPlayer.UnitySendMessage, one
 * method for each handler: pay, review and pending results.
 */
package com.dordania.google;

import com.unity3d.player.UnityPlayer;

public class UnityResponseHelper {
    /**
     * Name of the game object that receives every message sent from here.
     */
    private static final String GAME_MANAGER = "GameManager";
    
    public static void payResponse(String message) {
        UnityPlayer.UnitySendMessage(GAME_MANAGER, "OnAndroidPayResponse", message);
    }
    
    public static void reviewManagerResponse(String message) {
        UnityPlayer.UnitySendMessage(GAME_MANAGER, "OnGoogleReviewsResponse", message);
    }
    
    public static void pendingResponse(String message) {
        UnityPlayer.UnitySendMessage(GAME_MANAGER, "OnGooglePendingResponse", message);
    }
}
