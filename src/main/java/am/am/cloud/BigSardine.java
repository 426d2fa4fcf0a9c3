/*
 * Manages uploads of one camera's recordings to a WebDAV folder through the Sardine client. The
 * constructor looks up the camera's stored account and, when a username and password are present,
 * makes sure the remote folder exists and then lists it on a background thread, posting the file
 * count and total size back through the camera. upload_file goes through the same folder check
 * before putting the file. If the file is not found afterward, files in the folder are deleted
 * until enough room is freed, and the upload is retried once. Instance fields such as s_err,
 * code_err, show_message and the folder flag carry state between these steps.
 */
package am.am.cloud;

import android.content.Context;
import android.os.Handler;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import za.za.core.MU;
import za.za.core.NewCamera;
import za.za.core.Utils;
import za.za.core.V;

/**
 * Holds one camera's WebDAV session. Files go to webdav_server/Android-<sub folder>/, and results
 * are posted back through the camera as V.mes_cloud.
 */
public class BigSardine {

    long cur_file_size=0;
    int cam_index;
    final Handler mHandler = new Handler();
    Context mcontext;
    NewCamera camera;

    /**
     * Values for show_message, which is passed to the camera with the first message after
     * create_obj. get_error_code resets show_message to 0 after every call.
     */
    public static int NEED_SHOW_TOAST=1;
    public static int NEED_SHOW_DIALOG=2;


    /**
     * Codes sent as the code argument of V.mes_cloud. The first two come from matching exception
     * text in get_error_code, and the third marks a successful listing.
     */
    public static int ERROR_NOLEGAL_ACCOUNT=1;
    public static int ERROR_NO_INTERNET=2;
    public static int NO_ERROR_GET_LIST=3;

    /**
     * MULTI_COEFF scales the listed byte total so it can be posted as an int in hundredths of a
     * megabyte. COEF_NEED_DELETE_OLD_FILES sets how many times the new file's size must be freed
     * before a retry upload.
     */
    public static long MULTI_COEFF=100;
    public static long COEF_NEED_DELETE_OLD_FILES=8;

    /**
     * With a null camera, yes_defined_account stays false and sardine stays null, so later
     * createDirectory_Ifneed calls return false and nothing is sent.
     */
    public BigSardine(Context context, NewCamera cam) {
        mcontext=context;
        camera=cam;
        if (camera==null) return;
        cam_index=cam.camindex;
        sub_folder_for_camera=NewCamera.get_sub_folder_for_camera(mcontext, cam.serial);
        cloud_subdir=Subdir_prefix+sub_folder_for_camera;
        create_obj(NEED_SHOW_TOAST);
    }

    /**
     * Can be called again to rebuild the session. Both flags are cleared first so a stale folder
     * check or account is not reused. Without a username and password it stops before creating the
     * client.
     */
    public void  create_obj(int _show_message){
        show_message=_show_message;
        yes_cloud_subdir_exists=false;
        yes_defined_account=false;
        // Passing true creates and stores an entry for an unknown serial, copying the account of
        // the last listed entry.
        myCloud=MyCloud.get_cloud_from_list(camera.serial, true);
        if (myCloud==null) return;
        webdav_server=MyCloud.get_link(myCloud.cloud_index, MyCloud.GET_DAV);
        CLOUD_username=myCloud.username;
        CLOUD_password=myCloud.password;
        yes_defined_account=check_defined_account();
        if (!yes_defined_account) return;

        sardine=new OkHttpSardine();
        sardine.setCredentials(CLOUD_username, CLOUD_password);
        // The listing runs only after the folder check succeeds, and its result reaches the camera
        // as V.mes_cloud.
        createDirectory_Ifneed(runn_get_files_list);
    }

    private boolean check_defined_account(){
        boolean ret=false;
        if (!MU.S_empty(CLOUD_username) && !MU.S_empty(CLOUD_password)){
            ret=true;
        }
        return ret;
    }

    final Runnable runn_get_files_list =new Runnable() {
        @Override
        public void run() {

            get_files_list();
        }
    };
    /**
     * Starts a new thread so the blocking network calls stay off the caller's thread.
     */
    public void get_files_list() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                do_get_files_list(null);
            }
        })).start();
    }

    /**
     * Returns false only when no account is defined. If the folder was already confirmed, the
     * callback runs at once on the caller's thread. Otherwise it runs on a new worker thread, and
     * only if the check or creation succeeded.
     */
    public boolean createDirectory_Ifneed(Runnable runn_after_check_folder) {
        if (!yes_defined_account) return false;
        if (yes_cloud_subdir_exists) {
            if (runn_after_check_folder!=null){
                runn_after_check_folder.run();
            }
            return true;
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                do_createDirectory_Ifneed(runn_after_check_folder);
            }
        })).start();
        return true;
    }

    /**
     * Any failure leaves yes_cloud_subdir_exists false, so the next call checks again. The error
     * is reported with the pending show_message flag.
     */
    private void do_createDirectory_Ifneed(Runnable runn_after_check_folder) {
        s_err=null;
        String path_dir=get_my_cloud_folder();
        try {
            boolean folderExists = sardine.exists(path_dir);
            if (!folderExists) {
                sardine.createDirectory(path_dir);
            }
            yes_cloud_subdir_exists=true;
        } catch (Exception e) {
            s_err=e.toString();
        }
        if (s_err!=null){
            get_error_code(s_err, true);
        }

        if (s_err==null){
            if (runn_after_check_folder!=null){
                runn_after_check_folder.run();
            }
        }
    }

    /**
     * Builds server + "/" + "Android-" + sub folder + "/". For example, sub folder cam1 gives
     * <server>/Android-cam1/.
     */
    private String get_my_cloud_folder(){
        return webdav_server+SLASH+cloud_subdir+SLASH;
    }

    // With newest_file set, old cloud files are deleted to make room and the file is uploaded again
    private void do_get_files_list(String  newest_file) {
        s_err=null;
        List<String> файлы_для_удаления=new ArrayList();
        boolean удалить_старые=false;
        if (newest_file!=null){
            удалить_старые=true;
        }
        long МаксРазмер=0, РазмерФайла=0;
        long sizemb=0;
        if (удалить_старые) {
            File File_newest = new File(newest_file);
            РазмерФайла=File_newest.length();
            // Example: a 3 MB file gives 24 MB, which is raised to the 40 MB floor; a 10 MB file
            // gives 80 MB.
            МаксРазмер = COEF_NEED_DELETE_OLD_FILES*РазмерФайла;
            if (МаксРазмер<MIN_NEED_DELETE_OLD_FILES_MB){
                МаксРазмер=MIN_NEED_DELETE_OLD_FILES_MB;
            }
            удалить_старые = МаксРазмер>0;
        }

        long OcheredRazmer=0;
        int count=0;
        try {
            String PathDownload=get_my_cloud_folder();
            List<DavResource> resources = sardine.list (PathDownload);
            // Queued deletions stop once their summed sizes reach the limit, or after NewLength+1
            // files. With five entries NewLength is 3, so at most four files are queued.
            int NewLength=resources.size()-2;
            for (DavResource res : resources) {
                if (res.isDirectory()) continue;
                res.getName();
                String full_path=res.getPath();
                // Without cleanup, every non-directory entry is counted and its size added to the
                // total that gets posted.
                OcheredRazmer+=res.getContentLength();
                if (удалить_старые){
                    файлы_для_удаления.add(full_path);
                    if (OcheredRazmer>=МаксРазмер) break;
                    if (count>=NewLength) break;
                }
                count++;
            }
        } catch (Exception e) {
            s_err=e.toString();
            s_err="";
        }
        // Each queued path is made absolute against webdav_server before deleting. A failed delete
        // is skipped and the rest continue. The retry upload uses prohod 1, so it cannot trigger
        // another cleanup.
        if (удалить_старые){
            for (String file_path : файлы_для_удаления) {
                try {
                    file_path = new java.net.URL(new java.net.URL(webdav_server), file_path).toString();
                    sardine.delete(file_path);
                } catch (Exception e) {
                    s_err=e.toString();
                    s_err="";
                }
            }
            do_upload(newest_file, 1);
            return;

        } else {
            if (s_err==null){
                code_err=NO_ERROR_GET_LIST;
                // Example: 5 MB of files gives 100*5242880/1048576 = 500.
                sizemb=MULTI_COEFF*OcheredRazmer/MB;
                postmes(V.mes_cloud, code_err, show_message, count, (int)sizemb, "", sub_folder_for_camera, 0);
            }
        }
        // No error text is passed here, so this call only resets show_message.
        get_error_code(null, false);
    }

    static int err;
    String s_err=null;
    int code_err=0;
    int show_message=0;

    /**
     * If no account is defined, the callback runs at once with NEWEST_UPLOAD_PATH cleared.
     * Otherwise the upload and then the callback run on a worker thread after the folder check,
     * and neither runs if that check fails.
     */
    public void upload_file(String src_path, Runnable runn_after_upload_file){

        boolean yes_runnable=createDirectory_Ifneed(new Runnable() {
            @Override
            public void run() {
                upload(src_path, runn_after_upload_file);
            }
        });
        if (!yes_runnable){
            NEWEST_UPLOAD_PATH=null;
            Run_runnable(runn_after_upload_file);
        }
    }

    /**
     * Exceptions thrown by the callback are swallowed so they do not end the worker thread.
     */
    private void Run_runnable(Runnable runnable) {
        try {
            if (runnable!=null){
                runnable.run();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The callback runs after do_upload returns, including any cleanup and retry pass.
     */
    private void upload(String src_path, Runnable runn_after_upload_file) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                do_upload(src_path, 0);
                Run_runnable(runn_after_upload_file);
            }
        })).start();
    }

    /**
     * Remote URL of the last upload confirmed by exists(), or null when it was not found or no
     * account is defined. It is set from worker threads.
     */
    public String NEWEST_UPLOAD_PATH;
    /**
     * A file whose extension matches V.JPEG_EXT (ignoring case) is stored as image/jpeg with that
     * extension. Every other file is stored as video/mp4 with V.MP4_EXT. Only the base name is
     * kept.
     */
    private void do_upload(String file, int prohod) {
        s_err=null;
        boolean Yes_jpeg_format=false;
        String format=V.MP4_EXT;
        String type_file="video/mp4";
        File file_up = new File(file);
        String name=Utils.Get_file_name_only(file);
        String ext_only= Utils.Get_ext_file_name_only(file);
        if (ext_only!=null){
            Yes_jpeg_format=ext_only.equalsIgnoreCase(V.JPEG_EXT);
        }
        if (Yes_jpeg_format==true){
            format=V.JPEG_EXT;
            type_file="image/jpeg";
        }

        String path_file=get_my_cloud_folder();
        String Full_path_file=path_file+name+format;

        try {
            sardine.put(Full_path_file, file_up, type_file);
        } catch (Exception e) {
            s_err=e.toString();
        }
        // Success is judged by a separate exists() check rather than by put alone.
        boolean exists=false;
        try {
            exists = sardine.exists(Full_path_file);
        } catch (Exception e) {
            s_err=e.toString();
        }
        if (exists){
            NEWEST_UPLOAD_PATH=Full_path_file;
        } else {
            NEWEST_UPLOAD_PATH=null;
        }

        int code= get_error_code(s_err, false);
        code_err=code;
        // Cleanup and retry happen only on a first pass, when the file is missing and the error
        // was not a host-resolution failure. A 401 or other error still leads to cleanup.
        if (exists || prohod>0 || (code==ERROR_NO_INTERNET)){
        } else {
            if (!exists) {
                do_get_files_list(file);
            }
        }
    }

    // Variant of do_upload that always uploads as MP4
    private void do_upload22222222(String file, int prohod) {
        s_err=null;
        File file_up = new File(file);
        String name=Utils.Get_file_name_only(file);
        String Full_path_file=get_my_cloud_folder()+name+V.MP4_EXT;

        try {
            sardine.put(Full_path_file, file_up, "video/mp4");
        } catch (Exception e) {
            s_err=e.toString();
        }
        boolean exists=false;
        try {
            exists = sardine.exists(Full_path_file);
        } catch (Exception e) {
            s_err=e.toString();
        }
        if (exists){
            NEWEST_UPLOAD_PATH=Full_path_file;
        } else {
            NEWEST_UPLOAD_PATH=null;
        }

        int code= get_error_code(s_err, false);
        code_err=code;
        if (exists || prohod>0 || (code==ERROR_NO_INTERNET)){
        } else {
            if (!exists) {
                do_get_files_list(file);
            }
        }
    }


    /**
     * Classifies error text by substring: "401 Unauthorized" gives ERROR_NOLEGAL_ACCOUNT, "Unable
     * to resolve host" gives ERROR_NO_INTERNET, and anything else gives 0. When show is set and a
     * code is found, it is posted with cam_index as the second int. Because show_message is
     * cleared on every call, only the first report after create_obj carries the toast or dialog
     * flag.
     */
    private int get_error_code(String s_err, boolean show){
        int code=0;
        if (s_err!=null){
            if (s_err.contains(NOLEGAL_ACCOUNT)){
                code=ERROR_NOLEGAL_ACCOUNT;
            }
            else if (s_err.contains(NO_INTERNET)){
                code=ERROR_NO_INTERNET;
            }
            if (show & code!=0){
                postmes(V.mes_cloud, code, show_message, 0, cam_index, "", sub_folder_for_camera, 0);
            }
        }
        show_message=0;
        return code;
    }

    /**
     * Forwards to the camera's queue. A null camera drops the message, and exceptions from the
     * camera are swallowed.
     */
    private void postmes(int queue, int code, int show_error_opozn, int i1, int i2, String s1, String s2, int millis) {
        try {
            if (camera!=null) {
                camera.postmes(queue, code, show_error_opozn, i1, i2, s1, s2, millis, null);
            }
        } catch (Exception e) {
            err=0;
        }
    }

    String webdav_server;
    String Subdir_prefix="Android-";
    String CLOUD_username="";
    String CLOUD_password="";
    String sub_folder_for_camera="";
    String cloud_subdir="";
    MyCloud myCloud=null;
    Sardine sardine=null;
    boolean yes_cloud_subdir_exists=false;
    boolean yes_defined_account=false;
    /**
     * MB is 1048576 bytes, so the cleanup floor is 40 MB.
     */
    static long MB=1048576;
    static long MIN_NEED_DELETE_OLD_FILES_MB=MB*40;
    static String SLASH="/";

    // Substrings of exception messages used to classify errors
    static String NO_INTERNET="Unable to resolve host";
    static String NOLEGAL_ACCOUNT="401 Unauthorized";
}
