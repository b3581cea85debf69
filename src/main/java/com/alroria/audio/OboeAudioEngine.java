/*
 * Wraps a native audio engine reached through a long handle: initialize creates and configures it,
 * startRecording installs a callback, and the native side then pushes captured sample chunks into
 * onNativeAudioData, which regroups them into fixed 960-sample frames and hands each one over as a
 * copy. Playback goes the other way, writing PCM straight to the native engine or, with a sequence
 * number, through its frame-based writer. Native calls are guarded by a non-zero handle, so
 * methods called before initialize or after dispose fall back to defaults or log and return.
 * Recording state, counters and the partial frame buffer are plain unsynchronized fields shared
 * between the native callback and the public methods.
 */
package com.alroria.audio;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function1;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * OboeAudioEngine: native audio recording and playback through the
 * alroria-audio library.
 *
 * Recorded audio is collected into 960-sample frames before it is handed
 * to the callback.
 */
public final class OboeAudioEngine {
    private static final String TAG = "OboeAudioEngine";

    private final Context context;
    private final int sampleRate;
    private final int bufferSize;

    /**
     * Zero means no native engine exists; dispose and a failed nativeCreate leave it at zero, and
     * each native call site checks it first.
     */
    private long nativeHandle = 0;

    private boolean isInitialized = false;
    private boolean isRecording = false;
    /**
     * Kept in [0, 1] by setVolume and applied to each new native engine in initialize, so a volume
     * set before initialize still takes effect.
     */
    private float volume = 1.0f;
    private Function1<short[], ?> audioCallback = null;

    /**
     * Reset by startRecording; startTimestamp and totalFrames feed the latency estimate, and
     * sequenceNumber is handed out by getSequenceNumber.
     */
    private long startTimestamp = 0;
    private int sequenceNumber = 0;
    private int totalFrames = 0;
    /**
     * Holds at most the last 100 readings. Each one is the milliseconds between the capture of a
     * native chunk's last sample and its arrival.
     */
    private final List<Long> latencyMeasurements = new ArrayList<>();

    private static final int OPUS_FRAME_SIZE = 960;
    /**
     * Holds the partially filled frame between native chunks; bufferPosition counts its valid
     * samples and is below 960 whenever onNativeAudioData returns.
     */
    private final short[] audioBuffer;
    private int bufferPosition = 0;

    static {
        try {
            // The class still loads if this fails, because the error is only logged.
            System.loadLibrary("alroria-audio");
            Log.d(TAG, "Native audio library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native audio library", e);
        }
    }

    // Native methods
    private native long nativeCreate(int sampleRate, int bufferSize);
    private native void nativeDispose(long handle);
    private native boolean nativeInitialize(long handle);
    private native boolean nativeStartRecording(long handle);
    private native void nativeStopRecording(long handle);
    private native void nativeWriteAudioData(long handle, short[] data, int numFrames);
    private native void nativeWriteAudioFrame(long handle, short[] data, int numFrames, int sequenceNumber);
    private native int nativeGetActualBufferSize(long handle);
    private native long nativeGetLatencyMs(long handle);
    private native long[] nativeGetLatencyStats(long handle);
    private native boolean nativeSupportsLowLatency(long handle);
    private native void nativeSetVolume(long handle, float volume);

    public OboeAudioEngine(Context context, int sampleRate, int bufferSize) {
        this.context = context;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
        this.audioBuffer = new short[OPUS_FRAME_SIZE];
    }

    // Called from native code
    private void onNativeAudioData(short[] data, int numFrames) {
        // numFrames is used as a sample count: it advances totalFrames and bounds the copy from
        // data, so data must hold at least numFrames samples.
        totalFrames += numFrames;
        long currentTime = System.currentTimeMillis();
        // The chunk's last sample was captured totalFrames samples after the start of recording.
        long latency = currentTime - startTimestamp - totalFrames * 1000L / sampleRate;
        // Example: at 48000 Hz, 4800 samples arriving 130 ms after start give 130 - 4800 * 1000 /
        // 48000 = 130 - 100 = 30 ms; removing index 0 drops the oldest reading.
        latencyMeasurements.add(latency);
        if (latencyMeasurements.size() > 100) {
            latencyMeasurements.remove(0);
        }

        // Splits the chunk across frame boundaries, since each pass copies only what fits in the
        // current frame, so one chunk can complete several frames or none. Example: with 900
        // samples buffered and a 200-sample chunk, 60 fill the frame, it is emitted, and the other
        // 140 start the next one.
        int offset = 0;
        while (offset < numFrames) {
            int remaining = OPUS_FRAME_SIZE - bufferPosition;
            int toCopy = Math.min(remaining, numFrames - offset);

            System.arraycopy(data, offset, this.audioBuffer, bufferPosition, toCopy);
            bufferPosition += toCopy;
            offset += toCopy;

            if (bufferPosition >= OPUS_FRAME_SIZE) {
                // The callback is read once into a local, so stopRecording clearing the field
                // cannot turn the checked reference into null before the call.
                Function1<short[], ?> callback = this.audioCallback;
                if (callback != null) {
                    // Each receiver gets its own array because audioBuffer is overwritten by the
                    // next chunk.
                    short[] frameCopy = Arrays.copyOf(this.audioBuffer, this.audioBuffer.length);
                    callback.invoke(frameCopy);
                }
                // The position resets even when no callback is set, so frames completed without a
                // listener are discarded rather than accumulated.
                bufferPosition = 0;
            }
        }
    }

    public final void dispose() {
        // Recording is stopped before the engine is freed; repeated calls are harmless because the
        // handle is zeroed and stopRecording returns early.
        stopRecording();
        long handle = nativeHandle;
        if (handle != 0) {
            nativeDispose(handle);
            nativeHandle = 0;
        }
        isInitialized = false;
        Log.d(TAG, "Oboe engine disposed");
    }

    public final int getActualBufferSize() {
        long handle = nativeHandle;
        // Without an engine this reports the requested size; with one it reports the native
        // engine's value.
        if (handle == 0) return bufferSize;
        return nativeGetActualBufferSize(handle);
    }

    /**
     * Integer mean, truncated.
     */
    public final long getAverageLatencyMs() {
        // Returns 0 with no readings, which looks the same as a true 0 ms average; readings go
        // negative when wall time since start is shorter than the audio duration received.
        if (latencyMeasurements.isEmpty()) {
            return 0L;
        }
        double sum = 0.0;
        for (Long measurement : latencyMeasurements) {
            sum += measurement;
        }
        return (long) (sum / latencyMeasurements.size());
    }

    public final long getLatencyMs() {
        long handle = nativeHandle;
        if (handle == 0) return 0L;
        return nativeGetLatencyMs(handle);
    }

    public final Map<String, Object> getLatencyStats() {
        // Builds the same nine keys in three ways: all zeros without an engine, estimates when the
        // native array is null or shorter than seven, and native values otherwise. Counter values
        // are Long in the first two branches and Integer in the last, so readers should treat them
        // as Number.
        long handle = nativeHandle;
        if (handle == 0) {
            return MapsKt.mapOf(
                new Pair<>("inputLatencyMs", 0L),
                new Pair<>("outputLatencyMs", 0L),
                new Pair<>("processingLatencyMs", 0L),
                new Pair<>("totalLatencyMs", 0L),
                new Pair<>("bufferUnderrunCount", 0L),
                new Pair<>("bufferOverrunCount", 0L),
                new Pair<>("peakAmplitude", 0L),
                new Pair<>("jitterBufferLevel", 0L),
                new Pair<>("averageLatencyMs", 0L)
            );
        }

        long[] stats = nativeGetLatencyStats(handle);
        if (stats == null || stats.length < 7) {
            // Example: a native latency of 20 gives a total of 20 + 38 + 8 = 66.
            long latency = getLatencyMs();
            long playback = getPlaybackLatencyMs();
            return MapsKt.mapOf(
                new Pair<>("inputLatencyMs", latency),
                new Pair<>("outputLatencyMs", playback),
                new Pair<>("processingLatencyMs", 8L),
                new Pair<>("totalLatencyMs", latency + playback + 8),
                new Pair<>("bufferUnderrunCount", 0L),
                new Pair<>("bufferOverrunCount", 0L),
                new Pair<>("peakAmplitude", 0L),
                new Pair<>("jitterBufferLevel", 0L),
                new Pair<>("averageLatencyMs", getAverageLatencyMs())
            );
        }

        // Indices read here are 0 input, 1 output, 2 processing latency, 3 underruns, 4 overruns,
        // 5 peak amplitude, 6 jitter-buffer level; the total is summed here, not read from native.
        return MapsKt.mapOf(
            new Pair<>("inputLatencyMs", stats[0]),
            new Pair<>("outputLatencyMs", stats[1]),
            new Pair<>("processingLatencyMs", stats[2]),
            new Pair<>("totalLatencyMs", stats[0] + stats[1] + stats[2]),
            new Pair<>("bufferUnderrunCount", (int) stats[3]),
            new Pair<>("bufferOverrunCount", (int) stats[4]),
            new Pair<>("peakAmplitude", (int) stats[5]),
            new Pair<>("jitterBufferLevel", (int) stats[6]),
            new Pair<>("averageLatencyMs", getAverageLatencyMs())
        );
    }

    public final long getPlaybackLatencyMs() {
        // A constant rather than a measurement; getLatencyStats uses it for outputLatencyMs in its
        // fallback branch.
        return 38L;
    }

    public final int getSequenceNumber() {
        // Post-increment returns the current value and advances it, so successive calls yield 0,
        // 1, 2 after startRecording, and even a call made only to read the value uses one up.
        return sequenceNumber++;
    }

    public final int getTotalFrames() {
        return totalFrames;
    }

    public final boolean initialize() {
        try {
            Log.d(TAG, "Initializing Oboe with sampleRate=" + sampleRate + ", bufferSize=" + bufferSize);

            // Re-initializing disposes the previous engine first, which also stops any active
            // recording.
            if (nativeHandle != 0) dispose();
            nativeHandle = nativeCreate(sampleRate, bufferSize);
            if (nativeHandle == 0) {
                Log.e(TAG, "Failed to create native engine");
                return false;
            }

            // On this failure the handle is kept and isInitialized stays false; a later initialize
            // or dispose frees it.
            if (!nativeInitialize(nativeHandle)) {
                Log.e(TAG, "Failed to initialize native engine");
                return false;
            }
            nativeSetVolume(nativeHandle, volume);

            isInitialized = true;
            Log.d(TAG, "Oboe engine initialized successfully (handle=" + nativeHandle + ")");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Oboe engine", e);
            return false;
        }
    }

    public final void playAudio(short[] pcmData) {
        // Both the flag and the handle are checked because a failed nativeInitialize leaves a
        // non-zero handle with isInitialized false.
        if (!isInitialized) {
            Log.e(TAG, "Cannot play audio - engine not initialized");
            return;
        }
        long handle = nativeHandle;
        if (handle == 0) {
            Log.e(TAG, "Cannot play audio - engine not initialized");
            return;
        }
        try {
            // The whole array is written, so pcmData must not be null.
            nativeWriteAudioData(handle, pcmData, pcmData.length);
            Log.v(TAG, "Playing audio - " + pcmData.length + " samples");
        } catch (Exception e) {
            Log.e(TAG, "Error playing audio", e);
        }
    }

    public final void playAudioWithSequence(short[] pcmData, int sequenceNumber) {
        if (!isInitialized) {
            Log.e(TAG, "Cannot play audio - engine not initialized");
            return;
        }
        long handle = nativeHandle;
        if (handle == 0) {
            Log.e(TAG, "Cannot play audio - engine not initialized");
            return;
        }
        try {
            // If the sequenced write throws an Exception, the same samples are written without a
            // sequence through playAudio, which repeats the state checks.
            nativeWriteAudioFrame(handle, pcmData, pcmData.length, sequenceNumber);
            Log.v(TAG, "Playing audio via jitter buffer - " + pcmData.length + " samples, seq=" + sequenceNumber);
        } catch (Exception e) {
            Log.e(TAG, "Error playing audio via jitter buffer, falling back", e);
            playAudio(pcmData);
        }
    }

    public final void setVolume(float volume) {
        // Example: 1.5 becomes 1.0 and -0.2 becomes 0.0; the value is stored even without an
        // engine so initialize can apply it.
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
        long handle = nativeHandle;
        if (handle != 0) {
            nativeSetVolume(handle, this.volume);
        }
        Log.d(TAG, "Volume set to " + this.volume);
    }

    public final boolean startRecording(Function1<short[], Unit> callback) {
        if (!isInitialized || nativeHandle == 0) {
            Log.e(TAG, "Cannot start recording - engine not initialized");
            return false;
        }

        try {
            // Callback and counters are set before the native stream starts, so the first chunk
            // sees a fresh timestamp and an empty frame buffer.
            this.audioCallback = callback;
            startTimestamp = System.currentTimeMillis();
            sequenceNumber = 0;
            totalFrames = 0;
            bufferPosition = 0;

            boolean started = nativeStartRecording(nativeHandle);
            if (!started) {
                Log.e(TAG, "Native start recording failed");
                return false;
            }

            isRecording = true;
            Log.d(TAG, "Started recording");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start recording", e);
            return false;
        }
    }

    public final void stopRecording() {
        // The early return lets dispose call this unconditionally.
        if (!isRecording) return;
        try {
            long handle = nativeHandle;
            if (handle != 0) {
                nativeStopRecording(handle);
            }
            isRecording = false;
            // After this, chunks that still arrive fill frames that are no longer delivered.
            audioCallback = null;
            Log.d(TAG, "Stopped recording - totalFrames=" + totalFrames);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping recording", e);
        }
    }

    public final boolean supportsLowLatency() {
        long handle = nativeHandle;
        // Returns false without an engine, so "unsupported" and "not initialized" look the same.
        if (handle == 0) return false;
        return nativeSupportsLowLatency(handle);
    }
}
