/*
 * Checks the permissions channel. Checking reports the microphone grant, and requesting asks the
 * system for RECORD_AUDIO and answers exactly once. That answer comes either from the dialog's
 * result or, per these tests, from polling that notices a grant within 500 ms and gives up with
 * denied between 20 and 20.5 s. A second request meanwhile is refused, and openAppSettings starts
 * the app's details screen.
 */
package com.alroria.stage_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String MICROPHONE = "android.permission.RECORD_AUDIO";

    private static Object isGranted(FlutterSide.Answer answer) {
        return ((Map<?, ?>) answer.value).get("isGranted");
    }

    /**
     * Advances only the main looper's clock, with no real sleep, unlike StageConsole.pass.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void checkReportsWhetherTheMicrophoneIsGranted() {
        FlutterSide flutter = new FlutterSide();
        // Robolectric starts with the permission not granted.
        assertEquals(false, isGranted(flutter.call("permissions", "checkMicrophonePermission", null)));
        shadowOf(flutter.activity.getApplication()).grantPermissions(MICROPHONE);
        assertEquals(true, isGranted(flutter.call("permissions", "checkMicrophonePermission", null)));
    }

    @Test
    public void requestAsksTheSystemDialogAndItsGrantAnswers() {
        FlutterSide flutter = new FlutterSide();
        FlutterSide.Answer answer = flutter.call("permissions", "requestMicrophonePermission", null);
        ShadowActivity.PermissionsRequest request = shadowOf(flutter.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {MICROPHONE}, request.requestedPermissions);
        // No answer arrives until the dialog result comes.
        assertEquals(0, answer.count);

        shadowOf(flutter.activity.getApplication()).grantPermissions(MICROPHONE);
        flutter.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // 30 s more lets any polling run out, and the count staying at 1 shows the request is
        // never answered a second time.
        pass(30_000);

        assertEquals(true, isGranted(answer));
        assertEquals(1, answer.count);
    }

    @Test
    public void pollingAnswersAGrantThatTheDialogDidNotReport() {
        FlutterSide flutter = new FlutterSide();
        FlutterSide.Answer answer = flutter.call("permissions", "requestMicrophonePermission", null);
        pass(1_000);
        shadowOf(flutter.activity.getApplication()).grantPermissions(MICROPHONE);
        // Granted at 1000 ms with no dialog result, and still unanswered at that moment.
        assertEquals(0, answer.count);

        pass(500);
        // The grant is noticed within the next 500 ms.
        assertEquals(true, isGranted(answer));
        pass(30_000);
        assertEquals(1, answer.count);
    }

    @Test
    public void pollingAnswersDeniedAfterFortySteps() {
        FlutterSide flutter = new FlutterSide();
        FlutterSide.Answer answer = flutter.call("permissions", "requestMicrophonePermission", null);
        // At 20 000 ms still unanswered; by 20 500 ms it is answered denied.
        pass(40 * 500);
        assertEquals(0, answer.count);

        pass(500);
        assertEquals(false, isGranted(answer));
        assertEquals(1, answer.count);
    }

    @Test
    public void aSecondRequestIsRefusedWhileTheFirstAwaitsTheDialogThatAnswersIt() {
        FlutterSide flutter = new FlutterSide();
        FlutterSide.Answer first = flutter.call("permissions", "requestMicrophonePermission", null);
        FlutterSide.Answer second = flutter.call("permissions", "requestMicrophonePermission", null);
        // Refused at once, while the first request is still pending.
        assertEquals("REQUEST_IN_PROGRESS", second.errorCode);

        pass(40 * 500);
        // Still unanswered at 20 000 ms, just before polling would answer denied.
        assertEquals(0, first.count);
        // Only the grant results say granted, since the application's permission is never set
        // here, yet the answer is true.
        flutter.activity.onRequestPermissionsResult(1001, new String[] {MICROPHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        pass(30_000);

        assertEquals(true, isGranted(first));
        assertEquals(1, first.count);
        // The refused call stays at its single error answer.
        assertEquals(1, second.count);
    }

    @Test
    public void openAppSettingsOpensThisAppsDetailsScreen() {
        FlutterSide flutter = new FlutterSide();
        assertEquals(true, ((Map<?, ?>) flutter.call("permissions", "openAppSettings", null).value).get("success"));

        Intent intent = shadowOf(flutter.activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.alroria.stage_connect", intent.getDataString());
        // Masked so that other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
