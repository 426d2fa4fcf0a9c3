package net.zenlalix.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The device microphone: a thread reading 16-bit PCM frames of samplesPerFrame samples and handing
 * each one to the audio encoder assigned at the moment (none: the frame is dropped). The caller
 * must hold the RECORD_AUDIO permission.
 */
public class AudioRecodClass
{
    int sample_rate, channel_config, samples_per_frame;
    int frame_bytes;

    AudioRecord audioRecord=null;
    Thread mThread=null;
    volatile boolean it_run=false;
    //кодер, которому отдаются кадры; null - кадры отбрасываются
    Media_AudioEncoder audioEncoder=null;
    private final Object encoder_sync=new Object();

    public AudioRecodClass(int sampleRate, int channelConfig, int samplesPerFrame)
    {
        sample_rate=sampleRate;
        channel_config=channelConfig;
        samples_per_frame=samplesPerFrame;
        int channels=(channelConfig == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
        frame_bytes=samplesPerFrame*2*channels;
    }

    /**
     * Opens the microphone and starts the reading thread; false when the microphone cannot be
     * opened or started.
     */
    public boolean thread_start()
    {
        try
        {
            int min_size=AudioRecord.getMinBufferSize(sample_rate, channel_config, AudioFormat.ENCODING_PCM_16BIT);
            //буфер записи не меньше нескольких кадров
            int buffer_size=Math.max(min_size, frame_bytes*4);
            audioRecord=new AudioRecord(MediaRecorder.AudioSource.MIC, sample_rate, channel_config, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
            if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            {
                audioRecord.release();
                audioRecord=null;
                return false;
            }
            audioRecord.startRecording();
            if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
            {
                audioRecord.release();
                audioRecord=null;
                return false;
            }
        }
        catch (Exception e)
        {
            audioRecord=null;
            return false;
        }

        it_run=true;
        mThread=new Thread()
        {
            @Override
            public void run()
            {
                read_loop();
            }
        };
        mThread.start();
        return true;
    }

    private void read_loop()
    {
        byte[] buf=new byte[frame_bytes];
        while (it_run)
        {
            int count=audioRecord.read(buf, 0, frame_bytes);
            //ошибка чтения - микрофон недоступен
            if(count < 0)
                break;
            synchronized (encoder_sync)
            {
                if(count > 0 && audioEncoder != null)
                {
                    try
                    {
                        audioEncoder.my_encode(count, buf);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Ends the thread and closes the microphone.
     */
    public void thread_stop()
    {
        it_run=false;
        stop_audioencoder();
        if(mThread != null)
        {
            try
            {
                mThread.join();
            }
            catch (InterruptedException e)
            {
            }
            mThread=null;
        }
        if(audioRecord != null)
        {
            try
            {
                audioRecord.stop();
            }
            catch (Exception e)
            {
            }
            audioRecord.release();
            audioRecord=null;
        }
    }

    public void assign_audioencoder(Media_AudioEncoder encoder)
    {
        synchronized (encoder_sync)
        {
            audioEncoder=encoder;
        }
    }

    /**
     * Detaches the encoder; a frame being encoded at that moment is finished first.
     */
    public void stop_audioencoder()
    {
        synchronized (encoder_sync)
        {
            audioEncoder=null;
        }
    }
}
