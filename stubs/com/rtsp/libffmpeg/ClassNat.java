// Stands in for the native RTSP decoder (the JNI class com.rtsp.libffmpeg.ClassNat of an ffmpeg
// build), with the static methods za/za/core/NewCamera.java calls. setup opens a TCP connection
// to the URI's host and port (554 when none) and keeps it per camera index; no RTSP is spoken.
// Then readframe delivers 320x240 frames at 20 fps (a dark gradient with a moving yellow
// block), and after each of them a 50 ms packet of a 440 Hz tone, mono s16 at 8000 Hz (return
// value 1000). It returns -1 once the peer has closed the connection. While the static still is
// set the block stays where it is (a scene without motion).
package com.rtsp.libffmpeg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassNat
{
    static final int WIDTH=320, HEIGHT=240, FPS=20, BLOCK=40;
    static final int SAMPLE_RATE=8000, TONE_HZ=440;
    static final int AUDIO_PACKET=2*SAMPLE_RATE/FPS;
    static final int AUDIO=1000;

    static class Cam
    {
        Socket socket;
        int shr_w, shr_h;
        int frame;
        long next_ms;
        boolean audio_next;
        long sample;
        final byte[] i420=new byte[WIDTH*HEIGHT*3/2];
        final byte[] audio=new byte[AUDIO_PACKET];
    }

    static final Map<Integer, Cam> cams=new ConcurrentHashMap<>();

    public static volatile boolean still=false;

    /** 0 when the connection opened within timeout_us microseconds, otherwise -1. */
    public static int setup(String proto, String uri, int pic_format, int camindex, int flags, String options, String timeout_us)
    {
        freecodec(camindex);
        try
        {
            String s=uri.substring(uri.indexOf("://")+3);
            if (s.indexOf('/')>=0) s=s.substring(0, s.indexOf('/'));
            s=s.substring(s.lastIndexOf('@')+1);
            int colon=s.lastIndexOf(':');
            String host= colon<0 ? s:s.substring(0, colon);
            int port= colon<0 ? 554:Integer.parseInt(s.substring(colon+1));
            int timeout_ms=(int)Math.max(1, Long.parseLong(timeout_us.trim())/1000);
            Cam cam=new Cam();
            cam.socket=new Socket();
            try
            {
                cam.socket.connect(new InetSocketAddress(host, port), timeout_ms);
            }
            catch (IOException e)
            {
                cam.socket.close();
                return -1;
            }
            cams.put(camindex, cam);
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /** Shrink shifts for width and height of the copies getnativeimage writes. */
    public static void setup2(int camindex, int shr_w, int shr_h)
    {
        Cam cam=cams.get(camindex);
        if (cam==null) return;
        cam.shr_w=shr_w;
        cam.shr_h=shr_h;
    }

    public static int getwidth(int camindex)
    {
        return cams.containsKey(camindex) ? WIDTH:0;
    }

    public static int getheight(int camindex)
    {
        return cams.containsKey(camindex) ? HEIGHT:0;
    }

    /** Bytes of a full frame in YUV420. */
    public static int getpicnumBytes(int camindex)
    {
        return WIDTH*HEIGHT*3/2;
    }

    /**
     * The length of the next video packet, or 1000 for an audio packet (one after each frame), or
     * -1 when the camera is not set up or its peer closed the connection.
     */
    public static int readframe(int camindex, int flags)
    {
        Cam cam=cams.get(camindex);
        if ((cam==null)||(peer_closed(cam.socket))) return -1;
        if (cam.audio_next)
        {
            cam.audio_next=false;
            for (int i=0; i<AUDIO_PACKET; i+=2, cam.sample++)
            {
                short v=(short)(8000*Math.sin(2*Math.PI*TONE_HZ*cam.sample/SAMPLE_RATE));
                cam.audio[i]=(byte)v;
                cam.audio[i+1]=(byte)(v>>8);
            }
            return AUDIO;
        }
        long wait=cam.next_ms-System.currentTimeMillis();
        if (wait>0)
        {
            try
            {
                Thread.sleep(wait);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        cam.next_ms=Math.max(cam.next_ms, System.currentTimeMillis())+1000/FPS;
        draw_frame(cam.i420, still ? cam.frame:cam.frame++);
        cam.audio_next=true;
        return cam.i420.length;
    }

    private static boolean peer_closed(Socket socket)
    {
        try
        {
            socket.setSoTimeout(1);
            return socket.getInputStream().read()<0;
        }
        catch (SocketTimeoutException e)
        {
            return false;
        }
        catch (IOException e)
        {
            return true;
        }
    }

    /** Dark gradient background with a yellow BLOCK x BLOCK square moving 8 pixels a frame. */
    private static void draw_frame(byte[] f, int frame)
    {
        int uv=WIDTH*HEIGHT/4;
        int bx=(frame*8)%(WIDTH-BLOCK);
        int by=(HEIGHT-BLOCK)/2;
        for (int y=0; y<HEIGHT; y++)
        {
            for (int x=0; x<WIDTH; x++)
            {
                boolean in=(x>=bx)&&(x<bx+BLOCK)&&(y>=by)&&(y<by+BLOCK);
                f[y*WIDTH+x]=(byte)(in ? 210:16+(x+y)/5);
                if (((x|y)&1)==0)
                {
                    int c=WIDTH*HEIGHT+(y/2)*(WIDTH/2)+x/2;
                    f[c]=(byte)(in ? 16:128);
                    f[c+uv]=(byte)(in ? 146:128);
                }
            }
        }
    }

    /**
     * Copies the last frame, shrunk by the setup2 shifts, into the display buffer as NV21
     * (NewCamera draws it with ImageFormat.NV21) and into the YUV420 buffer as I420; a null
     * buffer is skipped. Returns the size of one shrunk frame, or -1 when the camera is not set up.
     */
    public static int getnativeimage(byte[] display, byte[] yuv420, int shr, int stab, int camindex, int flags)
    {
        Cam cam=cams.get(camindex);
        if (cam==null) return -1;
        int w=WIDTH>>cam.shr_w, h=HEIGHT>>cam.shr_h;
        int size=w*h;
        for (int y=0; y<h; y++)
        {
            for (int x=0; x<w; x++)
            {
                int sx=x<<cam.shr_w, sy=y<<cam.shr_h;
                byte l=cam.i420[sy*WIDTH+sx];
                if (yuv420!=null) yuv420[y*w+x]=l;
                if (display!=null) display[y*w+x]=l;
                if (((x|y)&1)==0)
                {
                    int c=WIDTH*HEIGHT+(sy/2)*(WIDTH/2)+sx/2;
                    byte u=cam.i420[c], v=cam.i420[c+WIDTH*HEIGHT/4];
                    int o=(y/2)*(w/2)+x/2;
                    if (yuv420!=null)
                    {
                        yuv420[size+o]=u;
                        yuv420[size+size/4+o]=v;
                    }
                    if (display!=null)
                    {
                        display[size+2*o]=v;
                        display[size+2*o+1]=u;
                    }
                }
            }
        }
        return size*3/2;
    }

    public static int getaudiostreamindex(int camindex)
    {
        return cams.containsKey(camindex) ? 1:-1;
    }

    public static int samplerate(int camindex)
    {
        return SAMPLE_RATE;
    }

    public static String sampleformat(int camindex)
    {
        return "s16";
    }

    public static int audiochannels(int camindex)
    {
        return 1;
    }

    public static int audioformatisplanar(int camindex)
    {
        return 0;
    }

    /** The stand-in copies at most the length of the buffer getaudiodata is given. */
    public static void setaudiobuffer(int camindex, int len)
    {
    }

    /** The length of the last audio packet; its bytes are copied when a buffer is given. */
    public static int getaudiodata(byte[] data, int camindex)
    {
        Cam cam=cams.get(camindex);
        if (cam==null) return 0;
        if (data!=null) System.arraycopy(cam.audio, 0, data, 0, Math.min(data.length, AUDIO_PACKET));
        return AUDIO_PACKET;
    }

    /** Closes the camera's connection and forgets it. */
    public static void freecodec(int camindex)
    {
        Cam cam=cams.remove(camindex);
        if (cam==null) return;
        try
        {
            cam.socket.close();
        }
        catch (IOException e) {}
    }
}
