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
    public final int appChannel;
    public final Object action;
    public final String rawStream;
    public final MethodChannel.MethodCallHandler registrationScope;

    /**
     * Always kind 1, so run() resolves the found service with this handler.
     */
    public DispatchTask(NsdServiceInfo nsdServiceInfo, String rawStream, NsdServiceHandler nsdServiceHandler) {
        this.appChannel = 1;
        this.action = nsdServiceInfo;
        this.rawStream = rawStream;
        this.registrationScope = nsdServiceHandler;
    }

    /**
     * The kind must match the argument types. Kinds 0 and 1 need an NsdServiceInfo action and an
     * NsdServiceHandler. Any other kind needs a byte[] action and an AudioChannelHandler, or run()
     * throws ClassCastException.
     */
    public DispatchTask(MethodChannel.MethodCallHandler methodCallHandler, String rawStream, Object action, int appChannel) {
        this.appChannel = appChannel;
        this.registrationScope = methodCallHandler;
        this.rawStream = rawStream;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.appChannel) {
            case 0:
                NsdServiceHandler.dispatchDiscoveryEvent((NsdServiceInfo) this.action, this.rawStream, (NsdServiceHandler) this.registrationScope);
                return;
            case 1:
                NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) this.action;
                NsdServiceHandler nsdServiceHandler = (NsdServiceHandler) this.registrationScope;
                NsdServiceHandler.processResolvedService(nsdServiceInfo, this.rawStream, nsdServiceHandler);
                return;
            default:
                AudioChannelHandler.sendAudioData((AudioChannelHandler) this.registrationScope, this.rawStream, (byte[]) this.action);
                return;
        }
    }
}
