/*
 * Runs a FontCallbackTask built with kind 1, a callback and a typeface, and checks that running it
 * hands that same typeface instance to the callback's onFontRetrieved.
 */
package com.alroria.discovery;

import static org.junit.Assert.assertSame;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontCallbackTaskTest {
    @Test
    public void anyKindButZeroHandsTheTypefaceToTheFontCallback() {
        // A one-element array lets the anonymous callback record the typeface, since a captured
        // local must be effectively final.
        Typeface[] retrieved = new Typeface[1];
        ResourcesCompat.FontCallback callback = new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                retrieved[0] = typeface;
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
            }
        };

        new FontCallbackTask(1, callback, Typeface.MONOSPACE).run();

        assertSame(Typeface.MONOSPACE, retrieved[0]);
    }
}
