/*
 * Events KonectNotificationsAPI reports to the host: readiness, launches from local notifications
 * or cached messages, message refreshes, and the ad's request, show and close steps.
 */
package com.lanvanex.konect.sdk;

import org.json.JSONObject;

public interface IKonectNotificationsCallback {

    void onReady();

    void onLaunchFromNotification(String appName, String notificationId, JSONObject customData);

    void onLaunchFromMessage(String appName, String messageId, JSONObject customData);

    void onUpdateMessages();

    void onCompleteAdRequest(String tag, boolean granted);

    void onCloseAd(String tag, String reason);

    void onShowAd(String tag);
}
