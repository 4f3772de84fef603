/*
 * Shared helpers for the Robolectric tests. They seed the host state that the app reads, namely
 * ANDROID_ID, connectivity and the VipTokenPrefs record, and they read back what the screens show:
 * view text, dialog title and message, and the clipboard. All of them act on the one Robolectric
 * application, so whatever a helper sets is what the code under test sees later in the same test.
 */
package com.dormevo.aio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** What the tests set up on the host and read off the screen. */
final class TestSupport {

    static final String DEVICE_ID = "device-123";

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setDeviceId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The tests treat having no active network as offline, and it lasts for the rest of the
        // test.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** yyyy-MM-dd, as a passed check stores it. */
    static String date(int daysFromToday) {
        // Counts from today in the default time zone, so date(0) is today and date(-1) is
        // yesterday. Locale.US keeps the digits ASCII whatever the default locale is.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    static SharedPreferences vipPrefs() {
        return app().getSharedPreferences("VipTokenPrefs", Context.MODE_PRIVATE);
    }

    /** The record that a passed check leaves in VipTokenPrefs. */
    static void storeRecord(String token, String expiry) {
        // commit() writes synchronously, so the record is in place before the next screen or task
        // reads it. active is always true; only token and expiry vary.
        vipPrefs().edit()
                .putString("token", token)
                .putBoolean("active", true)
                .putString("expiry", expiry)
                .commit();
    }

    static String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Expects the clipboard to hold a clip. If there is none, getPrimaryClip() returns null
        // and this line throws.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static void idle(Duration duration) {
        // Runs all main-looper work that falls due within the span and advances the clock by it,
        // so a delayed post fires only when a test idles long enough.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static TextView view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static String text(Activity activity, int id) {
        return view(activity, id).getText().toString();
    }

    static String dialogTitle(Dialog dialog) {
        // Works only for AppCompat alert dialogs, whose title view has this id.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String dialogMessage(Dialog dialog) {
        // Reads the message from the first child of the dialog's custom view container.
        FrameLayout custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        return ((TextView) custom.getChildAt(0)).getText().toString();
    }
}
