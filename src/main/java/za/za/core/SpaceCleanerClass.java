/*
 * Frees storage by deleting MP4 files when free space falls below 120 MB, and does that work on
 * its own HandlerThread. The constructor starts the thread, check_space queues one Space_Handler
 * per call on it, and do_free stops it, after which check_space queues nothing. Each Space_Handler
 * measures free space with get_free_mem, deletes up to three entries from the end of the file list
 * while keeping the first two, stores its result in the static cn_files_deleted and then runs the
 * caller's callback on the background thread.
 */
package za.za.core;

import am.am.archive.Externalstorage;
import am.am.archive.MyFilesApp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.StructStatVfs;

import java.util.List;

public class SpaceCleanerClass {

    Context mcontext;

    String sd_folder;

    /**
     * Cleanup starts only when the measured free space is strictly below this many MB.
     */
    int min_leave_in_SDcard_mb = 120;
    
    HandlerThread mBackgroundThread = null;
    Handler mBackgroundHandler = null;

    boolean yes_destroy = false;

    public SpaceCleanerClass(Context context) {        
        mcontext = context;
        cn_files_deleted = 0;
        startBackgroundThread();
    }

    public void do_free() {
        yes_destroy = true;
        stopBackgroundThread();
    }

    private void stopBackgroundThread() {
        
        if ((mBackgroundThread == null)) {
            return;
        }
        
        // quitSafely lets messages that are already due finish and drops later ones; join then
        // waits for the thread to end, so a cleanup in progress completes before do_free returns.
        mBackgroundThread.quitSafely();
        
        try { 
            mBackgroundThread.join();            
        } catch (Exception e) {}
        
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    private void startBackgroundThread() {

        try { 
            mBackgroundThread = new HandlerThread(System.currentTimeMillis() + "");                
            mBackgroundThread.start();

            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

            if ((mBackgroundHandler == null)) {
                err = 0;
            }
        } catch (Exception e) {
            err = 0;
        }
    }

    /**
     * from_where 1 measures the SD card through the tree Externalstorage.sd_card_uri; any other
     * value uses StatFs on the folder path. Returns whole MB, or -1 when nothing was measured: a
     * null descriptor, a failed open or another error.
     */
    public static int get_free_mem(Context mcontext, String folder, int from_where) {
        int free_mb = -1;

        try { 

            long bytesAvailable = 0;
            long blockSize = 0;

            if (from_where == 1) {
                Uri document_uri = DocumentsContract.buildDocumentUriUsingTree(Externalstorage.sd_card_uri, DocumentsContract.getTreeDocumentId(Externalstorage.sd_card_uri));

                try {
                    ParcelFileDescriptor parcelFileDescriptor = mcontext.getContentResolver().openFileDescriptor(document_uri, "r");

                    if ((parcelFileDescriptor == null)) {
                        return free_mb;
                    } else {                   
                        StructStatVfs stats = Os.fstatvfs(parcelFileDescriptor.getFileDescriptor());

                        blockSize = stats.f_bsize;
                        bytesAvailable = stats.f_bavail;

                        parcelFileDescriptor.close();
                    }
                } catch (Exception e) {
                    err = 0;
                    return free_mb;
                }
            } else {
                StatFs statFs = new StatFs(folder);

                blockSize = statFs.getBlockSize();
                bytesAvailable = statFs.getAvailableBlocks();
            }

            // Available blocks times block size, divided by 1048576 and truncated: 30000 blocks of
            // 4096 bytes make 122880000 bytes, that is 117.1875, so 117 MB, which is below the 120
            // MB limit.
            long bytes_total = bytesAvailable * blockSize;
            free_mb = (int) (bytes_total / MEGABYTE);

        } catch (Exception e) {}

        return free_mb;
    }

    public void check_space(String sd_folder, String sub_folder_for_photo_or_video, int from_where, Runnable call_at_end) {
        try { 
            Space_Handler space_handler = new Space_Handler(sd_folder, sub_folder_for_photo_or_video, from_where, call_at_end);

            // Asynchronous. Nothing is queued once do_free has run or if the thread failed to
            // start, and the callback is then never called.
            if (((mBackgroundHandler != null) && !yes_destroy)) {
                mBackgroundHandler.post(space_handler);
            }
        } catch (Exception e) { }
    }

    private class Space_Handler implements Runnable { 

        Runnable callback_runn;
        int externalstorage_folder_exists;
        String what_sd_folder;
        String sub_folder_for_camera;

        Space_Handler(String sd_folder_from_settings_or_uri, String sub_folder_for_photo_or_video, int from_where, Runnable call_at_end) {
            what_sd_folder = sd_folder_from_settings_or_uri;
            sub_folder_for_camera = sub_folder_for_photo_or_video;
            callback_runn = call_at_end;
            externalstorage_folder_exists = from_where;
        }

        @Override
        public void run() {

            try { 
                // The stored value is 1 whenever free space was below the limit, even if nothing
                // was deleted, and 0 otherwise. An exception skips the callback.
                cn_files_deleted = exec_check_space();

                if ((callback_runn != null)) {
                    callback_runn.run();
                }

            } catch (Exception e) {
                err = 0;
            }
        }

        private int exec_check_space() {

            free_mb = get_free_mem(mcontext, what_sd_folder, externalstorage_folder_exists);

            // A failed measurement returns -1 and fails this test, so storage that cannot be
            // measured never triggers deletion.
            if (((free_mb >= 0) && (free_mb < min_leave_in_SDcard_mb))) {

                List<MyFilesApp.File_Info_Class> fileList = MyFilesApp.get_file_list_(mcontext, what_sd_folder, sub_folder_for_camera, V.MP4_EXT, true, externalstorage_folder_exists);

                int count = fileList.size();

                // With two or fewer files nothing is deleted, yet 1 is still returned.
                if (count <= Garanted_records_in_list) {
                    return 1;
                }

                // Deletes from the last index down to count minus 3, but never below index 2. With
                // 10 files indices 9, 8 and 7 go; with 4 files 3 and 2 go; with 3 files only index
                // 2 goes. The list order from MyFilesApp decides which files those are.
                int i_start = count - cn_need_delete_in_time;

                if ((i_start < Garanted_records_in_list)) {
                    i_start = Garanted_records_in_list;
                }

                int i;

                for (i = count - 1; i >= i_start; --i) {

                    if (i >= 0) {
                        MyFilesApp.File_Info_Class modeFileInfo = fileList.get(i);

                        if ((modeFileInfo != null)) {
                            String file_name = modeFileInfo.full_path;

                            MyFilesApp.delete_file(mcontext, file_name);
                        }
                    }
                }

                return 1;
            }

            return 0;

        }
    }
    
    /**
     * A float, so get_free_mem divides in floating point before it truncates.
     */
    static float MEGABYTE = 1024 * 1024;
    public static int cn_files_deleted;
    static int Garanted_records_in_list = 2;
    static int cn_need_delete_in_time = 3;


    static int err;
    /**
     * Static, so the latest measurement is shared by every instance.
     */
    static int free_mb;
}
