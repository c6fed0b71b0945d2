/*
 * Connects a Unity game on Android to the KonectNotificationsAPI notification and interstitial ad
 * service, in both directions. Calls from Unity that change state are posted to the current
 * activity's UI thread and passed on to the API's static methods. The getters and dispose run
 * directly on the caller's thread and return plain values or JSON strings. During init the class
 * registers itself as the API's callback, and each callback packs its arguments into a JSON object
 * string and sends it with UnitySendMessage to the Unity object named FelloAd. init must run
 * first, because it initializes the API and handles the launch intent.
 */
package com.lanvanex.konect.sdk.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanvanex.konect.sdk.AppLauncherActivity;
import com.lanvanex.konect.sdk.IKonectNotificationsCallback;
import com.lanvanex.konect.sdk.KonectNotificationsAPI;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state of its own. Each method reads UnityPlayer.currentActivity when it is called, so
 * that activity must be set before any method that posts to the UI thread is invoked.
 */
public class FelloAdBridgeUnityPlugin implements IKonectNotificationsCallback {

    /**
     * Names of the Unity-side methods that receive each callback. UnitySendMessage delivers by
     * method name, so these strings must match the methods on the FelloAd object exactly.
     */
    private static final String UNITYSIDE_READY_CALLBACK_HANDLER = "onReady";
    private static final String UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER = "onLaunchFromNotification";
    private static final String UNITYSIDE_LAUNCH_FROM_MESSAGE_CALLBACK_HANDLER = "onLaunchFromMessage";
    private static final String UNITYSIDE_UPDATE_MESSAGES_CALLBACK_HANDLER = "onUpdateMessages";
    private static final String UNITYSIDE_COMPLETE_AD_REQUEST_CALLBACK_HANDLER = "onCompleteAdRequest";
    private static final String UNITYSIDE_CLOSE_AD_CALLBACK_HANDLER = "onCloseAd";
    private static final String UNITYSIDE_SHOW_AD_CALLBACK_HANDLER = "onShowAd";
    private static final String SEND_MESSAGE_OBJECT_NAME = "FelloAd";

    public void init(){

        final Activity activity = UnityPlayer.currentActivity;
        final Context context = activity.getApplicationContext();

        activity.runOnUiThread(new Runnable(){
            public void run() {
                // This object is registered as the callback before the launch intent is processed,
                // so processIntent only runs once the bridge is in place to receive callbacks.
                KonectNotificationsAPI.initialize(context, FelloAdBridgeUnityPlugin.this);
                KonectNotificationsAPI.setupNotifications();
                processIntent(activity);
            }
        });
    }

    /**
     * The tag given here is the kind of value that onShowAd, onCloseAd and onCompleteAdRequest
     * later report back to Unity under the key scene.
     */
    public void beginInterstitial(final String tag){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.beginInterstitial(tag);
            }
        });
    }

    public void beginQuit(final boolean native_prompts){

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.beginQuit(native_prompts);
            }
        });

    }

    public void cancelInterstitial(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.cancelInterstitial();
            }
        });
    }

    // datetime is given in seconds since the epoch
    public void scheduleLocalNotification(final String message, final long datetime, final String identifier){

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Seconds are turned into milliseconds in long arithmetic. For example, 1700000000
                // becomes new Date(1700000000000L), with no int overflow.
                KonectNotificationsAPI.scheduleLocalNotification(message, new Date(datetime * 1000), identifier);
            }
        });
    }

    public void cancelLocalNotification(final String identifier){

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.cancelLocalNotification(identifier);
            }
        });
    }

    // Prefers the intent captured by AppLauncherActivity, falling back to the activity's own intent
    private void processIntent(Activity activity){
        Intent intentLaunchNotification = AppLauncherActivity.intentLaunchBy();

        if (intentLaunchNotification != null){
            KonectNotificationsAPI.processIntent(intentLaunchNotification);
            // Clearing the stored intent means a later focus() does not process the same launch
            // intent a second time. That call falls back to the activity's own intent instead.
            AppLauncherActivity.setIntentLaunchBy(null);
        }else{
            KonectNotificationsAPI.processIntent(activity.getIntent());
        }

    }
    /**
     * Called when the game regains focus. It runs processIntent again on the UI thread, so an
     * intent that AppLauncherActivity stored since the last call is picked up.
     */
    public void focus(){

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processIntent(activity);
            }
        });
    }
    public void setAdEnabled(final boolean enabled){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setAdEnabled(enabled);
            }
        });
    }

    public void setNotificationsEnabled(final boolean enabled){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setNotificationsEnabled(enabled);
            }
        });
    }

    @Override
    public void onReady() {
        // UnitySendMessage only carries a string, so callbacks without data still send an empty
        // JSON object, "{}".
        UnityPlayer.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, UNITYSIDE_READY_CALLBACK_HANDLER, (new JSONObject()).toString());
    }

    @Override
    public void onLaunchFromNotification(String appName, String notificationId, JSONObject customData) {

        JSONObject object = new JSONObject();
        try {
            // The app name goes under id and the notification id under message. customData is
            // nested as its string form, so Unity receives a JSON string inside the JSON, and "{}"
            // when customData is null.
            object.put("id", appName);
            object.put("message", notificationId);
            object.put("extra", customData == null ? "{}" : customData.toString());

            UnityPlayer.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER, object.toString());

        }catch (JSONException je){
            je.printStackTrace();
        }
    }

    @Override
    public void onLaunchFromMessage(String appName, String messageId, JSONObject customData) {

        JSONObject object = new JSONObject();
        try {
            object.put("id", appName);
            object.put("message", messageId);
            // Uses the same layout as onLaunchFromNotification, with the message id under message,
            // but is sent to the onLaunchFromMessage handler.
            object.put("extra", customData == null ? "{}" : customData.toString());


            UnityPlayer.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, UNITYSIDE_LAUNCH_FROM_MESSAGE_CALLBACK_HANDLER, object.toString());

        }catch (JSONException je){
            je.printStackTrace();
        }
    }

    @Override
    public void onUpdateMessages() {
        UnityPlayer.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, UNITYSIDE_UPDATE_MESSAGES_CALLBACK_HANDLER, (new JSONObject()).toString());
    }

    @Override
    public void onCompleteAdRequest(String tag, boolean granted) {

        JSONObject object = new JSONObject();
        try {
            // Produces a payload such as {"success":true,"scene":"level1"} when the request was
            // granted for the tag level1.
            object.put("success", granted);
            object.put("scene", tag);

            UnityPlayer.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, UNITYSIDE_COMPLETE_AD_REQUEST_CALLBACK_HANDLER, object.toString());

        }catch (JSONException je){
            je.printStackTrace();
        }

    }

    @Override
    public void onCloseAd(String tag, String reason) {
        JSONObject object = new JSONObject();
        try {
            // The close reason is passed through as given, next to the tag under scene.
            object.put("reason", reason);
            object.put("scene", tag);

            UnityPlayer.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, UNITYSIDE_CLOSE_AD_CALLBACK_HANDLER, object.toString());

        }catch (JSONException je){
            je.printStackTrace();
        }

    }

    @Override
    public void onShowAd(String tag) {
        JSONObject object = new JSONObject();
        try {
            object.put("scene", tag);

            UnityPlayer.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, UNITYSIDE_SHOW_AD_CALLBACK_HANDLER, object.toString());

        }catch (JSONException je){
            je.printStackTrace();
        }

    }

    public void setTag(final String name, final String value){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setTag(name, value);
            }
        });
    }

    public void setTag(final String name, final int value){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.setTag(name, value);
            }
        });
    }

    /**
     * Runs synchronously on the calling thread rather than being posted, because the value must be
     * returned to Unity straight away.
     */
    public String getRegistrationId(){
        return KonectNotificationsAPI.getRegistrationId();
    }

    public void openLinkInBrowser(final boolean open){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.openLinkInBrowser(open);
            }
        });
    }

    // delivered_at is reported in seconds, read as 1 or 0
    public String getMessage(String message_id){

        // The returned map must hold delivered_at as a Date and read as a Boolean, or the casts
        // below fail.
        Map<String, Object> message = KonectNotificationsAPI.getMessage(message_id);

        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("message_id", message.get("message_id"));
            jsonMessage.put("title", message.get("title"));
            jsonMessage.put("url", message.get("url"));
            jsonMessage.put("extra", message.get("extra") == null ? "{}" : message.get("extra").toString());
            // Integer division drops the milliseconds. For example, a Date of 1700000000123 ms is
            // reported as 1700000000.
            jsonMessage.put("delivered_at", ((Date)message.get("delivered_at")).getTime() / 1000);
            jsonMessage.put("read", (Boolean)message.get("read")? 1 : 0);
        }catch (JSONException je){
            je.printStackTrace();
        }
        // If a put throws, the fields added before the failure are still returned.
        return jsonMessage.toString();
    }

    public String getStoredMessages(){
        List<Map<String, Object>> messages = KonectNotificationsAPI.getStoredMessages();

        JSONObject resultObject = new JSONObject();
        try {

            JSONArray jsonMessages = new JSONArray();

            // Each stored message is converted the same way as in getMessage. The result has the
            // form {"messages":[...]}, and an empty list gives {"messages":[]}.
            for (Map<String, Object> message : messages) {

                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("message_id", message.get("message_id"));
                jsonMessage.put("title", message.get("title"));
                jsonMessage.put("url", message.get("url"));
                jsonMessage.put("extra", message.get("extra") == null ? "{}" : message.get("extra").toString());
                jsonMessage.put("delivered_at", ((Date) message.get("delivered_at")).getTime() / 1000);
                jsonMessage.put("read", (Boolean) message.get("read") ? 1 : 0);
                jsonMessages.put(jsonMessage);
            }
            resultObject.put("messages", jsonMessages);
        }catch (JSONException je){
            je.printStackTrace();
        }
        return resultObject.toString();
    }
    public void updateMessages(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KonectNotificationsAPI.updateMessages();
            }
        });
    }

    /**
     * Like getRegistrationId, this reads the count directly on the caller's thread.
     */
    public int getUnreadMessageCount(){
        return KonectNotificationsAPI.getUnreadMessageCount();
    }

    /**
     * Expects a JSON array string of message ids, such as ["m1","m2"].
     */
    public void markMessagesRead(final String jsonArrayString){

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    List<String> ids = new ArrayList<>();

                    JSONArray arr = new JSONArray(jsonArrayString);

                    for (int i = 0; i < arr.length(); i++) {
                        ids.add(arr.getString(i));
                    }
                    // The API is called only after the whole array has been read. If the JSON is
                    // malformed, the exception is caught and no message is marked read, rather
                    // than only part of the list.
                    KonectNotificationsAPI.markMessagesRead(ids);
                }catch (JSONException je){
                    je.printStackTrace();
                }
            }
        });
    }


    /**
     * Unlike the setters, this calls the API directly on the caller's thread instead of posting to
     * the UI thread.
     */
    public void dispose(){
        KonectNotificationsAPI.dispose();
    }

}
