/*
 * Checks the multicast channel's lock calls through the activity's multicastLock field. Acquiring
 * holds one lock, and a repeat keeps the same one. Releasing frees it and clears the field, and a
 * release with nothing held still answers true.
 */
package com.alroria.stage_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MulticastTest {
    @Test
    public void acquireHoldsTheLockAndASecondAcquireKeepsIt() {
        FlutterSide flutter = new FlutterSide();
        assertEquals(true, flutter.call("multicast", "acquireMulticastLock", null).value);
        WifiManager.MulticastLock lock = flutter.activity.multicastLock;
        assertTrue(lock.isHeld());

        // The repeat must not swap in a new lock object.
        assertEquals(true, flutter.call("multicast", "acquireMulticastLock", null).value);
        assertSame(lock, flutter.activity.multicastLock);
        assertTrue(lock.isHeld());
    }

    @Test
    public void releaseFreesTheLockAndSucceedsWithNoneHeld() {
        FlutterSide flutter = new FlutterSide();
        flutter.call("multicast", "acquireMulticastLock", null);
        WifiManager.MulticastLock lock = flutter.activity.multicastLock;

        assertEquals(true, flutter.call("multicast", "releaseMulticastLock", null).value);
        assertFalse(lock.isHeld());
        assertNull(flutter.activity.multicastLock);
        // With the field already null, the second release still succeeds.
        assertEquals(true, flutter.call("multicast", "releaseMulticastLock", null).value);
    }
}
