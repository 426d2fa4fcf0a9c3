package net.zenlalix.androidcamera;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Copies phone camera frames (YUV_420_888 Images) into byte arrays.
 *
 * Formats for get_Data_From_Image, each width*height*3/2 bytes with the full Y plane first:
 * FORMAT_I420 (19, as MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar): Y, then the
 * quarter-size U plane, then V. FORMAT_NV12 (21, as COLOR_FormatYUV420SemiPlanar): Y, then
 * U,V pairs. FORMAT_NV21 (22): Y, then V,U pairs, the layout YuvImage takes as ImageFormat.NV21
 * for photos.
 */
public class CameraService
{
    public static final int FORMAT_I420=19;
    public static final int FORMAT_NV12=21;
    public static final int FORMAT_NV21=22;

    /**
     * The Y plane of im, width*height bytes, row after row without padding.
     */
    public static void get_bw(byte[] dst, Image im)
    {
        copy_plane(im.getPlanes()[0],im.getWidth(),im.getHeight(),dst,0,1);
    }

    /**
     * The whole frame of im in format (FORMAT_I420, FORMAT_NV12 or FORMAT_NV21; any other value is
     * written as NV12).
     */
    public static void get_Data_From_Image(byte[] dst, int format, Image im)
    {
        int w=im.getWidth();
        int h=im.getHeight();
        int size=w*h;
        Image.Plane[] planes=im.getPlanes();
        copy_plane(planes[0],w,h,dst,0,1);
        if (format==FORMAT_I420)
        {
            copy_plane(planes[1],w/2,h/2,dst,size,1);
            copy_plane(planes[2],w/2,h/2,dst,size+size/4,1);
        }
        else if (format==FORMAT_NV21)
        {
            copy_plane(planes[2],w/2,h/2,dst,size,2);
            copy_plane(planes[1],w/2,h/2,dst,size+1,2);
        }
        else
        {
            copy_plane(planes[1],w/2,h/2,dst,size,2);
            copy_plane(planes[2],w/2,h/2,dst,size+1,2);
        }
    }

    /**
     * Copies w x h samples of plane, stepping its pixel and row strides, into dst from off on,
     * one every dst_step bytes.
     */
    private static void copy_plane(Image.Plane plane, int w, int h, byte[] dst, int off, int dst_step)
    {
        ByteBuffer buf=plane.getBuffer().duplicate();
        int row_stride=plane.getRowStride();
        int pixel_stride=plane.getPixelStride();
        int start=buf.position();
        for (int y=0; y<h; y++)
        {
            int src=start+y*row_stride;
            if ((pixel_stride==1)&&(dst_step==1))
            {
                buf.position(src);
                buf.get(dst,off+y*w,w);
                continue;
            }
            int d=off+y*w*dst_step;
            for (int x=0; x<w; x++)
            {
                dst[d]=buf.get(src);
                src+=pixel_stride;
                d+=dst_step;
            }
        }
    }
}
