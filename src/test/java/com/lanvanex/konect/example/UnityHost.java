/*
 * Robolectric session driver that plays scripted commands against the plugin. It starts SdkServer
 * and makes a launcher-registered activity the current Unity activity. After each command it
 * drains the SDK's work, meaning request threads, main-looper posts, due alarms and started
 * activities, so that every result prints in a fixed order.
 */
package com.lanvanex.konect.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lanvanex.konect.sdk.bridge.FelloAdBridgeUnityPlugin;
import com.lanvanex.konect.server.SdkServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

// Unity's part, with the server stand-in: echoes and calls each stdin line by name, ["tap",text] taps that notification or button.
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    private final FelloAdBridgeUnityPlugin plugin = new FelloAdBridgeUnityPlugin();
    private ShadowAlarmManager alarms;

    @Test
    public void play() throws Exception {
        try {
            // A later run in the same JVM finds the port taken and keeps the first server, whose
            // registered devices and tags persist.
            SdkServer.main(new String[] {"8080", "stubs/data.json"});
        } catch (BindException e) {
        }
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the launcher filter so that getLaunchIntentForPackage, used by
        // AppLauncherActivity, resolves to this activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(game.getComponentName(), launcher);
        UnityPlayer.currentActivity = game;
        alarms = shadowOf(game.getSystemService(AlarmManager.class));
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            String line = in.nextLine();
            System.out.println(line);
            call(new JSONArray(line));
        }
    }

    private void call(JSONArray call) throws Exception {
        // The first element names the method, and the rest become its arguments as raw JSON
        // values.
        String name = (String) call.remove(0);
        Object[] arguments = new Object[call.length()];
        for (int i = 0; i < arguments.length; i++) arguments[i] = call.get(i);
        if (name.equals("tap")) {
            for (Notification notification : shadowOf(UnityPlayer.currentActivity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (arguments[0].equals(notification.extras.getString(Notification.EXTRA_TEXT))) notification.contentIntent.send();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // which runs over AlertDialog's BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE.
            for (int which = -3; dialog != null && which < 0; which++) {
                if (arguments[0].equals(dialog.getButton(which).getText().toString())) dialog.getButton(which).performClick();
            }
        }
        // An argument mismatch on one overload is swallowed and the search moves to the next
        // method of that name. Non-void results are printed.
        for (Method method : FelloAdBridgeUnityPlugin.class.getMethods()) {
            try {
                if (method.getName().equals(name)) {
                    Object result = method.invoke(plugin, arguments);
                    if (method.getReturnType() != void.class) System.out.println(result);
                    break;
                }
            } catch (IllegalArgumentException e) {
            }
        }
        // Three rounds let chains settle. For example, a reply posted to the main looper may start
        // an activity whose onCreate sends another request. Each round joins the "konect" threads,
        // runs the looper, fires at most one due alarm and handles one started activity.
        for (int i = 0; i < 3; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("konect")) thread.join();
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null && alarm.triggerAtTime <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            String started = intent == null ? "" : intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getClassName();
            // SDK activities are actually created. Other starts, such as the game's launch intent
            // or a link's data URI, are only printed.
            if (started.startsWith("com.lanvanex.konect.sdk.")) {
                Robolectric.buildActivity(Class.forName(started).asSubclass(Activity.class), intent).setup();
            } else if (intent != null) {
                System.out.println("start " + started);
            }
        }
        // Prints every alarm still scheduled after each command.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) System.out.println("alarm " + alarm.triggerAtTime);
    }
}
