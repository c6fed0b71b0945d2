/*
 * Connects the app to a remote service over HTTP and posts local and server-driven notifications,
 * keeping all state in static fields. initialize must run first, because it sets the context,
 * callback and "konect" preferences the other methods read. Network work goes through call, which
 * runs on a thread named "konect" and hands its Response to the main looper. Notifications carry a
 * "local:" or "message:" URI that processIntent turns into a launch callback. Ads keep one pending
 * request and one shown AdActivity, both checked by identity.
 */
package com.lanvanex.konect.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KonectNotificationsAPI {

    private static Context context;
    private static IKonectNotificationsCallback callback;
    private static SharedPreferences preferences;
    private static AdActivity adActivity;
    /**
     * The latest ad request. Its run returns early unless it is still this value, so a newer
     * request or cancelInterstitial silences older replies.
     */
    private static Response adRequest;

    /**
     * result stays null when the call failed, did not answer 200, or sent a body that is not JSON.
     */
    private abstract static class Response implements Runnable {
        JSONObject result;
    }

    /**
     * Must run before the methods that use context, callback or preferences.
     */
    public static void initialize(Context context, IKonectNotificationsCallback callback) {
        KonectNotificationsAPI.context = context;
        KonectNotificationsAPI.callback = callback;
        preferences = context.getSharedPreferences("konect", Context.MODE_PRIVATE);
    }

    /**
     * Creates the channel that postNotification uses, then registers once. A stored id fires
     * onReady at once on the calling thread. Otherwise onReady comes from the main looper after
     * the register call, even if it failed and nothing was stored.
     */
    public static void setupNotifications() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("konect", appName(context), NotificationManager.IMPORTANCE_DEFAULT));
        if (getRegistrationId() != null) {
            if (callback != null) callback.onReady();
            return;
        }
        call("register", new JSONObject(), new Response() {
            @Override
            public void run() {
                if (result != null) preferences.edit().putString("registration_id", result.optString("registration_id")).apply();
                if (callback != null) callback.onReady();
            }
        });
    }

    public static String getRegistrationId() {
        return preferences.getString("registration_id", null);
    }

    /**
     * The reply is ignored. A value such as Double.NaN makes put throw; the exception is logged
     * and nothing is sent.
     */
    public static void setTag(String name, Object value) {
        try {
            call("tags", new JSONObject().put("registration_id", getRegistrationId()).put("name", name).put("value", value), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * postNotification reads this with a default of true, so notifications show until false is
     * stored. The "ads" and "links" flags default to true in the same way.
     */
    public static void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean("notifications", enabled).apply();
    }

    public static void setAdEnabled(boolean enabled) {
        preferences.edit().putBoolean("ads", enabled).apply();
    }

    public static void openLinkInBrowser(boolean open) {
        preferences.edit().putBoolean("links", open).apply();
    }

    /**
     * The alarm is keyed by the "local:" identifier URI. Scheduling the same identifier again
     * replaces the earlier alarm, and FLAG_UPDATE_CURRENT replaces its message too.
     */
    public static void scheduleLocalNotification(String message, Date date, String identifier) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, date.getTime(), alarm(identifier, message));
    }

    /**
     * Extras take no part in PendingIntent matching, so the null message still finds the alarm
     * made with this identifier.
     */
    public static void cancelLocalNotification(String identifier) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(identifier, null));
    }

    private static PendingIntent alarm(String identifier, String message) {
        Intent intent = new Intent(null, Uri.fromParts("local", identifier, null), context, NotificationReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent.putExtra("message", message),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            postNotification(context, intent.getData(), intent.getStringExtra("message"));
        }
    }

    /**
     * Uses only the passed context, so it also works from the receiver without initialize. The tag
     * is the URI string and the id is 0, so posting the same URI again replaces the earlier
     * notification.
     */
    private static void postNotification(Context context, Uri uri, String text) {
        if (!context.getSharedPreferences("konect", Context.MODE_PRIVATE).getBoolean("notifications", true)) return;
        Intent intent = new Intent(null, uri, context, AppLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(context, "konect").setContentTitle(appName(context)).setContentText(text)
                .setSmallIcon(context.getApplicationInfo().icon).setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)).build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(uri.toString(), 0, notification);
    }

    public static void processIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || callback == null) return;
        String id = uri.getSchemeSpecificPart();
        Map<String, Object> message = getMessage(id);
        // "local:abc" reports id "abc" with no data. "message:42" reports only if message 42 is
        // cached, passing its "extra", and then opens its "url" unless links were turned off.
        if (uri.getScheme().equals("local")) {
            callback.onLaunchFromNotification(appName(context), id, null);
        } else if (message != null) {
            callback.onLaunchFromMessage(appName(context), id, (JSONObject) message.get("extra"));
            if (preferences.getBoolean("links", true) && message.get("url") != null) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) message.get("url"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Ids not yet cached get a notification titled by "title", and then the whole cache is
     * replaced. Example: a cache of 1,2 and a reply of 2,3 notifies only 3 and leaves 2,3 cached.
     * When the call fails, result is null and the throw is caught, so the cache stays but
     * onUpdateMessages still fires.
     */
    public static void updateMessages() {
        call("messages", null, new Response() {
            @Override
            public void run() {
                Set<Object> stored = new HashSet<>();
                for (Map<String, Object> message : getStoredMessages()) stored.add(message.get("message_id"));
                try {
                    JSONArray messages = result.getJSONArray("messages");
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        String id = message.getString("message_id");
                        if (!stored.contains(id)) postNotification(context, Uri.fromParts("message", id, null), message.getString("title"));
                    }
                    preferences.edit().putString("messages", messages.toString()).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) callback.onUpdateMessages();
            }
        });
    }

    /**
     * Parses the cache again on each call, and the default "[]" gives an empty list. delivered_at
     * goes from seconds to a Date, so 90 becomes 90000 ms. The read flag comes from the "read"
     * set. A parse error returns the entries built so far.
     */
    public static List<Map<String, Object>> getStoredMessages() {
        List<Map<String, Object>> list = new ArrayList<>();
        Set<String> read = preferences.getStringSet("read", new HashSet<String>());
        try {
            JSONArray messages = new JSONArray(preferences.getString("messages", "[]"));
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, message.get(key));
                }
                map.put("delivered_at", new Date(message.getLong("delivered_at") * 1000));
                map.put("read", read.contains(map.get("message_id")));
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static Map<String, Object> getMessage(String messageId) {
        for (Map<String, Object> message : getStoredMessages()) {
            if (message.get("message_id").equals(messageId)) return message;
        }
        return null;
    }

    public static int getUnreadMessageCount() {
        int count = 0;
        for (Map<String, Object> message : getStoredMessages()) {
            if (!(Boolean) message.get("read")) count++;
        }
        return count;
    }

    public static void markMessagesRead(List<String> messageIds) {
        // The set is copied because the one getStringSet returns must not be modified. Ids are
        // never removed, so repeats collapse and the ids of dropped messages stay.
        Set<String> read = new HashSet<>(preferences.getStringSet("read", new HashSet<String>()));
        read.addAll(messageIds);
        preferences.edit().putStringSet("read", read).apply();
    }

    public static void beginInterstitial(String tag) {
        requestAd(tag, false);
    }

    public static void beginQuit(boolean nativePrompts) {
        requestAd("quit", nativePrompts);
    }

    /**
     * Replaces any pending request. With ads turned off, the response runs at once with a null
     * result, so onCompleteAdRequest reports false on the calling thread and no dialog opens.
     */
    private static void requestAd(final String tag, final boolean quit) {
        adRequest = new Response() {
            @Override
            public void run() {
                // Example: beginInterstitial("a"), then beginInterstitial("b") before a's reply.
                // a's reply finds b here and returns, so only b reports.
                if (adRequest != this) return;
                adRequest = null;
                // granted is true only for a 200 reply with a JSON body, whose "text" becomes the
                // dialog message.
                if (callback != null) callback.onCompleteAdRequest(tag, result != null);
                if (result != null) {
                    context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("tag", tag).putExtra("text", result.optString("text")).putExtra("quit", quit));
                }
            }
        };
        if (preferences.getBoolean("ads", true)) {
            call("ad?tag=" + tag, null, adRequest);
        } else {
            adRequest.run();
        }
    }

    /**
     * Close dismisses the dialog, which leads to onDismiss. Quit leads to onClick, and then
     * finishAffinity ends the app's activities in this task.
     */
    public static class AdActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

        private AlertDialog dialog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(getIntent().getStringExtra("text"))
                    .setNegativeButton("Close", null).setOnDismissListener(this);
            if (getIntent().getBooleanExtra("quit", false)) builder.setPositiveButton("Quit", this);
            dialog = builder.show();
            adActivity = this;
            if (callback != null) callback.onShowAd(getIntent().getStringExtra("tag"));
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            close("quit");
            finishAffinity();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            close("close");
        }

        /**
         * adActivity is cleared first, because dialog.dismiss() re-enters through onDismiss and
         * the guard then returns. So onCloseAd fires once, with the first reason given.
         */
        private void close(String reason) {
            if (adActivity != this) return;
            adActivity = null;
            dialog.dismiss();
            finish();
            if (callback != null) callback.onCloseAd(getIntent().getStringExtra("tag"), reason);
        }
    }

    /**
     * A pending reply now returns without onCompleteAdRequest, and a shown ad closes with reason
     * "cancel".
     */
    public static void cancelInterstitial() {
        adRequest = null;
        if (adActivity != null) adActivity.close("cancel");
    }

    /**
     * Only drops the callback. Pending calls still finish, and context and preferences stay set.
     */
    public static void dispose() {
        callback = null;
    }

    private static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * path is appended as is to the manifest's meta-data URL. A body makes the request a POST
     * through setDoOutput; without one it is a GET. Any failure, including missing meta-data, is
     * logged and leaves result null. The response is posted to the main looper either way.
     */
    private static void call(final String path, final JSONObject body, final Response response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String server = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                            .metaData.getString("com.lanvanex.konect.sdk.SERVER_URL");
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    }
                    if (connection.getResponseCode() == 200 && response != null) {
                        // The \A delimiter reads the whole body as one token. An empty body
                        // throws, and the exception is caught.
                        response.result = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response != null) new Handler(Looper.getMainLooper()).post(response);
            }
        }, "konect").start();
    }
}
