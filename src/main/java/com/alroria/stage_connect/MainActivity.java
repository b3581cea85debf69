package com.alroria.stage_connect;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.alroria.audio.AudioChannelHandler;
import com.alroria.discovery.NsdServiceHandler;
import com.alroria.permissions.PermissionsHandler;

import io.flutter.embedding.android.FlutterActivity;

import kotlin.collections.ArraysKt;

/* Owns the audio, discovery and permission handlers and releases them when destroyed. */
public final class MainActivity extends FlutterActivity {
    public NsdServiceHandler nsdServiceHandler;
    public AudioChannelHandler audioChannelHandler;
    public PermissionsHandler permissionsHandler;
    public WifiManager.MulticastLock multicastLock;

    @Override 
    public void onDestroy() {
        super.onDestroy();
        // Releases the lock only while it is held, and nulls it so a repeated onDestroy skips the
        // release.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            multicastLock = null;
            Log.d("MainActivity", "WiFi Multicast Lock released in onDestroy");
        }

        // All three handlers must be assigned before destruction. None is null-checked, so a
        // missing one throws and skips the disposals after it.
        audioChannelHandler.dispose();

        nsdServiceHandler.dispose();

        permissionsHandler.dispose();
    }

    @Override // io.flutter.embedding.android.FlutterActivity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("MainActivity", "onRequestPermissionsResult called: requestCode=" + requestCode +
                ", permissions=" + ArraysKt.toList(permissions) +
                ", grantResults=" + ArraysKt.toList(grantResults));

        // Every request code is forwarded. PermissionsHandler itself ignores any code other than
        // its own.
        permissionsHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
