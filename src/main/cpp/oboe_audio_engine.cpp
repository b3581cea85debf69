// OboeAudioEngine's native side: a low-latency mono 16-bit output stream that plays from a queue
// fed directly or through a jitter buffer, and an input stream whose bursts go to the Java
// object's onNativeAudioData.
#include <jni.h>
#include <oboe/Oboe.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <cmath>
#include <cstdlib>
#include <deque>
#include <map>
#include <memory>
#include <mutex>
#include <vector>

namespace {

// Detaches a native thread that was attached to the JVM when the thread ends.
struct AttachedThread {
    JavaVM *vm = nullptr;
    JNIEnv *env = nullptr;

    ~AttachedThread() {
        if (env != nullptr) {
            vm->DetachCurrentThread();
        }
    }
};

thread_local AttachedThread attachedThread;

class Engine : public oboe::AudioStreamDataCallback {
public:
    Engine(JNIEnv *env, jobject javaEngine, int sampleRate, int bufferSize)
        : mSampleRate(sampleRate), mBufferSize(bufferSize), mQueueCapacity(static_cast<size_t>(sampleRate)) {
        env->GetJavaVM(&mVm);
        mJavaEngine = env->NewGlobalRef(javaEngine);
        // Looked up here, on a thread that sees the app's class loader; a native thread can't.
        mOnAudioData = env->GetMethodID(env->GetObjectClass(javaEngine), "onNativeAudioData", "([SI)V");
    }

    void release(JNIEnv *env) {
        closeStream(mInput);
        closeStream(mOutput);
        env->DeleteGlobalRef(mJavaEngine);
    }

    bool initialize() {
        return openStream(oboe::Direction::Output, mOutput);
    }

    bool startRecording() {
        mPeakAmplitude = 0;
        return openStream(oboe::Direction::Input, mInput);
    }

    void stopRecording() {
        closeStream(mInput);
    }

    // Queues PCM for playback at the set volume; what finds the queue full is dropped.
    void write(const int16_t *data, int numFrames) {
        std::lock_guard<std::mutex> guard(mLock);
        enqueue(data, numFrames);
    }

    // Keeps a frame in the jitter buffer until its turn; a frame behind the last played is late.
    void writeFrame(const int16_t *data, int numFrames, int sequenceNumber) {
        std::lock_guard<std::mutex> guard(mLock);
        if (sequenceNumber < mNextSequence) {
            return;
        }
        mJitterBuffer[sequenceNumber].assign(data, data + numFrames);
    }

    void setVolume(float volume) {
        std::lock_guard<std::mutex> guard(mLock);
        mVolume = volume;
    }

    int actualBufferSize() const {
        return mOutput ? mOutput->getBufferSizeInFrames() : mBufferSize;
    }

    bool supportsLowLatency() const {
        return mOutput && mOutput->getPerformanceMode() == oboe::PerformanceMode::LowLatency;
    }

    long inputLatencyMs() const {
        return latencyMs(mInput);
    }

    // Input, output and processing latency in ms, underruns, overruns, the peak amplitude
    // captured and the frames waiting in the jitter buffer.
    std::vector<jlong> latencyStats() {
        std::lock_guard<std::mutex> guard(mLock);
        return {latencyMs(mInput), latencyMs(mOutput), mProcessingMs, mUnderruns, mOverruns,
                mPeakAmplitude, static_cast<jlong>(mJitterBuffer.size())};
    }

    oboe::DataCallbackResult onAudioReady(oboe::AudioStream *stream, void *audioData, int32_t numFrames) override {
        auto *samples = static_cast<int16_t *>(audioData);
        if (stream->getDirection() == oboe::Direction::Output) {
            play(samples, numFrames);
        } else {
            capture(samples, numFrames);
        }
        return oboe::DataCallbackResult::Continue;
    }

private:
    static long latencyMs(const std::shared_ptr<oboe::AudioStream> &stream) {
        if (!stream) {
            return 0;
        }
        oboe::ResultWithValue<double> latency = stream->calculateLatencyMillis();
        return latency ? std::lround(latency.value()) : 0;
    }

    bool openStream(oboe::Direction direction, std::shared_ptr<oboe::AudioStream> &stream) {
        oboe::AudioStreamBuilder builder;
        builder.setDirection(direction)
            ->setPerformanceMode(oboe::PerformanceMode::LowLatency)
            ->setSharingMode(oboe::SharingMode::Exclusive)
            ->setFormat(oboe::AudioFormat::I16)
            ->setChannelCount(oboe::ChannelCount::Mono)
            ->setSampleRate(mSampleRate)
            ->setFramesPerDataCallback(mBufferSize)
            ->setDataCallback(this);
        std::shared_ptr<oboe::AudioStream> opened;
        if (builder.openStream(opened) != oboe::Result::OK) {
            return false;
        }
        if (opened->requestStart() != oboe::Result::OK) {
            opened->close();
            return false;
        }
        stream = opened;
        return true;
    }

    static void closeStream(std::shared_ptr<oboe::AudioStream> &stream) {
        if (stream) {
            stream->requestStop();
            stream->close();
            stream.reset();
        }
    }

    void enqueue(const int16_t *data, int numFrames) {
        for (int i = 0; i < numFrames; i++) {
            if (mQueue.size() >= mQueueCapacity) {
                mOverruns++;
                return;
            }
            float sample = std::clamp(data[i] * mVolume, -32768.0f, 32767.0f);
            mQueue.push_back(static_cast<int16_t>(sample));
        }
    }

    // Plays from the queue, topped up in sequence order from the jitter buffer; silence and an
    // underrun when both are empty.
    void play(int16_t *out, int numFrames) {
        std::lock_guard<std::mutex> guard(mLock);
        while (static_cast<int>(mQueue.size()) < numFrames && !mJitterBuffer.empty()) {
            auto first = mJitterBuffer.begin();
            enqueue(first->second.data(), static_cast<int>(first->second.size()));
            mNextSequence = first->first + 1;
            mJitterBuffer.erase(first);
        }
        int available = std::min(numFrames, static_cast<int>(mQueue.size()));
        std::copy(mQueue.begin(), mQueue.begin() + available, out);
        mQueue.erase(mQueue.begin(), mQueue.begin() + available);
        std::fill(out + available, out + numFrames, 0);
        if (available < numFrames) {
            mUnderruns++;
        }
    }

    void capture(const int16_t *samples, int numFrames) {
        jlong peak = mPeakAmplitude;
        for (int i = 0; i < numFrames; i++) {
            peak = std::max<jlong>(peak, std::abs(static_cast<int>(samples[i])));
        }
        mPeakAmplitude = peak;
        if (attachedThread.env == nullptr) {
            attachedThread.vm = mVm;
            mVm->AttachCurrentThreadAsDaemon(reinterpret_cast<void **>(&attachedThread.env), nullptr);
        }
        JNIEnv *env = attachedThread.env;
        auto started = std::chrono::steady_clock::now();
        jshortArray data = env->NewShortArray(numFrames);
        env->SetShortArrayRegion(data, 0, numFrames, samples);
        env->CallVoidMethod(mJavaEngine, mOnAudioData, data, numFrames);
        if (env->ExceptionCheck()) {
            env->ExceptionDescribe();
            env->ExceptionClear();
        }
        env->DeleteLocalRef(data);
        mProcessingMs = std::chrono::duration_cast<std::chrono::milliseconds>(
                std::chrono::steady_clock::now() - started).count();
    }

    JavaVM *mVm = nullptr;
    jobject mJavaEngine = nullptr;
    jmethodID mOnAudioData = nullptr;
    const int mSampleRate;
    const int mBufferSize;
    const size_t mQueueCapacity;
    std::shared_ptr<oboe::AudioStream> mOutput;
    std::shared_ptr<oboe::AudioStream> mInput;
    std::mutex mLock;
    std::deque<int16_t> mQueue;
    std::map<int, std::vector<int16_t>> mJitterBuffer;
    int mNextSequence = 0;
    float mVolume = 1.0f;
    jlong mUnderruns = 0;
    jlong mOverruns = 0;
    std::atomic<jlong> mPeakAmplitude{0};
    std::atomic<jlong> mProcessingMs{0};
};

Engine *engine(jlong handle) {
    return reinterpret_cast<Engine *>(handle);
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeCreate(
        JNIEnv *env, jobject thiz, jint sampleRate, jint bufferSize) {
    return reinterpret_cast<jlong>(new Engine(env, thiz, sampleRate, bufferSize));
}

JNIEXPORT void JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeDispose(JNIEnv *env, jobject, jlong handle) {
    engine(handle)->release(env);
    delete engine(handle);
}

JNIEXPORT jboolean JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeInitialize(JNIEnv *, jobject, jlong handle) {
    return engine(handle)->initialize() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeStartRecording(JNIEnv *, jobject, jlong handle) {
    return engine(handle)->startRecording() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeStopRecording(JNIEnv *, jobject, jlong handle) {
    engine(handle)->stopRecording();
}

JNIEXPORT void JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeWriteAudioData(
        JNIEnv *env, jobject, jlong handle, jshortArray data, jint numFrames) {
    std::vector<int16_t> pcm(numFrames);
    env->GetShortArrayRegion(data, 0, numFrames, pcm.data());
    engine(handle)->write(pcm.data(), numFrames);
}

JNIEXPORT void JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeWriteAudioFrame(
        JNIEnv *env, jobject, jlong handle, jshortArray data, jint numFrames, jint sequenceNumber) {
    std::vector<int16_t> pcm(numFrames);
    env->GetShortArrayRegion(data, 0, numFrames, pcm.data());
    engine(handle)->writeFrame(pcm.data(), numFrames, sequenceNumber);
}

JNIEXPORT jint JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeGetActualBufferSize(JNIEnv *, jobject, jlong handle) {
    return engine(handle)->actualBufferSize();
}

JNIEXPORT jlong JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeGetLatencyMs(JNIEnv *, jobject, jlong handle) {
    return engine(handle)->inputLatencyMs();
}

JNIEXPORT jlongArray JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeGetLatencyStats(
        JNIEnv *env, jobject, jlong handle) {
    std::vector<jlong> stats = engine(handle)->latencyStats();
    jlongArray result = env->NewLongArray(static_cast<jsize>(stats.size()));
    env->SetLongArrayRegion(result, 0, static_cast<jsize>(stats.size()), stats.data());
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeSupportsLowLatency(JNIEnv *, jobject, jlong handle) {
    return engine(handle)->supportsLowLatency() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_alroria_audio_OboeAudioEngine_nativeSetVolume(
        JNIEnv *, jobject, jlong handle, jfloat volume) {
    engine(handle)->setVolume(volume);
}

}  // extern "C"
