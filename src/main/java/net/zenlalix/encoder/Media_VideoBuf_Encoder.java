package net.zenlalix.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * H.264 encoder fed with whole YUV420 frames (width*height*3/2 bytes) in the layout the device's
 * encoder takes, which check_what_my_video_codec reads from the codec list once per process:
 * <ul>
 * <li>-1: not checked yet;</li>
 * <li>10: the encoder takes COLOR_FormatYUV420Planar (I420: Y plane, then U, then V), the layout
 *     the RTSP decoder gives as it is;</li>
 * <li>11: the encoder takes COLOR_FormatYUV420SemiPlanar (NV12: Y plane, then U,V pairs); NewCamera
 *     then asks the RTSP decoder for that layout (its stab argument 1);</li>
 * <li>0: the first H.264 encoder of the list takes neither; frames are given to it as I420, and
 *     phone frames are not converted (get_convert_color_format gives -1).</li>
 * </ul>
 */
public class Media_VideoBuf_Encoder extends Media_Encoder
{
    private static final String MIME_TYPE=MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE=25;
    //бит на пиксель для расчёта битрейта
    private static final float BPP=0.25f;
    private static final int I_FRAME_INTERVAL=1;

    public static int what_my_video_codec=-1;

    private final int mWidth;
    private final int mHeight;
    private final int frame_size;

    public Media_VideoBuf_Encoder(int width, int height, MuxerWrapper muxer, MediaEncoderListener listener)
    {
        super(muxer, listener);
        mWidth=width;
        mHeight=height;
        frame_size=width*height*3/2;
    }

    /**
     * Finds the first H.264 encoder of the codec list (the one createEncoderByType takes) and
     * sets what_my_video_codec from the first of its colour formats that is planar (10) or
     * semi-planar (11) YUV420; 0 when there is no such encoder or format.
     */
    public static void check_what_my_video_codec()
    {
        int ret=0;
        try
        {
            MediaCodecInfo[] infos=new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos)
            {
                if(!info.isEncoder())
                    continue;
                boolean it_avc=false;
                for (String type : info.getSupportedTypes())
                {
                    if(type.equalsIgnoreCase(MIME_TYPE))
                        it_avc=true;
                }
                if(!it_avc)
                    continue;

                int[] colorFormats=info.getCapabilitiesForType(MIME_TYPE).colorFormats;
                for (int f : colorFormats)
                {
                    if(f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                    {
                        ret=10;
                        break;
                    }
                    if(f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    {
                        ret=11;
                        break;
                    }
                }
                break;
            }
        }
        catch (Exception e)
        {
        }
        what_my_video_codec=ret;
    }

    /**
     * The format CameraService.get_Data_From_Image converts a phone camera Image into for this
     * encoder: MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar (19, I420) or
     * COLOR_FormatYUV420SemiPlanar (21, NV12); -1 when the encoder takes neither or the codec
     * list was not checked. With check_first the list is checked here if it was not yet.
     */
    public static int get_convert_color_format(boolean check_first)
    {
        if(check_first && what_my_video_codec == -1)
            check_what_my_video_codec();
        if(what_my_video_codec == 10)
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        if(what_my_video_codec == 11)
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        return -1;
    }

    @Override
    void prepare() throws IOException
    {
        int color_format=(what_my_video_codec == 11) ?
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar :
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

        MediaFormat format=MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, color_format);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BPP*FRAME_RATE*mWidth*mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        mMediaCodec=MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();

        if(mListener != null)
            mListener.onPrepared(this);
    }

    /**
     * Encodes one frame; ignored before startRecording and after stopRecording.
     */
    public void my_encode(byte[] buf)
    {
        if(!mIsCapturing || mRequestStop)
            return;
        encode(buf, Math.min(frame_size, buf.length), getPTSUs());
        frameAvailableSoon();
    }
}
