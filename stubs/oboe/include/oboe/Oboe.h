// Stand-in for the Oboe audio library and the audio device behind it: only the members that
// alroria-audio calls. A started stream runs a thread that calls its data callback once a burst,
// at real-time pace. An input stream reads raw 16-bit mono PCM from the file named by
// OBOE_STANDIN_CAPTURE (silence when unset or used up); an output stream appends what it plays to
// the file named by OBOE_STANDIN_PLAYBACK (dropped when unset).
#pragma once

#include <atomic>
#include <cstdint>
#include <cstdio>
#include <memory>
#include <thread>

namespace oboe {

enum class Result { OK, ErrorInvalidState };
enum class Direction { Output, Input };
enum class PerformanceMode { None, LowLatency };
enum class SharingMode { Exclusive, Shared };
enum class AudioFormat { Unspecified, I16 };
enum ChannelCount : int32_t { Mono = 1 };
enum class DataCallbackResult { Continue, Stop };

class AudioStream;

class AudioStreamDataCallback {
public:
    virtual ~AudioStreamDataCallback() = default;
    virtual DataCallbackResult onAudioReady(AudioStream *stream, void *audioData, int32_t numFrames) = 0;
};

template <typename T>
class ResultWithValue {
public:
    ResultWithValue(T value) : mValue(value), mError(Result::OK) {}
    explicit operator bool() const { return mError == Result::OK; }
    T value() const { return mValue; }

private:
    T mValue;
    Result mError;
};

class AudioStreamBuilder {
public:
    AudioStreamBuilder *setDirection(Direction direction) { mDirection = direction; return this; }
    AudioStreamBuilder *setPerformanceMode(PerformanceMode mode) { mPerformanceMode = mode; return this; }
    AudioStreamBuilder *setSharingMode(SharingMode mode) { mSharingMode = mode; return this; }
    AudioStreamBuilder *setFormat(AudioFormat format) { mFormat = format; return this; }
    AudioStreamBuilder *setChannelCount(int32_t channelCount) { mChannelCount = channelCount; return this; }
    AudioStreamBuilder *setSampleRate(int32_t sampleRate) { mSampleRate = sampleRate; return this; }
    AudioStreamBuilder *setFramesPerDataCallback(int32_t frames) { mFramesPerCallback = frames; return this; }
    AudioStreamBuilder *setDataCallback(AudioStreamDataCallback *callback) { mCallback = callback; return this; }
    Result openStream(std::shared_ptr<AudioStream> &stream);

private:
    friend class AudioStream;
    Direction mDirection = Direction::Output;
    PerformanceMode mPerformanceMode = PerformanceMode::None;
    SharingMode mSharingMode = SharingMode::Shared;
    AudioFormat mFormat = AudioFormat::Unspecified;
    int32_t mChannelCount = Mono;
    int32_t mSampleRate = 48000;
    int32_t mFramesPerCallback = 0;
    AudioStreamDataCallback *mCallback = nullptr;
};

class AudioStream {
public:
    explicit AudioStream(const AudioStreamBuilder &builder);
    ~AudioStream();
    Result requestStart();
    Result requestStop();
    Result close();
    Direction getDirection() const { return mDirection; }
    PerformanceMode getPerformanceMode() const { return mPerformanceMode; }
    // The device double-buffers: two bursts.
    int32_t getBufferSizeInFrames() const { return 2 * mFramesPerBurst; }
    // What the device holds before it reaches the speaker or after it left the microphone.
    ResultWithValue<double> calculateLatencyMillis();

private:
    void run();

    Direction mDirection;
    PerformanceMode mPerformanceMode;
    int32_t mChannelCount;
    int32_t mSampleRate;
    int32_t mFramesPerBurst;
    AudioStreamDataCallback *mCallback;
    FILE *mFile = nullptr;
    std::atomic<bool> mRunning{false};
    std::thread mThread;
};

}  // namespace oboe
