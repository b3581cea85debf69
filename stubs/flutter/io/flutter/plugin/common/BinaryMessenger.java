// Stand-in for the Flutter engine's messenger. It keeps the handler set on each channel name, and
// plays the Flutter side's part against it: a method call, listening to a stream, cancelling it.
// No codec: values pass as they are.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The Flutter side calls a method; with no handler on the channel it is not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /** The Flutter side listens to an event channel. */
    public void listen(String channel, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, events);
    }

    /** The Flutter side cancels its subscription to an event channel. */
    public void cancel(String channel) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(null);
    }
}
