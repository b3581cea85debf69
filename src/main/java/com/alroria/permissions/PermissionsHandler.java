/*
 * Answers three microphone permission calls from a Flutter method channel, and for a request holds
 * the caller's result until the outcome is known. A request stores the result in pendingResult,
 * shows the system dialog, and then two paths race to answer it: a main-looper poll that rechecks
 * the permission every 500 ms, and onRequestPermissionsResult, which the activity forwards.
 * Whichever path sees pendingResult first clears it and replies, and dispose answers any request
 * still waiting with an error.
 */
package com.alroria.permissions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

/* Handles microphone permission method calls and reports their results. */
public final class PermissionsHandler implements MethodChannel.MethodCallHandler {
    private final FlutterActivity activity;
    /**
     * Set only while a request is waiting; the poll and dialog-result paths copy it to a local and
     * null the field before replying, so the caller is answered once.
     */
    private MethodChannel.Result pendingResult;

    private static final String TAG = "PermissionsHandler";
    private static final String MICROPHONE_PERMISSION = "android.permission.RECORD_AUDIO";
    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Bound to the main looper, so poll callbacks run on the main thread where activity callbacks
     * also run; removeCallbacksAndMessages(null) on it cancels any queued poll.
     */
    private final Handler handler;
    private int pollAttempts = 0;
    /**
     * With POLL_DELAY_MS of 500 this gives checks at 500, 1000 and so on up to 20000 ms; the
     * callback after the fortieth failed check, at 20500 ms, reports the permission as not
     * granted.
     */
    private static final int MAX_POLL_ATTEMPTS = 40;
    private static final long POLL_DELAY_MS = 500;

    public PermissionsHandler(FlutterActivity activity) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "checkMicrophonePermission":
                    // Reports the current state without prompting; success is true even when
                    // isGranted is false, as in every reply this class sends.
                    result.success(MapsKt.mapOf(new Pair[] {
                            new Pair<>("success", Boolean.TRUE),
                            new Pair<>("isGranted", checkMicrophonePermission())}));
                    return;
                case "requestMicrophonePermission":
                    requestMicrophonePermission(result);
                    return;
                case "openAppSettings":
                    openAppSettings();
                    result.success(MapsKt.mapOf(new Pair<>("success", Boolean.TRUE)));
                    return;
            }
        }

        // Null or unmatched method names fall through to result.notImplemented().
        result.notImplemented();
    }

    private boolean checkMicrophonePermission() {
        int status = ContextCompat.checkSelfPermission(this.activity, MICROPHONE_PERMISSION);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    private void requestMicrophonePermission(MethodChannel.Result result) {
        // A permission already granted is answered at once, without showing the dialog or starting
        // the poll.
        boolean already = checkMicrophonePermission();
        Log.d(TAG, "Request permission - already granted: " + already);

        if (already) {
            Log.d(TAG, "Permission already granted, returning immediately");
            result.success(MapsKt.mapOf(new Pair[] {
                    new Pair<>("success", Boolean.TRUE),
                    new Pair<>("isGranted", Boolean.TRUE)}));
        } else if (this.pendingResult != null) {
            // Only one request is tracked at a time: the earlier one keeps awaiting the dialog.
            result.error("REQUEST_IN_PROGRESS", "A permission request is already awaiting the dialog", null);
        } else {
            // A new request stores its result and restarts the attempt count.
            this.pendingResult = result;
            // Resetting here gives a request made after an earlier timeout the full 40 checks
            // again.
            this.pollAttempts = 0;
            Log.d(TAG, "Requesting microphone permission from system dialog");
            // The code must equal PERMISSION_REQUEST_CODE for onRequestPermissionsResult to accept
            // the answer; callbacks with other codes are ignored.
            ActivityCompat.requestPermissions(this.activity, new String[] { MICROPHONE_PERMISSION }, PERMISSION_REQUEST_CODE);
            Log.d(TAG, "Starting permission polling (timeout: " + (MAX_POLL_ATTEMPTS * POLL_DELAY_MS) + "ms)");
            // A grant seen by checkSelfPermission is reported by the poll even if
            // onRequestPermissionsResult has not run yet.
            startPermissionPolling();
        }
    }

    private void startPermissionPolling() {
        // Each run posts at most one follow-up, so there is a single chain of delayed checks; it
        // ends on a grant, on the timeout, or when another path has already cleared pendingResult.
        handler.postDelayed(() -> {
            if (pendingResult != null && pollAttempts < MAX_POLL_ATTEMPTS) {
                pollAttempts++;
                boolean isGranted = checkMicrophonePermission();
                Log.d(TAG, "Polling attempt " + pollAttempts + "/" + MAX_POLL_ATTEMPTS + " - Permission granted: " + isGranted);

                if (isGranted) {
                    Log.d(TAG, "✓ Permission GRANTED detected via polling after " + (pollAttempts * POLL_DELAY_MS) + "ms");
                    MethodChannel.Result result = pendingResult;
                    pendingResult = null;
                    // Drops any other queued poll so none runs after this request is answered.
                    handler.removeCallbacksAndMessages(null);
                    if (result != null) {
                        result.success(MapsKt.mapOf(new Pair[] {
                                new Pair<>("success", Boolean.TRUE),
                                new Pair<>("isGranted", Boolean.TRUE)}));
                    }
                } else {
                    startPermissionPolling();
                }
            } else if (pollAttempts >= MAX_POLL_ATTEMPTS) {
                // Reached once pollAttempts has hit the limit; if a request is still waiting it
                // gets isGranted false, the same reply a refusal in the dialog produces.
                Log.e(TAG, "✗ Permission polling TIMEOUT after " + (MAX_POLL_ATTEMPTS * POLL_DELAY_MS) + "ms - assuming DENIED");
                MethodChannel.Result result = pendingResult;
                pendingResult = null;
                if (result != null) {
                    result.success(MapsKt.mapOf(new Pair[] {
                            new Pair<>("success", Boolean.TRUE),
                            new Pair<>("isGranted", Boolean.FALSE)}));
                }
            }
        }, POLL_DELAY_MS);
    }

    /**
     * Answers only a waiting request with the matching code, and does nothing for a callback that
     * arrives after the poll or timeout already replied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode + ", permissions=" + ArraysKt.toList(permissions)
                + ", grantResults=" + ArraysKt.toList(grantResults));

        if (requestCode == PERMISSION_REQUEST_CODE && this.pendingResult != null) {
            // Callback arrived before polling detected it - cancel polling
            handler.removeCallbacksAndMessages(null);
            // An empty grantResults counts as not granted; only the first entry is read because
            // the request asks for one permission.
            boolean isGranted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "Permission result: isGranted=" + isGranted);

            MethodChannel.Result result = this.pendingResult;
            this.pendingResult = null;
            if (result != null) {
                result.success(MapsKt.mapOf(new Pair[] {
                        new Pair<>("success", Boolean.TRUE),
                        new Pair<>("isGranted", isGranted)}));
            }
        }
    }

    private void openAppSettings() {
        // Opens the system details page for this app, named by a package URI built from the app's
        // package name; the caller is answered right after startActivity, not when the user
        // returns.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", this.activity.getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(intent);
    }

    /**
     * Cancels polling and fails a waiting request with DISPOSED so the Dart caller is not left
     * waiting; a second call finds the field null and sends nothing.
     */
    public void dispose() {
        // Remove pending polling callbacks first
        handler.removeCallbacksAndMessages(null);
        // Return an error for any pending result
        MethodChannel.Result result = this.pendingResult;
        if (result != null) {
            result.error("DISPOSED", "PermissionsHandler was disposed before result was returned", null);
        }
        this.pendingResult = null;
    }
}
