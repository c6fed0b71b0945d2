/*
 * Trampoline that notification taps open: it stores the tapping intent statically, starts the
 * app's launcher activity and then finishes.
 */
package com.lanvanex.konect.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Opened by the SDK's notifications.
public class AppLauncherActivity extends Activity {

    /**
     * Holds the intent with the notification's "local:" or "message:" URI, to be read after this
     * activity is gone.
     */
    private static Intent intentLaunchBy;

    public static Intent intentLaunchBy() {
        return intentLaunchBy;
    }

    public static void setIntentLaunchBy(Intent intent) {
        intentLaunchBy = intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intentLaunchBy = getIntent();
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
