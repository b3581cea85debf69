// OpusCodec's native side: an Opus encoder (VoIP) and decoder through libopus.
#include <jni.h>
#include <opus.h>

#include <vector>

namespace {

struct Codec {
    int sampleRate;
    int channels;
    int bitrate;
    OpusEncoder *encoder = nullptr;
    OpusDecoder *decoder = nullptr;
};

// The largest packet that libopus advises for a buffer, and the longest frame: 120 ms.
constexpr int kMaxPacketBytes = 4000;

Codec *codec(jlong handle) {
    return reinterpret_cast<Codec *>(handle);
}

jshortArray toJava(JNIEnv *env, const std::vector<opus_int16> &pcm, int samples) {
    if (samples < 0) {
        return nullptr;
    }
    jshortArray result = env->NewShortArray(samples);
    env->SetShortArrayRegion(result, 0, samples, pcm.data());
    return result;
}

// Decodes a packet, or conceals a lost one when data is null, into at most maxFrames frames.
jshortArray decode(JNIEnv *env, Codec *c, const unsigned char *data, int length, int maxFrames) {
    std::vector<opus_int16> pcm(static_cast<size_t>(maxFrames) * c->channels);
    int frames = opus_decode(c->decoder, data, length, pcm.data(), maxFrames, 0);
    return toJava(env, pcm, frames < 0 ? frames : frames * c->channels);
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_alroria_audio_OpusCodec_nativeCreate(
        JNIEnv *, jobject, jint sampleRate, jint channels, jint bitrate) {
    return reinterpret_cast<jlong>(new Codec{sampleRate, channels, bitrate});
}

JNIEXPORT jboolean JNICALL Java_com_alroria_audio_OpusCodec_nativeInitialize(JNIEnv *, jobject, jlong handle) {
    Codec *c = codec(handle);
    int error = OPUS_OK;
    c->encoder = opus_encoder_create(c->sampleRate, c->channels, OPUS_APPLICATION_VOIP, &error);
    if (error != OPUS_OK || opus_encoder_ctl(c->encoder, OPUS_SET_BITRATE(c->bitrate)) != OPUS_OK) {
        return JNI_FALSE;
    }
    c->decoder = opus_decoder_create(c->sampleRate, c->channels, &error);
    return error == OPUS_OK ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_alroria_audio_OpusCodec_nativeDispose(JNIEnv *, jobject, jlong handle) {
    Codec *c = codec(handle);
    if (c->encoder != nullptr) {
        opus_encoder_destroy(c->encoder);
    }
    if (c->decoder != nullptr) {
        opus_decoder_destroy(c->decoder);
    }
    delete c;
}

JNIEXPORT jbyteArray JNICALL Java_com_alroria_audio_OpusCodec_nativeEncode(
        JNIEnv *env, jobject, jlong handle, jshortArray pcmData) {
    Codec *c = codec(handle);
    jsize samples = env->GetArrayLength(pcmData);
    std::vector<opus_int16> pcm(samples);
    env->GetShortArrayRegion(pcmData, 0, samples, pcm.data());
    unsigned char packet[kMaxPacketBytes];
    int bytes = opus_encode(c->encoder, pcm.data(), samples / c->channels, packet, kMaxPacketBytes);
    if (bytes < 0) {
        return nullptr;
    }
    jbyteArray result = env->NewByteArray(bytes);
    env->SetByteArrayRegion(result, 0, bytes, reinterpret_cast<const jbyte *>(packet));
    return result;
}

JNIEXPORT jshortArray JNICALL Java_com_alroria_audio_OpusCodec_nativeDecode(
        JNIEnv *env, jobject, jlong handle, jbyteArray opusData) {
    Codec *c = codec(handle);
    jsize length = env->GetArrayLength(opusData);
    std::vector<unsigned char> packet(length);
    env->GetByteArrayRegion(opusData, 0, length, reinterpret_cast<jbyte *>(packet.data()));
    // An empty packet is a lost one: one 20 ms frame of concealment, as for the PLC decode.
    int maxFrames = length > 0 ? c->sampleRate * 120 / 1000 : c->sampleRate / 50;
    return decode(env, c, length > 0 ? packet.data() : nullptr, length, maxFrames);
}

JNIEXPORT jshortArray JNICALL Java_com_alroria_audio_OpusCodec_nativeDecodePLC(JNIEnv *env, jobject, jlong handle) {
    Codec *c = codec(handle);
    return decode(env, c, nullptr, 0, c->sampleRate / 50);
}

JNIEXPORT void JNICALL Java_com_alroria_audio_OpusCodec_nativeSetFecEnabled(
        JNIEnv *, jobject, jlong handle, jboolean enabled) {
    if (codec(handle)->encoder != nullptr) {
        opus_encoder_ctl(codec(handle)->encoder, OPUS_SET_INBAND_FEC(enabled ? 1 : 0));
    }
}

JNIEXPORT void JNICALL Java_com_alroria_audio_OpusCodec_nativeSetDtxEnabled(
        JNIEnv *, jobject, jlong handle, jboolean enabled) {
    if (codec(handle)->encoder != nullptr) {
        opus_encoder_ctl(codec(handle)->encoder, OPUS_SET_DTX(enabled ? 1 : 0));
    }
}

}  // extern "C"
