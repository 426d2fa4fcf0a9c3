package net.zenlalix.androidcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import net.zenlalix.encoder.Media_VideoBuf_Encoder;
import za.za.core.NewCamera;

/**
 * The phone's own camera through camera2. Frames come from an ImageReader (YUV_420_888) and go,
 * one Image at a time, to NewCamera.on_process_frame on this camera's background thread; the
 * preview, when a TextureView is available, is drawn by the camera into the view.
 * Camera index 0 is the back camera, 1 the front one.
 */
public class AndroidCamera
{
    /** The camera started last; on_destroy closes it. */
    static AndroidCamera me=null;
    /**
     * The page's TextureView given last. A start without one (front/back switch, HD toggle) draws
     * the preview into it while it is still available.
     */
    static TextureView last_texture_view=null;
    /** How many times, 300 ms apart, a start waits for a given TextureView to become available. */
    static final int MAX_WAIT_TEXTURE=10;

    Context mcontext;
    NewCamera newCamera;
    int width;
    int height;
    int camera_index=0;
    HandlerThread backgroundThread=null;
    Handler backgroundHandler=null;
    CameraDevice cameraDevice=null;
    CameraCaptureSession captureSession=null;
    ImageReader imageReader=null;
    Surface preview_surface=null;

    /**
     * width x height is the wished frame size; start_camera takes the camera's YUV size nearest
     * to it.
     */
    public AndroidCamera(Context context, NewCamera newCamera, int width, int height)
    {
        this.mcontext=context;
        this.newCamera=newCamera;
        this.width=width;
        this.height=height;
    }

    public static int amount_phone_cams(Context context)
    {
        try
        {
            CameraManager manager=(CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            return manager.getCameraIdList().length;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * The wished frame size: 1280x720 with hd 1, else 640x480.
     */
    public static Size Get_frame_size_phone(int hd)
    {
        if (hd==1) return new Size(1280,720);
        return new Size(640,480);
    }

    /**
     * Closes the camera started last and ends its background thread.
     */
    public static void on_destroy()
    {
        final AndroidCamera a=me;
        me=null;
        if (a==null) return;
        final Handler h=a.backgroundHandler;
        final HandlerThread t=a.backgroundThread;
        a.backgroundHandler=null;
        a.backgroundThread=null;
        if (h==null) return;
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                a.close_camera();
                t.quitSafely();
            }
        });
    }

    /**
     * Turns a w x h YUV420 frame (the format Media_VideoBuf_Encoder converts phone frames into:
     * CameraService.FORMAT_I420 planar, else NV12/NV21 interleaved chroma) into the h x w portrait
     * frame: 90 degrees clockwise for the back camera (index 0), 270 for the front camera.
     */
    public static void matrix_transponit(byte[] src, byte[] dst, int w, int h, int cameraIndex)
    {
        boolean clockwise=(cameraIndex==0);
        int size=w*h;
        int cw=w/2;
        int ch=h/2;
        rotate_plane(src,0,dst,0,w,h,1,clockwise);
        if (Media_VideoBuf_Encoder.get_convert_color_format(false)==CameraService.FORMAT_I420)
        {
            rotate_plane(src,size,dst,size,cw,ch,1,clockwise);
            rotate_plane(src,size+size/4,dst,size+size/4,cw,ch,1,clockwise);
        }
        else
        {
            rotate_plane(src,size,dst,size,cw,ch,2,clockwise);
        }
    }

    /**
     * Rotates a w x h plane of samples of bytes bytes each; the result is h samples wide.
     */
    static void rotate_plane(byte[] src, int src_off, byte[] dst, int dst_off, int w, int h, int bytes, boolean clockwise)
    {
        for (int y=0; y<h; y++)
        {
            for (int x=0; x<w; x++)
            {
                int nx= clockwise ? h-1-y : y;
                int ny= clockwise ? x : w-1-x;
                int s=src_off+(y*w+x)*bytes;
                int d=dst_off+(ny*h+nx)*bytes;
                for (int k=0; k<bytes; k++) dst[d+k]=src[s+k];
            }
        }
    }

    /**
     * Opens the back (cameraIndex 0) or front (1) camera, closing the one open before. A given
     * TextureView that is not available yet is waited for, at most MAX_WAIT_TEXTURE times; without
     * one the frames are still delivered.
     */
    public void start_camera(TextureView tv, final int cameraIndex)
    {
        if ((me!=null)&&(me!=this)) on_destroy();
        me=this;
        if (tv!=null) last_texture_view=tv;
        final boolean wait_texture=(tv!=null);
        if (backgroundThread==null)
        {
            backgroundThread=new HandlerThread("AndroidCamera");
            backgroundThread.start();
            backgroundHandler=new Handler(backgroundThread.getLooper());
        }
        backgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                close_camera();
                camera_index=cameraIndex;
                open_camera(wait_texture ? MAX_WAIT_TEXTURE:0);
            }
        });
    }

    private void open_camera(final int waits_left)
    {
        try
        {
            final TextureView tv=last_texture_view;
            if ((tv!=null)&&(!tv.isAvailable())&&(waits_left>0))
            {
                backgroundHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        open_camera(waits_left-1);
                    }
                },300);
                return;
            }
            CameraManager manager=(CameraManager)mcontext.getSystemService(Context.CAMERA_SERVICE);
            String id=get_camera_id(manager);
            if (id==null) return;
            final Size size=choose_size(manager,id);
            SurfaceTexture texture=(tv!=null) ? tv.getSurfaceTexture():null;
            if (texture!=null)
            {
                texture.setDefaultBufferSize(size.getWidth(),size.getHeight());
                preview_surface=new Surface(texture);
            }
            imageReader=ImageReader.newInstance(size.getWidth(),size.getHeight(),ImageFormat.YUV_420_888,2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
            {
                @Override
                public void onImageAvailable(ImageReader reader)
                {
                    Image im=reader.acquireLatestImage();
                    if (im==null) return;
                    try
                    {
                        newCamera.on_process_frame(im);
                    }
                    finally
                    {
                        im.close();
                    }
                }
            },backgroundHandler);
            manager.openCamera(id,new CameraDevice.StateCallback()
            {
                @Override
                public void onOpened(CameraDevice camera)
                {
                    cameraDevice=camera;
                    newCamera.on_start_android_camera(size);
                    create_session();
                }

                @Override
                public void onDisconnected(CameraDevice camera)
                {
                    camera.close();
                    if (cameraDevice==camera) cameraDevice=null;
                }

                @Override
                public void onError(CameraDevice camera, int error)
                {
                    camera.close();
                    if (cameraDevice==camera) cameraDevice=null;
                }
            },backgroundHandler);
        }
        catch (Exception e)
        {
            // No CAMERA permission or no camera: no frames.
            close_camera();
        }
    }

    private void create_session()
    {
        try
        {
            List<Surface> surfaces=new ArrayList<Surface>();
            surfaces.add(imageReader.getSurface());
            if (preview_surface!=null) surfaces.add(preview_surface);
            cameraDevice.createCaptureSession(surfaces,new CameraCaptureSession.StateCallback()
            {
                @Override
                public void onConfigured(CameraCaptureSession session)
                {
                    if (cameraDevice==null)
                    {
                        session.close();
                        return;
                    }
                    captureSession=session;
                    try
                    {
                        CaptureRequest.Builder builder=cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface s : surfaces) builder.addTarget(s);
                        session.setRepeatingRequest(builder.build(),null,backgroundHandler);
                    }
                    catch (Exception e) {}
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session)
                {
                }
            },backgroundHandler);
        }
        catch (CameraAccessException e) {}
    }

    /**
     * The id of the camera facing as camera_index asks, else the first camera.
     */
    private String get_camera_id(CameraManager manager) throws CameraAccessException
    {
        int facing=(camera_index==1) ? CameraCharacteristics.LENS_FACING_FRONT:CameraCharacteristics.LENS_FACING_BACK;
        String[] ids=manager.getCameraIdList();
        for (String id : ids)
        {
            Integer f=manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if ((f!=null)&&(f==facing)) return id;
        }
        return (ids.length>0) ? ids[0]:null;
    }

    /**
     * The camera's YUV_420_888 size whose pixel count is nearest to width x height.
     */
    private Size choose_size(CameraManager manager, String id) throws CameraAccessException
    {
        StreamConfigurationMap map=manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size best=new Size(width,height);
        if (map==null) return best;
        Size[] sizes=map.getOutputSizes(ImageFormat.YUV_420_888);
        if ((sizes==null)||(sizes.length==0)) return best;
        long wish=(long)width*height;
        best=sizes[0];
        for (Size s : sizes)
        {
            if ((s.getWidth()==width)&&(s.getHeight()==height)) return s;
            long d=Math.abs((long)s.getWidth()*s.getHeight()-wish);
            if (d<Math.abs((long)best.getWidth()*best.getHeight()-wish)) best=s;
        }
        return best;
    }

    private void close_camera()
    {
        try
        {
            if (captureSession!=null) captureSession.close();
        }
        catch (Exception e) {}
        captureSession=null;
        if (cameraDevice!=null) cameraDevice.close();
        cameraDevice=null;
        if (imageReader!=null) imageReader.close();
        imageReader=null;
        if (preview_surface!=null) preview_surface.release();
        preview_surface=null;
    }
}
