package net.zenlalix.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * AAC-LC encoder fed with 16-bit PCM, from the microphone (AudioRecodClass) or from an IP
 * camera's audio stream (EncoderClass.direct_encode_audio).
 */
public class Media_AudioEncoder extends Media_Encoder
{
    private static final String MIME_TYPE=MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int BIT_RATE=64000;

    private final int mSampleRate;
    private final int mChannelCount;
    private final int mSamplesPerFrame;

    /**
     * channelConfig is an AudioFormat.CHANNEL_IN_* value: CHANNEL_IN_STEREO gives two channels,
     * any other one.
     */
    public Media_AudioEncoder(int sampleRate, int channelConfig, int samplesPerFrame, MuxerWrapper muxer, MediaEncoderListener listener)
    {
        super(muxer, listener);
        mSampleRate=sampleRate;
        mChannelCount=(channelConfig == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
        mSamplesPerFrame=samplesPerFrame;
    }

    @Override
    void prepare() throws IOException
    {
        MediaFormat format=MediaFormat.createAudioFormat(MIME_TYPE, mSampleRate, mChannelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        //кадр PCM: отсчёты * 2 байта * каналы
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mSamplesPerFrame*2*mChannelCount);

        mMediaCodec=MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();

        if(mListener != null)
            mListener.onPrepared(this);
    }

    /**
     * Encodes the first count bytes of buf; ignored before startRecording and after
     * stopRecording.
     */
    public void my_encode(int count, byte[] buf)
    {
        if(!mIsCapturing || mRequestStop)
            return;
        encode(buf, Math.min(count, buf.length), getPTSUs());
        frameAvailableSoon();
    }
}
