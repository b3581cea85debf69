/*
 * Drives the app's audio channel with a known input. Before each test a one-second 440 Hz tone is
 * written as capture input and the activity is started. The tests then record, play or mix through
 * method calls and inspect the events sent back and the samples appended to the playback file.
 * StageConsole.pass lets real time run so the audio threads produce and consume frames, and the
 * activity is torn down after every test.
 */
package com.alroria.stage_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alroria.audio.OpusCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Surefire points the audio device stand-in at target/capture.raw and target/playback.raw. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Peak of the written tone. The latency stats must report exactly this value, and the played
     * peak must exceed twice it.
     */
    private static final int TONE_PEAK = 3000;
    /**
     * Read once when the class loads, so both variables must be set for the whole test run.
     */
    private static final Path CAPTURE = Paths.get(System.getenv("OBOE_STANDIN_CAPTURE"));
    private static final Path PLAYBACK = Paths.get(System.getenv("OBOE_STANDIN_PLAYBACK"));

    private FlutterSide flutter;

    @Before
    public void start() throws Exception {
        // Two bytes per 16-bit sample times 48000 samples is one second at 48 kHz. For example,
        // sample 27 is about a quarter period in: 3000 × sin(2π·440·27/48000) ≈ 2999.
        ByteBuffer tone = ByteBuffer.allocate(2 * 48000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 48000; i++) {
            tone.putShort((short) (TONE_PEAK * Math.sin(2 * Math.PI * 440 * i / 48000)));
        }
        // Written before the activity starts, so the device reads the tone from its first sample.
        Files.write(CAPTURE, tone.array());
        flutter = new FlutterSide();
    }

    @After
    public void destroy() {
        flutter.controller.pause().stop().destroy();
    }

    /**
     * Arguments come as alternating keys and values, so an odd count fails at keysAndValues[i +
     * 1].
     */
    private FlutterSide.Answer audio(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return flutter.call("audio", method, arguments);
    }

    private static Object value(FlutterSide.Answer answer, String key) {
        return ((Map<?, ?>) answer.value).get(key);
    }

    private void initialize() {
        audio("initializeAudioEngine", "sampleRate", 48000, "bufferSize", 256, "codec", "opus", "bitrate", 32000, "channels", 1);
    }

    /** Holds push-to-talk for that long, and answers the audio data events it sent. */
    private List<Object> record(long millis) throws Exception {
        // Listening starts before the press so no frame is missed, and the 100 ms after release
        // lets trailing events arrive.
        List<Object> events = flutter.listen("audio_data");
        audio("startRecording", "streamId", "me", "enableFec", true, "enableDtx", false);
        StageConsole.pass(millis);
        audio("stopRecording");
        StageConsole.pass(100);
        return events;
    }

    private static long playbackLength() throws Exception {
        return Files.exists(PLAYBACK) ? Files.size(PLAYBACK) : 0;
    }

    /** The samples that the device played since the playback file had that length. */
    private static short[] playedSince(long length) throws Exception {
        byte[] bytes = Files.readAllBytes(PLAYBACK);
        // Only bytes past the earlier length are read, two per sample. For example, with length
        // 1040 and 2000 bytes now, that is 480 samples.
        short[] samples = new short[(int) (bytes.length - length) / 2];
        ByteBuffer.wrap(bytes, (int) length, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Summed as double because squares of 16-bit samples quickly overflow an int. Since 3000² is
     * 9,000,000, about 239 such samples pass Integer.MAX_VALUE.
     */
    private static double energy(short[] samples) {
        double sum = 0;
        for (short sample : samples) {
            sum += (double) sample * sample;
        }
        return sum;
    }

    /** Mixes packet i of each stream, packet by packet, and answers the energy that played. */
    private double mixAndPlay(List<byte[]> packets, int streams, String algorithm) throws Exception {
        long start = playbackLength();
        for (byte[] packet : packets) {
            // Every stream in a call carries the same packet, so each call mixes identical
            // signals.
            Map<String, Object> stream = Collections.singletonMap("opusData", packet);
            FlutterSide.Answer mixed = audio("mixAndPlayMultipleStreams",
                    "streams", Collections.nCopies(streams, stream), "mixingAlgorithm", algorithm);
            assertEquals(streams, value(mixed, "mixedStreamsCount"));
        }
        // Allows 20 ms per packet, the length of a 960-sample frame at 48 kHz, plus 300 ms for
        // playback to drain.
        StageConsole.pass(packets.size() * 20L + 300);
        return energy(playedSince(start));
    }

    private List<byte[]> recordedPackets() throws Exception {
        initialize();
        List<byte[]> packets = new ArrayList<>();
        // Records 400 ms, about 20 frames, and keeps each event's Opus payload. The first five are
        // then dropped, so fewer than five packets would make subList throw.
        for (Object event : record(400)) {
            packets.add((byte[]) ((Map<?, ?>) event).get("opusData"));
        }
        // The encoder's first frames are still settling.
        return packets.subList(5, packets.size());
    }

    @Test
    public void initializeAnswersTheEnginesCapabilities() {
        FlutterSide.Answer answer = audio("initializeAudioEngine", "sampleRate", 48000, "bufferSize", 256);
        Map<?, ?> capabilities = (Map<?, ?>) value(answer, "capabilities");
        assertEquals(true, capabilities.get("supportsLowLatency"));
        assertTrue((Integer) capabilities.get("actualBufferSize") >= 256);
        assertEquals(48000, capabilities.get("actualSampleRate"));
    }

    /** A first press on a newly initialized engine sends its frames, numbered from 0, until released. */
    private void pressSendsNumberedOpusFramesUntilReleased(String streamId) throws Exception {
        List<Object> events = flutter.listen("audio_data");
        audio("startRecording", "streamId", streamId);
        StageConsole.pass(300);
        FlutterSide.Answer released = audio("stopRecording");
        StageConsole.pass(100);
        // Counted after a 100 ms drain. The further 300 ms then shows that nothing more arrives
        // once released.
        int sent = events.size();
        StageConsole.pass(300);

        assertEquals(sent, events.size());
        // 300 ms holds about 15 frames of 20 ms, and 10 leaves slack for start-up.
        assertTrue("frames sent: " + sent, sent >= 10);
        for (int i = 0; i < sent; i++) {
            Map<?, ?> event = (Map<?, ?>) events.get(i);
            assertEquals(streamId, event.get("streamId"));
            assertEquals(i, event.get("sequenceNumber"));
            assertEquals(960, event.get("frameSize"));
            assertTrue(((byte[]) event.get("opusData")).length > 0);
        }
        // Every frame sent was recorded by this engine.
        assertTrue((Integer) value(released, "totalFramesRecorded") >= sent * 960);
    }

    @Test
    public void pushToTalkSendsNumberedOpusFramesUntilReleased() throws Exception {
        initialize();
        pressSendsNumberedOpusFramesUntilReleased("me");
    }

    @Test
    public void laterPressesSendUnderTheirOwnStreamIdAndFromANewEngineAfterAnotherInitialize() throws Exception {
        initialize();
        // A first press, so the next one is not the engine's first.
        record(100);
        List<Object> events = flutter.listen("audio_data");
        audio("startRecording", "streamId", "you");
        StageConsole.pass(200);
        audio("stopRecording");
        assertTrue(!events.isEmpty());
        for (Object event : events) {
            assertEquals("you", ((Map<?, ?>) event).get("streamId"));
        }

        // A second initialize must give a fresh engine whose numbering restarts at 0, which the
        // helper checks.
        initialize();
        pressSendsNumberedOpusFramesUntilReleased("again");
    }

    @Test
    public void playingRecordedPacketsPlaysTheTone() throws Exception {
        initialize();
        List<Object> events = record(300);
        long start = playbackLength();
        for (Object event : events) {
            // Copied into a mutable map so streamId can become peer, making each recorded frame
            // arrive under another stream's id.
            Map<String, Object> packet = new HashMap<>((Map<String, Object>) event);
            packet.put("streamId", "peer");
            assertEquals(true, flutter.call("audio", "playAudio", packet).value instanceof Map);
        }
        StageConsole.pass(events.size() * 20L + 300);

        // The threshold of 6000 lies between the raw peak of 3000 and the 9000 expected after
        // capture gain, leaving room for codec loss.
        short[] played = playedSince(start);
        int peak = 0;
        for (short sample : played) {
            peak = Math.max(peak, Math.abs(sample));
        }
        // The tone is amplified three times on capture.
        assertTrue("peak played: " + peak, peak > 2 * TONE_PEAK);
    }

    @Test
    public void callsThatCannotRunAreRefused() {
        // Order matters here: recording is refused before any initialize, and the later checks
        // need an initialized engine.
        assertEquals("AUDIO_ENGINE_NOT_INITIALIZED", audio("startRecording", "streamId", "me").errorCode);
        initialize();
        assertEquals("INVALID_DATA", audio("playAudio", "streamId", "peer", "sequenceNumber", 0).errorCode);
        assertEquals("INVALID_STREAMS", audio("mixAndPlayMultipleStreams", "streams", Collections.emptyList()).errorCode);
        Map<String, Object> stream = Collections.singletonMap("opusData", new byte[] {1});
        assertEquals("TOO_MANY_STREAMS", audio("mixAndPlayMultipleStreams", "streams", Collections.nCopies(21, stream)).errorCode);
    }

    @Test
    public void normalizeMixesLouderThanTheAverageByTheSquareRootOfTheCount() throws Exception {
        List<byte[]> packets = recordedPackets();
        // The same packets play under both algorithms, so only the mixing differs. The window of
        // 1.6 to 2.4 is the expected 2 within 20%.
        double normalized = mixAndPlay(packets, 2, "normalize");
        double averaged = mixAndPlay(packets, 2, "average");

        // Energy goes with the square of the amplitude: the square root of 2, squared.
        double ratio = normalized / averaged;
        assertTrue("energy ratio: " + ratio, ratio > 1.6 && ratio < 2.4);
    }

    @Test
    public void setVolumeIsClampedAndScalesWhatPlays() throws Exception {
        List<byte[]> packets = recordedPackets();
        // A request of 1.5 comes back clamped to 1.0. Halving the volume should then cut energy to
        // a quarter, so the window of 3.2 to 4.8 is 4 within 20%.
        assertEquals(1.0, value(audio("setVolume", "volume", 1.5), "actualVolume"));
        double full = mixAndPlay(packets, 1, "normalize");
        assertEquals(0.5, value(audio("setVolume", "volume", 0.5), "actualVolume"));
        double half = mixAndPlay(packets, 1, "normalize");

        double ratio = full / half;
        assertTrue("energy ratio: " + ratio, ratio > 3.2 && ratio < 4.8);
    }

    @Test
    public void latencyStatsCarryEveryFigure() throws Exception {
        initialize();
        record(100);
        // record(100) runs first, so the stats reflect real capture.
        Map<?, ?> stats = (Map<?, ?>) value(audio("getLatencyStats"), "stats");

        assertEquals(new HashSet<>(Arrays.asList("inputLatencyMs", "outputLatencyMs", "processingLatencyMs",
                "totalLatencyMs", "bufferUnderrunCount", "bufferOverrunCount", "peakAmplitude",
                "jitterBufferLevel", "averageLatencyMs")), stats.keySet());
        // Must equal the written peak exactly, unlike the played peak checked in the playback
        // test.
        assertEquals(TONE_PEAK, stats.get("peakAmplitude"));
        // The cast requires outputLatencyMs to arrive as a Long.
        assertTrue((Long) stats.get("outputLatencyMs") > 0);
    }

    @Test
    public void concealmentOfALostPacketIsOneFrame() {
        // Uses the codec directly, without the channel, at 48 kHz mono and 32 kbps. One concealed
        // frame is 960 samples, which is 20 ms.
        OpusCodec codec = new OpusCodec(48000, 1, 32000);
        assertTrue(codec.initialize());
        assertEquals(960, codec.decodeWithPLC().length);
        codec.dispose();
    }
}
