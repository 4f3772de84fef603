/*
 * Checks whether this device's ID is an active, unexpired document in the Firestore "users"
 * collection, caches a positive result in SharedPreferences, and watches that document while
 * connected. The device ID loaded by loadTokenSafely is the document key, so every public entry
 * point reloads it before touching Firestore or the cache. check and quickStatusCheck only report
 * integer status codes, while start and handleData cache a valid result and then start monitoring.
 * startRealtimeMonitor pairs a Firestore snapshot listener with a Handler polling loop. On
 * deletion, deactivation or expiry, either one calls handleTokenInvalidation, which notifies the
 * listener, sends stop commands, opens an error screen and stops both monitors.
 */
package com.dormevo.aio.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.tunnel.vpncommons.vpnstatus.TkLogStatus;

import com.flashvpn.R;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FetchAllowedTokensTask {

    private static final String TAG = "TokenTask";
    /**
     * SharedPreferences file that saveLocal writes the token, active, expiry, username and
     * days_remaining keys into, and that checkOfflineValid reads back when there is no network.
     */
    private static final String PREFS_NAME = "VipTokenPrefs";
    private static final String ChatLink = "https://chat.example/support";
    /**
     * Reassigned by loadTokenSafely at every entry point; used as the Firestore document ID and
     * compared against the cached "token" key.
     */
    private String token;
    private final Context context;
    /**
     * A null handler means polling is stopped; the poll callbacks check it before rescheduling, so
     * nulling it in stopMonitor ends the loop even for a fetch already in flight.
     */
    private Handler monitorHandler = null;
    private Runnable monitorRunnable = null;
    /**
     * Registration returned by addSnapshotListener; stopMonitor removes and nulls it so a restart
     * never leaves two listeners attached.
     */
    private ListenerRegistration realTimeListener;
    /**
     * Optional; every notification null-checks it, so the class works without one.
     */
    private TokenStatusListener tokenStatusListener;

    // Token status ကို track လုပ်နိုင်ရန် interface
    public interface TokenStatusListener {
        /**
         * Receives 1 for valid, 2 for a missing document, 3 for inactive and 4 for expired, from
         * the monitors, handleTokenInvalidation and quickStatusCheck.
         */
        void onTokenStatusChanged(int statusCode);
    }

    public void setTokenStatusListener(TokenStatusListener listener) {
        this.tokenStatusListener = listener;
    }

    public interface TokenCallback {
        /**
         * Called exactly once per check call with a code from 1 to 6: 1 valid, 2 not found, 3
         * inactive, 4 expired or no expiry, 5 no network or a failed fetch, 6 valid from the
         * offline cache.
         */
        void onResult(int statusCode);
    }

    public FetchAllowedTokensTask(Context context) {
        this.context = context;
    }

    /**
     * Launch path with no callback: offline it starts monitoring only if the cached record passes
     * checkOfflineValid; online, handleData decides, and a failed fetch is only logged, so no
     * monitor starts.
     */
    public void start() {
        loadTokenSafely();
        if (!hasInternet()) {
            // Internet မရှိရင် offline check
            if (checkOfflineValid()) {
                startRealtimeMonitor(); // Offline ဖြစ်ပေမဲ့ monitor စမယ်
            }
            return;
        }

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(token)
                .get()
                .addOnSuccessListener(this::handleData)
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Firebase Error on launch: " + e.getMessage());
                });
    }

    /**
     * Uses ANDROID_ID as the token; a null or blank ID is replaced by a value built from the
     * current time, which therefore differs on every call.
     */
    private void loadTokenSafely() {
        token = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        if (token == null || token.trim().isEmpty()) {
            token = "unknown_" + System.currentTimeMillis();
        }
    }

    /**
     * Each branch returns after one callback. Firestore success and failure listeners added
     * without an executor run on the main thread, so cb is invoked there for the online results.
     */
    public void check(TokenCallback cb) {
        loadTokenSafely();

        Log.i(TAG, "=== Token Check Started ===");
        Log.i(TAG, "Token: " + token);

        if (!hasInternet()) {
            Log.w(TAG, "No internet - checking offline");
            if (checkOfflineValid()) {
                cb.onResult(6); // Offline Mode Valid
            } else {
                cb.onResult(5); // No Internet Connection
            }
            return;
        }

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(token)
                .get()
                .addOnSuccessListener(doc -> {
                    if (!doc.exists()) {
                        Log.w(TAG, "Token not found in Firestore");
                        cb.onResult(2); // Token Not Found
                        return;
                    }

                    // getBoolean gives null when the field is missing, and null is treated the
                    // same as false, yielding 3.
                    Boolean active = doc.getBoolean("isActive");
                    String expiry = doc.getString("expiryDate");
                    String username = doc.getString("username");

                    Log.i(TAG, "Firestore data:");
                    Log.i(TAG, "  isActive: " + active);
                    Log.i(TAG, "  expiryDate: " + expiry);
                    Log.i(TAG, "  username: " + username);

                    if (active == null || !active) {
                        Log.w(TAG, "Token not active");
                        cb.onResult(3); // Token Banned
                        return;
                    }

                    // A missing expiry field gives the same code 4 as a past date, but is checked
                    // separately so the log tells the two apart.
                    if (expiry == null) {
                        Log.w(TAG, "Expiry date is null");
                        cb.onResult(4);
                        return;
                    }

                    if (isExpired(expiry)) {
                        Log.w(TAG, "Token expired!");
                        cb.onResult(4); // VIP Expired
                        return;
                    }

                    Log.i(TAG, "✅ Token valid!");
                    // Only this valid path writes the cache; codes 2, 3 and 4 leave any earlier
                    // cached record as it was.
                    saveLocal(true, expiry, username);
                    cb.onResult(1); // VIP Allowed
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Firestore check failed: " + e.getMessage());
                    // A failed fetch reports 5, the same code as no network, without falling back
                    // to the offline cache.
                    cb.onResult(5);
                });
    }

    /**
     * Any exception from the connectivity lookup counts as offline, which sends callers to the
     * cached path.
     */
    private boolean hasInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "Internet check error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Valid only if a token was saved, it equals the current token, the active flag is true and
     * isExpired is false. A cached empty expiry fails through isExpired, while "pending" passes.
     */
    private boolean checkOfflineValid() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String savedID = prefs.getString("token", null);
        String exp = prefs.getString("expiry", null);
        boolean active = prefs.getBoolean("active", false);

        Log.i(TAG, "Offline check:");
        Log.i(TAG, "  Saved token: " + savedID);
        Log.i(TAG, "  Current token: " + token);
        Log.i(TAG, "  Expiry: " + exp);
        Log.i(TAG, "  Active: " + active);

        if (savedID == null) return false;
        if (!savedID.equals(token)) return false;
        if (!active) return false;

        return !isExpired(exp);
    }

    /**
     * Same rules as check without a callback; every failing case only logs, and only a valid token
     * is cached and gets monitoring.
     */
    private void handleData(DocumentSnapshot doc) {
        if (!doc.exists()) {
            Log.w(TAG, "Token not found in Firestore");
            return;
        }

        Boolean active = doc.getBoolean("isActive");
        String expiry = doc.getString("expiryDate");
        String username = doc.getString("username");

        if (active == null || !active) {
            Log.w(TAG, "Token is not active");
            return;
        }

        if (expiry == null || isExpired(expiry)) {
            Log.w(TAG, "Token expired");
            return;
        }

        saveLocal(true, expiry, username);
        Log.i(TAG, "Token valid - starting monitor");

        // Start monitoring immediately
        startRealtimeMonitor();
    }

    /**
     * Stores a null expiry as "" and a null username as "Guest"; the active flag is written
     * exactly as passed.
     */
    private void saveLocal(boolean active, String exp, String username) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

            editor.putString("token", token);
            editor.putBoolean("active", active);
            editor.putString("expiry", exp != null ? exp : "");
            editor.putString("username", username != null ? username : "Guest");

            // VIP days remaining calculate and save
            if (exp != null && !exp.isEmpty() && !exp.equalsIgnoreCase("pending")) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date expiryDate = sdf.parse(exp);
                    Calendar expiryCal = Calendar.getInstance();
                    expiryCal.setTime(expiryDate);
                    Calendar nowCal = Calendar.getInstance();
                    // The date parses to midnight at the start of the expiry day, and the long
                    // division truncates toward zero. Expiry 2.5 days ahead gives 2; partway
                    // through the expiry day itself the difference is a negative fraction, which
                    // gives 0, so "Expired" appears only after a full day has passed.
                    long daysLeft = (expiryCal.getTimeInMillis() - nowCal.getTimeInMillis()) / (1000 * 60 * 60 * 24);

                    if (daysLeft >= 0) {
                        editor.putString("days_remaining", daysLeft + " days remaining");
                    } else {
                        editor.putString("days_remaining", "Expired");
                    }
                } catch (Exception e) {
                    // An unparsable date still leaves a days_remaining value, so readers never see
                    // a stale count for a changed expiry.
                    editor.putString("days_remaining", "Unknown");
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the broadcast below already sees the new values.
            editor.apply();

            Log.i(TAG, "Token saved locally:");
            Log.i(TAG, "  Token: " + token);
            Log.i(TAG, "  Username: " + username);
            Log.i(TAG, "  Active: " + active);
            Log.i(TAG, "  Expiry: " + exp);

            // Broadcast send to update UI
            sendVipStatusUpdateBroadcast();

        } catch (Exception e) {
            Log.e(TAG, "Error saving to local prefs: " + e.getMessage());
        }
    }

    /**
     * Sends an implicit broadcast with this custom action; only receivers registered for that
     * action react to it.
     */
    private void sendVipStatusUpdateBroadcast() {
        try {
            Intent broadcast = new Intent("com.dormevo.aio.VIP_STATUS_UPDATED");
            context.sendBroadcast(broadcast);
            Log.i(TAG, "VIP status update broadcast sent");
        } catch (Exception e) {
            Log.e(TAG, "Error sending broadcast: " + e.getMessage());
        }
    }

    /**
     * A null or empty value counts as expired, "pending" in any case never expires, and anything
     * that does not parse as three numeric hyphen-separated parts counts as expired.
     */
    private boolean isExpired(String date) {
        if (date == null || date.isEmpty()) {
            Log.w(TAG, "Expiry date is null or empty");
            return true;
        }

        if (date.equalsIgnoreCase("pending")) {
            Log.w(TAG, "Token pending approval");
            return false;
        }

        try {
            String[] p = date.split("-");
            // A value with no hyphen, or with an extra one, splits into a count other than 3 and
            // is treated as expired.
            if (p.length != 3) {
                Log.e(TAG, "Invalid date format: " + date);
                return true;
            }

            int year = Integer.parseInt(p[0]);
            // Calendar months are zero-based, so "05" must become 4.
            int month = Integer.parseInt(p[1]) - 1;
            int day = Integer.parseInt(p[2]);

            Calendar expiryCal = Calendar.getInstance();
            // The token stays valid through the whole expiry day in the device's time zone; from
            // the next millisecond after 23:59:59.999, after() returns true.
            expiryCal.set(year, month, day, 23, 59, 59);
            expiryCal.set(Calendar.MILLISECOND, 999);

            Calendar nowCal = Calendar.getInstance();
            boolean expired = nowCal.after(expiryCal);

            Log.i(TAG, "Expiry check: " + date);
            Log.i(TAG, "  Expiry time: " + expiryCal.getTime());
            Log.i(TAG, "  Current time: " + nowCal.getTime());
            Log.i(TAG, "  Is expired? " + expired);

            return expired;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Date parse error: " + date + " - " + e.getMessage());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error checking expiry: " + e.getMessage());
            return true;
        }
    }

    /**
     * Renders msg as HTML in a centred black TextView and shows it in a dialog that only its OK
     * button can close.
     */
    private void showSuccess(String msg) {
        TextView tv = new TextView(context);
        tv.setText(Html.fromHtml(msg));
        tv.setPadding(40, 40, 40, 40);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);

        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ahpaim)
                .setTitle("✔ Success")
                .setView(tv)
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }

    /**
     * Disconnects first and then shows the exit dialog, appending the token so the user can read
     * and copy it.
     */
    private void block(String msg) {
        forceDisconnect();
        showDialog("Blocked", msg + "<br><br>Token: " + token, true);
    }

    /**
     * Routes through block, so an error message also disconnects the tunnel and offers only exit
     * or token copy.
     */
    private void showError(String msg) {
        block("System Error: " + msg);
    }

    /**
     * The context must be able to host a window, which in practice means an Activity. With exit
     * set, EXIT ends the process, and the other button copies the token, shows a toast and opens
     * the manager activity.
     */
    private void showDialog(String title, String msg, boolean exit) {
        TextView tv = new TextView(context);
        tv.setText(Html.fromHtml(msg));
        tv.setPadding(40, 40, 40, 40);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ahpaim)
                .setTitle(title)
                .setView(tv)
                .setCancelable(false);

        if (exit) {
            builder.setPositiveButton("EXIT", (dialog, which) -> exitApp())
                    .setNegativeButton("TOKEN \u1015\u102d\u102f\u1037\u1019\u101a\u103a", (dialog, which) -> {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("token", token);
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(context, "Token ကို Auto Copy ပြီးပါပြီ ✔", Toast.LENGTH_LONG).show();
                            openVipManagerActivity(title, msg);
                        } catch (Exception e) {
                            Toast.makeText(context, "Copy Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            builder.setPositiveButton("OK", null);
        }

        builder.show();
    }

    /**
     * The first matching message substring decides errorType. Any title containing "Blocked", as
     * every dialog from block has, maps to token_deleted.
     */
    private void openVipManagerActivity(String title, String message) {
        try {
            String errorType;
            if (message.contains("ဖျက်လိုက်ပါပြီ") || title.contains("Blocked")) {
                errorType = "token_deleted";
            } else if (message.contains("ပိတ်လိုက်ပါပြီ")) {
                errorType = "token_deactivated";
            } else if (message.contains("ကုန်သွားပါပြီ")) {
                errorType = "vip_expired";
            } else {
                errorType = "token_error";
            }

            // The class is resolved by name at runtime, so a missing class lands in the catch and
            // opens ChatLink in a viewer instead.
            Intent intent = new Intent(context, Class.forName("com.dormevo.aio.activities.VipManagerActivity"));
            // NEW_TASK is required because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("error_message", message);
            intent.putExtra("error_title", title);
            intent.putExtra("error_type", errorType);
            intent.putExtra("token", token);
            intent.putExtra("from_token_check", true);

            context.startActivity(intent);

            // When the context is an Activity, it is finished after the new screen starts, so the
            // blocked screen cannot be returned to.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening VipManagerActivity: " + e.getMessage());
            // Fallback to browser
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(ChatLink));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            } catch (Exception ex) {
                // Reports the message of the first failure, not of the fallback's failure.
                Toast.makeText(context, "App Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends several independent stop commands, each in its own try block, so one failing step
     * never prevents the later ones.
     */
    private void forceDisconnect() {
        Log.w(TAG, "🚨 FORCE DISCONNECTING VPN IMMEDIATELY...");

        try {
            // TkLogStatus.stopTunnel() is the main way to disconnect
            try {
                // Use reflection to call TkLogStatus.stopTunnel()
                Class<?> tkLogStatusClass = Class.forName("app.tunnel.vpncommons.vpnstatus.TkLogStatus");
                // Calls the static stopTunnel through reflection; the null receiver passed to
                // invoke is what a static method requires.
                java.lang.reflect.Method stopTunnelMethod = tkLogStatusClass.getMethod("stopTunnel");
                stopTunnelMethod.invoke(null); // null for static method
                Log.i(TAG, "✅ Disconnected via TkLogStatus.stopTunnel()");
            } catch (Exception e) {
                Log.w(TAG, "TkLogStatus disconnect failed: " + e.getMessage());
            }

            // Send disconnect broadcast
            Intent disconnectIntent = new Intent("net.openvpn.openvpn.DISCONNECT");
            // Implicit broadcast that only components registered for this action receive.
            context.sendBroadcast(disconnectIntent);

            // VPNService stop
            try {
                Intent vpnServiceIntent = new Intent(context, Class.forName("com.dormevo.aio.service.VPNService"));
                vpnServiceIntent.setAction("STOP_SERVICE");
                // Starting a service can throw, for example while the app is in the background on
                // newer Android versions; the exception is caught and logged.
                context.startService(vpnServiceIntent);
            } catch (Exception e) {
                Log.w(TAG, "VPNService stop failed: " + e.getMessage());
            }

            // OpenVPNService disconnect
            try {
                Intent openVpnIntent = new Intent(context, Class.forName("com.dormevo.aio.service.OpenVPNService"));
                openVpnIntent.setAction("DISCONNECT");
                context.startService(openVpnIntent);
            } catch (Exception e) {
                Log.w(TAG, "OpenVPNService stop failed: " + e.getMessage());
            }

            Log.i(TAG, "✅ All disconnect commands sent");

        } catch (Exception e) {
            Log.e(TAG, "❌ Force disconnect failed: " + e.getMessage());
        }
    }

    /**
     * finishAffinity closes this task's activities when possible; System.exit then ends the
     * process in either case.
     */
    private void exitApp() {
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
        System.exit(0);
    }

    /**
     * Any exception reads as inactive, which makes the polling loop stop.
     */
    private boolean isVpnActive() {
        try {
            return TkLogStatus.isTunnelActive();
        } catch (Exception e) {
            Log.e(TAG, "Error checking VPN state: " + e.getMessage());
            return false;
        }
    }

    /**
     * Shows nothing when the context is not an Activity; otherwise the toast is posted to the UI
     * thread because callers may run on other threads.
     */
    private void showToast(String msg) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            });
        }
    }

    // Real-time monitor methods
    // Stop all monitoring
    public void stopMonitor() {
        // Stop real-time listener
        if (realTimeListener != null) {
            // After removal, no further snapshot events reach the lambda registered in
            // startRealtimeMonitor.
            realTimeListener.remove();
            realTimeListener = null;
            Log.i(TAG, "🛑 Firestore real-time listener stopped");
        }

        // Stop handler-based monitoring
        if (monitorHandler != null && monitorRunnable != null) {
            // monitorRunnable is kept, but nulling the handler makes an in-flight poll skip its
            // reschedule.
            monitorHandler.removeCallbacks(monitorRunnable);
            monitorHandler = null;
            Log.i(TAG, "🛑 Handler-based monitoring stopped");
        }
    }

    /**
     * Start REAL-TIME Firestore monitoring (instant token deletion detection)
     */
    public void startRealtimeMonitor() {
        // Reloads the token and removes earlier monitors first, so repeated calls from start,
        // handleData or callers never stack listeners or poll loops.
        loadTokenSafely();

        Log.i(TAG, "🔄 Starting REAL-TIME Firestore monitoring for token: " + token);

        // Stop existing monitors first
        stopMonitor();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference tokenRef = db.collection("users").document(token);

        // Real-time Firestore listener (INSTANT detection)
        realTimeListener = tokenRef.addSnapshotListener((documentSnapshot, error) -> {
            if (error != null) {
                // Errors are only logged; the polling loop keeps checking on its own schedule.
                Log.e(TAG, "Real-time listener error: " + error.getMessage());
                return;
            }

            if (documentSnapshot != null && documentSnapshot.exists()) {
                Boolean active = documentSnapshot.getBoolean("isActive");
                String expiry = documentSnapshot.getString("expiryDate");

                Log.d(TAG, "Real-time update - Active: " + active + ", Expiry: " + expiry);

                if (active == null || !active) {
                    // Admin disabled the token
                    Log.w(TAG, "🚨 REAL-TIME: Token deactivated by admin!");
                    handleTokenInvalidation(3, "Admin က Token ကို ပိတ်လိုက်ပါပြီ");
                    return;
                }

                if (expiry == null || isExpired(expiry)) {
                    // Token expired
                    Log.w(TAG, "🚨 REAL-TIME: Token expired!");
                    handleTokenInvalidation(4, "VIP သက်တမ်း ကုန်သွားပါပြီ");
                    return;
                }

                // All good - update token status in UI if needed
                Log.d(TAG, "✅ REAL-TIME: Token valid");

                // Token status ကို notify လုပ်ရန်
                if (tokenStatusListener != null) {
                    // Valid snapshots notify the listener with 1 on every event, not only on a
                    // change.
                    tokenStatusListener.onTokenStatusChanged(1); // Valid status
                }
            } else {
                // Token document deleted from Firestore
                Log.w(TAG, "🚨 REAL-TIME: Token document deleted from Firestore!");
                handleTokenInvalidation(2, "Admin \u1000\u101e\u1004\u1037\u103a Token \u1000\u102d\u102f \u1016\u103b\u1000\u103a\u101c\u102d\u102f\u1000\u103a\u1015\u102b\u1015\u103c\u102e");
            }
        });

        Log.i(TAG, "✅ Real-time Firestore listener started successfully");

        // Backup polling monitor (in case listener fails)
        startBackupPolling();
    }

    /**
     * Backup polling monitor: first check after 30 seconds, then every 10 seconds while the token stays valid
     */
    private void startBackupPolling() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the main thread.
        if (monitorHandler == null) {
            monitorHandler = new Handler();
        }

        // Each run stops for good if the tunnel is inactive, otherwise it fetches the document.
        // Valid results and failures reschedule after 10 seconds, and invalid ones hand off to
        // handleTokenInvalidation, which stops monitoring.
        monitorRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isVpnActive()) {
                    Log.i(TAG, "Backup monitor: VPN not active, stopping");
                    return;
                }

                FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(token)
                        .get()
                        .addOnSuccessListener(doc -> {
                            if (!doc.exists()) {
                                Log.w(TAG, "Backup monitor: Token deleted!");
                                handleTokenInvalidation(2, "Admin \u1000\u101e\u1004\u1037\u103a Token \u1000\u102d\u102f \u1016\u103b\u1000\u103a\u101c\u102d\u102f\u1000\u103a\u1015\u102b\u1015\u103c\u102e");
                                return;
                            }

                            Boolean active = doc.getBoolean("isActive");
                            String expiry = doc.getString("expiryDate");

                            if (active == null || !active) {
                                Log.w(TAG, "Backup monitor: Token deactivated!");
                                handleTokenInvalidation(3, "Admin က Token ကို ပိတ်လိုက်ပါပြီ");
                                return;
                            }

                            if (expiry == null || isExpired(expiry)) {
                                Log.w(TAG, "Backup monitor: Token expired!");
                                handleTokenInvalidation(4, "VIP သက်တမ်း ကုန်သွားပါပြီ");
                                return;
                            }

                            // Schedule next check
                            if (monitorHandler != null) {
                                // Inside this lambda, "this" is the enclosing anonymous Runnable,
                                // which is why an anonymous class is used. The next run comes 10
                                // seconds after the fetch completes, so runs fall at about 30 s,
                                // 40 s plus fetch time, and so on.
                                monitorHandler.postDelayed(this, 10000);
                            }
                        })
                        .addOnFailureListener(e -> {
                            Log.e(TAG, "Backup monitor failed: " + e.getMessage());
                            if (monitorHandler != null) {
                                // Network failures keep the loop alive at the same 10-second
                                // spacing instead of invalidating the token.
                                monitorHandler.postDelayed(this, 10000);
                            }
                        });
            }
        };

        // Start backup polling after 30 seconds
        monitorHandler.postDelayed(monitorRunnable, 30000);
        Log.i(TAG, "✅ Backup polling monitor started");
    }

    /**
     * Handle token invalidation (disconnect + show error)
     */
    private void handleTokenInvalidation(int statusCode, String message) {
        // Notifies the listener before disconnecting, disconnects before showing any UI, and stops
        // both monitors last; after that, neither monitor reports again until startRealtimeMonitor
        // runs once more.
        Log.w(TAG, "🛑 Token invalidated - Code: " + statusCode + ", Message: " + message);

        // Token status ကို notify လုပ်ရန်
        if (tokenStatusListener != null) {
            tokenStatusListener.onTokenStatusChanged(statusCode);
        }

        // 1. Force disconnect VPN immediately
        forceDisconnect();

        // 2. Show toast message
        showToast(message);

        // 3. Open error activity on UI thread
        openTokenErrorActivity(statusCode, message);

        // 4. Stop ALL monitoring
        stopMonitor();
    }

    private void openTokenErrorActivity(int statusCode, String message) {
        // Runs on the main thread. CLEAR_TOP plus NEW_TASK lets a non-Activity context start the
        // screen and reuses an existing instance in the task.
        runOnUiThreadIfAvailable(() -> {
            try {
                Intent intent = new Intent(context, Class.forName("com.dormevo.aio.activities.VipManagerActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("error_code", statusCode);
                intent.putExtra("error_message", message);
                intent.putExtra("token", token);
                intent.putExtra("from_openvpn", true);
                intent.putExtra("auto_show_dialog", true);

                context.startActivity(intent);

            } catch (Exception e) {
                Log.e(TAG, "Failed to open VipManagerActivity: " + e.getMessage());
                // Fallback to dialog
                showDialog(getTitleForStatus(statusCode), message, true);
            }
        });
    }

    /**
     * Maps codes 2, 3 and 4 to dialog titles; any other code, such as 1 or 5, gets "Token Error".
     */
    private String getTitleForStatus(int statusCode) {
        switch (statusCode) {
            case 2: return "Token မတွေ့ပါ";
            case 3: return "Token ပိတ်ထားပြီ";
            case 4: return "VIP သက်တမ်းကုန်ပြီ";
            default: return "Token Error";
        }
    }

    /**
     * runOnUiThread runs at once when already on the UI thread, while the non-Activity path always
     * posts to the main looper, even from the main thread.
     */
    private void runOnUiThreadIfAvailable(Runnable runnable) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        } else {
            // Create handler for non-activity context
            Handler handler = new Handler(context.getMainLooper());
            handler.post(runnable);
        }
    }

    /**
     * Quick check token status (for VIP page)
     */
    public void quickStatusCheck() {
        // Only reports through the listener: it never caches, disconnects or opens screens. With
        // no network, or when the fetch fails (it has no failure listener), nothing is reported.
        loadTokenSafely();

        if (!hasInternet()) return;

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(token)
                .get()
                .addOnSuccessListener(doc -> {
                    if (!doc.exists()) {
                        if (tokenStatusListener != null) {
                            tokenStatusListener.onTokenStatusChanged(2); // Token deleted
                        }
                        return;
                    }

                    Boolean active = doc.getBoolean("isActive");
                    String expiry = doc.getString("expiryDate");

                    if (active == null || !active) {
                        if (tokenStatusListener != null) {
                            tokenStatusListener.onTokenStatusChanged(3); // Token deactivated
                        }
                        return;
                    }

                    if (expiry == null || isExpired(expiry)) {
                        if (tokenStatusListener != null) {
                            tokenStatusListener.onTokenStatusChanged(4); // VIP expired
                        }
                        return;
                    }

                    if (tokenStatusListener != null) {
                        tokenStatusListener.onTokenStatusChanged(1); // Valid
                    }
                });
    }
}
