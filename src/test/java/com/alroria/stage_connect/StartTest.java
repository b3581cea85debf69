/*
 * Robolectric tests that drive MainActivity the way the Flutter side would. Method calls go
 * through FlutterSide on the audio, discovery, permissions and multicast channels, and event
 * channels are listened to and cancelled through the activity's messenger. Each test builds its
 * own FlutterSide, so no handler state carries over between tests. The checks cover handler
 * wiring, the not-implemented fallback, cleanup on destroy, and routing of permission results by
 * request code.
 */
package com.alroria.stage_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSetsTheHandlersOnTheirChannelsAndTheSinksWhileFlutterListens() {
        FlutterSide flutter = new FlutterSide();
        MainActivity activity = flutter.activity;
        // One known method per channel shows that a handler is set, since the stub messenger
        // answers notImplemented when a channel has none.
        assertEquals(true, ((Map<?, ?>) flutter.call("audio", "detectHardwareMicrophoneSwitch", null).value).get("success"));
        assertEquals(false, ((Map<?, ?>) flutter.call("discovery", "detectApIsolation", null).value).get("apIsolationDetected"));
        assertEquals(false, ((Map<?, ?>) flutter.call("permissions", "checkMicrophonePermission", null).value).get("isGranted"));
        assertEquals(true, flutter.call("multicast", "releaseMulticastLock", null).value);

        // A LinkedHashMap keeps iteration, and so the order of any failure, fixed; each supplier
        // reads the sink the handler holds at that moment.
        Map<String, Supplier<EventChannel.EventSink>> sinks = new LinkedHashMap<>();
        sinks.put("audio_data", activity.audioChannelHandler::getAudioDataSink);
        sinks.put("audio_error", activity.audioChannelHandler::getAudioErrorSink);
        sinks.put("hardware_mute", activity.audioChannelHandler::getHardwareMuteSink);
        sinks.put("service_discovered", activity.nsdServiceHandler::getServiceDiscoveredSink);
        sinks.put("service_lost", activity.nsdServiceHandler::getServiceLostSink);
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        // One no-op sink serves every channel, so assertSame checks that the handler keeps the
        // very instance it was given.
        EventChannel.EventSink sink = event -> { };
        for (Map.Entry<String, Supplier<EventChannel.EventSink>> entry : sinks.entrySet()) {
            // The listen call casts the stored handler to a StreamHandler, so a missing handler or
            // a method-only handler fails here rather than at the assertion.
            messenger.listen("com.alroria.stage_connect/" + entry.getKey(), sink);
            assertSame(entry.getKey(), sink, entry.getValue().get());
            messenger.cancel("com.alroria.stage_connect/" + entry.getKey());
            // After cancel the handler must drop its sink to null, so no later event goes to a
            // cancelled stream.
            assertNull(entry.getKey(), entry.getValue().get());
        }
    }

    @Test
    public void unknownMethodsAreNotImplementedOnEveryChannel() {
        FlutterSide flutter = new FlutterSide();
        for (String channel : new String[] {"audio", "discovery", "permissions", "multicast"}) {
            // The unknown name reaches each handler, which must fall back to notImplemented for
            // methods it does not know.
            assertTrue(channel, flutter.call(channel, "noSuchMethod", null).notImplemented);
        }
    }

    @Test
    public void destroyReleasesTheLockAndDisposesAPendingPermissionAnswer() {
        FlutterSide flutter = new FlutterSide();
        flutter.call("multicast", "acquireMulticastLock", null);
        WifiManager.MulticastLock lock = flutter.activity.multicastLock;
        // Left unanswered, because no permission result is delivered before destroy.
        FlutterSide.Answer pending = flutter.call("permissions", "requestMicrophonePermission", null);

        // Steps the activity down through the lifecycle to destroy, as the system would.
        flutter.controller.pause().stop().destroy();
        // Runs main-looper tasks queued up to 30 seconds ahead, so cleanup posted to the main
        // thread finishes before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertFalse(lock.isHeld());
        assertNull(flutter.activity.multicastLock);
        assertEquals("DISPOSED", pending.errorCode);
        // A count of 1 shows the pending result was answered exactly once, with no later success
        // or error.
        assertEquals(1, pending.count);
    }

    @Test
    public void permissionResultsReachThePermissionsHandlerWhichAnswersOnlyItsOwnRequest() {
        FlutterSide flutter = new FlutterSide();
        FlutterSide.Answer answer = flutter.call("permissions", "requestMicrophonePermission", null);
        // Read from Robolectric's shadow, so the test need not know which code the handler chose.
        int requestCode = shadowOf(flutter.activity).getLastRequestedPermission().requestCode;
        String[] permissions = {"android.permission.RECORD_AUDIO"};

        // A result under a different request code must be ignored, leaving the answer untouched.
        flutter.activity.onRequestPermissionsResult(requestCode + 1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(0, answer.count);

        // An empty answer, as when the dialog is dismissed, counts as denied.
        flutter.activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        assertEquals(false, ((Map<?, ?>) answer.value).get("isGranted"));
        assertEquals(1, answer.count);
    }
}
