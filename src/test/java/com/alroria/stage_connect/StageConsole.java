/*
 * Gives a line-driven session over the same app the tests drive. main runs the session method
 * through JUnit so Robolectric builds the Android environment, and the session prints every event
 * and answer. Each input line is dispatched by its first word, either to a channel call or to a
 * simulated platform action. After each line the main looper is idled, so answers and events
 * posted by the app print before the next line is read. Its static helpers are shared with the
 * tests: passing time, announcing and removing services, and reaching the NsdManager shadow.
 */
package com.alroria.stage_connect;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import app.channels.ChannelHandler;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The host's part around the app, to try it by hand: starts MainActivity under Robolectric,
 * listens on every event channel as the Flutter side does, and reads one command a line from
 * standard input: calls on the channels, time passing, the user's answer on the permission
 * dialog, services appearing on the network and key-event replies (see the README). Run by the
 * README's start command; surefire does not run it as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StageConsole {
    /**
     * Each of these gets a listener that prints event, the channel name and the event as JSON.
     */
    private static final String[] EVENT_CHANNELS =
            {"audio_data", "audio_error", "hardware_mute", "service_discovered", "service_lost"};

    private FlutterSide flutter;

    public static void main(String[] args) {
        // Failures print their stack traces, and the exit code is 1 so a calling script can see
        // it.
        Result result = JUnitCore.runClasses(StageConsole.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        flutter = new FlutterSide();
        for (String channel : EVENT_CHANNELS) {
            flutter.listen(channel, event -> System.out.println("event " + channel + " " + json(event)));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Splits off the first word, so audio setVolume {"volume":0.5} gives command audio and
            // rest setVolume {...}. Blank lines and lines starting with # are skipped.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            try {
                run(words[0], words.length > 1 ? words[1] : "");
            } catch (Exception e) {
                System.out.println("error: " + line.trim() + ": " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(String command, String rest) throws Exception {
        // At most four words, so announce's TXT JSON keeps its inner spaces in words[3]. For
        // example, announce Stage _alroria._udp. 7000 {"room": "A"} gives words[3] = {"room":
        // "A"}.
        String[] words = rest.split("\\s+", 4);
        switch (command) {
            case "wait":
                pass(Long.parseLong(rest));
                break;
            case "permission":
                answerDialog(rest);
                break;
            case "announce":
                // Without a fourth word the service has no TXT records, and fewer than three words
                // throws and is reported.
                announce(flutter.activity, words[0], words[1], Integer.parseInt(words[2]), words.length > 3 ? words[3] : "{}");
                break;
            case "vanish":
                vanish(flutter.activity, words[0], words[1]);
                break;
            case "key":
                KeyEventChannel.EventResponseHandler responseHandler = handled -> System.out.println("key handled " + handled);
                // Wrapped twice as in ChannelHandlerTest, and the literal null sends a null reply.
                new ChannelHandler(new ChannelHandler(responseHandler)).reply(rest.equals("null") ? null : new JSONObject(rest));
                break;
            case "destroy":
                flutter.controller.pause().stop().destroy();
                break;
            default:
                // Any other first word names a channel, and rest holds the method and optional
                // JSON arguments. For example, discovery stopDiscovery calls with null arguments.
                if (rest.isEmpty()) {
                    throw new IllegalArgumentException("expected <channel> <method> [JSON arguments]");
                }
                words = rest.split("\\s+", 2);
                // nextValue parses any JSON value, not just objects, and fromJson turns it into
                // the plain types the channel codec carries.
                Object arguments = words.length > 1 ? fromJson(new JSONTokener(words[1]).nextValue()) : null;
                call(command, words[0], arguments);
        }
    }

    private void call(String channel, String method, Object arguments) {
        String label = channel + " " + method;
        // Each outcome prints with its label whenever it arrives, which can be after later lines
        // were read.
        flutter.call(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(label + " -> " + json(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(label + " error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(label + " not implemented");
            }
        });
    }

    /** Real time passes for the audio device's threads, and the main looper's clock with it. */
    static void pass(long millis) throws InterruptedException {
        // Sleeping and idling alternate in 10 ms steps so the audio threads and the main looper
        // stay close in time. For example, 25 ms runs as 10, 10 and 5, and zero or less does
        // nothing.
        for (long left = millis; left > 0; left -= 10) {
            long step = Math.min(10, left);
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    /** The user answers the system dialog of the last permission request. */
    private void answerDialog(String answer) {
        if (!answer.equals("grant") && !answer.equals("deny")) {
            throw new IllegalArgumentException("permission grant or permission deny");
        }
        MainActivity activity = flutter.activity;
        // Answers the most recent request, reusing its request code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission was requested");
        }
        boolean grant = answer.equals("grant");
        // Only a grant changes what the application holds, so later permission checks see it; a
        // deny just reports denied results.
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] grantResults = new int[request.requestedPermissions.length];
        Arrays.fill(grantResults, grant ? PERMISSION_GRANTED : PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
    }

    /** The service appears: found by the discovery listeners of its type, resolved on this machine. */
    static void announce(MainActivity activity, String name, String type, int port, String txtRecords) throws Exception {
        ShadowNsdManager nsd = nsd(activity);
        NsdServiceInfo found = service(name, type);
        // Resolve listeners already present are noted first, so only those the app registers on
        // this find get the resolved info.
        List<NsdManager.ResolveListener> earlier = all(nsd.getResolveListeners(found));
        for (NsdManager.DiscoveryListener listener : all(nsd.getDiscoveryListeners(type))) {
            listener.onServiceFound(found);
        }
        // A fresh info carries host, port and TXT attributes, while the found info passed on has
        // just name and type.
        NsdServiceInfo info = service(name, type);
        info.setHost(InetAddress.getLoopbackAddress());
        info.setPort(port);
        JSONObject txt = new JSONObject(txtRecords);
        for (Iterator<String> keys = txt.keys(); keys.hasNext(); ) {
            String key = keys.next();
            info.setAttribute(key, txt.getString(key));
        }
        for (NsdManager.ResolveListener listener : all(nsd.getResolveListeners(found))) {
            if (!earlier.contains(listener)) {
                listener.onServiceResolved(info);
            }
        }
    }

    /** The service leaves: the discovery listeners of its type lose it. */
    static void vanish(MainActivity activity, String name, String type) {
        // Each loss reports a fresh info with only name and type.
        for (NsdManager.DiscoveryListener listener : all(nsd(activity).getDiscoveryListeners(type))) {
            listener.onServiceLost(service(name, type));
        }
    }

    /** The shadow's listeners, where it gives null for none. */
    static <T> List<T> all(List<T> listeners) {
        return listeners == null ? Collections.emptyList() : listeners;
    }

    static ShadowNsdManager nsd(MainActivity activity) {
        // The activity's own NsdManager, whose shadow records the app's listeners and
        // registrations.
        return shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    /** As Flutter's codec gives them: maps, lists, Integer (Long when too big), Double, String, Boolean. */
    private static Object fromJson(Object value) throws Exception {
        // Recurses through nested objects and arrays, so {"a":[1,null]} becomes a map of a to [1,
        // null]. LinkedHashMap keeps the keys' order.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, and numbers, strings and booleans pass through as
        // parsed.
        return value == JSONObject.NULL ? null : value;
    }

    private static String json(Object value) {
        // wrap turns maps, lists and arrays into JSON, and String.valueOf prints null when wrap
        // gives null.
        return String.valueOf(JSONObject.wrap(value));
    }
}
