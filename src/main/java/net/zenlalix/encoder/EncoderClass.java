/*
 * Records camera frames, and audio when enabled, into a temporary MP4 and saves still JPEGs, each
 * under a per-camera folder. MP4_start_recording picks the folder and builds the muxer and
 * encoders, but recording only becomes live when the video encoder listener's onPrepared starts
 * the muxer. frame_encode and direct_encode_audio feed data meanwhile. MP4_stop_recording_IfCan
 * stops the muxer under the lock frame_encode holds, then process_stop_recording keeps or deletes
 * the file and either renames it or hands it to EncoderU for the SD-card copy. MP4_reset returns
 * the instance to idle after every outcome.
 */
package net.zenlalix.encoder;

import am.am.archive.Externalstorage;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;

import net.peltanex.usby2.R;

import za.za.core.MU;
import za.za.core.MainActivity;
import za.za.core.NewCamera;
import za.za.core.SpaceCleanerClass;
import za.za.core.V;

public class EncoderClass
{
    /**
     * Points at the most recently constructed instance.
     */
    static EncoderClass me;

    static int err=0; //флаг - ошибка
    static String s_err; //хранение строки с ошибкой
    /**
     * Static, so it is shared by all instances and zeroed by each constructor; onPrepared adds one
     * per recording that actually starts.
     */
    static int cn_records=0; //счётчик записей

    //минимальная длительность файла в секундах, более короткие удаляются
    final int MIN_AVAIL_FILE_LONG_sec=3;


    //запись звука с микрофона
    AudioRecodClass audio_recorder=null;

    //аудио кодер
    Media_AudioEncoder  mediaAudioEncoder=null;
    //видео кодер
    Media_VideoBuf_Encoder videoBufferEncoder=null;
    //мультиплексор MP4
    MuxerWrapper sMuxer=null;

    boolean enable_audio_record;// - активирована запись аудио
    int what_reason;

    /**
     * Set only in onPrepared; while it is false, a stop call just resets.
     */
    public boolean   MP4_writing_now=false;
    /**
     * Set when stopping begins and cleared by MP4_reset; meanwhile frame_encode drops frames and
     * another stop call is ignored.
     */
    public boolean   stop_started=false;
    int SAMPLE_RATE, CHANNEL_IN_MONO, SAMPLES_PER_FRAME; //параметры аудио файла
    boolean use_gadget_microphone;

    Context mcontext;


    NewCamera camera;

    /**
     * Stores the audio settings that MP4_start_recording will use, so call this first, and turns
     * audio on. A recorder thread is started only with the gadget microphone; if it fails to
     * start, audio is turned off and the recorder dropped.
     */
    public void create_audio_recorder(               int SAMPLE_RATE, int CHANNEL_IN_MONO, int SAMPLES_PER_FRAME, boolean use_gadget_microphone)
    {
        this.SAMPLE_RATE=SAMPLE_RATE;
        this.SAMPLES_PER_FRAME=SAMPLES_PER_FRAME;
        this.CHANNEL_IN_MONO=CHANNEL_IN_MONO;
        this.use_gadget_microphone=use_gadget_microphone;

        enable_audio_record=true;

        if(use_gadget_microphone)
        {
            audio_recorder=new AudioRecodClass(SAMPLE_RATE, CHANNEL_IN_MONO, SAMPLES_PER_FRAME);

            enable_audio_record=audio_recorder.thread_start();

            if(enable_audio_record==false)
            {
                audio_recorder=null;
                err=0;
            }
        }
    }
    /**
     * Only clears the flag, so the next recording gets no audio encoder; the recorder thread
     * itself is stopped by Free_encoder.
     */
    public void free_audio_recorder()
    {
        enable_audio_record=false ;
    }

    /// 1. Внешний накопитель V.disk_space_allocation_index
    /// 2. Внутренние накопители
    /// 3 в sd_folder класть папку камеры
    String sd_folder_really ;
    String what_sd_folder;
    /**
     * Refreshes externalstorage_folder_exists, which the later stop, JPEG and message code reads,
     * so it runs at the start of each recording and each JPEG. With external storage the file
     * always starts in the index 0 archive folder and is copied out later; otherwise
     * V.disk_space_allocation_index picks the folder.
     */
    private void set_folder( )
    {
        what_sd_folder=null;

        externalstorage_folder_exists = Externalstorage.check_externalstorage(mcontext );
        if(externalstorage_folder_exists==1 )
        {
            //сначала всегда класть во временную папку
            what_sd_folder=MU.choose_folder_for_archive(0);
        }
        else
        {
            what_sd_folder= MU.choose_folder_for_archive(V.disk_space_allocation_index);

        }

        String test=what_sd_folder+sub_folder_for_camera+V.FILE_SEPAR;

        //если нет папки для записи , создать !

        File folder = new File(test);
        if( !folder.exists() )
        {
            //если нет папки создать её
            folder.mkdirs();
        }
        // Ends with the separator, so callers append a bare file name.
        sd_folder_really = test;
    }

    String sub_folder_for_camera;
    /**
     * Must run on a thread with a Looper, since the mHandler initializer calls new Handler() with
     * no argument. When a camera is given, its serial-based subfolder replaces the
     * sub_folder_for_camera argument. The codec probe runs only while what_my_video_codec is -1.
     */
    public EncoderClass(Context mcontext, String sub_folder_for_camera,  NewCamera camera)
    {


        me=this;

        //у каждой камеры должны быть свои папки
        this.mcontext=mcontext;
        this.camera=camera;

        //sub_folder_for_camera
        if(camera != null)
        {
            cam_index=camera.camindex;
            sub_folder_for_camera = NewCamera.get_sub_folder_for_camera(mcontext, camera.serial  );
        }
        this.sub_folder_for_camera=sub_folder_for_camera;

        startBackgroundThread();


        //инициировать аудио запись
        enable_audio_record=false;
        cn_records=0;

        encoderUtils = new  EncoderU(mcontext, this);

        if(Media_VideoBuf_Encoder.what_my_video_codec==-1)
        {

            Media_VideoBuf_Encoder.check_what_my_video_codec();
        }
    }



    EncoderU encoderUtils ;

    String stroka_of_datetime, mp4_really;
    /**
     * 1 when the last set_folder found external storage; finished files are then copied to the SD
     * card instead of renamed.
     */
    int externalstorage_folder_exists=0;
    long MP4_start_write_ms;
    /**
     * Returns the start time in milliseconds, which also names the .tmp file, or -1 when the muxer
     * could not be built. If any step throws, MP4_reset(0) nulls sMuxer, so the check below resets
     * again and the method returns -1.
     */
    public long MP4_start_recording(int v_width, int v_height, Runnable callback_when_start_recording_runn, int what_reason)
    {
        long start_write_ms=0;
        this.what_reason=what_reason;

        //1. открыть файл для сохранения
        set_folder(  );

        this.callback_when_start_recording_runn=callback_when_start_recording_runn;

        //2.инициировать запись MP4
        MP4_start_write_ms=System.currentTimeMillis();
        String mp4=sd_folder_really+MP4_start_write_ms+".tmp";
        mp4_tmp = mp4;
        stroka_of_datetime = encoderUtils.get_stroka_of_datetime() ;



        try
        {
            sMuxer = new MuxerWrapper(mp4, mcontext);

            videoBufferEncoder = new  Media_VideoBuf_Encoder(v_width, v_height , sMuxer, mMediaEncoderListener);

            if(enable_audio_record)
            {
                mediaAudioEncoder =  new Media_AudioEncoder(SAMPLE_RATE,CHANNEL_IN_MONO, SAMPLES_PER_FRAME, sMuxer, mMediaEncoderListener_audio);
            }

            sMuxer.prepare();
            start_write_ms = MP4_start_write_ms ;
        }
        catch(Exception e)
        {
            err=0;
            MP4_reset(0);
        }

        if(sMuxer == null)
        {
            MP4_reset(1);
            start_write_ms = -1 ;
        }

        return  start_write_ms;
    }



    int cam_index;
    /**
     * Holding mSync_encode keeps a frame from being encoded while a stop is tearing the muxer
     * down. Frames are dropped when there is no encoder or a stop has begun, and encoder
     * exceptions are swallowed.
     */
    public void frame_encode( byte[] buf_for_next)
    {
        if(buf_for_next == null)
            return;
        try
        {
            synchronized (mSync_encode)
            {
                try
                {
                    if(videoBufferEncoder != null  )
                        if( stop_started==false)
                            videoBufferEncoder.my_encode(buf_for_next) ;
                }
                catch (Exception e)
                {

                }
            }
        }  catch (Exception e)   {}
    }
    /**
     * Pushes caller-supplied audio into the audio encoder, dropping it when audio was off at start
     * or no recording exists.
     */
    public void  direct_encode_audio(byte[] buf_for_next,  int count)
    {
        try {


            if(mediaAudioEncoder != null && buf_for_next!= null)
                mediaAudioEncoder.my_encode(count, buf_for_next) ;
        } catch (Exception e)   {
            err=0;
        }
    }

    /// остановить запись, затем переименовать финальный файл
    /// или скопировать его на SD-карту

    public void MP4_stop_recording_IfCan(int mode)
    {
        // onPrepared never ran, so there is nothing to stop; only the state is cleared.
        if( MP4_writing_now == false  )
        {
            MP4_reset(3);
            return ;
        }






        if(sMuxer != null && stop_started==false)
        {
            synchronized (mSync_encode)
            {
                try {
                    // Set first so that frame_encode, waiting on the same lock, skips encoding
                    // until MP4_reset clears it.
                    stop_started=true;
                    if(audio_recorder != null)
                        audio_recorder.stop_audioencoder() ;

                    sMuxer.stopRecording();
                    sMuxer.stop();







                    // Mode 1, which Free_encoder uses, waits 300 ms instead of 100 before the file
                    // is examined.
                    int ms_timeout=100;
                    if(mode==1)
                        ms_timeout=300;
                    MU.sleep(ms_timeout);//небольшой таймаут перед обработкой файла


                    this.process_stop_recording(mode);

                } catch (Exception e )
                {
                }
            }
        }
        else
        {

            // Resets only when no stop is under way, so a running stop is not cut short.
            if(stop_started==false)
                MP4_reset(4);
        }
    }

    /**
     * Duration is the wall time since start plus start_prepare%9 milliseconds, truncated to whole
     * seconds. For example, 4500 ms with a remainder of 0 gives 4 s and the file is kept, while
     * 2900 ms gives 2 s and the file is deleted, as is an empty or missing file. A kept file is
     * named from the stop-time date string, the separator, the seconds and MU's suffix.
     */
    private void process_stop_recording(int mode)
    {
        postmes(V.mes_media_encorder, 0, cn_records, externalstorage_folder_exists, cam_index, what_sd_folder, sub_folder_for_camera, 0);



        /// 1) определить стандартное имя файла и проверить что файл существует
        long start_prepare = MuxerWrapper.start_prepare;
        long seconds64 = System.currentTimeMillis()-MP4_start_write_ms + start_prepare%9;
        int seconds = (int) (seconds64/1000);
        String new_fullfilepath_reserved=encoderUtils.get_stroka_of_datetime()+V.propusk_beetw_time_and_duration+seconds+MU.get_substr_seconds_in_file(mcontext) + V.MP4_EXT;

        //пустой или слишком короткий файл удаляется
        boolean it_trash = true;
        // A null or missing path gives size 0, so the file counts as trash.
        long size =  encoderUtils.get_size_of_file(mp4_tmp);
        if(size>0)
        {
            if(seconds>=MIN_AVAIL_FILE_LONG_sec)
                it_trash=false;
        }
        if(it_trash)
        {

            MU.file_delete(mp4_tmp);

            MP4_reset(5);
            return;
        }

        mp4_really = sd_folder_really+ new_fullfilepath_reserved;

        // A kept film: the cleaner deletes the oldest ones when the disk runs short.
        if(cleaner == null) cleaner = new SpaceCleanerClass(mcontext);
        cleaner.check_space(what_sd_folder, sub_folder_for_camera, externalstorage_folder_exists, show_cleaner_runn);

      if(externalstorage_folder_exists == 1 )
      {

          // Runs on the copy thread before copying starts; the copy already holds its own path and
          // open stream, so clearing mp4_tmp there does not affect it.
          Runnable reset_runn=new Runnable()
                  {
                      @Override
                      public void run()
                      {
                          MP4_reset(6);
                      }
                  };

          encoderUtils.copy_to_sd_card(sub_folder_for_camera, mp4_tmp,  mp4_really, new_fullfilepath_reserved,  reset_runn,   mode,what_reason ,  seconds, V.MP4_EXT);
      } // if( externalstorage_folder_exists == 1 )
      else
      {

          /// 3а переименовать финальный файл
          {
              if(mp4_really.equalsIgnoreCase(mp4_tmp))
              {
                  //имя уже совпадает, переименовывать не нужно
              }
              else
              {
                  MU.file_rename(mp4_really, mp4_tmp);
              }
          }

          try
          {
              if(camera != null)
              {
                  // Reports the final path with false; the SD-copy path reports the temporary path
                  // with true.
                  camera.on_film_created(mp4_really, false, mode,what_reason , seconds  , V.MP4_EXT);
              }
          }
          catch (Exception e)
          {

          }


        MP4_reset(7);
      }
    }

    String mp4_tmp;
    SpaceCleanerClass cleaner=null;
    /**
     * Handed to the cleaner; it shows the disk-cleaner screen for this camera only after at least
     * one file was deleted and the main activity exists.
     */
    final Runnable show_cleaner_runn=new Runnable()
    {
        @Override
        public void run()
        {
            if(SpaceCleanerClass.cn_files_deleted>0 && MainActivity.me!=null) MainActivity.me.show_disk_cleaner(cam_index);
        }
    };
    /**
     * Drops the encoders and muxer without stopping them and clears the flags, so the next start
     * begins fresh; test is handed to test_post.
     */
    private void MP4_reset( int test   )
    {
        mp4_tmp = null;
        stop_started=false;
        MP4_writing_now=false;
        mediaAudioEncoder = null;
        videoBufferEncoder = null;
        sMuxer = null;

        test_post(test);

    }
    private void test_post(int n)
    {
    }

    /**
     * Does nothing without a camera and swallows its exceptions. Callers mark the event in mode: 0
     * at stop, 1 at recording start, 2 after a JPEG.
     */
    public void postmes( int what,
                         int mode, int param3, int cn,
                         int cam_index, String s_sd1,
                         String sub_folder_for_camera, int delay_for_send )
    {
      try
      {
          if (camera != null)
          {
              camera.postmes(what, mode, param3, cn, cam_index, s_sd1, sub_folder_for_camera, delay_for_send, null);
          }
      } catch (Exception e)   {}
    }

    /**
     * Returns false only when the first write fails; the later rename or SD copy is not awaited.
     * The SD path uses a fresh EncoderU, so its stored copy parameters stay apart from
     * encoderUtils, which a recording may be using.
     */
    public boolean save_jpeg (final byte[] ptr_out, int count)
    {
        set_folder( );

        //_________ 1. сохранить файл в настоящей его папке
        long reserved_jpeg = System.currentTimeMillis() ;

        String reserved_jpeg_full_path = sd_folder_really + reserved_jpeg + V.JPEG_EXT;

        boolean it_written=false;
        try
        {
            File jpeg_file = new File (reserved_jpeg_full_path);
            jpeg_file.createNewFile();
            FileOutputStream fo=new FileOutputStream(jpeg_file);
            // count larger than ptr_out.length throws here, and the method returns false; the
            // file is closed either way.
            try { fo.write(ptr_out, 0, count); } finally { fo.close(); }

            it_written=true;
        }
        catch (Exception e)
        {
        }


        if( !it_written  )
        {
            return false;
        }

        //__________ 2а. переименовать файл из временного имени в стандартное имя
        String datetime =encoderUtils.get_stroka_of_datetime();
        String name_file = datetime+"___1";
        name_file += MU.get_substr_seconds_in_file(mcontext);
        name_file += V.JPEG_EXT;
        String reserved_jpeg_really = sd_folder_really+ name_file;
        if (externalstorage_folder_exists == 1 )
        {
            Runnable reset_runn=new Runnable( )
            {
                @Override
                public void run()
                {

                }
            };

         EncoderU ext =   new EncoderU(mcontext, this);

             ext.copy_to_sd_card(sub_folder_for_camera, reserved_jpeg_full_path, reserved_jpeg_really, name_file, reset_runn,0,0,1, V.JPEG_EXT);

        }
        else
        {
            MU.file_rename( reserved_jpeg_really, reserved_jpeg_full_path);
            // Passes 1 where films pass their seconds.
            if (camera != null) camera.on_film_created(reserved_jpeg_really, false, 0, 0, 1, V.JPEG_EXT);
        }
        postmes(V.mes_media_encorder,   2, cn_records,externalstorage_folder_exists, cam_index, what_sd_folder, sub_folder_for_camera, 0);

        return true;
    }



    public static String get_sub_folder_for_camera(Context ccc)
    {
        return MU.s(ccc,R.string.android_camera);
    }

    /**
     * Stops any recording with mode 1, then the microphone thread, the background thread and the
     * cleaner.
     */
    public void Free_encoder() {

        MP4_stop_recording_IfCan(1);
        if (audio_recorder != null) {
            audio_recorder.thread_stop();
            audio_recorder = null;

        }


        stopBackgroundThread();
        if(cleaner != null) cleaner.do_free();
    }

    /**
     * quitSafely lets queued messages finish before join waits for the thread; nulling both fields
     * makes a repeat call return at once.
     */
    private void stopBackgroundThread()
    {
        if(mBackgroundThread==null)
            return;

        try
        {
            //дождаться завершения фонового потока
            mBackgroundThread.quitSafely();

            mBackgroundThread.join();
        }
        catch (Exception test_error)
        {
        }
        mBackgroundThread = null;

        mBackgroundHandler = null;
    }

    private final Object mSync = new Object();
    private final Object mSync_encode = new Object();

    HandlerThread mBackgroundThread=null;
    Handler mBackgroundHandler=null;

    final Handler mHandler=new Handler();


    private void startBackgroundThread()
    {
        try
        {
            mBackgroundThread = new HandlerThread("enc_Background" + System.currentTimeMillis());
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
            if(mBackgroundHandler == null)
            {
                err=0;
            }
        }
        catch (Exception test_error1)
        {
            err=0;
        }

    }
    Runnable  callback_when_start_recording_runn=null;
    final  Runnable waite_stop_runn=   new Runnable()
    {
        @Override
        public void run()
        {

        }
    };
    //колбек видеокодера: запуск записи после подготовки кодера
    private final Media_Encoder.MediaEncoderListener mMediaEncoderListener=new Media_Encoder.MediaEncoderListener()
    {
        // Until this runs, MP4_stop_recording_IfCan only resets. It starts the muxer, links the
        // microphone recorder to the audio encoder, marks recording live, runs the caller's start
        // callback, counts the recording and posts mode 1.
        @Override
        public void onPrepared(Media_Encoder encoder)
        {
            sMuxer.startRecording();
            if (enable_audio_record)
            {
                //связать запись звука с аудио кодером
                if(audio_recorder != null)
                    audio_recorder.assign_audioencoder(mediaAudioEncoder);
            }


            MP4_writing_now=true;
            stop_started=false;

            if(callback_when_start_recording_runn != null)
                callback_when_start_recording_runn.run();
            cn_records++;

            postmes(V.mes_media_encorder, 1, cn_records, externalstorage_folder_exists, cam_index, what_sd_folder, sub_folder_for_camera, 0);
        }
        @Override
        public void onStopped(Media_Encoder encoder)
        {
        }
    };
    private final Media_Encoder.MediaEncoderListener mMediaEncoderListener_audio=new Media_Encoder.MediaEncoderListener()
    {
        @Override
        public void onPrepared(Media_Encoder encoder)
        {
        }
        @Override
        public void onStopped(Media_Encoder encoder)
        {
        }
    };

    /**
     * A missing subfolder or file in the SD-card document tree makes this return quietly.
     */
    private void delete_document_file(String file_name)
    {
        try
        {
            DocumentFile tree = DocumentFile.fromTreeUri(mcontext, Externalstorage.sd_card_uri );
            String base_folder_name=sub_folder_for_camera;

            DocumentFile dir =tree.findFile(base_folder_name);
            if(dir == null)
            {
                return;
            }
            DocumentFile doc_ = dir.findFile(file_name);
            if(doc_ == null)
            {
                return;
            }
            doc_.delete();
            err=0;
        }
        catch (Exception e)
        {

        }
    }




}
