/*
 * Shows this device's ANDROID_ID and the VIP status saved in the "VipTokenPrefs" preferences, and
 * lets the user verify, copy, share or send it to the admin link. onCreate finds the views, reads
 * the id, wires the buttons, reads the launching intent's extras and then draws the saved status;
 * onResume draws it again each time the screen returns. The verify button runs
 * FetchAllowedTokensTask.check, and handleTokenResult maps its integer code to a toast or a
 * dialog. On a valid code the class writes a token, active flag and expiry to the preferences,
 * redraws, sends the TOKEN_FIXED broadcast and closes. When launched with "from_openvpn", the
 * error text from the intent is drawn over the status and can open a dialog that cannot be
 * cancelled.
 */
package com.dormevo.aio.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dormevo.aio.utils.FetchAllowedTokensTask;
import com.flashvpn.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class VipManagerActivity extends AppCompatActivity {

    private static final String TAG = "VipManagerActivity";

    // UI Components
    private TextView tvDeviceId;
    private TextView tvVipStatus;
    private TextView tvExpiryDate;
    private TextView tvDaysRemaining;
    private Button btnVerifyRestore;
    private Button btnBuyVip;
    private ImageView btnCopy;
    private ImageView btnShare;
    private ProgressBar progressBar;
    private ImageView btnBack;

    /**
     * The ANDROID_ID, set once in initData. It is shown, copied, shared, written into every
     * dialog, and compared against the saved "token" preference by loadVipStatus.
     */
    private String deviceId;
    /**
     * Created once in initData. verifyToken reuses it for every check.
     */
    private FetchAllowedTokensTask tokenTask;

    private static final String ADMIN_MESSENGER_URL =
            "https://admin-contact.example/share/";

    /**
     * Set to true only by handleIncomingError, when the intent has "from_openvpn". Cleared by
     * onBackPressed. loadVipStatus, showAutoErrorDialog and onResume use it to decide whether the
     * incoming error is shown.
     */
    private boolean isFromOpenVPNClient = false;
    /**
     * Overwritten in handleIncomingError by getStringExtra, which returns null when the intent has
     * no "error_message". So after onCreate this can be null, not just empty.
     */
    private String incomingErrorMessage = "";
    private String incomingToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_manager);

        // Views must be found first, because initData and every later step write into them.
        initViews();
        initData();
        setupListeners();
        // Must run before loadVipStatus, which reads isFromOpenVPNClient and incomingErrorMessage
        // to decide whether to draw the error over the default status.
        handleIncomingError();
        loadVipStatus();
        copyDeviceIdIfFromOpenVPN();
    }

    private void initViews() {
        tvDeviceId = findViewById(R.id.tv_device_id);
        tvVipStatus = findViewById(R.id.tv_vip_status);
        tvExpiryDate = findViewById(R.id.tv_expiry_date);
        tvDaysRemaining = findViewById(R.id.tv_days_remaining);
        btnVerifyRestore = findViewById(R.id.btn_verify_restore);
        btnBuyVip = findViewById(R.id.btn_buy_vip);
        btnCopy = findViewById(R.id.btn_copy);
        btnShare = findViewById(R.id.btn_share);
        progressBar = findViewById(R.id.progress_bar);
        btnBack = findViewById(R.id.btn_back);
    }

    private void initData() {
        // The value verify saves as "token". A later loadVipStatus accepts saved data only when it
        // equals this id.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // findViewById returns null when the layout has no such id. That is why each view is
        // checked before use here and throughout the class.
        if (tvDeviceId != null) {
            tvDeviceId.setText(deviceId);
        }

        tokenTask = new FetchAllowedTokensTask(this);
    }

    private void setupListeners() {
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        if (btnVerifyRestore != null) {
            btnVerifyRestore.setOnClickListener(v -> verifyToken());
        }

        if (btnBuyVip != null) {
            btnBuyVip.setOnClickListener(v -> contactAdmin());
        }

        if (btnCopy != null) {
            btnCopy.setOnClickListener(v -> copyDeviceId());
        }

        if (btnShare != null) {
            btnShare.setOnClickListener(v -> shareDeviceId());
        }
    }

    private void copyDeviceIdIfFromOpenVPN() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("from_openvpn", false)) {
            // Handler() with no arguments posts to the main looper here. The copy runs 500 ms
            // after onCreate, with its confirmation toast.
            new Handler().postDelayed(() -> {
                copyDeviceId();
            }, 500);
        }
    }

    private void handleIncomingError() {
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are read even without "from_openvpn", but the other methods only act on
            // the message when that flag is set.
            incomingErrorMessage = intent.getStringExtra("error_message");
            incomingToken = intent.getStringExtra("token");
            boolean fromOpenVPN = intent.getBooleanExtra("from_openvpn", false);
            boolean autoShowDialog = intent.getBooleanExtra("auto_show_dialog", false);

            if (fromOpenVPN) {
                isFromOpenVPNClient = true;

                // Both "from_openvpn" and "auto_show_dialog" are needed on this path.
                // showAutoErrorDialog itself delays the actual show by 500 ms.
                if (autoShowDialog && !isFinishing()) {
                    showAutoErrorDialog();
                }
            }
        }
    }

    /**
     * The markers are the same ones matched in showAutoErrorDialog, so keep the two lists in step.
     * Each status has two: the word in its title and the word in the token monitor's message.
     * Any unmatched text is labelled "Error" and still shown in full in the days-remaining field.
     */
    private void updateErrorUI(String errorMessage) {
        // runOnUiThread runs the block at once when called on the main thread, as it is from
        // loadVipStatus.
        runOnUiThread(() -> {
            if (tvVipStatus != null) {
                if (errorMessage.contains("မတွေ့ပါ") || errorMessage.contains("ဖျက်လိုက်ပါပြီ")) {
                    tvVipStatus.setText("Token Not Found");
                } else if (errorMessage.contains("ပိတ်ထားပြီ") || errorMessage.contains("ပိတ်လိုက်ပါပြီ")) {
                    tvVipStatus.setText("Token Deactivated");
                } else if (errorMessage.contains("ကုန်ပြီ") || errorMessage.contains("ကုန်သွားပါပြီ")) {
                    tvVipStatus.setText("VIP Expired");
                } else {
                    tvVipStatus.setText("Error");
                }
                // Red is set in every branch, including the unmatched "Error" case.
                tvVipStatus.setTextColor(Color.RED);
            }

            if (tvDaysRemaining != null) {
                tvDaysRemaining.setText(errorMessage);
                tvDaysRemaining.setTextColor(Color.RED);
            }

            if (tvExpiryDate != null) {
                tvExpiryDate.setText("--/--/--");
            }
        });
    }

    private void showAutoErrorDialog() {
        // Also reached from onResume, which calls it whenever the message is non-blank, whether or
        // not "auto_show_dialog" was set.
        if (!isFromOpenVPNClient || incomingErrorMessage == null || incomingErrorMessage.isEmpty()) {
            return;
        }

        String title, message;

        if (incomingErrorMessage.contains("မတွေ့ပါ") || incomingErrorMessage.contains("ဖျက်လိုက်ပါပြီ")) {
            title = "Token မတွေ့ပါ";
            message = "Admin က Token ကို ဖျက်လိုက်ပါပြီ";
        } else if (incomingErrorMessage.contains("ပိတ်ထားပြီ") || incomingErrorMessage.contains("ပိတ်လိုက်ပါပြီ")) {
            title = "Token ပိတ်ထားပြီ";
            message = "Admin က Token ကို ပိတ်လိုက်ပါပြီ";
        } else if (incomingErrorMessage.contains("ကုန်ပြီ") || incomingErrorMessage.contains("ကုန်သွားပါပြီ")) {
            title = "VIP သက်တမ်းကုန်ပြီ";
            message = "VIP သက်တမ်း ကုန်သွားပါပြီ";
        } else {
            title = "Token Error";
            message = incomingErrorMessage;
        }

        // The text goes through Html.fromHtml, so the <br> and <b> tags become line breaks and
        // bold. Any markup inside the incoming message is interpreted too.
        String fullMessage = message +
                "<br><br><b>Device ID: " + deviceId + "</b>" +
                "<br><br>ကျေးဇူးပြု၍ Admin နှင့်ဆက်သွယ်ပါ";

        // A custom TextView is used as the dialog body so the formatted HTML is shown with padding
        // and black text.
        TextView tv = new TextView(this);
        tv.setText(Html.fromHtml(fullMessage));
        tv.setPadding(40, 40, 40, 40);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(4);

        // setCancelable(false) means back and outside taps do not close it. The empty OK handler
        // just dismisses it, and the other button opens the admin link.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ahpaim)
                .setTitle(title)
                .setView(tv)
                .setPositiveButton("OK", (d, w) -> {
                })
                .setNegativeButton("Admin ဆီသွားမယ်", (d, w) -> contactAdmin())
                .setCancelable(false)
                .create();

        new Handler().postDelayed(() -> {
            // The activity may have started finishing during the 500 ms wait, so this is checked
            // again before showing.
            if (!isFinishing() && !dialog.isShowing()) {
                dialog.show();
            }
        }, 500);
    }

    private void loadVipStatus() {
        try {
            SharedPreferences vipPrefs = getSharedPreferences("VipTokenPrefs", MODE_PRIVATE);
            String expiryDate = vipPrefs.getString("expiry", null);
            boolean isActive = vipPrefs.getBoolean("active", false);
            String savedToken = vipPrefs.getString("token", "");

            Log.d(TAG, "Loading VIP Status:");
            Log.d(TAG, "  Expiry from prefs: " + expiryDate);
            Log.d(TAG, "  Active: " + isActive);
            Log.d(TAG, "  Saved Token: " + savedToken);
            Log.d(TAG, "  Current Device ID: " + deviceId);

            // A saved token only counts when it equals this device's id. handleTokenValid always
            // saves deviceId as the token.
            boolean isTokenValid = (savedToken != null && savedToken.equals(deviceId));

            // The default UI is used when any one check fails: the id does not match, the expiry
            // is missing, empty or exactly "pending", or the saved flag is not active.
            if (!isTokenValid || expiryDate == null || expiryDate.isEmpty() ||
                    expiryDate.equals("pending") || !isActive) {

                Log.d(TAG, "Setting default UI - Token mismatch or inactive");
                setDefaultVipUI();

                // Drawn after setDefaultVipUI so the error text replaces "Unknown" and "N/A". The
                // status field gets its matched label.
                if (isFromOpenVPNClient && !incomingErrorMessage.isEmpty()) {
                    updateErrorUI(incomingErrorMessage);
                }
                return;
            }

            Log.d(TAG, "Token matches and active, updating UI with expiry: " + expiryDate);
            updateVipUI(expiryDate);

        } catch (Exception e) {
            Log.e(TAG, "Error loading VIP status: " + e.getMessage());
            e.printStackTrace();
            setDefaultVipUI();
        }
    }

    private void verifyToken() {
        // The spinner is shown and the button disabled while the check runs, so repeated taps
        // cannot start overlapping checks. Both are restored in the callback before the result is
        // handled.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (btnVerifyRestore != null) {
            btnVerifyRestore.setEnabled(false);
        }

        tokenTask.check(new FetchAllowedTokensTask.TokenCallback() {
            @Override
            public void onResult(int result) {
                // Views are only touched through runOnUiThread, so the callback works whichever
                // thread the task reports on.
                runOnUiThread(() -> {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (btnVerifyRestore != null) {
                        btnVerifyRestore.setEnabled(true);
                    }
                    handleTokenResult(result);
                });
            }
        });
    }

    /**
     * Codes 1 and 6 both lead to handleTokenValid and differ only in the toast text. Codes 2 to 4
     * open an error dialog, 5 shows a long toast, and any other value shows a short failure toast.
     */
    private void handleTokenResult(int result) {
        switch (result) {
            case 1: // Valid
                handleTokenValid("✅ Token အောင်မြင်ပါသည်");
                break;

            case 2: // Token not found
                showErrorDialog("Token မတွေ့ပါ",
                        "Admin က Token ကို ဖျက်လိုက်ပါပြီ<br><br>" +
                                "✅ အသစ်ပြန်ယူရန် Admin နှင့်ဆက်သွယ်ပါ");
                break;

            case 3: // Token deactivated
                showErrorDialog("Token ပိတ်ထားပြီ",
                        "Admin က Token ကို ပိတ်လိုက်ပါပြီ<br><br>" +
                                "✅ အသစ်ပြန်ယူရန် Admin နှင့်ဆက်သွယ်ပါ");
                break;

            case 4: // Token expired
                showErrorDialog("VIP သက်တမ်းကုန်ပြီ",
                        "VIP သက်တမ်း ကုန်သွားပါပြီ<br><br>" +
                                "✅ သက်တမ်းတိုးရန် Admin နှင့်ဆက်သွယ်ပါ");
                break;

            case 5: // No internet connection
                Toast.makeText(this,
                        "⚠️ အင်တာနက် ချိတ်ဆက်မှု မရှိပါ",
                        Toast.LENGTH_LONG).show();
                break;

            case 6: // Valid (offline)
                handleTokenValid("✅ Token အောင်မြင်ပါသည် (Offline)");
                break;

            default:
                Toast.makeText(this,
                        "❌ Token စစ်ဆေးမှု မအောင်မြင်ပါ",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void handleTokenValid(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        try {
            SharedPreferences vipPrefs = getSharedPreferences("VipTokenPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = vipPrefs.edit();

            // The expiry is worked out here as today plus 30 days, in yyyy-MM-dd. That is the
            // first format updateVipUI tries, so it parses on the first attempt.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, 30);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String expiryDate = sdf.format(calendar.getTime());

            editor.putString("token", deviceId);
            editor.putBoolean("active", true);
            editor.putString("expiry", expiryDate);
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // loadVipStatus call below already sees the new values.
            editor.apply();

            Log.d(TAG, "Token saved to prefs: " + deviceId + ", Expiry: " + expiryDate);
        } catch (Exception e) {
            Log.e(TAG, "Error saving token: " + e.getMessage());
        }

        // With the token equal to deviceId, active true and a fresh expiry, this takes the
        // updateVipUI path. Right after verifying it shows "30 days remaining" in orange: 30 whole
        // days plus the hours left today truncate to 30, and green needs more than 30.
        loadVipStatus();

        // The intent has only the action and no extras. Only receivers registered for that action
        // will get it.
        sendTokenFixedBroadcast();

        // The updated status stays on screen for 1500 ms, then the activity closes.
        new Handler().postDelayed(() -> finish(), 1500);
    }

    private void sendTokenFixedBroadcast() {
        Intent broadcastIntent = new Intent("com.dormevo.aio.TOKEN_FIXED");
        sendBroadcast(broadcastIntent);
        Log.d(TAG, "Token fixed broadcast sent");
    }

    /**
     * Unlike the automatic dialog, this one can be cancelled, and OK has no handler.
     */
    private void showErrorDialog(String title, String message) {
        // A check that ends after the screen was closed has no window to show its dialog on.
        if (isFinishing()) {
            return;
        }
        String fullMessage = message +
                "<br><br><b>Device ID: " + deviceId + "</b>" +
                "<br><br>ကျေးဇူးပြု၍ Admin နှင့်ဆက်သွယ်ပါ";

        TextView tv = new TextView(this);
        tv.setText(Html.fromHtml(fullMessage));
        tv.setPadding(40, 40, 40, 40);
        tv.setTextColor(Color.BLACK);

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ahpaim)
                .setTitle(title)
                .setView(tv)
                .setPositiveButton("OK", null)
                .setNegativeButton("Admin ဆီသွားမယ်", (d, w) -> {
                    // The id is put on the clipboard before the admin link opens, so it can be
                    // pasted there.
                    copyDeviceId();
                    contactAdmin();
                })
                .show();
    }

    private void updateVipUI(String expiryDate) {
        try {
            Log.d(TAG, "Updating VIP UI with expiry: " + expiryDate);

            // Compared ignoring case, unlike the exact "pending" check in loadVipStatus.
            if (expiryDate.equalsIgnoreCase("pending")) {
                if (tvVipStatus != null) {
                    tvVipStatus.setText("Pending Approval");
                    tvVipStatus.setTextColor(Color.parseColor("#FF9800"));
                }
                if (tvExpiryDate != null) {
                    tvExpiryDate.setText("Pending");
                }
                if (tvDaysRemaining != null) {
                    tvDaysRemaining.setText("Waiting for Admin");
                    tvDaysRemaining.setTextColor(Color.parseColor("#FF9800"));
                }
                return;
            }

            SimpleDateFormat sdf = null;
            Date expDate = null;
            Calendar expiryCalendar = null;

            // The formats are tried in this order, and the first that parses without a
            // ParseException is used. So for ambiguous values the order decides which field is the
            // day and which the month.
            String[] dateFormats = {"yyyy-MM-dd", "dd-MM-yyyy", "MM/dd/yyyy", "dd/MM/yyyy"};

            for (String format : dateFormats) {
                try {
                    sdf = new SimpleDateFormat(format, Locale.US);
                    expDate = sdf.parse(expiryDate);
                    if (expDate != null) {
                        expiryCalendar = Calendar.getInstance();
                        expiryCalendar.setTime(expDate);
                        // The time is moved to 23:59:59, so the whole expiry day counts as still
                        // valid.
                        expiryCalendar.set(Calendar.HOUR_OF_DAY, 23);
                        expiryCalendar.set(Calendar.MINUTE, 59);
                        expiryCalendar.set(Calendar.SECOND, 59);
                        Log.d(TAG, "Date parsed successfully with format: " + format);
                        break;
                    }
                } catch (ParseException e) {
                    continue;
                }
            }

            // If no format matched, the neutral state is shown instead of a status computed from a
            // missing date.
            if (expiryCalendar == null) {
                Log.e(TAG, "Could not parse expiry date: " + expiryDate);
                setDefaultVipUI();
                return;
            }

            Calendar nowCalendar = Calendar.getInstance();

            long diffMillis = expiryCalendar.getTimeInMillis() - nowCalendar.getTimeInMillis();
            // Integer division truncates toward zero. For example, with expiry tomorrow and now at
            // 10:00, the difference is about 37h59m59s, which gives 1. With expiry today, the
            // difference is under 24h, which gives 0 ("Expiring Today"). An expiry less than a day
            // past also gives 0, so the sign of the difference decides "Expired". 86,400,000 still
            // fits in an int.
            long daysLeft = diffMillis / (1000 * 60 * 60 * 24);

            Log.d(TAG, "Days left calculation:");
            Log.d(TAG, "  Expiry: " + expiryCalendar.getTime());
            Log.d(TAG, "  Now: " + nowCalendar.getTime());
            Log.d(TAG, "  Days Left: " + daysLeft);

            if (tvExpiryDate != null) {
                // The date is always shown as dd/MM/yyyy, whatever format it was stored in.
                SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                String formattedExpiry = displayFormat.format(expiryCalendar.getTime());
                tvExpiryDate.setText(formattedExpiry);
            }

            if (daysLeft > 0) {
                if (tvVipStatus != null) {
                    tvVipStatus.setText("Active");
                    tvVipStatus.setTextColor(Color.parseColor("#4ADE80"));
                }

                if (tvDaysRemaining != null) {
                    tvDaysRemaining.setText(daysLeft + " days remaining");

                    // The colour bands are: more than 30 days is green, 8 to 30 is orange, and 1
                    // to 7 is red.
                    if (daysLeft > 30) {
                        tvDaysRemaining.setTextColor(Color.parseColor("#4ADE80"));
                    } else if (daysLeft > 7) {
                        tvDaysRemaining.setTextColor(Color.parseColor("#FF9800"));
                    } else {
                        tvDaysRemaining.setTextColor(Color.parseColor("#F44336"));
                    }
                }
            } else if (diffMillis >= 0) {
                if (tvVipStatus != null) {
                    tvVipStatus.setText("Expiring Today");
                    tvVipStatus.setTextColor(Color.parseColor("#F44336"));
                }
                if (tvDaysRemaining != null) {
                    tvDaysRemaining.setText("Expires Today");
                    tvDaysRemaining.setTextColor(Color.parseColor("#F44336"));
                }
            } else {
                if (tvVipStatus != null) {
                    tvVipStatus.setText("Expired");
                    tvVipStatus.setTextColor(Color.parseColor("#F44336"));
                }
                if (tvDaysRemaining != null) {
                    tvDaysRemaining.setText("Expired");
                    tvDaysRemaining.setTextColor(Color.parseColor("#F44336"));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error updating VIP UI: " + e.getMessage());
            e.printStackTrace();
            setDefaultVipUI();
        }
    }

    /**
     * This neutral state is used when there is no matching active token, when the date cannot be
     * parsed, and after any exception while loading or drawing.
     */
    private void setDefaultVipUI() {
        if (tvVipStatus != null) {
            tvVipStatus.setText("Unknown");
            tvVipStatus.setTextColor(Color.GRAY);
        }

        if (tvExpiryDate != null) {
            tvExpiryDate.setText("--/--/--");
        }

        if (tvDaysRemaining != null) {
            tvDaysRemaining.setText("N/A");
            tvDaysRemaining.setTextColor(Color.GRAY);
        }
    }

    private void copyDeviceId() {
        try {
            // Any failure here, including a missing clipboard service, ends in the "cannot copy"
            // toast instead of a crash.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Device ID", deviceId);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(this,
                    "✔ Device ID ကို Copy လုပ်ပြီးပါပြီ",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Copy လုပ်၍မရပါ", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareDeviceId() {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "My Device ID: " + deviceId);
            // The chooser lets the user pick the target app. Only the text line with the id is
            // sent.
            startActivity(Intent.createChooser(sendIntent, "Share Device ID"));

        } catch (Exception e) {
            Toast.makeText(this, "Share လုပ်၍မရပါ", Toast.LENGTH_SHORT).show();
        }
    }

    private void contactAdmin() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ADMIN_MESSENGER_URL));
            // If no app can open the link, startActivity throws, and the catch shows a toast
            // instead.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Messenger ဖွင့်၍မရပါ", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // onResume also runs right after onCreate, so on first launch the status is drawn
            // twice. Each later return to the screen re-reads the preferences.
            loadVipStatus();

            // The error dialog is offered again on every resume while the message is non-blank.
            // That lasts until onBackPressed clears the message.
            if (isFromOpenVPNClient && incomingErrorMessage != null &&
                    !incomingErrorMessage.trim().isEmpty()) {
                new Handler().postDelayed(() -> {
                    showAutoErrorDialog();
                }, 500);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onResume: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The incoming error state is reset before the normal back handling.
        isFromOpenVPNClient = false;
        incomingErrorMessage = "";
        incomingToken = "";
        super.onBackPressed();
    }
}
