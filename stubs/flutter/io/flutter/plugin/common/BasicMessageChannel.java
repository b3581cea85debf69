// Stand-in for the Flutter engine's message channel: only the reply callback.
package io.flutter.plugin.common;

public class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }
}
