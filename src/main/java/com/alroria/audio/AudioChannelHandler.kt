package com.alroria.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alroria.discovery.DispatchTask
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Audio Channel Handler for Flutter-Native Audio Communication
 * Uses Oboe for low-latency audio I/O and Opus for encoding/decoding
 */
class AudioChannelHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    
    companion object {
        private const val TAG = "AudioChannelHandler"

        /** Sends one encoded frame to Flutter; runs on the main thread. */
        @JvmStatic
        fun sendAudioData(handler: AudioChannelHandler, streamId: String, encoded: ByteArray) {
            // The sequence number is read when the posted block runs, not when the
            // frame was encoded. The frame size is reported as a fixed 960, which
            // is 20 ms at 48000 Hz, whatever sample rate was configured.
            try {
                handler.audioDataSink?.success(mapOf(
                    "streamId" to streamId,
                    "opusData" to encoded,
                    "sequenceNumber" to (handler.oboeAudioEngine?.sequenceNumber),
                    "timestamp" to System.currentTimeMillis(),
                    "frameSize" to 960
                ))
            } catch (e: Exception) {
                Log.e(TAG, "Error sending audio data to Flutter", e)
            }
        }
    }
    
    private var oboeAudioEngine: OboeAudioEngine? = null
    private var opusCodec: OpusCodec? = null
    
    var audioDataSink: EventChannel.EventSink? = null
    var audioErrorSink: EventChannel.EventSink? = null
    var hardwareMuteSink: EventChannel.EventSink? = null
    
    /** True while Oboe stream is open and delivering frames for PTT */
    private var streamRunning = false

    /** True while the user is actually holding PTT */
    @Volatile
    private var isTransmitting = false

    /** Stream id of the latest PTT; the warm stream tags each encoded frame with it */
    @Volatile
    private var transmitStreamId = ""

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initializeAudioEngine" -> initializeAudioEngine(call, result)
            "detectHardwareMicrophoneSwitch" -> detectHardwareMicrophoneSwitch(result)
            "startRecording" -> startRecording(call, result)
            "stopRecording" -> stopRecording(result)
            "playAudio" -> playAudio(call, result)
            "setVolume" -> setVolume(call, result)
            "getLatencyStats" -> getLatencyStats(result)
            "mixAndPlayMultipleStreams" -> mixAndPlayMultipleStreams(call, result)
            else -> result.notImplemented()
        }
    }
    
    /**
     * Initialize high-performance audio engine with Oboe and Opus codec
     */
    private fun initializeAudioEngine(call: MethodCall, result: MethodChannel.Result) {
        try {
            val sampleRate = call.argument<Int>("sampleRate") ?: 48000
            val framesPerBurst = call.argument<Int>("bufferSize") ?: 256
            val codec = call.argument<String>("codec")
            val targetBitrate = call.argument<Int>("bitrate") ?: 16000
            val channels = call.argument<Int>("channels") ?: 1  // Default mono

            // Reset sequence tracking for fresh session
            lastPlayedSeqNumber = -1

            // A previous session's engine and codec are released, and the next PTT starts the
            // new engine's stream.
            oboeAudioEngine?.dispose()
            opusCodec?.dispose()
            streamRunning = false

            // Create Oboe audio engine
            oboeAudioEngine = OboeAudioEngine(context, sampleRate, framesPerBurst)
            
            if (!oboeAudioEngine!!.initialize()) {
                result.error("AUDIO_INIT_FAILED", "Failed to initialize audio engine", null)
                return
            }
            
            // Create Opus codec
            opusCodec = OpusCodec(
                sampleRate,
                channels,
                targetBitrate
            )
            
            if (!opusCodec!!.initialize()) {
                result.error("CODEC_INIT_FAILED", "Failed to initialize Opus codec", null)
                return
            }
            
            result.success(mapOf(
                "success" to true,
                "capabilities" to mapOf(
                    "supportsLowLatency" to (oboeAudioEngine?.supportsLowLatency() ?: false),
                    "actualBufferSize" to (oboeAudioEngine?.actualBufferSize ?: framesPerBurst),
                    "actualSampleRate" to sampleRate
                )
            ))
            
        } catch (e: Exception) {
            result.error("AUDIO_INIT_ERROR", e.message, null)
        }
    }
    
    /**
     * Decode multiple Opus streams, mix them and play the result
     */
    private fun mixAndPlayMultipleStreams(call: MethodCall, result: MethodChannel.Result) {
        try {
            val streams = call.argument<List<Map<String, Any>>>("streams")
            val mixingAlgorithm = call.argument<String>("mixingAlgorithm") ?: "normalize"
            
            // Null and empty lists are rejected here, before the 20-stream limit is checked.
            if (streams.isNullOrEmpty()) {
                result.error("INVALID_STREAMS", "No streams provided", null)
                return
            }
            
            // Limit mixing to 20 concurrent streams
            if (streams.size > 20) {
                result.error("TOO_MANY_STREAMS", "Maximum 20 concurrent streams", null)
                return
            }
            
            val audioBuffers = mutableListOf<ShortArray>()
            
            // Decode all Opus streams
            for (streamData in streams) {
                // Accepts either a raw ByteArray or a list of numbers, with each number narrowed
                // to a byte.
                val opusData = (streamData["opusData"] as? ByteArray)
                    ?: (streamData["opusData"] as? List<*>)?.map { (it as Number).toByte() }?.toByteArray()
                
                // Missing opusData is decoded as an empty array. A null decode result is dropped,
                // so mixedStreamsCount can be lower than the number of streams sent.
                val decodedAudio = opusCodec?.decode(opusData ?: ByteArray(0))
                decodedAudio?.let { audioBuffers.add(it) }
            }
            
            // Mix audio streams with clipping prevention
            val mixedAudio = mixAudioStreams(audioBuffers, mixingAlgorithm)
            
            // Play mixed audio through Oboe
            oboeAudioEngine?.playAudio(mixedAudio)
            
            result.success(mapOf(
                "success" to true,
                "mixedStreamsCount" to audioBuffers.size,
                "clippingOccurred" to clippingOccurred
            ))
            
        } catch (e: Exception) {
            result.error("MIXING_ERROR", e.message, null)
        }
    }
    
    /** Set by the last mix when a sample had to be clamped */
    private var clippingOccurred = false

    /**
     * Mix audio streams with clipping prevention
     */
    private fun mixAudioStreams(streams: List<ShortArray>, algorithm: String): ShortArray {
        clippingOccurred = false
        if (streams.isEmpty()) return ShortArray(0)
        // A single stream is returned as the same array, with no scaling applied.
        if (streams.size == 1) return streams[0]
        
        // The output is as long as the longest stream. Shorter streams stop contributing past
        // their end, so the count and the divisor can differ from one index to the next.
        val maxLength = streams.maxOf { it.size }
        val mixed = ShortArray(maxLength)
        
        // Mix with normalization to prevent clipping
        for (i in 0 until maxLength) {
            var sum = 0.0
            var count = 0
            
            for (stream in streams) {
                if (i < stream.size) {
                    sum += stream[i]
                    count++
                }
            }
            
            // Apply algorithm
            val divisor = when (algorithm) {
                "normalize" -> Math.sqrt(count.toDouble())
                else -> count.toDouble()
            }
            
            // The "normalize" divisor is the square root of the number of streams that have a
            // sample at this index, so the mix stays louder than a plain average. For example,
            // four streams all at 10000 sum to 40000: normalize gives 40000 / 2 = 20000, while any
            // other algorithm name gives 40000 / 4 = 10000. The result is then clamped to the
            // 16-bit range, so 50000 becomes 32767.
            val averaged = (sum * (1.0 / divisor)).toInt().coerceIn(-32768, 32767)
            if (averaged != (sum * (1.0 / divisor)).toInt()) clippingOccurred = true
            mixed[i] = averaged.toShort()
        }
        
        return mixed
    }
    
    /**
     * Detect hardware microphone switch and button mute states
     */
    private fun detectHardwareMicrophoneSwitch(result: MethodChannel.Result) {
        try {
            result.success(mapOf(
                "success" to true,
                "hasExternalMicrophone" to false,
                "microphoneType" to "builtin",
                "hardwareMuteSupported" to false,
                "currentMuteState" to false
            ))
        } catch (e: Exception) {
            result.error("DETECTION_ERROR", e.message, null)
        }
    }
    
    /**
     * Get latency statistics and performance metrics
     */
    private fun getLatencyStats(result: MethodChannel.Result) {
        try {
            val stats = oboeAudioEngine?.getLatencyStats() ?: emptyMap()
            result.success(mapOf(
                "success" to true,
                "stats" to stats
            ))
        } catch (e: Exception) {
            result.error("STATS_ERROR", e.message, null)
        }
    }
    
    /**
     * Start Oboe audio recording with real-time Opus encoding.
     *
     * If the Oboe stream is already running (warm), this simply flips
     * a flag to begin transmitting. No stream is stopped on PTT
     * release.
     */
    private fun startRecording(call: MethodCall, result: MethodChannel.Result) {
        try {
            if (oboeAudioEngine == null) {
                result.error("AUDIO_ENGINE_NOT_INITIALIZED", "Call initializeAudioEngine first", null)
                return
            }
            
            // An absent streamId is sent as an empty string.
            val streamId = call.argument<String>("streamId") ?: ""
            val enableFec = call.argument<Boolean>("enableFec") ?: true
            val enableDtx = call.argument<Boolean>("enableDtx") ?: false
            
            // FEC and DTX settings are reapplied on every PTT, including when the stream is
            // already warm.
            opusCodec?.setFecEnabled(enableFec)
            opusCodec?.setDtxEnabled(enableDtx)
            
            transmitStreamId = streamId
            // Flip transmit flag ON
            isTransmitting = true
            
            // Only start the Oboe stream if it's not already running
            if (!streamRunning) {
                Log.d(TAG, "Starting Oboe stream (first PTT, will stay warm)")
                // The callback is registered only on the first start while the stream is not
                // running. Frames carry transmitStreamId, the streamId of the latest PTT. The
                // callback reads isTransmitting, which is written from this method-call path.
                val recordingStarted = oboeAudioEngine?.startRecording { pcmData ->
                    val amplifiedData = ShortArray(pcmData.size) { i ->
                        (pcmData[i] * 3.0f).toInt().coerceIn(-32768, 32767).toShort()
                    }
                    
                    // Frames keep arriving while the stream is warm; only encode while PTT is held
                    if (!isTransmitting) return@startRecording

                    // Samples are amplified three times and then clamped, so 12000 becomes 36000
                    // and is clamped to 32767.
                    val encoded = opusCodec?.encode(amplifiedData)
                    
                    if (encoded != null && audioDataSink != null) {
                        // Post to main thread for the event sink
                        mainThreadHandler.post(DispatchTask(this, transmitStreamId, encoded, 2))
                    }
                }
                
                // A null result, meaning no engine, is not treated as a failure here. Only an
                // explicit false returns an error.
                if (recordingStarted == false) {
                    result.error("RECORDING_START_FAILED", "Failed to start recording", null)
                    return
                }
                // This is set only after a successful start, so a failed start is attempted again
                // on the next PTT.
                streamRunning = true
            } else {
                Log.d(TAG, "Oboe stream already running, just enabling transmit")
            }
            
            result.success(mapOf(
                "success" to true,
                "actualLatencyMs" to (oboeAudioEngine?.getLatencyMs() ?: 0L)
            ))
            
        } catch (e: Exception) {
            result.error("RECORDING_ERROR", e.message, null)
        }
    }
    
    /**
     * PTT released: stop transmitting but keep the Oboe stream warm.
     * The Oboe stream and Opus codec stay alive for instant re-start.
     */
    private fun stopRecording(result: MethodChannel.Result) {
        try {
            // Simply disable transmit — stream stays alive
            isTransmitting = false
            Log.d(TAG, "PTT released — transmit disabled, stream stays warm")
            
            // Safe to call without a prior start: the totals fall back to 0 when there is no
            // engine.
            result.success(mapOf(
                "success" to true,
                "totalFramesRecorded" to (oboeAudioEngine?.totalFrames ?: 0),
                "averageLatencyMs" to (oboeAudioEngine?.getAverageLatencyMs() ?: 0L)
            ))
            
        } catch (e: Exception) {
             result.error("STOP_RECORDING_ERROR", e.message, null)
        }
    }
    
    private var lastPlayedSeqNumber: Int = -1

    private fun playAudio(call: MethodCall, result: MethodChannel.Result) {
        try {
            val streamId = call.argument<String>("streamId")
            // Handle both ByteArray and List<Int>
            val opusData = (call.argument<Any>("opusData") as? ByteArray)
                ?: (call.argument<List<Int>>("opusData"))?.map { it.toByte() }?.toByteArray()
            val sequenceNumber = call.argument<Int>("sequenceNumber") ?: 0
            val timestamp = call.argument<Long>("timestamp")

            if (opusData == null) {
                result.error("INVALID_DATA", "Missing opus data", null)
                return
            }

            val decodedAudio = opusCodec?.decode(opusData)
            if (decodedAudio == null) {
                result.error("DECODE_FAILED", "Failed to decode Opus data", null)
                return
            }

            oboeAudioEngine?.playAudioWithSequence(decodedAudio, sequenceNumber)

            result.success(mapOf(
                "success" to true,
                "playbackLatencyMs" to (oboeAudioEngine?.playbackLatencyMs ?: 0L)
            ))

        } catch (e: Exception) {
            result.error("PLAYBACK_ERROR", e.message, null)
        }
    }
    
    /**
     * Set playback volume (0.0-1.0)
     */
    private fun setVolume(call: MethodCall, result: MethodChannel.Result) {
        try {
            val volume = call.argument<Double>("volume") ?: 1.0
            // Out-of-range input is clamped, so 1.5 plays and reports as 1.0, and a negative value
            // becomes 0.0.
            val clampedVolume = volume.coerceIn(0.0, 1.0)
            
            oboeAudioEngine?.setVolume(clampedVolume.toFloat())
            
            result.success(mapOf(
                "success" to true,
                "actualVolume" to clampedVolume
            ))
            
        } catch (e: Exception) {
            result.error("VOLUME_ERROR", e.message, null)
        }
    }
    
    // High-pass filter state for native DSP
    private var hpPrevInput = 0f
    private var hpPrevOutput = 0f
    private val hpAlpha = 0.987f

    /**
     * Clean up resources
     */
    fun dispose() {
        // Transmit is switched off first, so any frames that arrive during teardown are dropped
        // before encoding. Clearing streamRunning makes the next startRecording open a new stream.
        isTransmitting = false
        streamRunning = false
        // Recording is stopped before the engine is disposed.
        oboeAudioEngine?.stopRecording()
        oboeAudioEngine?.dispose()
        opusCodec?.dispose()
        
        // The capture callback checks audioDataSink for null, so clearing it stops further events
        // from being posted.
        audioDataSink = null
        audioErrorSink = null
        hardwareMuteSink = null
    }

    /**
     * This is only read inside method bodies and callbacks, so declaring it after the other
     * properties does not matter.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())
}
