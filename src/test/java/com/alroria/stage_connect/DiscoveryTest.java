/*
 * Checks the discovery channel against Robolectric's NsdManager shadow. Starting a scan registers
 * a discovery listener for the service type, and found services are resolved and reported with
 * address, port and TXT records. Lost services are reported by name, and publishing registers a
 * service until it is unpublished. StageConsole helpers play the network side by calling the
 * listeners the app registered.
 */
package com.alroria.stage_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * The type every test scans for, and the one publishService registers under when no type is
     * given.
     */
    private static final String TYPE = "_alroria._udp.";

    /**
     * The scanId from the answer ties later events back to this scan.
     */
    private static Object startDiscovery(FlutterSide flutter) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("serviceType", TYPE);
        arguments.put("scanDuration", 5);
        return ((Map<?, ?>) flutter.call("discovery", "startDiscovery", arguments).value).get("scanId");
    }

    @Test
    public void aFoundServiceIsResolvedAndSentWithItsAddressPortAndTxtRecords() throws Exception {
        FlutterSide flutter = new FlutterSide();
        List<Object> events = flutter.listen("service_discovered");
        Object scanId = startDiscovery(flutter);

        // The service resolves to the loopback address, so that is the ipAddress expected.
        StageConsole.announce(flutter.activity, "Stage", TYPE, 7000, "{\"room\":\"A\",\"codec\":\"opus\"}");
        // Real time passes so that resolving and the event delivery on the main looper both
        // finish.
        StageConsole.pass(500);

        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals(scanId, event.get("scanId"));
        assertEquals("Stage", event.get("serviceName"));
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), event.get("ipAddress"));
        assertEquals(7000, event.get("port"));
        Map<String, String> txt = new HashMap<>();
        txt.put("room", "A");
        txt.put("codec", "opus");
        // TXT values come back as strings in a plain map.
        assertEquals(txt, event.get("txtRecords"));
    }

    @Test
    public void aServiceWhoseResolveThePlatformRefusesAsBusyIsResolvedAgain() throws Exception {
        FlutterSide flutter = new FlutterSide();
        List<Object> events = flutter.listen("service_discovered");
        startDiscovery(flutter);
        ShadowNsdManager nsd = StageConsole.nsd(flutter.activity);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Stage-2");
        found.setServiceType(TYPE);
        // Found directly through the app's discovery listener, so resolving is answered by hand
        // below instead of by announce.
        StageConsole.all(nsd.getDiscoveryListeners(TYPE)).get(0).onServiceFound(found);

        // As the platform does while it resolves another service found at the same time.
        NsdManager.ResolveListener refused = nsd.getResolveListeners(found).get(0);
        refused.onResolveFailed(found, NsdManager.FAILURE_ALREADY_ACTIVE);
        StageConsole.pass(500);
        // After the refusal and 500 ms, exactly one new resolve listener must exist: the retry.
        List<NsdManager.ResolveListener> again = new ArrayList<>(nsd.getResolveListeners(found));
        again.remove(refused);
        assertEquals(1, again.size());
        again.get(0).onServiceResolved(found);
        StageConsole.pass(500);

        assertEquals("Stage-2", ((Map<?, ?>) events.get(0)).get("serviceName"));
    }

    @Test
    public void aLostServiceIsSentByName() {
        FlutterSide flutter = new FlutterSide();
        List<Object> events = flutter.listen("service_lost");
        Object scanId = startDiscovery(flutter);

        StageConsole.vanish(flutter.activity, "Stage", TYPE);
        // Losing a service needs no resolve, so idling the main looper without time passing
        // delivers the event.
        shadowOf(Looper.getMainLooper()).idle();

        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals(scanId, event.get("scanId"));
        assertEquals("Stage", event.get("serviceName"));
    }

    @Test
    public void stopDiscoveryStopsTheListener() {
        FlutterSide flutter = new FlutterSide();
        startDiscovery(flutter);
        ShadowNsdManager nsd = StageConsole.nsd(flutter.activity);
        // all turns the shadow's null into an empty list, so both the count of 1 here and the
        // empty list after stopping count listeners.
        assertEquals(1, StageConsole.all(nsd.getDiscoveryListeners(TYPE)).size());

        // stopDiscovery takes no arguments.
        assertEquals(true, ((Map<?, ?>) flutter.call("discovery", "stopDiscovery", null).value).get("success"));
        assertTrue(StageConsole.all(nsd.getDiscoveryListeners(TYPE)).isEmpty());
    }

    @Test
    public void publishRegistersTheServiceWithItsTxtRecordsOnTheDefaultPortUntilUnpublished() {
        FlutterSide flutter = new FlutterSide();
        // Neither port nor type is given, so the registration shows the defaults.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("serviceName", "Stage");
        arguments.put("txtRecords", Collections.singletonMap("room", "A"));
        assertEquals(true, ((Map<?, ?>) flutter.call("discovery", "publishService", arguments).value).get("success"));

        // The shadow finds the registration by name and type, so this fresh info locates the app's
        // service.
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName("Stage");
        key.setServiceType(TYPE);
        ShadowNsdManager nsd = StageConsole.nsd(flutter.activity);
        NsdServiceInfo registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key));
        assertEquals(7777, registered.getPort());
        // TXT attribute values are stored as bytes, decoded here as UTF-8.
        assertEquals("A", new String(registered.getAttributes().get("room"), StandardCharsets.UTF_8));

        assertEquals(true, ((Map<?, ?>) flutter.call("discovery", "unpublishService", null).value).get("success"));
        // Unpublishing removes the registration, so no listener is left for the key.
        assertNull(nsd.getRegistrationListener(key));
    }
}
