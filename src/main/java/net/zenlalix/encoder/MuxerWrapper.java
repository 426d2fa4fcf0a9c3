package net.zenlalix.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MP4 file: a MediaMuxer writing to the path, and the video and audio encoders that register
 * with it when they are constructed. The muxer starts once every registered encoder has added
 * its track; samples that come before are dropped.
 */
public class MuxerWrapper
{
    /**
     * Time (System.currentTimeMillis) at which the last prepare began.
     */
    public static long start_prepare=0;

    private final MediaMuxer mMuxer;
    Context mcontext;

    Media_Encoder mVideoEncoder=null;
    Media_Encoder mAudioEncoder=null;
    //зарегистрировано кодеров и сколько из них добавили дорожку
    private int mEncoderCount=0;
    private int mStartedCount=0;
    private boolean mIsStarted=false;

    public MuxerWrapper(String path, Context context) throws IOException
    {
        mcontext=context;
        mMuxer=new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Prepares the video encoder, then the audio one; each calls its listener's onPrepared.
     */
    public void prepare() throws IOException
    {
        start_prepare=System.currentTimeMillis();
        if(mVideoEncoder != null)
            mVideoEncoder.prepare();
        if(mAudioEncoder != null)
            mAudioEncoder.prepare();
    }

    public void startRecording()
    {
        if(mVideoEncoder != null)
            mVideoEncoder.startRecording();
        if(mAudioEncoder != null)
            mAudioEncoder.startRecording();
    }

    /**
     * Ends both encoders and waits until their threads have written the last samples.
     */
    public void stopRecording()
    {
        if(mVideoEncoder != null)
            mVideoEncoder.stopRecording();
        if(mAudioEncoder != null)
            mAudioEncoder.stopRecording();
        join_encoder(mVideoEncoder);
        join_encoder(mAudioEncoder);
        mVideoEncoder=null;
        mAudioEncoder=null;
    }

    private void join_encoder(Media_Encoder encoder)
    {
        if(encoder == null || encoder.mThread == null)
            return;
        try
        {
            encoder.mThread.join();
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Stops the muxer if it started (that finishes the file) and releases it.
     */
    public synchronized void stop()
    {
        if(mIsStarted)
        {
            mMuxer.stop();
            mIsStarted=false;
        }
        mMuxer.release();
    }

    synchronized boolean isStarted()
    {
        return mIsStarted;
    }

    void addEncoder(Media_Encoder encoder)
    {
        if(encoder instanceof Media_VideoBuf_Encoder)
            mVideoEncoder=encoder;
        else if(encoder instanceof Media_AudioEncoder)
            mAudioEncoder=encoder;
        mEncoderCount=(mVideoEncoder != null ? 1 : 0) + (mAudioEncoder != null ? 1 : 0);
    }

    /**
     * Called by an encoder after it added its track; true once the muxer runs.
     */
    synchronized boolean start()
    {
        mStartedCount++;
        if(mEncoderCount > 0 && mStartedCount == mEncoderCount)
        {
            mMuxer.start();
            mIsStarted=true;
            notifyAll();
        }
        return mIsStarted;
    }

    synchronized int addTrack(MediaFormat format)
    {
        return mMuxer.addTrack(format);
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo)
    {
        if(mIsStarted)
            mMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }
}
