package com.alroria.discovery;

import android.net.nsd.NsdServiceInfo;

import com.alroria.audio.AudioChannelHandler;

import io.flutter.plugin.common.MethodChannel;

/* Runs a deferred discovery or audio callback, chosen by the kind passed in. */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(): 0 and 1 are the discovery callbacks, and any other value is
     * audio.
     */
    public final int kind;
    public final Object payload;
    public final String id;
    public final MethodChannel.MethodCallHandler handler;

    /**
     * Always kind 1, so run() resolves the found service with this handler.
     */
    public DispatchTask(NsdServiceInfo nsdServiceInfo, String scanId, NsdServiceHandler nsdServiceHandler) {
        this.kind = 1;
        this.payload = nsdServiceInfo;
        this.id = scanId;
        this.handler = nsdServiceHandler;
    }

    /**
     * The kind must match the argument types. Kinds 0 and 1 need an NsdServiceInfo payload and an
     * NsdServiceHandler. Any other kind needs a byte[] payload and an AudioChannelHandler, or run()
     * throws ClassCastException.
     */
    public DispatchTask(MethodChannel.MethodCallHandler methodCallHandler, String id, Object payload, int kind) {
        this.kind = kind;
        this.handler = methodCallHandler;
        this.id = id;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NsdServiceHandler.dispatchServiceLost((NsdServiceInfo) this.payload, this.id, (NsdServiceHandler) this.handler);
                return;
            case 1:
                NsdServiceHandler.processResolvedService((NsdServiceInfo) this.payload, this.id, (NsdServiceHandler) this.handler);
                return;
            default:
                AudioChannelHandler.sendAudioData((AudioChannelHandler) this.handler, this.id, (byte[]) this.payload);
                return;
        }
    }
}
