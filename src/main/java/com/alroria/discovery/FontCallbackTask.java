package com.alroria.discovery;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.util.Map;

/* Runs a deferred discovery result or typeface callback, chosen by the kind passed in. */
public final class FontCallbackTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Kind 0 needs an NsdServiceHandler and a Map. Any other kind needs a ResourcesCompat.FontCallback and a Typeface, or
     * run() throws ClassCastException.
     */
    public FontCallbackTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NsdServiceHandler.dispatchServiceDiscovered((NsdServiceHandler) this.target, (Map) this.argument);
                return;
            // Every kind other than 0 lands here.
            default:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.argument);
                return;
        }
    }
}
