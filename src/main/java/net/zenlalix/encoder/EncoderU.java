/*
 * Copies a finished file on a new thread into the camera's folder in the SD-card document tree,
 * and builds the date-and-time strings used in file names. copy_to_sd_card saves its arguments in
 * fields, opens the source and starts the thread. That thread runs the caller's reset runnable,
 * copies through the ContentResolver, closes the source and reports to the owning EncoderClass's
 * camera.
 */
package net.zenlalix.encoder;

import am.am.archive.Externalstorage;

import android.content.ContentResolver;
import android.content.Context;
import android.text.format.Time;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import za.za.core.MU;
import za.za.core.V;

public class EncoderU
{
    static int err=0;
    static String s_err="";
    /**
     * Written by copy_to_sd_card and read later on the copy thread, so a new call on the same
     * instance before then replaces them.
     */
    Runnable reset_runn;
    String src_path;
    int it_exit=0, what_reason=0, leng_film_sec;
    String ext="", file_name_really;
    String sub_folder_for_camera;
    Context mcontext;
    public EncoderU(Context context, EncoderClass encoderClass)
    {
        this.mcontext=context;
        this.encoderClass=encoderClass;
    }
    EncoderClass encoderClass;
    /**
     * The source is opened on the caller's thread, so a missing file throws here, is swallowed,
     * and no thread starts.
     */
    public void copy_to_sd_card(String sub_folder_for_camera, final String src_path, final String file_werse, final String file_name_werse, Runnable reset_runn, int it_exit, int what_reason, int leng_film_sec,  String ext)
    {
        this.sub_folder_for_camera=sub_folder_for_camera;
        this.file_name_really=file_name_werse;
        this.src_path=src_path;
        this.reset_runn=reset_runn;
        this.it_exit=it_exit;
        this.what_reason=what_reason;
        this.leng_film_sec=leng_film_sec;
        this.ext=ext;


        try
        {

            final FileInputStream in_stream = new FileInputStream(src_path);
            //копирование выполняется в отдельном потоке
            Thread send_file=new Thread()
            {
                public void run()
                {
                    exec_copy_to_sd_card(src_path, in_stream, file_name_werse);
                }
            };
            send_file.start();
        }
        catch(Exception e)
        {
            err=0;
        }


    }

    /**
     * on_film_created gets the temporary path and true whatever the copy returned; any exception,
     * including one from reset_runn, skips it.
     */
    private void exec_copy_to_sd_card(String src_path, FileInputStream in_stream, String file_name_werse){

        try
        {
        if(reset_runn != null)
            reset_runn.run();


        do_copy_to_sd_card(in_stream,file_name_werse);
        // A copy that never started leaves the source open; closing it twice does no harm.
        in_stream.close();

            if(encoderClass.camera != null)
            {
                encoderClass.camera.on_film_created(src_path, true, it_exit, what_reason, leng_film_sec, ext);
            }
        } catch (Exception e)
        {

        }

    }

    /**
     * Finds or creates the camera subfolder under Externalstorage.sd_card_uri and creates the file
     * as image/jpeg for JPEG_EXT or video/mp4 otherwise. It then opens the file through the
     * ContentResolver and lets MU.copy_stream move the bytes. Returns false when the folder, file
     * or stream is not obtained.
     */
    private boolean do_copy_to_sd_card(FileInputStream in_stream, String file_name_werse)
    {
        OutputStream os = null;
        ContentResolver resolver;

        resolver=mcontext.getContentResolver();
        try
        {
            DocumentFile tree = DocumentFile.fromTreeUri(mcontext, Externalstorage.sd_card_uri  );
            String base_folder_name = sub_folder_for_camera;

            DocumentFile dir =  tree.findFile(base_folder_name);
            if(dir == null )
            {        //папка с именем base_folder_name не найдена создам ее
                dir = tree.createDirectory(base_folder_name );
            }
            else
            {
                err=0;
            }
            if(dir == null)
            {
                return false;
            }

            DocumentFile doc_=null;
            if(ext.equalsIgnoreCase(V.JPEG_EXT))
                doc_ = dir.createFile("image/jpeg", file_name_werse);
            else
                doc_ = dir.createFile("video/mp4", file_name_werse);
            if(doc_ == null)
            {
                err=0;
                return false;
            }
            os = resolver.openOutputStream(doc_.getUri());

        }
        catch (Exception e)
        {
            // os stays null, so the check below returns false.
            s_err=e.toString();
        }

        if (os == null || in_stream == null  )
        {
            err=0;
            return false;
        }

        boolean virt_copy = false;
        try
        {
            virt_copy = MU.copy_stream(in_stream, os);
        } catch (Exception e)
        {
            err=0;
        }

        return virt_copy;
    }

    /**
     * File.length gives 0 for a missing file; a null path throws, is caught, and also gives 0.
     */
    public long get_size_of_file(String filepass)
    {
        long ret=0;
        try
        {
            File file=  new File (filepass);
            ret = file.length();
        }
        catch (Exception e)
        {

        }
        return ret;


    }


    /**
     * Pads to two digits and appends the suffix: 5 with "h " gives "05h ", and 12 gives "12h ".
     */
    private String  get_symbols(int val, String next_symbol)
    {

        String ret = ""+val;
        try
        {
            ret = String.valueOf(val) ;
            if (ret.length() < 2)
            {
                ret="0"+ret;
            }

        }
        catch (Exception e)   {   }
        if(MU.S_empty(next_symbol) == false)
            ret += next_symbol;

        return ret;
    }


    /**
     * If formatting throws, only next_symbol is returned.
     */
    private String  get_calendar_date(String next_symbol)
    {
        String ret = "";
        try
        {
            Calendar now = Calendar.getInstance();
            SimpleDateFormat SMFormat;
            SMFormat = new SimpleDateFormat(V.My_DateFormat);


            long millis = now.getTimeInMillis();
            now.setTimeInMillis(millis);
            if(millis >= 0)
                ret = SMFormat.format(now.getTime() );
        }
        catch (Exception e) { }
        if(MU.S_empty(next_symbol) == false)
            ret += next_symbol;
        return ret;
    }
    /**
     * Builds the date in V.My_DateFormat, then V.propusk_beetw_date_time, then a time such as "09h
     * 05m 07s"; the millisecond string is returned only if building that throws.
     */
    public String get_stroka_of_datetime()
    {
        long time=System.currentTimeMillis()+1;
        String stroka_of_datetime=""+time;

        try
        {
            String str_date=get_calendar_date(V.propusk_beetw_date_time+ convert_time_to_stroka( ));

            stroka_of_datetime = str_date;
        }
        catch (Exception e)
        {
        }

        return stroka_of_datetime;
    }


    /**
     * Reads the local clock through android.text.format.Time; 9:05:07 gives "09h 05m 07s".
     */
    public String     convert_time_to_stroka()
    {
        Time time = new Time();
        try
        {
            time.setToNow();
        }
        catch (Exception e) { }
        String ret="";
        ret+=    get_symbols(time.hour,"h ");
        ret+=    get_symbols(time.minute,"m ");
        ret+= get_symbols(time.second,"s");
        return ret;
    }
}
