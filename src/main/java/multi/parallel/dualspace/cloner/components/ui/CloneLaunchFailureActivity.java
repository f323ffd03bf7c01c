/*
 * Shows why a clone start failed and lets the user keep waiting or give up, reporting the choice
 * by broadcast. Every outgoing broadcast carries all extras of the current intent, so the loading
 * screen can match it to its attempt. An incoming dismiss closes the screen only when package,
 * user and attempt all match. A static deadline set through holdFor is polled by a main-thread
 * runnable, which ends the start once the deadline has passed. onNewIntent swaps in the new
 * attempt's intent and restarts that polling.
 */
package multi.parallel.dualspace.cloner.components.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;

import io.ReceiverCompat;

import multi.parallel.dualspace.cloner.R;

/**
 * Tells the user a clone has not started in time. "Keep waiting" asks the loading screen for a
 * further wait and stays up; "Close", back, or the hold running out unanswered ends the start.
 * A dismiss for the same attempt (the clone started after all) closes it.
 */
public class CloneLaunchFailureActivity extends Activity {
    private static final String EXTRA_PACKAGE = "extra_clone_launch_failure_package";
    private static final String EXTRA_USER_ID = "extra_clone_launch_failure_user_id";
    private static final String EXTRA_REASON = "extra_clone_launch_failure_reason";
    private static final String EXTRA_ATTEMPT_ID = "extra_clone_launch_attempt_id";

    /**
     * Uptime until which the screen stays up unanswered.
     */
    private static long holdUntil;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reads the static holdUntil on every run, so a holdFor call made while waiting moves the end:
     * with 3000 ms left it re-posts itself for 3000 ms, and at zero or less it ends the start.
     */
    private final Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            long left = holdUntil - SystemClock.uptimeMillis();
            if (left > 0) {
                handler.postDelayed(this, left);
            } else {
                end();
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. A missing user id reads as 0 on both
     * sides, so two intents without one count as the same user.
     */
    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent current = getIntent();
            if (TextUtils.equals(current.getStringExtra(EXTRA_PACKAGE),
                    intent.getStringExtra(EXTRA_PACKAGE))
                    && current.getIntExtra(EXTRA_USER_ID, 0) == intent.getIntExtra(EXTRA_USER_ID, 0)
                    && TextUtils.equals(current.getStringExtra(EXTRA_ATTEMPT_ID),
                    intent.getStringExtra(EXTRA_ATTEMPT_ID))) {
                finish();
            }
        }
    };

    /**
     * Sets how long the screen stays up unanswered, from now.
     */
    public static void holdFor(long ms) {
        // Static, so every instance shares it. A deadline that was never set stays 0, so the first
        // poll ends the start at once. Uptime keeps it unaffected by wall-clock changes.
        holdUntil = SystemClock.uptimeMillis() + ms;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clone_launch_failure_activity);
        // Keep waiting only broadcasts: the screen stays up and the hold keeps running.
        findViewById(R.id.btn_keep_waiting).setOnClickListener(v -> send(
                "multi.parallel.dualspace.cloner.action.CONTINUE_CLONE_LAUNCH"));
        findViewById(R.id.btn_close).setOnClickListener(v -> end());
        ReceiverCompat.register(this, dismissReceiver, new IntentFilter(
                "multi.parallel.dualspace.cloner.action.DISMISS_CLONE_LAUNCH_FAILURE"));
        showReason();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent so the dismiss match and later broadcasts use the new attempt's
        // extras.
        setIntent(intent);
        showReason();
    }

    private void showReason() {
        Intent intent = getIntent();
        int message = "wait_timeout".equals(intent.getStringExtra(EXTRA_REASON))
                ? R.string.clone_launch_failure_wait_timeout
                : R.string.clone_launch_failure_timeout;
        ((TextView) findViewById(R.id.txt_failure_message)).setText(
                getString(message, intent.getStringExtra(EXTRA_PACKAGE)));
        // Removing first keeps a single polling chain when the reason is shown again.
        handler.removeCallbacks(holdRunnable);
        handler.post(holdRunnable);
    }

    @Override
    public void onBackPressed() {
        end();
    }

    private void end() {
        handler.removeCallbacks(holdRunnable);
        // Polling is stopped before this, so the runnable cannot call end a second time.
        send("multi.parallel.dualspace.cloner.action.END_CLONE_LAUNCH");
        finish();
    }

    /**
     * Broadcasts action for this screen's attempt inside the app.
     */
    private void send(String action) {
        Intent broadcast = new Intent(action);
        // Limits delivery to receivers in this app's own package.
        broadcast.setPackage(getPackageName());
        broadcast.putExtras(getIntent());
        sendBroadcast(broadcast);
    }

    @Override
    protected void onDestroy() {
        // Stops polling so end cannot fire after destruction, then drops the receiver registered
        // in onCreate.
        handler.removeCallbacks(holdRunnable);
        unregisterReceiver(dismissReceiver);
        super.onDestroy();
    }
}
