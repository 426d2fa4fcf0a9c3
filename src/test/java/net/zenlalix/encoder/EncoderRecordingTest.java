/*
 * Records one video frame and microphone audio into a file through the app's encoders and
 * MuxerWrapper, using Robolectric codecs that copy input to output. hostCodecs must run first: it
 * registers the codecs and makes Media_VideoBuf_Encoder choose its codec again. The video
 * encoder's listener starts the recording when prepared, while the microphone thread feeds the
 * audio encoder. After a wait for enough file bytes, everything is stopped and the file's bytes
 * are counted by value.
 */
package net.zenlalix.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Recorded audio: the microphone through AudioRecodClass, the encoders and the muxer. The
 * host's codecs are Robolectric's: the test registers an H.264 entry in the codec list and
 * "encoders" that pass their input through, so the MP4 file holds the bytes given to the encoders.
 */
@RunWith(RobolectricTestRunner.class)
public class EncoderRecordingTest {

    /**
     * FRAME is the 4:2:0 size of a 32x16 frame: 32*16*3/2 = 768 bytes, also used as the video
     * codec's buffer sizes.
     */
    private static final int W = 32, H = 16, FRAME = W * H * 3 / 2;

    /**
     * Registers one AVC encoder offering only the given color format, plus copying video and AAC
     * encoders. It then sets what_my_video_codec to -1 so check_what_my_video_codec picks again
     * from this list.
     */
    private static void hostCodecs(int colorFormat) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H))
                        .setIsEncoder(true).setColorFormats(new int[] {colorFormat}).build())
                .build());
        // Each encoder copies its input buffer to its output, so the file's bytes can be traced
        // back to their source.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        Media_VideoBuf_Encoder.what_my_video_codec = -1;
        Media_VideoBuf_Encoder.check_what_my_video_codec();
    }

    /** Listener as EncoderClass's: the video encoder's onPrepared starts the recording. */
    private static Media_Encoder.MediaEncoderListener starter(MuxerWrapper muxer, int[] prepared) {
        return new Media_Encoder.MediaEncoderListener() {
            @Override public void onPrepared(Media_Encoder encoder) { prepared[0]++; muxer.startRecording(); }
            @Override public void onStopped(Media_Encoder encoder) { }
        };
    }

    /**
     * Polls every 10 ms, at most 200 times (about 2 s), until the file reaches minLength; it
     * returns either way, and the asserts judge the content.
     */
    private static void waitFor(File f, long minLength) throws InterruptedException {
        for (int i = 0; i < 200 && f.length() < minLength; i++) Thread.sleep(10);
    }

    /**
     * Counts how many bytes of data equal b.
     */
    private static int count(byte[] data, byte b) {
        int n = 0;
        for (byte d : data) if (d == b) n++;
        return n;
    }

    @Test
    public void microphonePcmReachesTheAudioTrack() throws Exception {
        hostCodecs(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // A planar YUV420 color format must make the codec choice 10.
        assertEquals(10, Media_VideoBuf_Encoder.what_my_video_codec);
        // The host microphone: every read gives a frame of 0x5A after 5 ms, as a real one blocks.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                for (int i = off; i < off + size; i++) b[i] = 0x5A;
                return size;
            }
        });

        Context c = RuntimeEnvironment.getApplication();
        File mp4 = new File(c.getCacheDir(), "2.tmp");
        // 22050 Hz mono with size 1024, matching the audio encoder built below; thread_start must
        // report success.
        AudioRecodClass mic = new AudioRecodClass(22050, AudioFormat.CHANNEL_IN_MONO, 1024);
        assertTrue(mic.thread_start());
        MuxerWrapper muxer = new MuxerWrapper(mp4.getPath(), c);
        int[] prepared = {0};
        // Only the video encoder gets the listener, so recording starts from its onPrepared; the
        // audio encoder gets null.
        Media_VideoBuf_Encoder video = new Media_VideoBuf_Encoder(W, H, muxer, starter(muxer, prepared));
        Media_AudioEncoder audio = new Media_AudioEncoder(22050, AudioFormat.CHANNEL_IN_MONO, 1024, muxer, null);
        muxer.prepare();
        mic.assign_audioencoder(audio);

        byte[] frame = new byte[FRAME];
        Arrays.fill(frame, (byte) 0x11);
        // One frame of 0x11 goes in, then the wait lets microphone data build up until the file
        // holds the frame plus at least 2048 bytes.
        video.my_encode(frame);
        waitFor(mp4, FRAME + 2048);
        // Stops the microphone's feed to the encoder first, then the recording and muxer, and the
        // microphone thread last.
        mic.stop_audioencoder();
        muxer.stopRecording();
        muxer.stop();
        mic.thread_stop();

        byte[] data = Files.readAllBytes(mp4.toPath());
        // onPrepared ran once, so startRecording was called once.
        assertEquals(1, prepared[0]);
        // The file holds exactly one frame of 0x11 and at least 2048 bytes of 0x5A, and its length
        // equals FRAME plus the 0x5A count, so no other byte values appear.
        assertEquals(FRAME, count(data, (byte) 0x11));
        assertTrue(count(data, (byte) 0x5A) >= 2048);
        assertEquals(data.length, FRAME + count(data, (byte) 0x5A));
        // The audio track got an index of its own, different from the video track's.
        assertTrue(audio.mTrackIndex >= 0);
        assertNotEquals(video.mTrackIndex, audio.mTrackIndex);
    }
}
