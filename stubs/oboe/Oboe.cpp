// Stand-in for the Oboe audio library and the audio device behind it (see include/oboe/Oboe.h).
#include "oboe/Oboe.h"

#include <algorithm>
#include <chrono>
#include <cstdlib>
#include <vector>

namespace oboe {

Result AudioStreamBuilder::openStream(std::shared_ptr<AudioStream> &stream) {
    if (mCallback == nullptr || mFormat != AudioFormat::I16 || mSampleRate <= 0) {
        return Result::ErrorInvalidState;
    }
    stream = std::make_shared<AudioStream>(*this);
    return Result::OK;
}

AudioStream::AudioStream(const AudioStreamBuilder &builder)
    : mDirection(builder.mDirection),
      mPerformanceMode(builder.mPerformanceMode),
      mChannelCount(builder.mChannelCount),
      mSampleRate(builder.mSampleRate),
      // Without a requested size, a burst is 10 ms.
      mFramesPerBurst(builder.mFramesPerCallback > 0 ? builder.mFramesPerCallback : builder.mSampleRate / 100),
      mCallback(builder.mCallback) {
    bool input = mDirection == Direction::Input;
    const char *path = std::getenv(input ? "OBOE_STANDIN_CAPTURE" : "OBOE_STANDIN_PLAYBACK");
    if (path != nullptr && *path != '\0') {
        mFile = std::fopen(path, input ? "rb" : "ab");
    }
}

AudioStream::~AudioStream() {
    close();
}

Result AudioStream::requestStart() {
    if (mRunning.exchange(true)) {
        return Result::ErrorInvalidState;
    }
    mThread = std::thread(&AudioStream::run, this);
    return Result::OK;
}

Result AudioStream::requestStop() {
    mRunning = false;
    if (mThread.joinable()) {
        mThread.join();
    }
    return Result::OK;
}

Result AudioStream::close() {
    requestStop();
    if (mFile != nullptr) {
        std::fclose(mFile);
        mFile = nullptr;
    }
    return Result::OK;
}

ResultWithValue<double> AudioStream::calculateLatencyMillis() {
    return ResultWithValue<double>(getBufferSizeInFrames() * 1000.0 / mSampleRate);
}

void AudioStream::run() {
    std::vector<int16_t> burst(static_cast<size_t>(mFramesPerBurst) * mChannelCount);
    auto period = std::chrono::nanoseconds(1000000000LL * mFramesPerBurst / mSampleRate);
    auto next = std::chrono::steady_clock::now();
    if (mDirection == Direction::Input) {
        // An input burst is handed over once it has been captured, a period after it began.
        next += period;
        std::this_thread::sleep_until(next);
    }
    while (mRunning) {
        if (mDirection == Direction::Input) {
            size_t read = mFile != nullptr ? std::fread(burst.data(), sizeof(int16_t), burst.size(), mFile) : 0;
            std::fill(burst.begin() + read, burst.end(), 0);
        }
        if (mCallback->onAudioReady(this, burst.data(), mFramesPerBurst) == DataCallbackResult::Stop) {
            break;
        }
        if (mDirection == Direction::Output && mFile != nullptr) {
            std::fwrite(burst.data(), sizeof(int16_t), burst.size(), mFile);
            std::fflush(mFile);
        }
        next += period;
        std::this_thread::sleep_until(next);
    }
}

}  // namespace oboe
