/*
 * Builds and sets up the real MainActivity through Robolectric. It then sends method calls and
 * event subscriptions through its Flutter engine's executor, on channels named
 * com.alroria.stage_connect/ followed by a suffix. Each instance owns one activity, and tests read
 * answers and collected events after letting time pass.
 */
package com.alroria.stage_connect;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does, and plays the Flutter side against its channels. */
final class FlutterSide {
    /**
     * setup() takes the activity through creation, start and resume. The activity field reads from
     * controller, so the declaration order must stay.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    /** One answer of a method call. */
    static final class Answer implements MethodChannel.Result {
        Object value;
        String errorCode;
        boolean notImplemented;
        /**
         * Counts every answer of any kind, so tests can check that a call was answered exactly
         * once, or not yet.
         */
        int count;

        @Override
        public void success(Object result) {
            value = result;
            count++;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            count++;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            count++;
        }
    }

    Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        // The answer fills in whenever the handler replies, which may be after this returns.
        call(channel, method, arguments, answer);
        return answer;
    }

    void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        activity.getFlutterEngine().getDartExecutor()
                .invokeMethod("com.alroria.stage_connect/" + channel, method, arguments, result);
    }

    /**
     * The returned list keeps growing as events arrive.
     */
    List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        listen(channel, events::add);
        return events;
    }

    void listen(String channel, EventChannel.EventSink events) {
        activity.getFlutterEngine().getDartExecutor().listen("com.alroria.stage_connect/" + channel, events);
    }
}
