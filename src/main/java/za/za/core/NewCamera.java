/*
 * Runs one camera source (an RTSP stream read through the native ClassNat library, a USB camera,
 * or the phone's own camera) and passes its frames to on-screen drawing, motion detection, photo
 * capture and MP4 recording. start_netcam records the source and its kind, set_uri_mediaProfiles
 * supplies alternative stream URIs, and start_thread runs my_run on a worker thread. my_run opens
 * the stream, stepping through profiles on failure, then loops reading packets: audio goes to
 * AudioTrackPlayer and the encoder, video goes to on_process_frame. UI-side work is posted through
 * mHandler, multitouch zoom state is shared under mSync and the cloud settings under mSync_cloud.
 * stop_camera and free_ffmpeg raise signal_stop_ffmpeg and wait for the loop to clear
 * running_ffmpeg before the detector, encoder and audio are released.
 */
package za.za.core;

import ab.aa.ptz.MyPTZ;

import am.am.archive.AnimateClass;
import am.am.archive.SettingsActivity;
import am.am.cloud.BigSardine;
import am.am.cloud.MyCloud;
import am.am.cloud.MyRequest;
import am.am.cloud.TelegramUtils;
import am.am.network.NetworkFinder;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import be.jalrovan.onvif.models.OnvifDevice;

import com.rtsp.libffmpeg.ClassNat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.zenlalix.androidcamera.AndroidCamera;
import net.zenlalix.androidcamera.CameraService;
import net.zenlalix.androidcamera.DtcClass;
import net.zenlalix.encoder.EncoderClass;
import net.zenlalix.encoder.Media_VideoBuf_Encoder;
import net.peltanex.usby2.R;

public class NewCamera {
    /**
     * Set by start_netcam from the serial; together with it_usb_cam it picks the source, and
     * is_any_ip_cam is true only when both flags are false.
     */
    public boolean it_android_camera=false;
    /**
     * Lock passed to My_multitouch as well, so touch updates and the new_* window snapshot in
     * do_full_update never interleave.
     */
    final private Object mSync = new Object();
    /**
     * Guards myCloud, which get_my_cloud_from_list replaces while get_videorecord_mode and
     * send_alarm_message_IfCan read it from other threads.
     */
    final private Object mSync_cloud = new Object();
    String cur_rtsp_uri=null;
    public static final int MAX_Long_audio_buffer_sec=6;
    /**
     * Passed to start_recording when detected motion started the file; send_alarm_message_IfCan
     * sends an alert only for this reason.
     */
    public static final int REASON_DTC=1;
    /**
     * Negative ok_draw_frame values are failures; when_no_good_stream reports this one unless the
     * previous status was STATUS_Break_connection.
     */
    public static final int STATUS_Bad_initialization=-2;
    public static final int STATUS_CHECK_LEGAL=99;
    public static final int STATUS_exit_thread=100;
    /**
     * Static, so one value is shared by every NewCamera instance and by all their threads.
     */
    static int err;
    static String s_err;
    public static final int STATUS_TESTING=101;
    public static final int STATUS_NO_ONVIF_CAMS_DETECTED=102;
    public static final int STATUS_CHECK_LEGAL_0_CAMERA=103;
    public static final int STATUS_Need_refresh_screen=104;
    public static final int STATUS_Break_connection=-3;    //камера обрушилась на reading frame
    public static final int STATUS_NO_AVAILABLE_STREAM=-4;
    public BigSardine bigSardine = null;
    /**
     * Set by start_thread: false when rtsp_uri is empty, in which case no thread is started.
     */
    public boolean exists_stream;
    public int ok_draw_frame2=0;
    /**
     * Computed in check_timerIfNeed; it_leg returns its negation, which gates audio playback,
     * detection, recording and uploads.
     */
    boolean alarm = false;
    public String serial;

    MyCloud myCloud = null;
    My_multitouch multitouch = new My_multitouch(mSync);
    /**
     * Index of the native audio stream, or -1 when there is none or its sample format is not
     * accepted by my_run.
     */
    public int audio_stream=-1;
    public int audio_samplerate=-1;
    public int audiochannels=-1;
    public int audioformatisplanar=-1;
    public String sampleformat="";
    /**
     * Width times height of the current frame; the byte count copied into bw_mBuffer for the
     * detector.
     */
    int bw_zise;

    int dtc_fps=6;

    Thread my_thread;
    /**
     * 1 makes on_process_frame post drawing to mBackgroundThread; 0 draws inline on the reading
     * thread. start_netcam sets it from it_usb_cam.
     */
    int Use_BackgroundThread=1;
    private HandlerThread mBackgroundThread = null;
    private Handler mBackgroundHandler=null;

    /**
     * Counting window used by compute_fps2222 to average the frame rate into fps.
     */
    int frames_counter=0;
    long msec_start_fps=0;
    public int fps=0;
    public String rtsp_uri=null;
    public int camindex = 0;
    int pic_format=0;

    /**
     * Pixel layout given to Utils.get_bmp_from_yuy2 when mBuffer is turned into a bitmap for
     * display.
     */
    int preview_format=ImageFormat.NV21;

    /**
     * Frame size after the frame_size_shr shrink; every buffer and the multitouch frame are sized
     * from these two values.
     */
    int cur_width_frame;
    int cur_height_frame;

    /**
     * Status handed in by start_thread from an earlier run; STATUS_Break_connection here stops
     * my_run from stepping through other profiles after a failed open.
     */
    int old_ok_draw_frame=0;

    /**
     * Profile index chosen before this run, or -1 when there is no profile list; cur_uri_index is
     * the one currently being tried.
     */
    public int uri_index=-1;

    public int ok_draw_frame=0;

    int cur_uri_index;

    boolean waite_when_camera_start=false;

    /**
     * Forces recording on in start_stop_record_IfCan regardless of motion; free_ffmpeg clears it.
     */
    public boolean signal_by_button=false;

    /**
     * Made lazily by get_TextureView_sizes on the first active-page frame; my_run resets it so
     * each run picks up the current texture.
     */
    public Surface surface=null;

    AClass aObj;
    Context mcontext;

    public boolean it_non_onvif_cam=false;
    /**
     * Private copy built by set_uri_mediaProfiles; my_run swaps rtsp_uri to its entries while
     * retrying.
     */
    public List <String> uri_mediaProfiles = null;

    DtcClass dtc_Obj = null;

    /**
     * Detector state at the previous callback, compared in callback_after_detector to decide
     * whether to post.
     */
    int old_motion_detected=0;

    EncoderClass mainEncoder=null;

    /**
     * True while a stream is open and being read; free_ffmpeg waits on it and free_codec releases
     * the codec only while it is true.
     */
    public boolean running_ffmpeg=false;

    /**
     * True when the texture view is wider than tall; chooses how rect_in_surface is built and how
     * frames are resized.
     */
    boolean is_landscape;

    /**
     * Makes the STATUS_CHECK_LEGAL warning post only once; after it check_timerIfNeed stops
     * rescheduling itself.
     */
    boolean show_warn_0_camera=false;

    /**
     * Target rectangle inside the surface; rect_in_surface2 is the rectangle actually drawn into
     * after resizing.
     */
    public Rect rect_in_surface = null;
    public Rect rect_in_surface2 = null;
    int surfHeight=0;
    int surfWidth=0;

    /**
     * Re-entry guard for on_process_frame: a frame arriving while another is still processed is
     * dropped, not queued.
     */
    boolean now_processing=false;

    /**
     * Start time of the current file, compared against V.Max_long_video_file_sec to split long
     * recordings.
     */
    long start_video_recording_ms=0;
    /**
     * Set when a start is requested and again by when_start_recording_runn; cleared by
     * stop_record_IfCan or when the encoder fails to start.
     */
    boolean now_writing=false;

    /**
     * Start of the current period without a recording trigger; 0 means no such period is being
     * timed.
     */
    long start_when_no_motion_ms=0;

    OnvifDevice onvif_device = null;

    AnimateClass animate_pulse_ptz = null;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates this NewCamera and every posted runnable runs there.
     */
    final Handler mHandler = new Handler();

    int UVCCamera_FRAME_FORMAT_MJPEG;

    /**
     * Target duration of one read-loop pass; a USB pass that took 10 ms sleeps the other 23 ms,
     * giving about 30 passes a second.
     */
    final int Max_frame_capture_ms=33;


    /**
     * Runs on_Cannot_open_cam, which advances cur_uri_index; the returned flag is discarded.
     */
    final Runnable Cannot_open_cam_proc = new Runnable() {
        @Override
        public void run()
        {
            on_Cannot_open_cam ();
        }
    };

    /**
     * Freeze watchdog: posted with a delay before a blocking native call and removed after it; if
     * it fires, cam_was_freezed ends the open loop or the read loop in my_run.
     */
    final Runnable when_freeze_runn = new Runnable() {
        @Override
        public void run()
        {
            cam_was_freezed=true;
        }
    };


    /**
     * Stores its collaborators only; nothing is opened until start_netcam and start_thread are
     * called.
     */
    public NewCamera (AClass aObj, Context mcontext)
    {

        this.aObj=aObj;
        this.mcontext=mcontext;

    }

    /**
     * Stop request read by the read loop after each packet and by on_process_frame; set by
     * free_ffmpeg.
     */
    boolean signal_stop_ffmpeg = false;

    /**
     * Full frame used for display and photos; bw_mBuffer feeds the detector and, while null, means
     * the real frame size is not yet known.
     */
    byte[] mBuffer=null;
    byte[] bw_mBuffer=null;
    byte[] audio_data=null;

    public void set_android_cam(AndroidCamera android_camera) {
        androidCamera = android_camera;
    }


    /**
     * Copies the profile list so later changes by the caller do not affect retries; a null list
     * yields an empty one, so on_Cannot_open_cam finds no other profile.
     */
    public void set_uri_mediaProfiles(int aUri_index, List <String> aMediaProfiles,OnvifDevice aDevice)
    {
        onvif_device = aDevice;
        uri_index=aUri_index;
        uri_mediaProfiles = new ArrayList <String>();
        if (aMediaProfiles!=null)
        {
            for (String s : aMediaProfiles)
            {
                uri_mediaProfiles.add(s);
            }
        }
        cur_uri_index=uri_index;
    }

    /**
     * Stores the previous status and builds the reading thread, but starts it only when rtsp_uri
     * is non-empty; otherwise STATUS_NO_AVAILABLE_STREAM is posted at once.
     */
    public void start_thread(int aOk_draw_frame, boolean aWaite_when_camera_start)
    {
        waite_when_camera_start=aWaite_when_camera_start;
        old_ok_draw_frame=aOk_draw_frame;
        ok_draw_frame=0;
        my_thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                my_run();
            }
        });

        exists_stream=!MU.S_empty(rtsp_uri);
        if (exists_stream)
        {
            my_thread.start();
        } else
        {
            ok_draw_frame=STATUS_NO_AVAILABLE_STREAM;
            postmes(V.mess_change_cam_status, ok_draw_frame, camindex,0, 0, serial, "",   0,null);

        }

    }

    /**
     * Non-zero for a test connection: my_run uses the shorter testing timeout, posts progress and
     * honours the dialog-abort flags.
     */
    int real_or_test_connection=0;
    public boolean it_usb_cam=false;

    /**
     * With a test callback set, the failure is reported through V.result_of_camera_connection=1
     * and the callback; otherwise a failure status is posted, keeping STATUS_Break_connection if
     * that was the previous status.
     */
    private void when_no_good_stream()
    {
        int prev_status;
        prev_status=old_ok_draw_frame;
        if (after_connection_runn!=null)
        {
            V.result_of_camera_connection=1;
            mHandler.post (after_connection_runn);
        }
        else
        {
            if (prev_status==STATUS_Break_connection) ok_draw_frame=prev_status;
            else ok_draw_frame=STATUS_Bad_initialization;
            postmes(V.mess_change_cam_status, ok_draw_frame, camindex,0, 0, serial, "",   0,null);
        }

    }

    /**
     * Reached when readframe fails or throws; releases the codec and, for IP cameras, records
     * STATUS_Break_connection in both status fields, posts it and stops live audio.
     */
    private void when_Break_connection()
    {
        free_codec();
        if (is_any_ip_cam())
        {
            old_ok_draw_frame=STATUS_Break_connection;
            ok_draw_frame=STATUS_Break_connection;
            postmes(V.mess_change_cam_status, ok_draw_frame, camindex,0, 0, serial, "",   10,null);
            audioTrackPlayer_stop();
        }
    }


    /**
     * Non-null means a connection test: my_run posts it after setting
     * V.result_of_camera_connection to 2 on success or 1 on failure, instead of streaming.
     */
    Runnable after_connection_runn = null;

    /**
     * Only records parameters and classifies the source from the serial through MU; no connection
     * happens until start_thread.
     */
    public void start_netcam(String aRtsp_uri, String aCamera_address_for_cloud, int my_index, Runnable aAfter_connection, int aReal_or_test_connection)
    {
        rtsp_uri=aRtsp_uri;
        cur_rtsp_uri=aRtsp_uri;
        camindex=my_index;
        serial=aCamera_address_for_cloud;
        after_connection_runn = aAfter_connection;
        real_or_test_connection=aReal_or_test_connection;
        it_usb_cam=false;
        it_android_camera=MU.Check_android_camera(serial);
        it_non_onvif_cam=MU.Check_non_onvif_cam(serial);
        if (it_usb_cam)
        {
            Use_BackgroundThread=0;
            serial=get_legal_serial_for_usbcam();
        } else
        {
            Use_BackgroundThread=1;
        }
    }

    private String get_legal_serial_for_usbcam()
    {
        return rtsp_uri;
    }


    /**
     * Receives the frame in the form the encoder and detector use; yuv_data_portrait holds the
     * transposed phone-camera frame for portrait recording.
     */
    byte[] yuv420_mBuffer=null;
    byte[] yuv_data_portrait=null;

    byte[] yuy2_mBuffer=null;

    int out_pix_format=27;

    /**
     * For the phone camera it becomes true only after a JPEG was built from a frame; for other
     * sources on_process_frame sets it directly.
     */
    boolean zapros_make_photo_done=false;

    /**
     * Number of halvings applied to each axis of native frames, from get_shrink_frame; 0 keeps the
     * native size.
     */
    int frame_size_shr=0;

    /**
     * Sizes every frame buffer from cur_width_frame and cur_height_frame, which are already
     * shrunk, and resets the multitouch window to the whole frame.
     */
    private void create_buffers()
    {
        int dtc_width=cur_width_frame;
        int dtc_height=cur_height_frame;
        bw_zise=dtc_width*dtc_height;
        bw_mBuffer= new byte [bw_zise];

        int bufsize;
        if (is_any_ip_cam())
        {
            // The native byte count is for the unshrunk picture, so it is reduced below.
            bufsize=ClassNat.getpicnumBytes(camindex);
        }
        else
        {
            bufsize=bw_zise*3/2;
        }
        // Each halving of both axes quarters the bytes: a 1920x1080 native frame of 3110400 bytes
        // with shift 1 gives 777600, which equals 960*540*3/2.
        bufsize=bufsize>>(frame_size_shr+frame_size_shr);
        yuv420_mBuffer= new byte [bufsize];
        if (it_android_camera)
        {
            yuv_data_portrait= new byte [bufsize];
        }
        // A USB frame takes two bytes per pixel, and this larger size is also what mBuffer
        // receives below.
        if (it_usb_cam)
        {
            bufsize=bw_zise*2;
            yuy2_mBuffer= new byte [bufsize];
        }
        mBuffer=new byte[bufsize];
        if (is_any_ip_cam())
        {
            // Tells the native side to emit frames shrunk by the same shift, so their sizes match
            // these buffers.
            ClassNat.setup2(camindex,frame_size_shr, frame_size_shr);
        }
        if (!it_android_camera)
        {
            multitouch.set_frame_size(cur_width_frame, cur_height_frame);
            multitouch.set_window(0, 0, cur_width_frame, cur_height_frame,1);
            multitouch.set_new_window(0, 0, cur_width_frame, cur_height_frame,1);
        }

    }

    /**
     * Posted to mHandler so buffer creation and on_start_camera run on the handler's thread while
     * the read loop keeps going; repeated posts are harmless because the posted method returns
     * once bw_mBuffer exists.
     */
    private void get_real_frame_size_IfCan()
    {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                do_get_real_frame_size_IfCan();
            }
        };
        mHandler.post(r);

    }

    private void do_get_real_frame_size_IfCan()
    {
        if (bw_mBuffer!=null) return;
        int my_width;
        my_width=ClassNat.getwidth(camindex);
        // A width of 0 means the native side does not know the size yet; the next video packet
        // tries again.
        if (my_width==0) return ;

        int my_height;
        my_height=ClassNat.getheight(camindex);

        int dtc_width;
        int dtc_height;

        frame_size_shr=get_shrink_frame(my_width,my_height);
        dtc_width=my_width>>frame_size_shr;
        dtc_height=my_height>>frame_size_shr;

        cur_width_frame=dtc_width;
        cur_height_frame=dtc_height;
        create_buffers();
        on_start_camera();
    }

    /**
     * Counts how many halvings fit the frame into 1920x1080 (with CameraService) or 1280x720. For
     * 3840x2160 against 1280x720: limits 1280x720 and 2560x1440 fail, 5120x2880 fits, so 2 is
     * returned; the result never exceeds 5.
     */
    public int get_shrink_frame(int width, int height)
    {
        int max_width;
        int max_height;
        if ((aObj!=null)&&(aObj.use_CameraService))
        {
            max_width=1920;
            max_height=1080;
        }
        else
        {
            max_width=1280;
            max_height=720;
        }
        // number of halvings needed to fit the frame into max_width x max_height
        int shr=0;
        for (int i=0; i<5; i++)
        {
            int mult=1<<i;
            if ((width<=max_width*mult)&&(height<=max_height*mult)) break;
            shr++;
        }
        return shr;
    }

    /**
     * Called with the size the phone camera chose; phone frames are never shrunk. Any exception is
     * swallowed, leaving the buffers unchanged.
     */
    public void on_start_android_camera(Size chooseSize)
    {
        try
        {
            cur_width_frame=chooseSize.getWidth();
            cur_height_frame=chooseSize.getHeight();
            frame_size_shr=0;
            create_buffers();
            on_start_camera();

        }
        catch (Exception e) {}


    }

    /**
     * Opens the selected source, finishes early for connection tests or after a previous failure,
     * reads the audio format, then loops reading packets until interrupted, stopped, frozen or
     * broken, and finally marks STATUS_exit_thread.
     */
    public void my_run()
    {
        surfHeight=0;
        surfWidth=0;
        ok_draw_frame=0;
        ok_draw_frame2=0;
        running_ffmpeg=false;
        audio_data=null;
        try
        {
            System.gc();
            cur_uri_index=uri_index;
            cur_rtsp_uri=rtsp_uri;
            // The native timeout is passed in microseconds as text, so 5000 ms becomes "5000000".
            int timeout_msec= (real_or_test_connection!=0) ? V.Ffmpeg_timeout_testing_msec:V.Ffmpeg_timeout_msec;
            if (it_usb_cam) timeout_msec=V.usbcam_timeout_msec;
            String timeout_us=""+timeout_msec*1000;
            if (is_any_ip_cam())
            {
                NetworkFinder.is_local_ip(MU.extract_ip_addr_only(mcontext, rtsp_uri, serial, false));
                s_err="tcp";
                err=0;
                cam_was_freezed=false;
                boolean can_try=true;
                // Each open attempt is covered by the watchdog, armed 100 ms before the native
                // timeout; a negative setup result tries the next profile unless the previous run
                // ended with a broken connection.
                while ((can_try)&&(!cam_was_freezed))
                {
                    mHandler.postDelayed(when_freeze_runn, timeout_msec-100);
                    int res=ClassNat.setup("tcp", rtsp_uri, pic_format, camindex, 1, null, timeout_us);
                    mHandler.removeCallbacks(when_freeze_runn);
                    if (res>=0) break;
                    if (old_ok_draw_frame==STATUS_Break_connection) can_try=false;
                    else can_try=on_Cannot_open_cam();
                    if (!can_try)
                    {
                        when_no_good_stream();
                        return ;
                    }
                    // rtsp_uri switches to the profile at cur_uri_index for the next attempt; the
                    // size check mirrors the range test on_Cannot_open_cam already made.
                    if (uri_mediaProfiles!=null)
                    {
                        if (cur_uri_index<uri_mediaProfiles.size())
                        {
                            rtsp_uri=uri_mediaProfiles.get(cur_uri_index);
                        }
                        if (real_or_test_connection!=0) post_cur_uri_index();
                    }
                    if ((real_or_test_connection!=0)&&(V.dialog_aborted||V.camera_smart_connect_dialog_aborted))
                    {
                        when_no_good_stream();
                        return ;
                    }
                    // A setup that outran the watchdog ends the tries: nothing was opened.
                    if (cam_was_freezed)
                    {
                        when_no_good_stream();
                        return ;
                    }
                }
            }
            else if (it_usb_cam)
            {
                if (!setup_usb_camera())
                {
                    when_no_good_stream();
                    return ;
                }
                if (real_or_test_connection!=0)
                {
                    aObj.after_good_connect_usb_camera(this);
                    running_ffmpeg=true;
                    free_codec();
                    return ;
                }
            }
            else
            {
                // The phone camera delivers frames through callbacks to on_process_frame, so the
                // read loop below only watches the stop flag for it; the texture view is passed
                // only without CameraService.
                TextureView my_texture_view= !aObj.use_CameraService ? PlaceholderFragment.my_cam_texture.get(camindex).texture_view:null;
                androidCamera.start_camera(my_texture_view,V.cur_index_camera);
                err=0;
            }
            // Successful connection test for an IP camera: report result 2, refresh the serial
            // list and cloud only, release the codec and hand control to the callback.
            if ((after_connection_runn!=null)&&(is_any_ip_cam()))
            {
                V.result_of_camera_connection=2;
                if (it_non_onvif_cam) serial=rtsp_uri;
                do_on_start_camera(true);
                running_ffmpeg=true;
                free_codec();
                mHandler.post(after_connection_runn);
                return ;
            }
            // The profile that worked differs from the stored one, so the new index is posted for
            // saving.
            if ((cur_uri_index!=uri_index)&&(uri_index!=-1)&&(is_any_ip_cam()))
            {
                postmes(V.mess_update_uri_index, cur_uri_index, camindex,0, 0, serial, "",   0,null);
            }
            // After a failed previous run a successful open ends here with
            // STATUS_Need_refresh_screen and the codec released, instead of streaming.
            if ((ok_draw_frame==0)&&(old_ok_draw_frame<0)&&(is_any_ip_cam()))
            {
                ok_draw_frame=STATUS_Need_refresh_screen;
                running_ffmpeg=true;
                free_codec();
                return ;
            }
            postmes(V.mess_change_cam_status, ok_draw_frame, camindex,old_ok_draw_frame, 0, serial, "",   0,null);
            if (is_any_ip_cam())
            {
                audio_stream=ClassNat.getaudiostreamindex(camindex);
                if (audio_stream!=-1)
                {
                    audio_samplerate=ClassNat.samplerate(camindex);
                    sampleformat=ClassNat.sampleformat(camindex);
                    audiochannels=ClassNat.audiochannels(camindex);
                    audioformatisplanar=ClassNat.audioformatisplanar(camindex);
                    // Audio is kept only for non-planar s16 or for fltp; any other format sets
                    // audio_stream to -1 and disables live and recorded audio.
                    boolean supported_audio=((sampleformat.equalsIgnoreCase("s16"))&&(audioformatisplanar!=1))||(sampleformat.equalsIgnoreCase("fltp"));
                    if (!supported_audio) audio_stream=-1;
                }
            }
            else
            {
                audio_stream=-1;
            }
            postmes(V.mess_change_menu_status, audio_stream, camindex,0, 0, "",   "", 100,null);
            surface=null;
            signal_stop_ffmpeg=false;
            running_ffmpeg=true;
            check_timerIfNeed();
            startBackgroundThreadIfNeed();
            compute_fps(true);
            cam_was_freezed=false;
            frame_counter=0;
            // The watchdog is not armed for IP reads here, so only USB passes can set
            // cam_was_freezed inside this loop.
            while ((!Thread.currentThread().isInterrupted())&&(!cam_was_freezed))
            {
                frame_counter++;
                long start_frame_ms=System.currentTimeMillis();
                int len;
                try
                {
                    if (is_any_ip_cam())
                    {
                        // Return value: negative on failure, 1000 for an audio packet, positive
                        // otherwise for video; 0 counts as neither.
                        len = ClassNat.readframe(camindex, 0);
                        // The first video packet triggers discovery of the real frame size, since
                        // the buffers are sized from it.
                        if ((bw_mBuffer==null)&&(len>=0)&&(len!=1000))
                        {
                            get_real_frame_size_IfCan();
                        }
                    }
                    else
                    {
                        len=1;
                    }
                }
                catch (Exception e)
                {
                    len=-1;
                }
                // Checked after every read, so a stop request takes effect within one packet.
                aborted=signal_stop_ffmpeg;
                if (aborted) break;
                if (len<0)
                {
                    when_Break_connection();
                    return ;
                }
                if (it_android_camera) continue;
                if (it_usb_cam) mHandler.postDelayed(when_freeze_runn, timeout_msec);
                // readframe returns 1000 when an audio packet was read
                boolean it_audio=(len==1000)&&(!it_usb_cam);
                boolean it_video=(len>0)&&(!it_audio);
                boolean itActivePage=check_ActivePage();
                // The player is started when the page is active, live audio is enabled and a
                // packet has data, and stopped when live audio is off or the page is inactive;
                // samples are written only while it_leg holds.
                if (it_audio)
                {
                    int audio_len=ClassNat.getaudiodata(audio_data, camindex);
                    if (itActivePage)
                    {
                        if (V.enable_live_audio)
                        {
                            if (((audioTrackPlayer==null)||(AudioTrackPlayer_is_stop))&&(audio_len>0))
                            {
                                prep_audioTrackPlayer(audio_len);
                                AudioTrackPlayer_is_stop=false;
                            }
                        }
                        else if ((!AudioTrackPlayer_is_stop)&&(audioTrackPlayer!=null))
                        {
                            audioTrackPlayer.stop();
                            AudioTrackPlayer_is_stop=true;
                        }
                    }
                    else if ((!AudioTrackPlayer_is_stop)&&(audioTrackPlayer!=null))
                    {
                        audioTrackPlayer.stop();
                        AudioTrackPlayer_is_stop=true;
                    }
                    if ((it_leg())&&(!AudioTrackPlayer_is_stop)&&(audioTrackPlayer!=null))
                    {
                        audioTrackPlayer.write_next_data(camindex, audio_data, audio_len, V.cur_Gain_Amplitue_100);
                    }
                    // On the first recorded packet audio_data is still null, so a buffer sized to
                    // that packet is made and the native side is told its size; later packets go
                    // to the encoder.
                    if ((enable_record_audio)&&(now_writing))
                    {
                        if ((audio_data!=null)&&(audio_len>0))
                        {
                            mainEncoder.direct_encode_audio(audio_data, audio_len);
                        }
                        else
                        {
                            create_audio_buffer_ifNeed(audio_len);
                        }
                    }
                }
                if (it_video) on_process_frame(null);
                // Remaining time of the 33 ms target, at least 1 ms; only USB passes sleep.
                int sleep_ms=Max_frame_capture_ms-(int)(System.currentTimeMillis()-start_frame_ms);
                if (sleep_ms<=0) sleep_ms=1;
                if (it_usb_cam) MU.sleep(sleep_ms);
            }
            // Reached on a normal loop exit; exceptions anywhere in the method are swallowed and
            // still end with STATUS_exit_thread.
            free_codec();
        }
        catch (Exception e) {}
        running_ffmpeg=false;
        ok_draw_frame=STATUS_exit_thread;
    }

    int frame_counter=0;
    boolean zapros_make_photo=false;

    int mjpeg_frame_size=0;

    boolean enable_record_audio=false;

    /**
     * Capture settings for device audio when recording USB or phone cameras; mono gives 1024
     * samples per frame.
     */
    int SAMPLE_RATE = 22050;
    int CHANNEL_IN_MONO = AudioFormat.CHANNEL_IN_MONO;
    int SAMPLES_PER_FRAME = CHANNEL_IN_MONO==AudioFormat.CHANNEL_IN_MONO ? 1024:2048;


    /**
     * Averages over 51 frames: 51 frames in 1700 ms gives 51*1000/1700 = 30 fps, then the window
     * restarts.
     */
    private void compute_fps2222(boolean aZeroInit)
    {
        if (aZeroInit)
        {
            msec_start_fps=System.currentTimeMillis();
            frames_counter=0;
        }
        else
        {
            frames_counter++;
            if (frames_counter>50)
            {
                long delta_msec_real=System.currentTimeMillis()-msec_start_fps;
                if (delta_msec_real>0)
                {
                    fps=((int)(frames_counter*1000/delta_msec_real));
                }
                compute_fps(true);
            }
        }
    }


    /**
     * Holds the JPEG built from the last phone-camera frame for exec_make_photo.
     */
    ByteArrayOutputStream my_JpegOutput=new ByteArrayOutputStream();


    /**
     * Allocates audio_data only once; the native buffer size is sent again only when it differs
     * from audio_data_size_lib.
     */
    private void create_audio_buffer_ifNeed(int len)
    {
        if (audio_data==null)
        {
            audio_data=new byte[len];
            if (audio_data_size_lib!=len)
            {
                ClassNat.setaudiobuffer(camindex,len);
                audio_data_size_lib=len;
            }
        }
    }

    /**
     * Reuses an existing player object and restarts playback with the current sample rate and
     * channel count; failures are swallowed.
     */
    private void prep_audioTrackPlayer(int len)
    {
        try
        {
            create_audio_buffer_ifNeed(len);
            if (audioTrackPlayer==null)
            {
                audioTrackPlayer=new AudioTrackPlayer();
            }

            audioTrackPlayer.play(camindex, audio_samplerate, audiochannels, len);
        }

        catch (Exception e) {err =0;}

    }

    boolean aborted=false;


    private void compute_fps(boolean aZeroInit)
    {
    }


    private void full_update()
    {
        compute_fps(false);
        do_full_update();

    }


    /**
     * Takes a snapshot of the zoom window under mSync, crops and converts mBuffer to a bitmap,
     * resizes it to the target rectangle, draws it into surface and then commits the window to
     * multitouch. Sets ok_draw_frame to 1 first; phone cameras stop there.
     */
    private void do_full_update()
    {
        if (aObj.yes_destroy) return;
        ok_draw_frame=1;
        if (it_android_camera) return;
        try
        {
            int my_new_w;
            int my_new_h;
            int my_new_left;
            int my_new_top;
            float my_new_zoom;
            synchronized (mSync)
            {
                my_new_w=multitouch.new_w;
                my_new_h=multitouch.new_h;
                my_new_left=multitouch.new_left;
                my_new_top=multitouch.new_top;
                my_new_zoom=multitouch.new_zoom;
            }



            Bitmap bmp=null;

            byte[] my_mBuffer;
            my_mBuffer=mBuffer;

            if (!it_usb_cam)
            {
                bmp = Utils.get_bmp_from_yuy2(my_mBuffer, cur_width_frame, cur_height_frame, preview_format,my_new_left,my_new_top, my_new_w,  my_new_h);
            }



            // In portrait the frame is fitted to the rect's width. In landscape rect bounds are
            // treated as inclusive (+1), and width and height are swapped, consistent with
            // is_landscape being passed to getResizedBitmap.
            int wdth=rect_in_surface.width();
            int hgt=rect_in_surface.bottom-rect_in_surface.top+1;
            if (is_landscape)
            {
                wdth=rect_in_surface.bottom-rect_in_surface.top+1;
                hgt=rect_in_surface.right-rect_in_surface.left+1;
            }
            Bitmap out_bitmp = Utils.getResizedBitmap(bmp, wdth, hgt, 0,is_landscape);
            // Bitmaps are recycled right after use because one is created per frame.
            bmp.recycle();
            bmp=null;
            int ww=out_bitmp.getWidth();
            int hh=out_bitmp.getHeight();
            if (!is_landscape)
            {
                rect_in_surface2 = Utils.centering_rect_in_surface(ww, hh, surfWidth, surfHeight, false);
            }
            else
            {
                rect_in_surface2=rect_in_surface;
            }

            Utils.draw_frame(out_bitmp,surface,ww,hh,rect_in_surface2);

            out_bitmp.recycle();
            out_bitmp=null;
            multitouch.set_window(my_new_left, my_new_top, my_new_w, my_new_h,my_new_zoom);

        }
        catch (Exception e) {}
    }


    /**
     * Only raises a request; the next processed frame fulfils it. Ignored while
     * V.now_unlegal_camera is set.
     */
    public void make_photo()
    {
        if (V.now_unlegal_camera) return ;
        zapros_make_photo=true;
        zapros_make_photo_done=false;

    }

    /**
     * IP frames are encoded from mBuffer as full-frame NV21 JPEG at quality 99; the phone camera
     * uses the JPEG prepared in on_process_frame; for USB no image is passed. The encoder saves
     * the bytes when it exists.
     */
    private void exec_make_photo()
    {
        byte[] src_yuv=null;
        int jpeg_buf_size=0;
        if (is_any_ip_cam())
        {
            ByteArrayOutputStream jpeg_stream = new ByteArrayOutputStream();
            Utils.make_jpeg_from_buffer(mBuffer, jpeg_stream,cur_width_frame,cur_height_frame,ImageFormat.NV21,0,0,cur_width_frame,cur_height_frame, 99);
            src_yuv=jpeg_stream.toByteArray();
            jpeg_buf_size=jpeg_stream.size();

        } else if ((!it_usb_cam)&&(it_android_camera))
        {
            if (my_JpegOutput!=null)
            {
                src_yuv = my_JpegOutput.toByteArray();
                jpeg_buf_size=my_JpegOutput.size();
            }
        }
        if (mainEncoder!=null)
        {
            mainEncoder.save_jpeg(src_yuv,jpeg_buf_size);
        }

    }

    public boolean is_any_ip_cam()
    {
        return (!it_usb_cam)&&(!it_android_camera);

    }

    AndroidCamera androidCamera = null;

    /**
     * Stops the camera, then after 1200 ms builds a new AndroidCamera sized for V.HD_capture_phone
     * and starts it without a texture view.
     */
    public void set_new_resolution_phone()
    {
        try
        {
            stop_camera();

            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    Size my_size = AndroidCamera.Get_frame_size_phone(V.HD_capture_phone);
                    int min_Max_frame_size_x=my_size.getWidth();
                    int min_Max_frame_size_y=my_size.getHeight();

                    AndroidCamera s = new AndroidCamera(mcontext.getApplicationContext(), NewCamera.this, min_Max_frame_size_x,min_Max_frame_size_y);

                    set_android_cam(s);
                    s.start_camera(null,V.cur_index_camera);

                }
            };
            mHandler.postDelayed(r,1200);
        } catch (Exception e)
        {

        }
    }

    final int frame_index=0;

    boolean cam_was_freezed=false;

    /**
     * Per-frame work: fills the buffers that the detector, a pending photo, recording and display
     * need, runs the detector, updates recording state, encodes, and draws. im is read only for
     * the phone camera.
     */
    public void on_process_frame(Image im)
    {
        if (now_processing) return ;
        now_processing=true;
        try
        {
            boolean itActivePage=check_ActivePage();
            int videorecord_mode=get_videorecord_mode();
            boolean zapros_for_detector=false;
            if (dtc_Obj!=null)
            {
                // A detector frame is requested only when the detector is ready, recording is not
                // button-driven and it_leg holds.
                if (dtc_Obj.check_can_dtc())
                {
                    if (videorecord_mode!=V.VIDERORECORDMODE_ON_BUTTON)
                    {
                        if (it_leg()) zapros_for_detector=true;
                    }
                }
            }

            // A null buffer tells getnativeimage not to produce that output, so unused conversions
            // are skipped.
            byte[] bw_detect_frame= zapros_for_detector ? bw_mBuffer:null;
            byte[] src_yuv= ((itActivePage)||(zapros_make_photo)) ? mBuffer:null;
            byte[] my_yuv420buf=null;
            int my_stab=0;
            if ((now_writing)||(zapros_for_detector))
            {
                my_yuv420buf=yuv420_mBuffer;
                if ((now_writing)&&(Media_VideoBuf_Encoder.what_my_video_codec==11)) my_stab=1;
            }

            try
            {
                if (is_any_ip_cam())
                {
                    // Fills src_yuv for display or photo and my_yuv420buf for the encoder or
                    // detector, both shrunk by frame_size_shr; a non-positive result skips the
                    // rest.
                    framesize=ClassNat.getnativeimage(src_yuv, my_yuv420buf,frame_size_shr, my_stab,camindex, 0);
                } else
                {
                    if (it_usb_cam)
                    {
                        if (!now_writing) my_yuv420buf=null;
                        aborted=signal_stop_ffmpeg;
                        if ((!aborted)&&(zapros_change_logarithm_look_up_table))
                        {
                            Utils.set_look_up_table(logarithm_look_up_table,V.my_louder_seek_position_logar);
                        }
                    } else
                    {
                        if (it_android_camera)
                        {
                            aborted=signal_stop_ffmpeg;
                            // Phone frames always count as present, so the steps below run for
                            // each callback.
                            framesize=1;
                            int min_Max_frame_size_x=cur_width_frame;
                            int min_Max_frame_size_y=cur_height_frame;
                            if (aborted)
                            {
                                Show("signal_stop_ffmpeg it_android_camera");
                            }
                            if (zapros_for_detector)
                            {
                                CameraService.get_bw(bw_detect_frame, im);
                            }
                            // The frame is converted into mBuffer and compressed to JPEG; only a
                            // successful compression marks the request done, so a failure retries
                            // on the next frame.
                            if ((zapros_make_photo)&&(!zapros_make_photo_done))
                            {
                                CameraService.get_Data_From_Image(mBuffer, 22,im);
                                my_JpegOutput = new ByteArrayOutputStream();
                                boolean res=Utils.make_jpeg_from_buffer(mBuffer,my_JpegOutput,min_Max_frame_size_x,min_Max_frame_size_y,ImageFormat.NV21,0,0,min_Max_frame_size_x,min_Max_frame_size_y, 99);
                                if (res)
                                {
                                    zapros_make_photo_done=true;
                                }
                            }
                            int f=Media_VideoBuf_Encoder.get_convert_color_format(false);
                            // A result of -1 means no color conversion is available and the frame
                            // is not encoded.
                            if ((now_writing)&&(f!=-1))
                            {
                                CameraService.get_Data_From_Image(mBuffer, f,im);
                                my_yuv420buf=mBuffer;
                                // Portrait frames are transposed before encoding; start_recording
                                // swaps width and height to match.
                                if (is_portrait())
                                {
                                    AndroidCamera.matrix_transponit(mBuffer,yuv_data_portrait,cur_width_frame,cur_height_frame,V.cur_index_camera);
                                    my_yuv420buf=yuv_data_portrait;
                                }
                            }
                        }
                    }

                }
            }
            catch (Exception e)
            {
                err = 1;
                framesize = -1;
            }

            if (framesize>0)
            {
                if ((zapros_for_detector)&&(dtc_Obj!=null))
                {
                    // IP frames reach the detector as the first width*height bytes of the encoder
                    // buffer, the size of one full-resolution plane.
                    if ((my_yuv420buf!=null)&&(is_any_ip_cam()))
                    {
                        System.arraycopy(my_yuv420buf, 0, bw_detect_frame, 0, bw_zise);
                    }
                    dtc_Obj.invoke_detector(bw_detect_frame);
                }
                if (zapros_make_photo)
                {
                    if (!it_android_camera)
                    {
                        zapros_make_photo_done=true;
                    }
                    if (zapros_make_photo_done)
                    {
                        zapros_make_photo=false;
                        zapros_make_photo_done=false;
                        exec_make_photo();
                    }

                }


                // Recording start and stop is decided on every frame, after detection has updated
                // motion_detected.
                start_stop_record_IfCan();

                if ((now_writing)&&(my_yuv420buf!=null))
                {
                    mainEncoder.frame_encode(my_yuv420buf);
                    err = 0;
                }

                // Drawing happens only on the active page without CameraService; with no surface
                // yet, or none available, the frame is not drawn and the next frame tries again.
                if ((!aObj.use_CameraService)&&(itActivePage))
                {
                    if (surface == null)
                    {
                        surface = get_TextureView_sizes(camindex);
                    }

                    if (surface!=null)
                    {
                        if (Use_BackgroundThread==1)
                        {
                            mBackgroundHandler.post(new ImageSaver_runnable());
                        } else  full_update();
                    }
                } else
                {
                    ok_draw_frame = 0;
                }
            }
        }
        catch (Exception e) {}
        // Cleared even after an exception because the catch above swallows it, so a single failure
        // cannot block all later frames.
        now_processing=false;
    }

    boolean detector_surface_started=false;

    boolean old_is_visible_page=false;

    private boolean check_ActivePage()
    {
        return (!aObj.use_CameraService)&&AClass.itActivePage(camindex) &&(!MainActivity.is_paused());
    }

    /**
     * Reads the cloud's recording mode under its lock; button mode is treated as 0 when
     * CameraService runs, and no cloud gives 0.
     */
    private int get_videorecord_mode()
    {
        synchronized (mSync_cloud)
        {
            int res=0;
            if (myCloud!=null)
            {
                res=myCloud.videorecord_mode;
            }
            if (res==V.VIDERORECORDMODE_ON_BUTTON)
            {
                if (aObj.use_CameraService) res=0;
            }
            return res;
        }
    }

    /**
     * Mode 0 records on motion, mode 1 always, and signal_by_button forces it; nothing starts
     * while alarm is set. Without a trigger an open file stops once the quiet time exceeds
     * V.Max_duration_when_no_motion_sec (limit 10 stops after 11 s); with a trigger the quiet
     * timer resets and files longer than V.Max_long_video_file_sec are closed. A null dtc_Obj
     * throws, which is swallowed and changes nothing.
     */
    private void start_stop_record_IfCan()
    {
        try
        {
            boolean yes_motion=((dtc_Obj.motion_detected==1));

            int videorecord_mode=get_videorecord_mode();

            boolean fStart = (yes_motion)&&(videorecord_mode==0);

            if (videorecord_mode==1 || signal_by_button) fStart=true;

            fStart = (fStart)&&(it_leg());

            if (!fStart)
            {
                if (!now_writing)
                {
                    stop_record_IfCan();
                    return ;
                }
                if (start_when_no_motion_ms==0)
                {
                    start_when_no_motion_ms = System.currentTimeMillis();
                }
                int delta_sec_no_motion=(int)((System.currentTimeMillis()-start_when_no_motion_ms)/1000);
                if (delta_sec_no_motion> V.Max_duration_when_no_motion_sec)
                {
                    stop_record_IfCan();
                }
            }
            else
            {
                if (!now_writing)
                {
                    start_recording(yes_motion ? REASON_DTC:0);
                }
                else
                {
                    start_when_no_motion_ms=0;
                    long delta_sec_creation=(System.currentTimeMillis()-start_video_recording_ms)/1000;
                    if (delta_sec_creation> V.Max_long_video_file_sec)
                    {
                        stop_record_IfCan();
                    }
                }

            }
        }
        catch (Exception e) {}
    }

    /**
     * Clears now_writing before asking the encoder to stop, so frames arriving meanwhile are no
     * longer encoded.
     */
    public void stop_record_IfCan()
    {
        try
        {
            if (!now_writing) return ;
            now_writing=false;
            start_when_no_motion_ms=0;
            if (mainEncoder!=null)
            {
                mainEncoder.MP4_stop_recording_IfCan(0);
            }
        }
        catch (Exception e) {}
    }

    long tick_start_camera=0;


    public boolean it_leg()
    {
        return !alarm;
    }
    /**
     * Forwards to aObj unless it is missing or being destroyed; exceptions are swallowed.
     */
    public void postmes(int what, int arg1, int arg2, int arg3, int arg4, String a_serial, String astring, int procent,Object obj)
    {
        try
        {
            if (aObj!=null)
            {
                if (!aObj.yes_destroy)
                {
                    aObj.postmes(what, arg1, arg2, arg3, arg4, a_serial, astring, procent,obj);
                }
            }
        } catch (Exception e) {}

    }

    public void Show(String s)
    {
        postmes(V.mes_common_info, ok_draw_frame, camindex,0, 0, serial, s,   0,null);
    }

    /**
     * Each call creates a new HandlerThread named from the current time;
     * stopBackgroundThreadIfNeed is its counterpart.
     */
    private void startBackgroundThreadIfNeed()
    {
        if (Use_BackgroundThread==0) return ;
        mBackgroundThread = new HandlerThread("Backg"+System.currentTimeMillis());
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }


    class ImageSaver_runnable implements Runnable
    {

        public ImageSaver_runnable()
        {

        }

        @Override
        public void run()
        {
            full_update();
        }
    }


    private void abort_thread()
    {
        try
        {
            if (my_thread!=null)
            {
                my_thread.interrupt();
            }
            my_thread=null;
        }
        catch (Exception e) {}


    }

    /**
     * quitSafely lets already posted draws finish, and join waits for the thread to end before the
     * handler is dropped.
     */
    private void stopBackgroundThreadIfNeed()
    {
        if (Use_BackgroundThread==0) return ;
        if (mBackgroundThread==null ) return ;
        try
        {
            mBackgroundThread.quitSafely();
            mBackgroundThread.join();

        }
        catch (Exception e) {}

        mBackgroundThread = null;
        mBackgroundHandler = null;

    }

    /**
     * Re-posts the camera and menu status while a stream is running, so a rebuilt screen can
     * restore its controls.
     */
    public void update_controls()
    {
        if (running_ffmpeg)
        {
            postmes(V.mess_change_cam_status, ok_draw_frame, camindex,old_ok_draw_frame, 0, serial, "",   0,null);
            postmes(V.mess_change_menu_status, audio_stream, camindex,0, 0, "",   "", 0,null);

        }

    }


    /**
     * Only for camera index 0 or below: adds the seconds since tick_start_camera to
     * V.camera_0_duration_sec and persists the total.
     */
    public void save_camera_duration()
    {
        boolean yes_save=(tick_start_camera!=0)&&(camindex<=0);
        if (yes_save)
        {
            int delta_sec=(int)((System.currentTimeMillis()-tick_start_camera)/1000);
            V.camera_0_duration_sec+=delta_sec;
            SettingsActivity.Save_Read_Save_camera_0_duration(mcontext,1);
        }
    }

    /**
     * now_writing is set before the encoder starts so that following frames do not request another
     * start; phone frames in portrait are recorded with swapped dimensions.
     */
    public void start_recording(int what_reason)
    {

        now_writing=true;

        start_when_no_motion_ms=0;
        start_video_recording_ms = System.currentTimeMillis();

        int dtc_width=cur_width_frame;
        int dtc_height=cur_height_frame;

        if (it_android_camera)
        {
            if (is_portrait())
            {
                dtc_width=cur_height_frame;
                dtc_height=cur_width_frame;
            }

        }

        MP4_start_recording(dtc_width,dtc_height, what_reason);
    }


    /**
     * The encoder is started on a new thread so the frame path does not block while it sets up.
     */
    private void MP4_start_recording(int width,int height, int what_reason)
    {
        try
        {

            new Thread()
            {
                @Override
                public void run()
                {
                    do_MP4_start_recording(width,height, what_reason);
                }
            }.start();
        }
        catch (Exception e) {}

    }




    /**
     * IP cameras record audio only from a mono stream; USB and phone cameras record device audio
     * at 22050 Hz when the RECORD_AUDIO permission exists. A start result of -1 clears
     * now_writing.
     */
    private void do_MP4_start_recording(int width,int height, int what_reason)
    {

        if (mainEncoder!=null)
        {
            enable_record_audio = (V.enable_audio)&&(audio_stream!=-1)&&(audiochannels==1);

            boolean audio_from_device=false;
            if (it_android_camera||it_usb_cam)
            {
                boolean permision_to_record=MU.permission_exists(mcontext,Manifest.permission.RECORD_AUDIO);
                audio_from_device=true;
                enable_record_audio=(V.enable_audio)&&permision_to_record;
                audio_samplerate=SAMPLE_RATE;

            }
            if (enable_record_audio)
            {
                mainEncoder.create_audio_recorder(audio_samplerate,CHANNEL_IN_MONO,SAMPLES_PER_FRAME,audio_from_device);
            }  else mainEncoder.free_audio_recorder();
            long err_create=mainEncoder.MP4_start_recording(width,height, when_start_recording_runn, what_reason);
            if (err_create==-1)
            {
                now_writing=false;
            }
        }
    }

    /**
     * Passed to the encoder as its start callback; sets now_writing again.
     */
    final Runnable when_start_recording_runn = new Runnable() {
        @Override
        public void run() {
            now_writing=true;
        }
    };

    /**
     * A temporary video (kind 1 marked for deletion) is just deleted. Other files are uploaded
     * when the cloud allows that kind (photo or video) and it_leg holds; after the upload the
     * callback deletes the file if requested and may send the alarm. Otherwise the file is only
     * deleted if marked.
     */
    public void on_film_created(String fileName1,boolean need_delete_after,int film_kind, int what_reason, int duration_sec, String ext)
    {
        Runnable runn_must_finish_request= new Runnable()
        {
            @Override
            public void run() {
                if (need_delete_after) MU.file_delete(fileName1);
                send_alarm_message_IfCan(what_reason, duration_sec);
            }

        };
        try
        {
            boolean it_jpeg=ext.equalsIgnoreCase(V.JPEG_EXT);
            boolean can_upload_file = false;
            boolean temp_video=(film_kind==1)&&(need_delete_after);
            can_upload_file = V.can_save_to_cloud;
            if (it_jpeg)
            {
                can_upload_file = V.can_save_to_cloud_photo;
            }
            if (temp_video)
            {
                if (need_delete_after)  MU.file_delete(fileName1);
            } else
            {
                if ((bigSardine!=null)&&(can_upload_file)&&(it_leg()))
                {
                    bigSardine.upload_file(fileName1,runn_must_finish_request);
                } else
                {
                    if (need_delete_after) MU.file_delete(fileName1);
                }

            }
        }catch (Exception e) {}
    }

    /**
     * Sends an alert only for motion-started files when the cloud allows it and the stored chat ID
     * passes check_legal_telegram_ID with 0. The request is stored in MyRequest.my_test_request,
     * and a confirmation text is posted after it is sent.
     */
    private boolean send_alarm_message_IfCan(int what_reason, int duration_sec)
    {
        String upload_path= (bigSardine!=null) ? bigSardine.NEWEST_UPLOAD_PATH:null;
        boolean need_alarm;
        String username;
        synchronized (mSync_cloud)
        {
            if (myCloud!=null)
            {
                need_alarm=(myCloud.can_alarm_on_dtc)&&(what_reason==REASON_DTC);
                username=myCloud.username;
            }
            else
            {
                username=null;
                need_alarm=false;
            }
        }
        if (!need_alarm) return false;
        String telegram_ID=V.telegram_ID;
        if (TelegramUtils.check_legal_telegram_ID(telegram_ID)!=0) return false;
        String sub_folder=get_sub_folder_for_camera(mcontext,serial);
        String message=TelegramUtils.Generate_alarm_message(mcontext, what_reason, upload_path, sub_folder, username, duration_sec);
        Runnable runn_after_send = new Runnable()
        {
            @Override
            public void run()
            {
                String ok_message=MU.s(mcontext,R.string.ok_telegram_id);
                postmes(V.mes_common_info, ok_draw_frame, camindex,0, 0, serial, ok_message,   0,null);
            }
        };
        MyRequest.my_test_request=new MyRequest(telegram_ID, message, MyRequest.OPER_SEND_TO_TELEGRAM, mHandler, runn_after_send);
        return true;
    }

    /**
     * Requests a photo when scheduling is enabled, then schedules the next run.
     */
    final Runnable record_photo_by_schedule = new Runnable() {
        @Override
        public void run()
        {
            if (V.enable_schedule) zapros_make_photo=true;
            zapros_make_photo_done=false;
            post_record_photo_by_schedule(0);
        }
    };

    /**
     * aDelay 1 runs the schedule at once, which then reposts it with the interval: 60 seconds
     * gives 60000 ms between runs. Nothing happens while scheduling is disabled.
     */
    private void post_record_photo_by_schedule(int aDelay)
    {
        if (V.enable_schedule)
        {
            if (aDelay==1)
            {
                record_photo_by_schedule.run();
            }
            else
            {
                int rem=V.interval_by_scedule_sec*1000;
                mHandler.postDelayed(record_photo_by_schedule, rem);
            }

        }
    }

    AudioTrackPlayer audioTrackPlayer=null;
    boolean AudioTrackPlayer_is_stop=false;

    final Runnable callback_after_detector_runn=new Runnable() {
        @Override
        public void run() {
            callback_after_detector();
        }
    };
    /**
     * Posts on every change and on every callback while motion stays 1: 0 to 1 posts, 1 to 1
     * posts, 1 to 0 posts, 0 to 0 does not. Skipped when the page is not active.
     */
    private void callback_after_detector()
    {
        if (!check_ActivePage()) return;
        try
        {
            if (dtc_Obj != null)
            {
                boolean new_trigger=false;
                if (dtc_Obj.motion_detected == old_motion_detected)
                {
                    if (dtc_Obj.motion_detected==1) new_trigger=true;
                }
                else
                {
                    new_trigger=true;
                }

                old_motion_detected = dtc_Obj.motion_detected;


                boolean show_motion=V.show_motion;

                if (new_trigger)
                {
                    postmes(V.mes_motion_detected_changed,old_motion_detected,camindex,show_motion ? 1:0,0, "", "",0,this);
                }
            }
        }
        catch (Exception e) {}
    }


    int audio_data_size_lib=0;


    /**
     * For IP cameras it waits up to 30 polls of 100 ms, about 3 s, for the read loop to clear
     * running_ffmpeg, then forces the flags anyway.
     */
    public void free_ffmpeg()
    {
        if (running_ffmpeg)
        {
            signal_stop_ffmpeg = true;
            if (is_any_ip_cam())
            {
                int counter=0;
                while (running_ffmpeg)
                {
                    Utils.do_sleep(100);
                    counter++;
                    if (counter>=30) break;
                }
            }
        }
        running_ffmpeg=false;
        signal_stop_ffmpeg = true;
        signal_by_button=false;
    }


    private void remove_all_runnables()
    {
        mHandler.removeCallbacks(when_freeze_runn);
        mHandler.removeCallbacks(check_timer_runn);
        mHandler.removeCallbacks(record_photo_by_schedule);

    }

    /**
     * Pending runnables are removed first; the running_ffmpeg guard makes later calls release
     * nothing twice and adds the run time once.
     */
    private void free_codec()
    {
        remove_all_runnables();
        if (!running_ffmpeg) return ;
        save_camera_duration();

        try
        {
            if (is_any_ip_cam()) ClassNat.freecodec(camindex);
        }
        catch (Exception e) {}

        running_ffmpeg=false;

        stopBackgroundThreadIfNeed();

    }

    /**
     * Order matters: runnables go first, then the stream is stopped before the detector, encoder
     * and audio that the loop uses are freed.
     */
    public void stop_camera()
    {
        if (is_any_ip_cam())
        {
            make_ptz(null,-1);
        }

        try
        {

            remove_all_runnables();
            free_ffmpeg();

            free_camera_obj();
            free_android_cam();

        } catch (Exception e)
        {
        }
    }


    private void free_android_cam()
    {
        AndroidCamera.on_destroy();
    }

    private void free_camera_obj()
    {

        try
        {
            if (dtc_Obj!=null)
            {
                dtc_Obj.Free_detector();
                dtc_Obj=null;
            }

        }
        catch (Exception e) {}

        try
        {
            if (mainEncoder!=null)
            {

                mainEncoder.Free_encoder();
                mainEncoder=null;

            }
            audioTrackPlayer_stop();
        }
        catch (Exception e) {}
    }

    /**
     * The player is dropped after stopping, so the next audio packet builds a new one.
     */
    private void audioTrackPlayer_stop()
    {

        try
        {
            if (audioTrackPlayer!=null) audioTrackPlayer.stop();
        }
        catch (Exception e) {}

        audioTrackPlayer=null;
    }

    /**
     * Moves away from the starting profile: up when it was 0, down otherwise. With uri_index 2 the
     * tries are 1, 0, then -1 ends them; with uri_index 0 and 3 profiles the tries are 1, 2, then
     * 3 ends them.
     */
    private boolean on_Cannot_open_cam()
    {
        if ((uri_index==-1)||(uri_mediaProfiles==null)) return false;
        int size=uri_mediaProfiles.size();
        // step to the next media profile away from the initial one
        if (uri_index==0) cur_uri_index++;
        else cur_uri_index--;
        return (cur_uri_index>=0)&&(cur_uri_index<size);
    }

    /**
     * Posts progress on every third index: index 3 of 12 profiles gives 25 percent; a result of 0
     * is raised to 1.
     */
    private void post_cur_uri_index()
    {
        try
        {
            int size=uri_mediaProfiles.size();
            if ((cur_uri_index%3==0)&&(cur_uri_index>0))
            {
                int percent=cur_uri_index*100/size;
                if (percent==0) percent=1;
                postmes(V.mess_connect_monitor, real_or_test_connection, percent, 100, 0, serial, "", 0, null);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Lifting a finger clears the gesture, one moving finger pans and two moving fingers feed both
     * points to the pinch; every event is consumed, including a null one.
     */
    public boolean on_Touch(View view, MotionEvent event)
    {
        if (event==null) return true;
        try
        {
            int action=event.getActionMasked();
            event.getActionIndex();
            int pointerCount=event.getPointerCount();
            switch (action)
            {
                case MotionEvent.ACTION_UP:
                    multitouch.clear();
                    multitouch.clear();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (pointerCount==1)
                    {
                        multitouch.set_new_coord((int)event.getX(0), (int)event.getY(0), -1, -1);
                        return true;
                    }
                    if (pointerCount==2)
                    {
                        multitouch.set_new_coord((int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    multitouch.clear();
                    return true;
                default:
                    break;
            }
        }
        catch (Exception e) {err =0;}
        return true;
    }


    public void change_android_camera() {
        androidCamera.start_camera(null,V.cur_index_camera);
    }


    boolean zapros_change_logarithm_look_up_table=false;
    /**
     * Rebuilt from V.my_louder_seek_position_logar on USB frames while the request flag set by
     * change_my_louder_seek_position_logar stays true.
     */
    byte[] logarithm_look_up_table=new byte[255];

    public void change_my_louder_seek_position_logar(boolean new_zapros)
    {
        zapros_change_logarithm_look_up_table=new_zapros;
    }

    final Runnable check_timer_runn=new Runnable() {
        @Override
        public void run() {
            check_timerIfNeed();
        }
    };


    final Runnable break_read_cam_proc = new Runnable() {
        @Override
        public void run() {
        }
    };


    /**
     * Records the serial in the saved list and loads its cloud; for detection-only calls it stops
     * there. Otherwise it creates the detector, the encoder (starting the photo schedule at that
     * point) and the uploader, keeping any that already exist.
     */
    private void do_on_start_camera(boolean aOnly_detect_devices)
    {
        SettingsActivity.Read_Write_stroka_all_serials(this.serial,-1);
        SettingsActivity.Read_Write_stroka_all_serials(null,1);

        get_my_cloud_from_list();

        if (aOnly_detect_devices) return ;

        int dtc_width=cur_width_frame;
        int dtc_height=cur_height_frame;

        if (dtc_Obj==null)
        {
            dtc_Obj=new DtcClass(mcontext, dtc_width,dtc_height,dtc_fps,V.detector_smartness,callback_after_detector_runn);
        }

        if (mainEncoder==null)
        {
            mainEncoder = new EncoderClass(mcontext,null,this);
            post_record_photo_by_schedule(1);
        }

        if (bigSardine==null)
        {
            bigSardine=new BigSardine(mcontext,this);
        }

    }

    public void get_my_cloud_from_list ()
    {
        synchronized (mSync_cloud)
        {
            try
            {
                myCloud=MyCloud.get_cloud_from_list(serial, true);
            } catch (Exception e) {}
        }
    }

    /**
     * Posts the setup to mHandler, announces the start and records the start time used by the
     * duration and limit checks.
     */
    private void on_start_camera()
    {
        Runnable my_runn = new Runnable()
        {
            @Override
            public void run()
            {
                do_on_start_camera(false);
            }
        };
        mHandler.post(my_runn);
        postmes(V.mes_start_camera, camindex, 0,0,0,"","",0,this);
        tick_start_camera=System.currentTimeMillis();
    }


    /**
     * Runs while a stream is active unless V.STABIL is at least 1. For cameras above index 0 the
     * limit shrinks with the index: with a limit of 1000 and 4 enabled cameras, camera 2 alarms
     * past 500 s. Camera 0 and USB cameras alarm when the saved total plus this session exceeds
     * their own limit. An alarm counts only after the session outlasts
     * V.MIN_CAMERA_WORKING_FR_sec; it posts STATUS_CHECK_LEGAL once and ends the checks, otherwise
     * the check repeats every interval.
     */
    private void check_timerIfNeed()
    {
        if (!running_ffmpeg) return ;
        if (V.STABIL>=1) return ;
        long cur_ms=System.currentTimeMillis();
        int my_camera_duration=V.camera_0_duration_sec;
        int delta_sec=0;
        if (tick_start_camera>0) delta_sec=MU.delta_sec(cur_ms,tick_start_camera);

        alarm =(my_camera_duration>V.ALARM_PASSED_SECONDS_FR-camindex*V.ALARM_PASSED_SECONDS_FR/V.NUM_CAM_ENABLED_FR)&&(camindex>0);
        boolean yes_exit=(delta_sec>V.MIN_CAMERA_WORKING_FR_sec)&&(tick_start_camera>0);

        long ALARM_SEC_0_CAM=V.ALARM_PASSED_SECONDS_0_CAMERA_FR;
        if (it_usb_cam) ALARM_SEC_0_CAM=V.ALARM_PASSED_SECONDS_0_USB_CAMERA_FR;
        if ((camindex==0)||it_usb_cam)
        {
            alarm=(V.camera_0_duration_sec+delta_sec>ALARM_SEC_0_CAM);
            if (alarm) err=0;
        }
        if ((alarm)&&(yes_exit)) alarm=true; else alarm=false;
        if ((alarm)&&(!show_warn_0_camera))
        {
            show_warn_0_camera = true;
            ok_draw_frame=STATUS_CHECK_LEGAL;
            postmes(V.mess_change_cam_status, ok_draw_frame, camindex,0, 0, serial, "",   0,null);
            err=0;
            postmes(V.mess_change_menu_status, audio_stream, camindex,ok_draw_frame, 0, "",   "", 100,null);
        } else mHandler.postDelayed(check_timer_runn,V.Interval_check_Timer_for_Fr_ms);

    }

    private boolean is_portrait()
    {
        return !V.landscape;
    }

    private boolean setup_usb_camera()
    {
        return true;
    }

    public String setSharpnessMax()
    {
        return "";
    }


    public static String get_sub_folder_for_camera(Context context, String caddress)
    {
        if (caddress==null) return "";
        boolean it_non_onvif_cam=false;
        boolean it_usb_cam=false;
        String res="";
        it_non_onvif_cam=MU.Check_non_onvif_cam(caddress);
        it_usb_cam=MU.Check_usb_cam(caddress);
        boolean it_android_camera=MU.Check_android_camera(caddress);
        if (it_android_camera) return caddress;
        if ((it_non_onvif_cam)||(it_usb_cam))
        {
            if (!it_usb_cam)
            {
                caddress=MU.extract_ip_addr_only(context,caddress, caddress,false);

            }
            if (caddress!=null)
            {
                caddress=caddress.replaceAll(" ","");
                caddress=caddress.replaceAll("rtsp://","");
                caddress=caddress.replaceAll("\\.","-");
                caddress=caddress.replaceAll("/","-");
                caddress=caddress.replaceAll("\\/","-");
                caddress=caddress.replaceAll("\\:","-");
                caddress=caddress.replaceAll("=","-");
                caddress=caddress.replaceAll("\\=","-");
                caddress=caddress.replaceAll("&","-");
                caddress=caddress.replaceAll("\\&","-");
            }
        }
        if (!it_usb_cam) res+= MU.s(context,R.string.IP_camera)+"-";
        res+=caddress;
        return res;
    }
    int framesize=0;


    /**
     * Reads the view's current size, builds a Surface on its texture and picks the target
     * rectangle: centred with the frame's proportions in portrait, the whole surface in landscape.
     * Returns null when the view or its texture is missing, so the caller retries on a later
     * frame.
     */
    private Surface get_TextureView_sizes(int mindex)
    {
        SurfaceTexture surface_texture;
        PlaceholderFragment.My_camera_texture my_cam_texture_lc;
        my_cam_texture_lc=PlaceholderFragment.my_cam_texture.get(mindex);
        TextureView my_texture_view=my_cam_texture_lc.texture_view;
        if (my_texture_view==null)
        {
            err =0;
            return null;
        }
        my_cam_texture_lc.surf_height=my_texture_view.getHeight();
        my_cam_texture_lc.surf_width =my_texture_view.getWidth();
        surfWidth=my_cam_texture_lc.surf_width;
        surfHeight=my_cam_texture_lc.surf_height;

        is_landscape = surfWidth > surfHeight;

        surface_texture=my_cam_texture_lc.surfaceTexture;
        if (surface_texture!=null)
        {
            MU.set_visi(my_texture_view,true);
            surface = new Surface(surface_texture);

            if (!is_landscape)
            {
                rect_in_surface = Utils.centering_rect_in_surface(cur_width_frame, cur_height_frame, surfWidth, surfHeight,true);
            }
            else
            {
                rect_in_surface=new Rect(0,0,surfWidth,surfHeight);
            }
            multitouch.set_all_rect(camindex,rect_in_surface);
        }
        else
        {
            err=0;
        }
        return surface;
    }


    /**
     * The pulse animation starts after 1000 ms through mHandler.
     */
    private void start_animate_ptz(ImageView im)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                do_start_animate_ptz(im);
            }
        };
        mHandler.postDelayed(r,1000);
    }

    private void do_start_animate_ptz(ImageView im)
    {
        animate_pulse_ptz = new AnimateClass(MainActivity.me,R.anim.animate_pulse1000,null,-1);
        if (im!=null) animate_pulse_ptz.make_anim_ifNeed(im);

    }


    /**
     * Uses cur_uri_index as the PTZ token index, the same index as the stream profile in use.
     */
    Runnable stop_ptz_runn = new Runnable()
    {
        @Override
        public void run()
        {
            int token_index = cur_uri_index;
            MyPTZ.Stop_ptz(null,onvif_device,token_index);
            Show("stop_ptz_runn!!!!");
        }
    };

    private void stop_ptz_animationIfCan()
    {
        try
        {
            if (animate_pulse_ptz!=null)
            {
                animate_pulse_ptz.abort();
                animate_pulse_ptz=null;
            }
        }
        catch (Exception e) {}
    }




    /**
     * True only when the ONVIF device lists at least one PTZ token; a missing list counts as none.
     */
    public boolean check_onvif_camera_has_ptz()
    {
        if (onvif_device==null) return false;
        int token_count=0;
        try {
            token_count=onvif_device.ptz_tokens.size();
        } catch (Exception e) {}

        return token_count>0;
    }

    /**
     * On success the animations of every IP camera are stopped before this one's starts, so only
     * one pulses; on failure only this camera's animation stops.
     */
    public void make_ptz(ImageView im, int mdirection)
    {
        if (!check_onvif_camera_has_ptz()) return ;
        int token_index =cur_uri_index;
        int result = MyPTZ.do_ptz(onvif_device, token_index, mdirection);
        if (result>=0)
        {
            stop_ptz_in_all_cams();
            start_animate_ptz(im);
        }
        else
        {
            stop_ptz_animationIfCan();
        }
    }

    private void stop_ptz_in_all_cams()
    {
        try
        {
            List <NewCamera> ccs = AClass.me.all_cams_list;
            for (NewCamera c : ccs)
            {
                if (c==null) continue;
                if (c.is_any_ip_cam()) c.stop_ptz_animationIfCan();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Passes the current detector smartness to an existing detector; without one nothing changes.
     */
    public void setup_DTC_params()
    {
        if (dtc_Obj!=null)
        {
            dtc_Obj.setup_DTC_params(V.detector_smartness);
        }
    }


}
