package com.alroria.discovery;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.util.Map;

/* Runs a deferred discovery result or typeface callback, chosen by the kind passed in. */
public final class FontCallbackTask implements Runnable {
    public final int appChannel;
    public final Object action;
    public final Object rawStream;

    /**
     * Kind 0 needs an NsdServiceHandler and a Map. Any other kind needs a ResourcesCompat.FontCallback and a Typeface, or
     * run() throws ClassCastException.
     */
    public FontCallbackTask(int appChannel, Object action, Object rawStream) {
        this.appChannel = appChannel;
        this.action = action;
        this.rawStream = rawStream;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.appChannel) {
            case 0:
                NsdServiceHandler.dispatchServiceData((NsdServiceHandler) this.action, (Map) this.rawStream);
                return;
            // Every kind other than 0 lands here.
            default:
                ((ResourcesCompat.FontCallback) this.action).onFontRetrieved((Typeface) this.rawStream);
                return;
        }
    }
}
