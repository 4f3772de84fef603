/*
 * Checks how the VIP screen renders the stored VipTokenPrefs record and the launch intent, and
 * what each of its buttons does. Every screen is built with setup(), so onCreate through onResume
 * have run before any assertion, and the status, expiry and days labels are compared as text.
 * Record cases check the day count and its colour against date(n). Error-launch cases use the
 * extras the token monitor sends, and idle the looper to reach the dialog, which is shown after a
 * delay.
 */
package com.dormevo.aio;

import static com.dormevo.aio.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.dormevo.aio.activities.VipManagerActivity;
import com.flashvpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VipManagerActivityTest {

    @Before
    public void setUp() {
        setDeviceId();
    }

    private static VipManagerActivity open() {
        // Opens a new screen with no extras, so it renders from prefs alone.
        return Robolectric.buildActivity(VipManagerActivity.class).setup().get();
    }

    /** The README's start command: the host launches the screen through its manifest entry. */
    @Test
    public void opensFromTheLauncherWithNoRecord() {
        // The manifest's launcher entry for com.flashvpn must point at VipManagerActivity.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.flashvpn");
        assertEquals(VipManagerActivity.class.getName(), launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(VipManagerActivity.class, launch).setup().get();

        // With no record, the screen shows placeholders and hides the progress bar.
        assertEquals(DEVICE_ID, text(screen, R.id.tv_device_id));
        assertEquals("Unknown", text(screen, R.id.tv_vip_status));
        assertEquals("--/--/--", text(screen, R.id.tv_expiry_date));
        assertEquals("N/A", text(screen, R.id.tv_days_remaining));
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        // Prints the rendered row for the test log; it asserts nothing.
        System.out.println("VIP screen: device " + text(screen, R.id.tv_device_id)
                + " | " + text(screen, R.id.tv_vip_status)
                + " | " + text(screen, R.id.tv_expiry_date)
                + " | " + text(screen, R.id.tv_days_remaining));
    }

    @Test
    public void activeRecordShowsDaysInItsColourBand() {
        // Each row holds the days left and the expected text colour for that band. Each pass
        // replaces the record and opens a new screen.
        int[][] bands = {{40, Color.parseColor("#4ADE80")}, {20, Color.parseColor("#FF9800")},
                {3, Color.parseColor("#F44336")}};
        for (int[] band : bands) {
            String expiry = date(band[0]);
            storeRecord(DEVICE_ID, expiry);
            Activity screen = open();

            assertEquals("Active", text(screen, R.id.tv_vip_status));
            // The count equals the offset given to date, so date(20) shows "20 days remaining".
            assertEquals(band[0] + " days remaining", text(screen, R.id.tv_days_remaining));
            assertEquals(band[1], view(screen, R.id.tv_days_remaining).getCurrentTextColor());
            String[] ymd = expiry.split("-");
            // Expiry is stored as yyyy-MM-dd but shown as dd/MM/yyyy, so the parts are reversed
            // and joined with slashes.
            assertEquals(ymd[2] + "/" + ymd[1] + "/" + ymd[0], text(screen, R.id.tv_expiry_date));
        }
    }

    @Test
    public void expiryTodayAndPastExpiriesAreShownAsSuch() {
        // Zero days left reads Expiring Today and one day past reads Expired, so the boundary
        // falls on today.
        storeRecord(DEVICE_ID, date(0));
        assertEquals("Expiring Today", text(open(), R.id.tv_vip_status));

        storeRecord(DEVICE_ID, date(-1));
        assertEquals("Expired", text(open(), R.id.tv_vip_status));
    }

    @Test
    public void recordOfAnotherDeviceIsNotShown() {
        // A record whose token is not this device's ID counts as no record, even with 40 days
        // left.
        storeRecord("other-device", date(40));
        assertEquals("Unknown", text(open(), R.id.tv_vip_status));
    }

    @Test
    public void copyPutsTheDeviceIdOnTheClipboard() {
        open().findViewById(R.id.btn_copy).performClick();

        assertEquals(DEVICE_ID, clipboardText());
        assertEquals("✔ Device ID ကို Copy လုပ်ပြီးပါပြီ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensAChooserWithTheDeviceId() {
        VipManagerActivity screen = open();
        screen.findViewById(R.id.btn_share).performClick();

        // Share goes through a chooser that wraps a send intent whose text starts with a fixed
        // prefix before the device ID.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My Device ID: " + DEVICE_ID, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void buyVipOpensTheAdminChat() {
        VipManagerActivity screen = open();
        screen.findViewById(R.id.btn_buy_vip).performClick();

        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://admin-contact.example/share/", chat.getDataString());
    }

    @Test
    public void backClosesTheScreen() {
        VipManagerActivity screen = open();
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Builds the same extras the token monitor sends: the error message becomes the shown text and
     * the device ID is the token.
     */
    private static Intent fromOpenVpn(String message) {
        return new Intent(app(), VipManagerActivity.class)
                .putExtra("from_openvpn", true)
                .putExtra("auto_show_dialog", true)
                .putExtra("error_message", message)
                .putExtra("token", DEVICE_ID);
    }

    /** The labels and titles for the messages that the token monitor sends for 3 and 4. */
    @Test
    public void openVpnLaunchLabelsTheErrorAndShowsItsDialog() {
        // Each row holds the message sent, the expected status label and the expected dialog
        // title.
        String[][] cases = {
                {"Admin က Token ကို ပိတ်လိုက်ပါပြီ", "Token Deactivated", "Token ပိတ်ထားပြီ"},
                {"VIP သက်တမ်း ကုန်သွားပါပြီ", "VIP Expired", "VIP သက်တမ်းကုန်ပြီ"}};
        for (String[] c : cases) {
            Activity screen = Robolectric.buildActivity(VipManagerActivity.class, fromOpenVpn(c[0])).setup().get();
            assertEquals(c[1], text(screen, R.id.tv_vip_status));
            // Error launches colour the status red and show the raw message in place of the day
            // count.
            assertEquals(Color.RED, view(screen, R.id.tv_vip_status).getCurrentTextColor());
            assertEquals(c[0], text(screen, R.id.tv_days_remaining));

            // The dialog appears only after a delay. Showing it also copies the device ID to the
            // clipboard.
            idle(Duration.ofMillis(500));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(c[2], dialogTitle(dialog));
            assertTrue(dialogMessage(dialog).contains("Device ID: " + DEVICE_ID));
            assertEquals(DEVICE_ID, clipboardText());
        }
    }

    @Test
    public void errorDialogIsShownAgainOnResumeUntilBackClearsIt() {
        ActivityController<VipManagerActivity> controller =
                Robolectric.buildActivity(VipManagerActivity.class, fromOpenVpn("Error X")).setup();
        idle(Duration.ofSeconds(2));
        // Once the first dialog is shown, its count becomes the baseline.
        int shown = ShadowDialog.getShownDialogs().size();

        // Pausing and then resuming shows the dialog one more time.
        controller.pause().resume();
        idle(Duration.ofSeconds(2));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Token Error", dialogTitle(ShadowDialog.getLatestDialog()));

        controller.pause().resume();
        // Back, pressed after the resume but before any idling, stops the pending dialog and
        // finishes the screen.
        controller.get().onBackPressed();
        idle(Duration.ofSeconds(2));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(controller.get().isFinishing());
    }
}
