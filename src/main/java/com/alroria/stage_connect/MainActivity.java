/*
 * Connects the Flutter engine to native audio, discovery, permission and multicast handlers
 * through named method and event channels, and tears them down when the activity is destroyed.
 * configureFlutterEngine creates the handlers and registers them, event sinks reach the handlers
 * only while Dart listens, and the permission dialog's outcome is passed on to the permissions
 * handler. onDestroy releases the multicast lock if it is held and then disposes the three stored
 * handlers.
 */
package com.alroria.stage_connect;

import android.net.wifi.WifiManager;
import android.util.Log;

import app.channels.ChannelHandler;

import com.alroria.audio.AudioChannelHandler;
import com.alroria.discovery.NsdServiceHandler;
import com.alroria.permissions.PermissionsHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.function.Consumer;

import kotlin.collections.ArraysKt;

/* Owns the audio, discovery and permission handlers and releases them when destroyed. */
public final class MainActivity extends FlutterActivity {
    public NsdServiceHandler nsdServiceHandler;
    public AudioChannelHandler audioChannelHandler;
    public PermissionsHandler permissionsHandler;
    public WifiManager.MulticastLock multicastLock;

    private static final String CHANNEL_PREFIX = "com.alroria.stage_connect/";

    /* Creates the handlers and sets them, and the sinks' stream handlers, on the engine's channels. */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // All channels share this messenger; each name is CHANNEL_PREFIX plus a suffix, such as
        // com.alroria.stage_connect/audio, and the Dart side must use the same strings.
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // These fields are assigned only here, so onDestroy and onRequestPermissionsResult rely on
        // this method having run before they dereference them.
        nsdServiceHandler = new NsdServiceHandler(this);
        audioChannelHandler = new AudioChannelHandler(this);
        permissionsHandler = new PermissionsHandler(this);

        new MethodChannel(messenger, CHANNEL_PREFIX + "audio").setMethodCallHandler(audioChannelHandler);
        new MethodChannel(messenger, CHANNEL_PREFIX + "discovery").setMethodCallHandler(nsdServiceHandler);
        new MethodChannel(messenger, CHANNEL_PREFIX + "permissions").setMethodCallHandler(permissionsHandler);
        // ChannelHandler is not kept in a field; it receives the activity itself.
        new MethodChannel(messenger, CHANNEL_PREFIX + "multicast").setMethodCallHandler(new ChannelHandler(this));

        // Each event channel hands its sink to one handler setter; listening on audio_data calls
        // setAudioDataSink(events) and cancelling calls setAudioDataSink(null).
        new EventChannel(messenger, CHANNEL_PREFIX + "audio_data").setStreamHandler(sinkHandler(audioChannelHandler::setAudioDataSink));
        new EventChannel(messenger, CHANNEL_PREFIX + "audio_error").setStreamHandler(sinkHandler(audioChannelHandler::setAudioErrorSink));
        new EventChannel(messenger, CHANNEL_PREFIX + "hardware_mute").setStreamHandler(sinkHandler(audioChannelHandler::setHardwareMuteSink));
        new EventChannel(messenger, CHANNEL_PREFIX + "service_discovered").setStreamHandler(sinkHandler(nsdServiceHandler::setServiceDiscoveredSink));
        new EventChannel(messenger, CHANNEL_PREFIX + "service_lost").setStreamHandler(sinkHandler(nsdServiceHandler::setServiceLostSink));
    }

    /* Sets the sink when the Flutter side listens, and clears it when the Flutter side cancels. */
    private static EventChannel.StreamHandler sinkHandler(Consumer<EventChannel.EventSink> setSink) {
        return new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                setSink.accept(events);
            }

            @Override
            public void onCancel(Object arguments) {
                // Null signals that nobody is listening, so every setter passed in must accept
                // null.
                setSink.accept(null);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lock is released only when it was set and is still held, and the field is cleared
        // afterwards.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            multicastLock = null;
            Log.d("MainActivity", "WiFi Multicast Lock released in onDestroy");
        }

        // The handlers are disposed after the lock; for PermissionsHandler this cancels polling
        // and fails any waiting request.
        audioChannelHandler.dispose();

        nsdServiceHandler.dispose();

        permissionsHandler.dispose();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("MainActivity", "onRequestPermissionsResult called: requestCode=" + requestCode +
                ", permissions=" + ArraysKt.toList(permissions) +
                ", grantResults=" + ArraysKt.toList(grantResults));

        // Forwarding lets a waiting requestMicrophonePermission call finish from the dialog's
        // outcome; without it only the poll or its timeout would answer.
        permissionsHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
