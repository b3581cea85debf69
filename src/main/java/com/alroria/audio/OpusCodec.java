/*
 * Wraps a native Opus encoder and decoder reached through a long handle: initialize creates and
 * sets it up, encode and decode pass whole arrays across, and decodeWithPLC asks the native side
 * for concealment audio with no packet input. Each codec operation checks both the initialized
 * flag and the handle, and on failure logs and returns null, so callers must handle null results.
 * The FEC and DTX setters forward to native only while a handle exists.
 */
package com.alroria.audio;

import android.util.Log;

/**
 * OpusCodec: Opus encoder/decoder wrapper around the native
 * alroria-audio library.
 */
public final class OpusCodec {
    private static final String TAG = "OpusCodec";

    private final int sampleRate;
    private final int channels;
    private final int bitrate;

    // Native handle
    private long nativeHandle = 0;

    // State
    private boolean isInitialized = false;
    /**
     * initialize does not pass these flags to the native codec, so only setter calls made while a
     * handle exists reach it.
     */
    private boolean fecEnabled = true;  // Forward Error Correction
    private boolean dtxEnabled = false; // Discontinuous Transmission

    // Frame size in samples
    private static final int FRAME_SIZE = 960;

    static {
        try {
            // Loads the same library as OboeAudioEngine; a second load of an already loaded
            // library by the same class loader is ignored.
            System.loadLibrary("alroria-audio");
            Log.d(TAG, "Native audio library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native audio library", e);
        }
    }

    // Native methods
    private native long nativeCreate(int sampleRate, int channels, int bitrate);
    private native void nativeDispose(long handle);
    private native boolean nativeInitialize(long handle);
    private native byte[] nativeEncode(long handle, short[] pcmData);
    private native short[] nativeDecode(long handle, byte[] opusData);
    private native short[] nativeDecodePLC(long handle);
    private native void nativeSetFecEnabled(long handle, boolean enabled);
    private native void nativeSetDtxEnabled(long handle, boolean enabled);

    public OpusCodec(int sampleRate, int channels, int bitrate) {
        // Only stores settings; nothing native exists until initialize.
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitrate = bitrate;
    }

    public final short[] decode(byte[] opusData) {
        // Returns null when not initialized, when native throws an Exception, or when native
        // returns null; the log line is skipped for a null result.
        if (!isInitialized) {
            Log.e(TAG, "Cannot decode - codec not initialized");
            return null;
        }

        long handle = nativeHandle;
        if (handle == 0) {
            Log.e(TAG, "Cannot decode - codec not initialized");
            return null;
        }

        try {
            short[] pcmData = nativeDecode(handle, opusData);
            if (pcmData != null) {
                Log.v(TAG, "Decoded " + opusData.length + " Opus bytes to " + pcmData.length + " PCM samples");
            }
            return pcmData;
        } catch (Exception e) {
            Log.e(TAG, "Decoding error", e);
            return null;
        }
    }

    public final short[] decodeWithPLC() {
        if (!isInitialized) {
            Log.e(TAG, "Cannot decode PLC - codec not initialized");
            return null;
        }

        long handle = nativeHandle;
        if (handle == 0) {
            Log.e(TAG, "Cannot decode PLC - codec not initialized");
            return null;
        }

        try {
            // Takes no packet; the native decoder produces samples from its own state.
            short[] pcmData = nativeDecodePLC(handle);
            if (pcmData != null) {
                Log.v(TAG, "Generated PLC audio: " + pcmData.length + " samples");
            }
            return pcmData;
        } catch (Exception e) {
            Log.e(TAG, "PLC error", e);
            return null;
        }
    }

    public final void dispose() {
        // Once isInitialized is false, further calls do nothing.
        if (!isInitialized) return;
        try {
            Log.d(TAG, "Disposing Opus codec");
            long handle = nativeHandle;
            if (handle != 0) {
                nativeDispose(handle);
                nativeHandle = 0;
            }
            isInitialized = false;
        } catch (Exception e) {
            Log.e(TAG, "Error disposing codec", e);
        }
    }

    public final byte[] encode(short[] pcmData) {
        if (!isInitialized) {
            Log.e(TAG, "Cannot encode - codec not initialized");
            return null;
        }

        long handle = nativeHandle;
        if (handle == 0) {
            Log.e(TAG, "Cannot encode - codec not initialized");
            return null;
        }

        try {
            // The full array is passed across; no length check against FRAME_SIZE happens here.
            byte[] opusData = nativeEncode(handle, pcmData);
            if (opusData != null) {
                Log.v(TAG, "Encoded " + pcmData.length + " PCM samples to " + opusData.length + " Opus bytes");
            }
            return opusData;
        } catch (Exception e) {
            Log.e(TAG, "Encoding error", e);
            return null;
        }
    }

    public final boolean initialize() {
        try {
            Log.d(TAG, "Initializing Opus codec: sampleRate=" + sampleRate + ", channels=" + channels + ", bitrate=" + bitrate);

            // If nativeInitialize fails, the handle is freed and isInitialized stays false.
            // Encode and decode then refuse to run.
            nativeHandle = nativeCreate(sampleRate, channels, bitrate);
            if (nativeHandle == 0) {
                Log.e(TAG, "Failed to create native codec");
                return false;
            }

            if (!nativeInitialize(nativeHandle)) {
                Log.e(TAG, "Failed to initialize native codec");
                nativeDispose(nativeHandle);
                nativeHandle = 0;
                return false;
            }

            // Reached only when both native steps succeed, so isInitialized being true means a
            // live handle until dispose.
            isInitialized = true;
            Log.d(TAG, "Opus codec initialized successfully (handle=" + nativeHandle + ")");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Opus codec", e);
            return false;
        }
    }

    public final void setDtxEnabled(boolean enabled) {
        // The flag is recorded even without a handle but forwarded to native only when one exists.
        this.dtxEnabled = enabled;
        long handle = nativeHandle;
        if (handle != 0) {
            nativeSetDtxEnabled(handle, enabled);
        }
        Log.d(TAG, "DTX " + (enabled ? "enabled" : "disabled"));
    }

    public final void setFecEnabled(boolean enabled) {
        // Before initialize, this call only updates the field.
        this.fecEnabled = enabled;
        long handle = nativeHandle;
        if (handle != 0) {
            nativeSetFecEnabled(handle, enabled);
        }
        Log.d(TAG, "FEC " + (enabled ? "enabled" : "disabled"));
    }
}
