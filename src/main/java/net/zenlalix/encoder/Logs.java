/*
 * Keeps two running counters in one static instance, each tied to a file in sd_folder. save and
 * save2 add to them; when a total passes MAX_cur_val it is written to its file as two longs and
 * restarts at zero. destroy_IfCan writes both and drops the instance, and while no instance exists
 * save and save2 do nothing.
 */
package net.zenlalix.encoder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Logs
{
    public static Logs me=null;
    boolean busy=false, busy2=false;
    static String sd_folder , file_name, file_name2;
    /**
     * Both counters and the threshold are static and shared by whatever instance is current.
     */
    static long cur_val=0, MAX_cur_val=3998000, cur_val2;
    //
    public static void create_IfCan(String sd_folder_, String file_part, String file_part_end)
    {
        if(me == null)
        {
            Logs ll = new Logs();
            sd_folder=sd_folder_;
            file_name=file_part+file_part_end;
            file_name2=file_part+"2"+file_part_end;
            ll.on_create();
            ll.on_create2();
        }
    }
    public Logs()
    {
        me=this;
    }

    private void on_create()
    {
        try
        {
            File fff  = new File(sd_folder , file_name);
            if(fff.exists())
            {
                cur_val = fff.length();
                fff.delete();
            }
            else
            {
                cur_val = 0;
                fff.createNewFile();
            }
        }
        catch (Exception e) {}
    }
    private void on_create2()
    {
        try
        {
            File fff  = new File(sd_folder , file_name2);
            if(fff.exists())
            {
                cur_val2 = fff.length();
                fff.delete();
            }
            else
            {
                cur_val2 = 0;
                fff.createNewFile();
            }
        }
        catch (Exception e) {}
    }

    //увеличить конечное значение на количество
    public static void save(int count_)
    {
        if(me == null)
            return;

        me.do_save( count_);
    }
    public static void save2(int count_)
    {
        if(me == null)
            return;

        me.do_save2( count_);
    }
    /**
     * A call that finds busy set returns without counting. Negative totals clamp to 0. Example:
     * 3997990 plus 20 is 3998010, above 3998000, so the total is written and the count returns to
     * 0.
     */
    private void do_save(int count_)
    {
        if(busy)
            return;

        try
        {
            busy=true;
            cur_val += count_;
            if(cur_val<0)
                cur_val=0;
            if(cur_val>MAX_cur_val)
            {
                save_to_file();
                cur_val=0;
            }
        }
        catch (Exception e)   {}
        busy=false;
    }
    private void do_save2(int count_)
    {
        if(busy2)
            return;

        try
        {
            busy2=true;
            cur_val2 += count_;
            if(cur_val2<0)
                cur_val2=0;
            if(cur_val2>MAX_cur_val)
            {
                save_to_file2();
                cur_val2=0;
            }
        }
        catch (Exception e)   {}
        busy2=false;
    }
    private void close_streams(FileOutputStream fos, DataOutputStream dos)
    {
        if(dos!=null)
        {
            try { dos.flush(); dos.close(); } catch (Exception e)   {}
        }
        if(fos!=null)
        {
            try { fos.close(); } catch (Exception e)   {}
        }
    }
    /**
     * Overwrites the file with two longs, the count and count*2+1; save_to_file2 uses count*3+2
     * instead.
     */
    private void save_to_file()
    {
        FileOutputStream fos=null;
        DataOutputStream dos=null;
        try
        {
            File fff  = new File(sd_folder , file_name);
            fos=new FileOutputStream(fff);
            dos = new DataOutputStream(fos);
            dos.writeLong(cur_val);
            dos.writeLong(cur_val*2+1);
        }
        catch (Exception e)   {  close_streams(fos,dos );  return;}
        close_streams(fos,dos );
    }
    private void save_to_file2()
    {
        FileOutputStream fos=null;
        DataOutputStream dos=null;
        try
        {
            File fff  = new File(sd_folder , file_name2);
            fos=new FileOutputStream(fff);
            dos = new DataOutputStream(fos);
            dos.writeLong(cur_val2);
            dos.writeLong(cur_val2*3+2);
        }
        catch (Exception e)   {  close_streams(fos,dos );  return;}
        close_streams(fos,dos );
    }
    /**
     * Writes both counts and clears me, so create_IfCan can build a new instance.
     */
    public static void destroy_IfCan()
    {
        if(me != null)
        {
            me.save_to_file();
            me.save_to_file2();
            me=null;
        }
    }
}
