package net.zenlalix.encoder;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shared part of the video and audio encoders: one MediaCodec fed on the caller's thread, and a
 * thread of its own that drains the coded output into the MuxerWrapper it registered with. The
 * thread starts with startRecording and ends after stopRecording, once the end of stream has gone
 * through the codec; then the codec is released and onStopped runs.
 */
public abstract class Media_Encoder implements Runnable
{
    //ожидание буфера кодека, мкс
    protected static final int TIMEOUT_USEC = 10000;

    public interface MediaEncoderListener
    {
        void onPrepared(Media_Encoder encoder);
        void onStopped(Media_Encoder encoder);
    }

    protected final Object mSync = new Object();
    protected final MuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec;

    //идёт запись
    protected volatile boolean mIsCapturing=false;
    //запрошена остановка
    protected volatile boolean mRequestStop=false;
    //конец потока отправлен в кодек
    protected boolean mIsEOS=false;
    private int mRequestDrain=0;
    int mTrackIndex=-1;
    private long prevInputPTSUs=0;
    private final MediaCodec.BufferInfo mBufferInfo=new MediaCodec.BufferInfo();
    Thread mThread=null;

    public Media_Encoder(MuxerWrapper muxer, MediaEncoderListener listener)
    {
        mMuxer=muxer;
        mListener=listener;
        muxer.addEncoder(this);
    }

    /**
     * Creates, configures and starts the codec, then calls onPrepared.
     */
    abstract void prepare() throws IOException;

    /**
     * Starts the drain thread; frames given before this are ignored.
     */
    void startRecording()
    {
        synchronized (mSync)
        {
            mIsCapturing=true;
            mRequestStop=false;
            mThread=new Thread(this, getClass().getSimpleName());
            mThread.start();
        }
    }

    /**
     * Asks the drain thread to send the end of stream and finish. An encoder that never started
     * releases its codec at once.
     */
    void stopRecording()
    {
        synchronized (mSync)
        {
            if(mThread == null)
            {
                release();
                return;
            }
            mRequestStop=true;
            mSync.notifyAll();
        }
    }

    //кодеку передан кадр: разбудить поток выборки
    protected void frameAvailableSoon()
    {
        synchronized (mSync)
        {
            mRequestDrain++;
            mSync.notifyAll();
        }
    }

    @Override
    public void run()
    {
        boolean local_request_stop;
        boolean local_request_drain;
        try
        {
            while (true)
            {
                synchronized (mSync)
                {
                    while (mRequestDrain == 0 && !mRequestStop)
                    {
                        mSync.wait();
                    }
                    local_request_stop=mRequestStop;
                    local_request_drain=mRequestDrain > 0;
                    if(local_request_drain)
                        mRequestDrain--;
                }
                if(local_request_stop)
                {
                    drain();
                    //отправить конец потока и выбрать остаток
                    encode(null, 0, getPTSUs());
                    drain();
                    break;
                }
                if(local_request_drain)
                    drain();
            }
        }
        catch (Exception e)
        {
        }
        release();
    }

    /**
     * Copies length bytes into as many input buffers as they need, all with the same time. A
     * null buffer sends the end of stream. When the codec has no free input buffer in time, the
     * rest of the data is dropped.
     */
    protected void encode(byte[] buffer, int length, long presentationTimeUs)
    {
        if(mMediaCodec == null)
            return;
        int offset=0;
        do
        {
            int index=mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if(index < 0)
                return;
            ByteBuffer inputBuffer=mMediaCodec.getInputBuffer(index);
            inputBuffer.clear();
            if(buffer == null)
            {
                mIsEOS=true;
                mMediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            int size=Math.min(length - offset, inputBuffer.remaining());
            inputBuffer.put(buffer, offset, size);
            offset+=size;
            mMediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
        }
        while (offset < length);
    }

    /**
     * Moves every coded buffer the codec has into the muxer. The first output format adds this
     * encoder's track; the thread then waits until the muxer has started (all tracks added) or a
     * stop comes. Without the end of stream it returns after a few empty waits; after it, once
     * the codec reports the end.
     */
    protected void drain()
    {
        if(mMediaCodec == null)
            return;
        int count_try_again=0;
        while (mIsCapturing)
        {
            int index=mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if(index == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                count_try_again++;
                if(count_try_again > (mIsEOS ? 100 : 5))
                    break;
            }
            else if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                mTrackIndex=mMuxer.addTrack(mMediaCodec.getOutputFormat());
                if(!mMuxer.start())
                {
                    synchronized (mMuxer)
                    {
                        while (!mMuxer.isStarted() && !mRequestStop)
                        {
                            try
                            {
                                mMuxer.wait(100);
                            }
                            catch (InterruptedException e)
                            {
                                break;
                            }
                        }
                    }
                }
            }
            else if(index >= 0)
            {
                ByteBuffer encodedData=mMediaCodec.getOutputBuffer(index);
                //параметры кодека уже переданы мультиплексору с форматом
                if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    mBufferInfo.size=0;
                if(mBufferInfo.size != 0 && mTrackIndex >= 0)
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                mMediaCodec.releaseOutputBuffer(index, false);
                if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    mIsCapturing=false;
                    break;
                }
            }
        }
    }

    protected void release()
    {
        mIsCapturing=false;
        if(mMediaCodec != null)
        {
            try
            {
                mMediaCodec.stop();
                mMediaCodec.release();
            }
            catch (Exception e)
            {
            }
            mMediaCodec=null;
        }
        if(mListener != null)
            mListener.onStopped(this);
    }

    /**
     * Presentation time in microseconds, never below the previous one.
     */
    protected long getPTSUs()
    {
        long result=System.nanoTime() / 1000L;
        if(result < prevInputPTSUs)
            result=prevInputPTSUs;
        prevInputPTSUs=result;
        return result;
    }
}
