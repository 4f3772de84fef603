/*
 * Drives FetchAllowedTokensTask and the VIP screen's verify button under Robolectric, checking
 * what the user sees and what the task reports for online and offline token checks. Main-looper
 * work only runs when a test calls idle(...), so assertions made before idling prove that nothing
 * happened inside the call itself. Every status the task reports goes into the shared statuses
 * list through the listener that clientTask installs. Broadcasts, toasts, dialogs and started
 * activities are read back from Robolectric's shadows. setUp fixes the device ID so that records,
 * dialog text and intent extras can be matched against DEVICE_ID.
 */
package com.dormevo.aio;

import static com.dormevo.aio.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import app.tunnel.vpncommons.vpnstatus.TkLogStatus;

import com.dormevo.aio.activities.VipManagerActivity;
import com.dormevo.aio.utils.FetchAllowedTokensTask;
import com.flashvpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FetchAllowedTokensTaskTest {

    /**
     * Compared exactly with both the toast and the days-remaining label, so any change to this
     * message breaks two tests.
     */
    private static final String DELETED = "Admin \u1000\u101e\u1004\u1037\u103a Token \u1000\u102d\u102f \u1016\u103b\u1000\u103a\u101c\u102d\u102f\u1000\u103a\u1015\u102b\u1015\u103c\u102e";

    /**
     * Reports arrive in order. JUnit 4 makes a new test instance for each method, so the list
     * never carries reports from one test into the next.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        // Makes the device ID that the app reads equal DEVICE_ID.
        setDeviceId();
    }

    /** The task as the VPN client holds it: made with its activity, listening for status. */
    private FetchAllowedTokensTask clientTask() {
        // setup() takes the host activity through create, start and resume before it is handed to
        // the task.
        Activity client = Robolectric.buildActivity(Activity.class).setup().get();
        FetchAllowedTokensTask task = new FetchAllowedTokensTask(client);
        // Every task in a test reports into this one list, so a later assertion also counts
        // reports from tasks made earlier in the same test.
        task.setTokenStatusListener(statuses::add);
        return task;
    }

    /**
     * The online result is posted, so callers must idle before asserting on it. The offline toast
     * is already shown by the time this returns.
     */
    private static VipManagerActivity verify() {
        VipManagerActivity screen = Robolectric.buildActivity(VipManagerActivity.class).setup().get();
        screen.findViewById(R.id.btn_verify_restore).performClick();
        return screen;
    }

    private static boolean broadcastSent(String action) {
        // Searches every broadcast sent so far in the test, not just the latest one.
        return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void verifyOnlineShowsTokenNotFoundWithTheDeviceId() {
        // Right after the click the check is still pending: the bar shows and the button stays
        // disabled until the result arrives.
        VipManagerActivity screen = verify();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(screen.findViewById(R.id.btn_verify_restore).isEnabled());
        // 100 ms of looper time is enough for the posted result to arrive.
        idle(Duration.ofMillis(100));

        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(screen.findViewById(R.id.btn_verify_restore).isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Token မတွေ့ပါ", dialogTitle(dialog));
        assertTrue(dialogMessage(dialog).contains("Device ID: " + DEVICE_ID));
        // A failed online check leaves no token stored.
        assertNull(vipPrefs().getString("token", null));

        // Back while a check runs: the late result shows no dialog on the closed screen.
        int shown = ShadowDialog.getShownDialogs().size();
        screen.findViewById(R.id.btn_verify_restore).performClick();
        screen.onBackPressed();
        idle(Duration.ofMillis(100));
        // Comparing counts catches any new dialog, even one with the same title as the earlier
        // dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void verifyOfflineWithoutAValidRecordSaysNoInternet() {
        goOffline();
        // Three offline cases that must all fail: no record, another device's record with 10 days
        // left, and this device's record that expired yesterday. Prefs are never cleared, so each
        // stored record replaces the one before it.
        String[][] records = {{null, null}, {"other-device", date(10)}, {DEVICE_ID, date(-1)}};
        for (String[] record : records) {
            // The all-null row stores nothing, so the first pass runs with empty prefs.
            if (record[0] != null) {
                storeRecord(record[0], record[1]);
            }
            VipManagerActivity screen = verify();
            assertEquals("⚠️ အင်တာနက် ချိတ်ဆက်မှု မရှိပါ", ShadowToast.getTextOfLatestToast());
            // A failed offline check leaves the screen open.
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void verifyOfflineWithAValidRecordRestoresThirtyDaysAndCloses() {
        goOffline();
        // Five days left is enough to pass offline, and the assertions below show the stored
        // expiry is then reset to 30 days from today.
        storeRecord(DEVICE_ID, date(5));
        VipManagerActivity screen = verify();

        assertEquals("✅ Token အောင်မြင်ပါသည် (Offline)", ShadowToast.getTextOfLatestToast());
        assertEquals(date(30), vipPrefs().getString("expiry", null));
        assertEquals("30 days remaining", text(screen, R.id.tv_days_remaining));
        assertTrue(broadcastSent("com.dormevo.aio.TOKEN_FIXED"));
        assertFalse(screen.isFinishing());
        // The close is delayed: the screen is not finishing yet, and is finishing after 1500 ms of
        // looper time.
        idle(Duration.ofMillis(1500));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void monitorThrowsOutADeletedTokenAndOpensTheVipScreen() {
        // The tunnel must be up so the test can see the monitor take it down.
        TkLogStatus.startTunnel();
        clientTask().startRealtimeMonitor();
        // Nothing is reported inside startRealtimeMonitor; the snapshot arrives on a later turn of
        // the main looper.
        assertTrue(statuses.isEmpty());
        idle(Duration.ofMillis(100));

        assertEquals(List.of(2), statuses);
        assertFalse(TkLogStatus.isTunnelActive());
        assertTrue(broadcastSent("net.openvpn.openvpn.DISCONNECT"));
        assertEquals(DELETED, ShadowToast.getTextOfLatestToast());
        // The monitor opens the VIP screen with extras that make it show its dialog and carry the
        // device ID as the token.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(VipManagerActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_openvpn", false));
        assertTrue(opened.getBooleanExtra("auto_show_dialog", false));
        assertEquals(DEVICE_ID, opened.getStringExtra("token"));

        // Monitoring stopped: neither the backup poll nor anything else reports again.
        TkLogStatus.startTunnel();
        // A full minute of looper time would run any pending poll, so a list that still holds one
        // entry shows the monitor was torn down.
        idle(Duration.ofSeconds(60));
        assertEquals(List.of(2), statuses);

        // Job 7's screen, as the monitor opens it.
        Activity screen = Robolectric.buildActivity(VipManagerActivity.class, opened).setup().get();
        // Launched with the monitor's own intent, the screen shows its not-found dialog once 500
        // ms have passed.
        assertEquals("Token Not Found", text(screen, R.id.tv_vip_status));
        assertEquals(DELETED, text(screen, R.id.tv_days_remaining));
        idle(Duration.ofMillis(500));
        assertEquals("Token မတွေ့ပါ", dialogTitle(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void stopMonitorBeforeTheSnapshotArrivesStopsEverything() {
        TkLogStatus.startTunnel();
        FetchAllowedTokensTask task = clientTask();
        task.startRealtimeMonitor();
        // stopMonitor runs before any looper turn, so the pending snapshot delivery has to be
        // cancelled: no report, the tunnel stays up and no activity is started.
        task.stopMonitor();
        idle(Duration.ofSeconds(60));

        assertTrue(statuses.isEmpty());
        assertTrue(TkLogStatus.isTunnelActive());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void startMonitorsOnlyWhatTheServerOrAnOfflineRecordAllows() {
        // Online with no server record, nothing is reported and no token is stored.
        clientTask().start();
        idle(Duration.ofSeconds(60));
        assertTrue(statuses.isEmpty());
        assertNull(vipPrefs().getString("token", null));

        // Offline with empty prefs, start also reports nothing.
        goOffline();
        clientTask().start();
        idle(Duration.ofSeconds(60));
        assertTrue(statuses.isEmpty());

        // An offline record with 10 days left makes start monitor, and status 2 is reported within
        // 100 ms. The first two tasks added nothing to the list.
        storeRecord(DEVICE_ID, date(10));
        clientTask().start();
        idle(Duration.ofMillis(100));
        assertEquals(List.of(2), statuses);
    }

    @Test
    public void quickStatusCheckReportsOnlineAndStaysQuietOffline() {
        FetchAllowedTokensTask task = clientTask();
        task.quickStatusCheck();
        idle(Duration.ofMillis(100));
        assertEquals(List.of(2), statuses);

        goOffline();
        // Offline, a second check on the same task adds nothing, even after a full second.
        task.quickStatusCheck();
        idle(Duration.ofSeconds(1));
        assertEquals(List.of(2), statuses);
    }
}
