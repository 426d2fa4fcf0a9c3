/*
 * Hosts the app's settings screen on the framework PreferenceActivity and keeps static helpers
 * that load, save and act on those settings for the rest of the app. read_ini_file copies
 * SharedPreferences into the static fields of V and loads the cloud list into MyCloud. onDestroy
 * writes the cloud list back and calls read_ini_file again, so the globals match what the screen
 * saved. onCreate captures the requested section from the intent and onPostCreate builds the
 * screen. One change listener and one click listener dispatch on preference keys to update V and
 * the current camera's MyCloud entry, and to open CallDialog windows, most of them built by
 * show_info. The static pref, the static me and CallDialog's static result text are shared across
 * calls, so pref must be loaded by read_ini_file or check_empty_pref before the Save_/Read_
 * helpers that fall back to it.
 */
package am.am.archive;

import ab.ab.widget.SimpleAppWidget;

import am.am.cloud.BigSardine;
import am.am.cloud.MyCloud;
import am.am.cloud.MyRequest;
import am.am.cloud.TelegramUtils;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.peltanex.usby2.R;

import za.za.core.AClass;
import za.za.core.MU;
import za.za.core.MainActivity;
import za.za.core.NewCamera;
import za.za.core.V;

public class SettingsActivity extends PreferenceActivity
{
    /**
     * isSimplePreferences returns this constant, so onIsMultiPane is always false and
     * onBuildHeaders never loads the header XML.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;
    /**
     * Flag values for the read/write helpers here and in MyCloud: read_ini_file passes 0 to read,
     * onDestroy passes WRITE_FLAG to save, and RESET_FLAG is handed to MainActivity's password
     * dialog.
     */
    public static int WRITE_FLAG = 1;
    public static int READ_FLAG = 2;
    public static int RESET_FLAG = -1;
    /**
     * Shared default SharedPreferences, assigned by read_ini_file and check_empty_pref; every
     * Save_/Read_ helper given a null pref_in uses this one instead.
     */
    public static SharedPreferences pref=null;
    /**
     * Known camera serials, read from and written to the key my_stroka_all_serial by
     * Read_Write_stroka_all_serials; entries added through that method are never empty and never
     * duplicated.
     */
    public static List<String> list_of_all_serials = new ArrayList<String>();
    /**
     * Set by read_ini_file when a non-internal storage choice was found unusable and reset to
     * internal memory; nothing in this class clears it again.
     */
    public static boolean Need_show_warning_non_legal_disk_space_allocation_index = false;
    /**
     * These indices must equal the integers stored for the disk allocation list, because values
     * parsed by the list preferences' change listener are compared with them.
     */
    static int INTERNAL_MEMORY_INDEX = 0;
    static int PUBLIC_MEMORY_INDEX = 1;
    static int SD_CARD_MEMORY_INDEX = 2;
    /**
     * Newline padding used to space dialog text; PROPUSK2 and PROPUSK3 are two and three newlines.
     */
    static String PROPUSK1 = "\n";
    static String PROPUSK2 = PROPUSK1+PROPUSK1;
    static String PROPUSK3 = PROPUSK1+PROPUSK1+PROPUSK1;

    /**
     * Handle to the live settings activity, set in onCreate and cleared in onDestroy. is_paused,
     * finish_IfCan, set_Screen and the autostart checks read it, so each of them has to cope with
     * null.
     */
    public static SettingsActivity me = null; //статический объект класса SettingsActivity
    static int err=0;
    static String s_err = "";

    /**
     * Constructed together with the activity, so it posts to the main thread; dialogs, the
     * disk-allocation follow-up and permission callbacks are routed through it.
     */
    final Handler mHandler = new Handler();

    /**
     * Cloud settings of the currently selected camera, looked up by serial in
     * setupSimplePreferencesScreen. The listeners edit its fields in place, and onDestroy writes
     * the whole cloud list to prefs.
     */
    static MyCloud myCloud=null;//здесь информация по серверу облака

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this; //статический объект класса SettingsActivity

        try {
            // The intent's data string names the settings section to show; null shows every
            // section. The disk-allocation branch of show_info launches this activity with such a
            // data Uri.
            zakaz = null;
            Intent intent = this.getIntent();
            if (intent != null) {
                zakaz = intent.getDataString();
            }
            // The action bar is hidden; any exception here is swallowed so the screen still opens.
            ActionBar bar = getActionBar();
            if (bar != null) {
                bar.hide();
            }
        }
        catch(Exception e){}

        Show2("onCreate");
    }

    /**
     * Read by is_paused so other code can tell whether the settings screen is in front.
     */
    boolean paused=false;
    @Override public void onPause(){
        paused=true;
        super.onPause();
    }

    @Override public void onResume(){
        paused=false;
        super.onResume();
    }

    @Override public void onDestroy(){
        // This block runs only while MainActivity is alive and not finishing. It writes the edited
        // cloud list first and then reloads every global from prefs, so the rest of the app sees
        // the changes made here.
        if(MainActivity.me!=null && !MainActivity.me.yes_destroy) {
            MyCloud.Read_Write_all_cloud_list(pref,WRITE_FLAG);
            read_ini_file(this);
            Show2("read_ini_file");
        }
        // me is cleared before check_pai runs, so any code reached from it already sees the
        // settings screen as gone.
        me=null;
        try{
            if(MainActivity.me!=null) MainActivity.me.check_pai();
        }
        catch (Exception e){}
        super.onDestroy();
    }





    public static void read_ini_file(Context context) {
        // Order matters here. The target SDK and pref are set first, and check_empty_pref runs
        // before camera_0_duration is read below, so a duration it restores from the archive file
        // is the value that gets loaded.
        V.targetSdk =MU.get_targetSdkVersion(context);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        if(pref==null) { err=0; return; }

        check_empty_pref(context);
        V.use_ip_cams = pref.getBoolean( MU.s(context,R.string.use_ip_cams) , true);
        // When it_app_for_IPcam is 1, IP cameras are forced on whatever the stored value is.
        if(V.it_app_for_IPcam==1) V.use_ip_cams = true;
        // Read_int given null reads from the static pref assigned just above.
        V.cn_zapros_create_widget = SettingsActivity.Read_int(null, MU.s(context, R.string.create_widget), 0);
        V.enable_logar_image= pref.getBoolean( MU.s(context,R.string.enable_logar_image) , false);
        V.was_show_warning_bad_manufactirer = false;
        V.Username = pref.getString(MU.s(context,R.string.camera_username), ""); //логин для ONVIF-IPcamer
        V.Password = pref.getString(MU.s(context,R.string.camera_password), ""); //пароль для ONVIF-IPcamer
        V.old_Result_EditText = pref.getString(MU.s(context,R.string.old_Result_EditText_KEY), "");
        V.old_Schedule_EditText = pref.getString(MU.s(context,R.string.old_Schedule_EditText_KEY), "");
        // An empty stored schedule becomes three fields joined by CallDialog.SEPAR_SYMBOL. The
        // last field, 45, matches the 45 used as the default interval below.
        if(V.old_Schedule_EditText.equalsIgnoreCase("")) V.old_Schedule_EditText= "0"+ CallDialog.SEPAR_SYMBOL + "0"+ CallDialog.SEPAR_SYMBOL + "45";
        V.enable_live_audio = pref.getBoolean(MU.s(context, R.string.enable_live_audio), true);
        V.enable_audio = pref.getBoolean( MU.s(context,R.string.pref_title_enable_audio) , true);
        // Read_list_index parses the stored text; a missing or non-numeric value yields the given
        // default, here 0.
        V.Max_long_video_file_Index =SettingsActivity.Read_list_index(pref, MU.s(context, R.string.pref_title_max_file_leng), 0);
        V.show_motion= pref.getBoolean( MU.s(context, R.string.pref_title_show_motion_objects) , false);
        V.detector_smartness = SettingsActivity.Read_list_index(pref, MU.s(context, R.string.pref_title_motion_smartness), 2);
        int dx = INTERNAL_MEMORY_INDEX;
        // The default storage is internal memory, or public memory when the old file framework is
        // in use.
        if(MU.Use_old_FILE_FRAMEWORK()) dx = PUBLIC_MEMORY_INDEX;

        // ListPreference keeps its value as a string, so the index is parsed from text. The order
        // matters: read the index, let check_legal_disk_space_allocation_index lower it to
        // internal memory, and only then persist it. The stored value then never names a
        // location that was found unusable.
        V.disk_space_allocation_index= SettingsActivity.Read_list_index(pref, MU.s(context, R.string.pref_title_Disk_space_allocation),dx);
        if(check_legal_disk_space_allocation_index(context)) {
            Need_show_warning_non_legal_disk_space_allocation_index=true;
        }
        save_disk_space_allocation_index(context,  V.disk_space_allocation_index);//сначала сохраняем с учетом статуса легальности
        V.enable_autostart= pref.getBoolean(MU.s(context, R.string.pref_title_service), false);
        // Autostart is switched off and persisted when the overlay permission is missing. The
        // check runs only while the settings activity exists, because it needs me as the context.
        if(me!=null && !SimpleAppWidget.exists_permission_DrawOverlays(me)) {
            V.enable_autostart=false;
            SettingsActivity.Save_bool_pref(null,MU.s(context, R.string.pref_title_service),V.enable_autostart);
        }
        V.can_save_to_cloud =SettingsActivity.pref.getBoolean(MU.s(context, R.string.can_save_to_cloud), true);
        V.can_save_to_cloud_photo =SettingsActivity.pref.getBoolean(MU.s(context, R.string.can_save_to_cloud_photo), true);
        V.enable_schedule= pref.getBoolean(MU.s(context, R.string.pref_title_enable_schedule), false);
        // Loads list_of_all_serials from prefs.
        Read_Write_stroka_all_serials(null,0);
        V.flag_show_review_goog_market= pref.getBoolean(MU.s(context,R.string.flag_show_review_goog_market), false);
        V.camera_0_duration_sec = Read_int(null,MU.s(context,R.string.camera_0_duration), 0);
        V.HD_capture = Read_int(null,MU.s(context,R.string.HD_capture), 0);
        V.HD_capture_phone = Read_int(null,MU.s(context,R.string.HD_capture_phone), 0);
        V.photo_or_video = Read_int(null,MU.s(context,R.string.Photo), 0);
        // The default of 45 matches the last field of the default schedule text above.
        V.interval_by_scedule_sec = Read_int(null,MU.s(context,R.string.schedule), 45);

        err=0;
        // Derived values are computed from the indexes and positions read above; for example,
        // file-length index 2 gives 240 seconds.
        V.Max_long_video_file_sec = get_Max_long_video_file_from_index(V.Max_long_video_file_Index);
        V.my_louder_seek_position = Read_int(null, MU.s(context, R.string.my_louder_seek_position), 0);
        // The gain is recomputed from the stored seek position on a 0..100 scale.
        V.cur_Gain_Amplitue_100 = get_cur_Gain_Amplitue_from_position(V.my_louder_seek_position,100);
        V.my_louder_seek_position_logar = Read_int(null, MU.s(context, R.string.my_louder_seek_position_logar), 0);
        // The cloud list has to be read before update_my_cloud_for_all_cameras passes it on to the
        // cameras.
        MyCloud.Read_Write_all_cloud_list(pref,0);
        V.telegram_ID = pref.getString(MU.s(context,R.string.Telegram_ID), "");//в ней никаких зашифровок
        AClass.update_my_cloud_for_all_cameras();
        V.cur_index_camera = SettingsActivity.Read_int(pref, MU.s(context,R.string.android_camera_list), 0);
        V.use_android_camera= pref.getBoolean( V.Android_camera, false);


        return;
    }


    /**
     * Returns true only when it changed the index. Under the new file framework, a non-internal
     * choice is reset to internal memory unless Externalstorage.check_externalstorage reports 1;
     * under the old framework, or for internal memory, nothing is checked. Example: index 2 (SD
     * card), new framework, status 0 gives index 0 and true.
     */
    private static boolean check_legal_disk_space_allocation_index(Context context){
        boolean ret = false;
        boolean bad = V.disk_space_allocation_index != INTERNAL_MEMORY_INDEX && !MU.Use_old_FILE_FRAMEWORK();
        if(bad){
            int status = Externalstorage.check_externalstorage(context);
            if(status != 1) {
                V.disk_space_allocation_index = INTERNAL_MEMORY_INDEX;
                ret = true;
            }
        }
        return ret;
    }


    /**
     * After MU handles the SD card permission, check_empty_pref runs again, so the one-time import
     * can go ahead now that write access may exist.
     */
    public static void on_sd_card_permission(Context context){
        MU.on_sd_card_permission(context);
        check_empty_pref(context);
    }

    /**
     * Runs a one-time import keyed by status_empty_prefs. While that int is 1 (also the default
     * when absent) and write permission exists, the camera duration is read from the archive file
     * and stored, and the status is set to 0 so later calls skip it. Returns 0 when there are no
     * prefs, otherwise the status read before any update, which stays 1 if reading it throws.
     */
    public static int check_empty_pref(Context context) {
        int ret = 0;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        if(pref==null) { return ret; }
        ret = 1;
        try {
            String s = MU.s(context, R.string.status_empty_prefs);
            ret = pref.getInt(s,1);
            if (ret == 1 && MU.permission_exists(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Flag 0 reads the file. The returned value is stored as is; it is -1 when the
                // file route is barred or the read fails.
                V.camera_0_duration_sec = Save_Read_Save_camera_0_duration(context, 0);
                err = V.camera_0_duration_sec;
                err = 0;
                Save_int_pref(null, MU.s(context, R.string.camera_0_duration), V.camera_0_duration_sec);
                Save_int_pref(null, s, 0);
            }
        }
        catch(Exception e){}
        return ret;
    }

    /**
     * Adds an empty category, used as a trailing spacer after the single-section screens.
     */
    private void set_line(){
        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        set_PreferenceCategory(fakeHeader, R.string.pref_empty);
        getPreferenceScreen().addPreference(fakeHeader);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen is built here rather than in onCreate, after zakaz has been captured.
        setupSimplePreferencesScreen();//ДЕЛАЕТ ИХ
    }

    String zakaz = null;

    /**
     * Builds the single-pane settings UI. When zakaz names a section,
     * only that section is shown.
     */
    private void setupSimplePreferencesScreen() {
        // The serial of the camera at AClass.cur_position chooses both the cloud entry and which
        // camera-specific XML is loaded below.
        myCloud = MyCloud.get_cloud_from_list(Get_cur_serial(), true);
        boolean it_usb_cam = MU.Check_usb_cam(Get_cur_serial());
        boolean android_camera = MU.Check_android_camera(Get_cur_serial());

        // A zakaz matching one of the three names shows the general block plus that one section
        // and returns; any other value, or null, falls through to the full screen.
        if (zakaz != null) {
            String s = MU.s(this, R.string.pref_header_system);
            if (zakaz.equalsIgnoreCase(s)) {
                // Each XML must be added before findPreference can find its keys. The bind helpers
                // return silently on null, so a key absent from the loaded XML is simply left
                // unbound.
                addPreferencesFromResource(R.xml.pref_general);
                bindPreferenceOnClick(findPreference(MU.s(this, R.string.about_app)));
                // System preferences (system)
                // Inline preferences from other XML resources
                PreferenceCategory fakeHeader1 = new PreferenceCategory(this);
                set_PreferenceCategory(fakeHeader1, R.string.pref_header_system);
                getPreferenceScreen().addPreference(fakeHeader1);
                addPreferencesFromResource(R.xml.pref_service);

                // Summaries and checked states come from the V globals loaded by read_ini_file,
                // not from the preference's own stored value.
                bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_service)), V.enable_autostart);

                set_line();
                return;
            }
            s = MU.s(this, R.string.pref_header_disk);
            if (zakaz.equalsIgnoreCase(s)) {
                addPreferencesFromResource(R.xml.pref_general);
                bindPreferenceOnClick(findPreference(MU.s(this, R.string.about_app)));
                // Disk preferences (files)
                // Inline preferences from other XML resources
                PreferenceCategory fakeHeader1 = new PreferenceCategory(this);
                set_PreferenceCategory(fakeHeader1, R.string.pref_header_disk);
                getPreferenceScreen().addPreference(fakeHeader1);
                addPreferencesFromResource(R.xml.pref_disk);

                bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_Disk_space_allocation)), V.disk_space_allocation_index);
                bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_max_file_leng)), V.Max_long_video_file_Index);

                set_line();
                return;
            }
            // This is the section that the disk-allocation info dialog opens through the Uri it
            // builds in show_info.
            s = MU.s(this, R.string.pref_title_Disk_space_allocation_info);
            if (zakaz.equalsIgnoreCase(s)) {
                addPreferencesFromResource(R.xml.pref_general);
                bindPreferenceOnClick(findPreference(MU.s(this, R.string.about_app)));
                // Disk preferences (files)
                // Inline preferences from other XML resources
                PreferenceCategory fakeHeader1 = new PreferenceCategory(this);
                set_PreferenceCategory(fakeHeader1, R.string.pref_header_disk);
                getPreferenceScreen().addPreference(fakeHeader1);
                addPreferencesFromResource(R.xml.pref_file_allocation);

                bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_Disk_space_allocation)), V.disk_space_allocation_index);

                set_line();
                return;
            }
        }

        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.pref_general);
        bindPreferenceOnClick(findPreference(MU.s(this, R.string.about_app)));

        // Disk preferences (files)
        // Inline preferences from other XML resources
        PreferenceCategory fakeHeader1 = new PreferenceCategory(this);
        set_PreferenceCategory(fakeHeader1, R.string.pref_header_disk);
        getPreferenceScreen().addPreference(fakeHeader1);
        addPreferencesFromResource(R.xml.pref_disk);

        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_Disk_space_allocation)), V.disk_space_allocation_index);
        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_max_file_leng)),  V.Max_long_video_file_Index);

        // Videorecord preferences (videofiles)
        // Inline preferences from other XML resources
        PreferenceCategory fakeHeader0 = new PreferenceCategory(this);
        set_PreferenceCategory(fakeHeader0, R.string.pref_header_videorecord);
        getPreferenceScreen().addPreference(fakeHeader0);
        // USB cameras get their own video-record XML.
        if(it_usb_cam) addPreferencesFromResource(R.xml.pref_videorecord_usb);
        else addPreferencesFromResource(R.xml.pref_videorecord);
        // The record mode is per camera and comes from myCloud; it stays 0 when no cloud entry
        // matched.
        int videorecord_mode = 0;
        if(myCloud!=null) {
            videorecord_mode = myCloud.videorecord_mode;
            Show2("start videorecord_mode=" + videorecord_mode);
        }
        else Show2("myCloud== null");

        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_enable_audio)), V.enable_audio);
        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.can_save_to_cloud)),V.can_save_to_cloud);
        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_recordmode)),videorecord_mode);

        //4
        PreferenceCategory fakeHeader4 = new PreferenceCategory(this);
        set_PreferenceCategory(fakeHeader4, R.string.pref_header_videorecord_photo);
        getPreferenceScreen().addPreference(fakeHeader4);
        addPreferencesFromResource(R.xml.pref_videorecord_photo);

        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_enable_schedule)), V.enable_schedule);
        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.can_save_to_cloud_photo)),V.can_save_to_cloud_photo);
        bindPreferenceOnClick(findPreference(MU.s(this, R.string.schedule)));

        //5
        PreferenceCategory fakeHeader5 = new PreferenceCategory(this);
        set_PreferenceCategory(fakeHeader5, R.string.pref_header_motion_detector);
        getPreferenceScreen().addPreference(fakeHeader5);
        addPreferencesFromResource(R.xml.pref_motion_detector);

        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_show_motion_objects)),V.show_motion);
        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_motion_smartness)),V.detector_smartness);

        //6
        PreferenceCategory fakeHeader6 = new PreferenceCategory(this);
        set_PreferenceCategory(fakeHeader6, R.string.pref_alarm);
        getPreferenceScreen().addPreference(fakeHeader6);
        addPreferencesFromResource(R.xml.pref_alarm);

        // Alarm and cloud settings are per camera and are read from myCloud.
        boolean can_alarm_on_dtc = myCloud.can_alarm_on_dtc;
        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.can_alarm_on_dtc)),can_alarm_on_dtc);

        bindPreferenceOnClick(findPreference(MU.s(this, R.string.alarm_setup)));
        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.alarm_setup)), null);

        //7
        PreferenceCategory fakeHeader7 = new PreferenceCategory(this);
        set_PreferenceCategory(fakeHeader7, R.string.pref_header_cloud);
        getPreferenceScreen().addPreference(fakeHeader7);
        addPreferencesFromResource(R.xml.pref_cloud);
        bindPreferenceOnClick(findPreference(MU.s(this, R.string.set_login_password)));
        int cloud_index =   myCloud.cloud_index;
        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_cloud)), cloud_index);
        // The cloud index selects an icon name. Passing that name as the bound value lets
        // set_Screen turn it into the account entry's drawable.
        String icon_cloud_link = MyCloud.get_link(cloud_index, MyCloud.GET_ICON);
        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.set_login_password)), icon_cloud_link);//из-за этого картинка появляется

        // Sistem preferences (system)
        // Inline preferences from other XML resources
        PreferenceCategory fakeHeader8 = new PreferenceCategory(this);
        set_PreferenceCategory(fakeHeader8, R.string.pref_header_system);
        getPreferenceScreen().addPreference(fakeHeader8);
        addPreferencesFromResource(R.xml.pref_service);

        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.pref_title_service)), V.enable_autostart);
        bindPreferenceSummaryToValue(findPreference(MU.s(this, R.string.use_ip_cams)), V.use_ip_cams);
        bindPreferenceOnClick(findPreference(MU.s(this, R.string.create_widget)));
        bindPreferenceOnClick(findPreference(MU.s(this, R.string.enter_username_password)));
        // The camera section appears only for network cameras. Non-ONVIF cameras get a different
        // XML and click key, which the click listener maps to the same address dialog.
        if(!it_usb_cam && !android_camera) {
            PreferenceCategory fakeHeader9 = new PreferenceCategory(this);
            set_PreferenceCategory(fakeHeader9, R.string.pref_header_camera);
            getPreferenceScreen().addPreference(fakeHeader9);
            int ID_title_siring = R.string.ip_addr_and_stream;
            boolean it_non_onvif_cam=false;
            NewCamera cam = get_cur_NewCamera(AClass.cur_position);
            if(cam!=null){
                it_non_onvif_cam=cam.it_non_onvif_cam;
                if(it_non_onvif_cam) ID_title_siring = R.string.ip_addr_and_stream_non_onvif;
            }
            if(it_non_onvif_cam) addPreferencesFromResource(R.xml.pref_camera_non_onvif);
            else addPreferencesFromResource(R.xml.pref_camera);
            bindPreferenceOnClick(findPreference(MU.s(this, ID_title_siring)));

        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane() {
        // Always false while isSimplePreferences returns true; an extra-large screen alone does
        // not enable two panes.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits of screenLayout and compares them with XLARGE. The size constants
        // are ordered, so >= means extra-large or larger.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * The simplified single-pane settings UI is always used.
     */
    private static boolean isSimplePreferences(Context context) {
        return ALWAYS_SIMPLE_PREFS;
    }

    /** {@inheritDoc} */
    @Override
    public void onBuildHeaders(List<Header> target) {
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Accepts null, so callers can pass findPreference results for keys missing from the loaded
     * XML.
     */
    private void bindPreferenceOnClick(Preference preference) {
        if(preference == null) return;
        preference.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    /**
     * Dispatches clicks by comparing the key, ignoring case, with each resource string. The checks
     * are independent ifs, so a key equal to two of those strings would trigger both. Returning
     * false lets the framework carry on with its default click handling.
     */
    private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if(key.equalsIgnoreCase(MU.s(SettingsActivity.this,R.string.create_widget))) {
                create_widget_IfCan(SettingsActivity.this, mHandler, true);
            }
            if(key.equalsIgnoreCase(MU.s(SettingsActivity.this,R.string.enter_username_password))) {
                MainActivity.me.show_dialog_enter_password(SettingsActivity.this , mHandler,RESET_FLAG);
            }
            if(key.equalsIgnoreCase(MU.s(SettingsActivity.this,R.string.about_app))) {
                String link = seller(MU.s(SettingsActivity.this,R.string.about_app_htm));
                call_help_html(SettingsActivity.this , link);
            }
            // The schedule dialog opens only while scheduling is enabled; otherwise the click does
            // nothing here.
            if(key.equalsIgnoreCase(MU.s(SettingsActivity.this,R.string.schedule)) && V.enable_schedule) {
                    Show_schedule();
            }
            if(key.equalsIgnoreCase(MU.s(SettingsActivity.this,R.string.ip_addr_and_stream))) {
                    Show_ip_addr_and_stream(R.string.ip_addr_and_stream);
            }
            if(key.equalsIgnoreCase(MU.s(SettingsActivity.this,R.string.ip_addr_and_stream_non_onvif))) {
                Show_ip_addr_and_stream(R.string.ip_addr_and_stream_non_onvif);
            }
            if(key.equalsIgnoreCase(MU.s(SettingsActivity.this,R.string.set_login_password))) {
                Show_mycloud_account();
            }
            if(key.equalsIgnoreCase(MU.s(SettingsActivity.this,R.string.alarm_setup))) {
                Show_alarm_setup();
            }
            return false;
        }
    };


    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Runs before the framework persists a new value, and returning true at the end accepts
        // it, so the stored preference and the V globals set here stay in step. Check boxes update
        // flags and may show an info dialog. List preferences parse the chosen entry value as an
        // int. Other types just show the value's text as the summary.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            SettingsActivity activity = SettingsActivity.this;
            String stringValue = value.toString();
            if(preference == null) return true;
            String key = preference.getKey();

            if (preference instanceof CheckBoxPreference) {
                // The box is updated now from the incoming value; the framework saves the value
                // after this method returns true.
                set_CheckBox(preference, value);
                Boolean Yes = Boolean.parseBoolean(stringValue);
                if(key.equalsIgnoreCase(MU.s(activity,R.string.pref_title_enable_audio))) {
                    V.enable_audio = Yes;
                    // In the IP-camera build, turning audio on only shows info. Otherwise
                    // RECORD_AUDIO is requested, and a refusal reverts the setting through
                    // bad_after_RECORD_AUDIO_permission_runn.
                    if(Yes) {
                        if(V.it_app_for_IPcam==1){
                            SettingsActivity.show_info(activity,MU.s(activity,R.string.pref_title_enable_audio),mHandler, null, null,null,0);
                        }
                        else on_enable_audio();
                    }
                }
                if(key.equalsIgnoreCase(MU.s(activity,R.string.can_save_to_cloud))) {
                    V.can_save_to_cloud = Yes;
                    if(Yes) {
                        SettingsActivity.show_info(activity, MU.s(activity, R.string.can_save_to_cloud), mHandler, null, null, null, 0);
                    }
                }

                if(key.equalsIgnoreCase(MU.s(activity,R.string.pref_title_enable_schedule))) {
                    V.enable_schedule = Yes;
                    if(Yes) {
                        SettingsActivity.show_info(activity, MU.s(activity, R.string.pref_title_enable_schedule), mHandler, null, null, null, 0);
                    }
                }

                if(key.equalsIgnoreCase(MU.s(activity,R.string.can_save_to_cloud_photo))) {
                    V.can_save_to_cloud_photo = Yes;
                    if(Yes) {
                        SettingsActivity.show_info(activity, MU.s(activity, R.string.can_save_to_cloud_photo), mHandler, null, null, null, 0);
                    }
                }

                if(key.equalsIgnoreCase(MU.s(activity,R.string.can_alarm_on_dtc))) {
                    // Cloud-bound values are kept in myCloud and reach storage only when onDestroy
                    // writes the cloud list.
                    if(myCloud!=null) myCloud.can_alarm_on_dtc = Yes;
                    if(Yes) {
                        SettingsActivity.show_info(activity, MU.s(activity, R.string.can_alarm_on_dtc), mHandler, null, null, null, 0);
                    }
                }

                if(key.equalsIgnoreCase(MU.s(activity,R.string.pref_title_show_motion_objects))) {
                    V.show_motion = Yes;
                    if(V.show_motion) SettingsActivity.show_info(activity,MU.s(activity,R.string.pref_title_show_motion_objects),mHandler, null, null,null,0);
                }

                if(key.equalsIgnoreCase(MU.s(activity,R.string.pref_title_service))) {
                    V.enable_autostart = Yes;
                    if(Yes){ SettingsActivity.show_info(activity,MU.s(activity, R.string.pref_title_service),mHandler, null, null,null,0); }
                }

                // Any change of this flag, on or off, shows info and asks AClass to rescan
                // devices.
                if(key.equalsIgnoreCase(MU.s(activity,R.string.use_ip_cams))) {
                    V.use_ip_cams = Yes;
                    SettingsActivity.show_info(activity, MU.s(activity, R.string.use_ip_cams), mHandler, null, null, null, 0);
                    if(AClass.me!=null) AClass.me.next_scan_devices(-1L);
                }
            }
            else if (preference instanceof ListPreference) {
                SettingsActivity.Show2("eference instanceof ListPrefere");
                set_list(preference, value);
                // List entry values must be integers; the parsed index becomes V's value and also
                // selects the summary text.
                int index = Integer.parseInt(stringValue);
                if (key.equalsIgnoreCase(MU.s(activity,R.string.pref_title_Disk_space_allocation))) {
                    V.disk_space_allocation_index= index;
                    // The follow-up dialog is posted to mHandler, so it opens after this callback
                    // has returned.
                    show_dialog_Disk_space_allocation(index);
                    err=0;
                }
                if(key.equalsIgnoreCase(MU.s(activity,R.string.pref_title_motion_smartness))) {
                    V.detector_smartness = index;
                    // The new smartness is pushed to every camera's detector at once.
                    if(AClass.me!=null) AClass.me.setup_DTC_params_all_cams();
                    SettingsActivity.show_info(activity, MU.s(activity, R.string.pref_title_motion_smartness), mHandler, null, null, null, 0);
                }
                if (key.equalsIgnoreCase(MU.s(activity, R.string.pref_title_cloud))) {
                    if(SettingsActivity.myCloud!=null) SettingsActivity.myCloud.cloud_index = index;
                    String icon_cloud_link = MyCloud.get_link(index, MyCloud.GET_ICON);
                    // Switching clouds swaps the account entry's icon immediately.
                    set_Screen(findPreference(MU.s(activity, R.string.set_login_password)), icon_cloud_link);
                }
                if(key.equalsIgnoreCase(MU.s(activity,R.string.pref_title_recordmode))) {
                    if(SettingsActivity.myCloud!=null) SettingsActivity.myCloud.videorecord_mode =index;
                    Show2("myCloud.videorecord_mode =" + myCloud.videorecord_mode);
                    // The main screen is refreshed so that the new record mode shows there.
                    if(MainActivity.me!=null) MainActivity.me.do_update_screen(-1,false);
                }
            }
            else {
                // Any other preference type shows its raw value as the summary.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Runs when RECORD_AUDIO is refused: audio is turned off and saved, and the check box is
     * rebound so the screen matches.
     */
    final Runnable bad_after_RECORD_AUDIO_permission_runn = new Runnable() {
        @Override
        public void run() {
            V.enable_audio = false;
            SettingsActivity.Save_bool_pref(null, MU.s(SettingsActivity.this, R.string.pref_title_enable_audio), V.enable_audio);
            bindPreferenceSummaryToValue(findPreference(MU.s(SettingsActivity.this, R.string.pref_title_enable_audio)), V.enable_audio);
            return;
        }
    };

    /**
     * Nothing is needed on grant, because the change listener had already set V.enable_audio.
     */
    final Runnable ok_after_RECORD_AUDIO_permission_runn = new Runnable() {
        @Override
        public void run() {
            return;
        }
    };

    /**
     * Both outcomes are handed to MainActivity's permission check; the result comes back through
     * onRequestPermissionsResult.
     */
    private void on_enable_audio() {//значение уже сохранено в V.enable_audio
        String permission = Manifest.permission.RECORD_AUDIO;
        MainActivity.check_android_permission(this,mHandler,permission,ok_after_RECORD_AUDIO_permission_runn,bad_after_RECORD_AUDIO_permission_runn, 0L);
    }

    /////////////////////////////////////
    ////////////utils////////////////////
    /////////////////////////////////////

    public static int get_id(Context context, String type, String name) {
        // Looks up a resource by name and type in this package; gives -1 when context is null or
        // the lookup throws.
        if(context==null) return -1;
        int id=-1;
        try{ id=context.getResources().getIdentifier(name, type, context.getPackageName()); }
        catch(Exception e){ id=-1;}
        return id;
    }

    /**
     * Every section header uses the custom_category layout.
     */
    private void set_PreferenceCategory(PreferenceCategory category, int title_id) {
        category.setTitle(title_id);
        category.setLayoutResource(R.layout.custom_category);
    }

    /**
     * Builds a CallDialog for the message named by what. Defaults are set first, then each later
     * if that matches what overrides the title, text, button labels, runnables or layout, and
     * later blocks win. The st argument is the text unless a block replaces it, and the final text
     * is before_st + st + end_st. Example: for pref_title_enable_audio, before_st is empty and
     * end_st is one newline, giving info_enable_audio plus a newline. If no block matches what,
     * the title stays the motion title and the text is st between two newlines.
     */
    public static CallDialog show_info(Context context,final String what,final Handler my_Handler_common,Runnable run,String st,Runnable bad_runn,int videomask){
        if(context==null) return null;
        String OK=MU.s(context,R.string.OK);
        String end_st=PROPUSK1;
        String motion_title=MU.s(context,R.string.show_motion_objects);
        int layout_id=-1;
        // For the motion flag, the text and title follow the current V.show_motion, so the caller
        // must set that flag before calling.
        if(what.equalsIgnoreCase(MU.s(context,R.string.pref_title_show_motion_objects))) {
            if(!V.show_motion){
                st=MU.s(context,R.string.No_show_motion);
                motion_title=MU.s(context,R.string.no_show_motion_objects);
            }
            else {
                st=MU.s(context,R.string.Yes_show_motion);
                motion_title=MU.s(context,R.string.show_motion_objects);
            }
        }
        String title=MU.s(context,R.string.action_settings);
        String before_st;
        String NO;
        String NO_Title;
        Runnable run_extra;
        // For the settings title, the labels are buy_app and no_thanks with Cancel in the OK slot;
        // run shows the buy screen and run_extra reopens this activity.
        if(what.equalsIgnoreCase(title)) {
            run_extra=new Runnable(){ @Override public void run(){ MU.Call_activity(context,SettingsActivity.class,null);} };
            run=new Runnable(){ @Override public void run(){ MainActivity.show_to_buy(context);} };
            NO=MU.s(context,R.string.buy_app);
            NO_Title=MU.s(context,R.string.no_thanks);
            OK=MU.s(context,R.string.Cancel);
            before_st="";
         }
        else {
            run_extra=null;
            NO=null;
            NO_Title=null;
            before_st=end_st;
            title=motion_title;
        }
        String support=MU.s(context,R.string.action_support);
        // When videomask is 0, a buy button is added; the website button, its link and the support
        // layout are set in either case.
        if(what.equalsIgnoreCase(support)) {
            st=MU.s(context,R.string.action_support_info);
            if(videomask==0){
                NO=MU.s(context,R.string.buy_app);
                run=new Runnable(){ @Override public void run(){ MainActivity.show_pa_app(context);} };
            }
            NO_Title=MU.s(context,R.string.website);
            OK=MU.s(context,R.string.Cancel);
            layout_id=R.layout.common_dialog2;
            run_extra=new Runnable(){ @Override public void run(){
                String url=MU.s(context,R.string.website_support);
                MU.call_link(context,url,null);
            }};
            title=support;
        }
        // create_widget_info keeps the caller's st, which is how create_widget_IfCan shows its
        // result text.
        if(what.equalsIgnoreCase(MU.s(context,R.string.create_widget_info))){ title=MU.s(context,R.string.create_widget); OK=MU.s(context,R.string.Cancel); }
        String widget=MU.s(context,R.string.create_widget);
        if(what.equalsIgnoreCase(widget)) {
            st=MU.s(context,R.string.create_widget_info);
            OK=MU.s(context,R.string.Cancel);
            title=widget;
            NO=title;
        }
        if(what.equalsIgnoreCase(MU.s(context,R.string.use_ip_cams))) {
            if(!V.use_ip_cams){
                st=MU.s(context,R.string.No_use_ip_cams_info);
                title=MU.s(context,R.string.No_use_ip_cams);
            }
            else {
                st=MU.s(context,R.string.Yes_use_ip_cams_info);
                title=MU.s(context,R.string.Yes_use_ip_cams);
            }
        }
        if(what.equalsIgnoreCase(MU.s(context,R.string.hour_min_sec))){
            title=MU.s(context,R.string.schedule);
            st=MU.s(context,R.string.schedule_info)+" "+V.interval_by_scedule_sec+" "+MU.s(context,R.string.seconds)+".";
            before_st="";
        }
        // For HD capture, when MU.pa_ap() returns 0, the button opens the buy screen and is
        // labelled available_in_premium; otherwise it keeps the change-quality label and the
        // caller's run.
        if(what.equalsIgnoreCase(MU.s(context,R.string.HD_capture))){
            NO=MU.s(context,R.string.change_quality_video);
            OK=MU.s(context,R.string.Cancel);
            if(MU.pa_ap()==0) {
                run = new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.show_to_buy(context);
                    }
                };
                title=NO;
                NO=MU.s(context, R.string.available_in_premium);
            }else title=NO;
            before_st="";
        }
///////////////////////////
        if(what.equalsIgnoreCase(MU.s(context,R.string.pref_title_Disk_space_allocation_info))){
            st=MU.s(context,R.string.pref_title_Disk_space_allocation_info);
            title=MU.s(context,R.string.pref_title_Disk_space_allocation);
            OK=MU.s(context,R.string.Cancel);
            NO=MU.s(context,R.string.Choose_file_folder);
            run=new Runnable(){ @Override public void run(){
                String s= MU.s(context,R.string.pref_title_Disk_space_allocation_info);
                Uri uri = Uri.parse(s);
                MU.Call_activity(context,SettingsActivity.class,uri);
            }};
            before_st="";
        }
///////////////////////////
        if(what.equalsIgnoreCase(MU.s(context,R.string.pref_title_enable_schedule))){
            st=MU.s(context,R.string.enable_schedule_info);
            title=MU.s(context,R.string.pref_title_enable_schedule);
        }
        if(what.equalsIgnoreCase(MU.s(context,R.string.can_save_to_cloud))){//можно сохранять в облако
            st=MU.s(context,R.string.can_save_too_cloud_info);
            title=MU.s(context,R.string.can_save_to_cloud);
        }
        if(what.equalsIgnoreCase(MU.s(context,R.string.can_save_to_cloud_photo))){//можно сохранять в облако
            st=MU.s(context,R.string.can_save_too_cloud_info);
            title=MU.s(context,R.string.can_save_to_cloud_photo);
        }

        if(what.equalsIgnoreCase(MU.s(context,R.string.Message_sending_test))){
            OK=MU.s(context,R.string.Cancel);
            title=MU.s(context,R.string.Message_sending_test);
       }

        // The help button opens the tele_htm help page, with its name passed through seller.
        if(what.equalsIgnoreCase(MU.s(context,R.string.can_alarm_on_dtc))){
            st=MU.s(context,R.string.can_alarm_on_dtc_info);
            title=MU.s(context,R.string.can_alarm_on_dtc);
            NO=MU.s(context,R.string.Help);
            run=new Runnable(){ @Override public void run(){
                String link= seller(MU.s(context,R.string.tele_htm));
                call_help_html(context,link);
            }};
            before_st="";
        }

        if(what.equalsIgnoreCase(MU.s(context,R.string.delete_cam))) {
            end_st=PROPUSK1;
            title=MU.s(context,R.string.delete_cam);
            NO=MU.s(context,R.string.delete_cam);
            before_st="";
        }

        // run_after_key defaults to the caller's bad_runn and is passed in two argument positions
        // below. The autostart block replaces it with an overlay-permission check on Android 11
        // and later.
        Runnable run_after_key=bad_runn;
        if(what.equalsIgnoreCase(MU.s(context,R.string.pref_title_service))) {
            title=MU.s(context,R.string.pref_header_system);
            st=MU.s(context,R.string.info_autostart);
            run_after_key=new Runnable(){ @Override public void run(){
                SettingsActivity activity = me;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SimpleAppWidget.check_canDrawOverlays(activity);//на Android-11 только так проверяется
            }};
            end_st="";
            before_st="";
        }

        if(what.equalsIgnoreCase(MU.s(context,R.string.pref_title_motion_smartness))) {
            end_st=PROPUSK1;
            title=MU.s(context,R.string.pref_title_motion_smartness);
            st=MU.s(context,R.string.info_motion_smartness);
            before_st="";
        }

        if(what.equalsIgnoreCase(MU.s(context,R.string.pref_title_enable_audio))) {
            end_st=PROPUSK1;
            title=MU.s(context,R.string.pref_title_enable_audio);
            st=MU.s(context,R.string.info_enable_audio);
            before_st="";
        }

        if(what.equalsIgnoreCase(MU.s(context,R.string.connect_the_camera_BAD))) {
            end_st=PROPUSK1;
            title=MU.s(context,R.string.connect_the_camera_BAD);
            before_st=end_st;
        }

        // Here the button opens the system Wi-Fi settings.
        if(what.equalsIgnoreCase(MU.s(context,R.string.no_wifi))) {
            end_st=PROPUSK1+PROPUSK1;
            title=MU.s(context,R.string.no_wifi);
            st=MU.s(context,R.string.no_wifi_info);
            OK=MU.s(context,R.string.Cancel);
            NO=MU.s(context,R.string.no_wifi);
            run=new Runnable(){ @Override public void run(){ start_system_settings(context,android.provider.Settings.ACTION_WIFI_SETTINGS);}};
            before_st="";
        }

        if(what.equalsIgnoreCase(MU.s(context,R.string.connect_the_camera_OK))) {
            end_st=PROPUSK1;
            title=what;
            before_st=end_st;
        }
        String center_string=null;
        // The password dialog is prefilled with the stored username and password joined by
        // SEPAR_SYMBOL.
        if(what.equalsIgnoreCase(MU.s(context,R.string.enter_username_password))){
            title=MU.s(context,R.string.enter_username_password);
            OK=MU.s(context,R.string.Cancel);
            NO=MU.s(context,R.string.Done);
            center_string= V.Username + CallDialog.SEPAR_SYMBOL + V.Password;
            layout_id=R.layout.common_dialog_edit_password;
            end_st="";
            before_st="";
        }
        if(what.equalsIgnoreCase(MU.s(context,R.string.Find_IP_address))){
            end_st=PROPUSK1;
            title=MU.s(context,R.string.Find_IP_address);
            st=MU.s(context,R.string.Find_IP_address_info)+"\n"+MU.s(context,R.string.s_waite)+" 25-40 "+MU.s(context,R.string.seconds)+".";
            OK=MU.s(context,R.string.Cancel);
            before_st=end_st;
            layout_id=R.layout.common_dialog_progress;
        }
        if(what.equalsIgnoreCase(MU.s(context,R.string.smart_connect_info))){
            title=MU.s(context,R.string.smart_connect);
            NO=MU.s(context,R.string.escape_ip_addr);
            NO_Title=CallDialog.ZAPRET_ABORT_DIALOG_SYMBOL;
            OK=MU.s(context,R.string.Cancel);
            before_st="";
            layout_id=R.layout.common_dialog_progress;
            end_st="";
        }
        String smart_connect=MU.s(context,R.string.smart_connect);
        if(what.equalsIgnoreCase(smart_connect)){
            end_st=PROPUSK1;
            OK=MU.s(context,R.string.Cancel);
            st=MU.s(context,R.string.smart_connect_info);
            title=smart_connect;
            NO=title;
            before_st="";
        }

        String login_password=MU.s(context,R.string.set_login_password);
        // The login dialog takes its text from set_login_password_info and has no NO label.
        if(what.equalsIgnoreCase(login_password)){
            end_st=PROPUSK1+PROPUSK1;
            OK=MU.s(context,R.string.Cancel);
            st=MU.s(context,R.string.set_login_password_info);
            title=login_password;
            before_st="";
            NO=null;
        }
        String cloud_info=MU.s(context,R.string.cloud_info);
        if(what.equalsIgnoreCase(cloud_info)){
            end_st=PROPUSK1;
            OK=MU.s(context,R.string.Cancel);
            NO=null;
            title=cloud_info;
            before_st="";
        }

        // layout_id stays -1 unless a block chose a layout, and center_string is set only for the
        // password dialog.
        String s= before_st+st+end_st;
        return new CallDialog(context,title,my_Handler_common,run,run_after_key,s,NO,OK,NO_Title,run_extra,run_after_key,-1,null,layout_id, center_string);
    }

    /**
     * The work is posted so that it runs on the main thread after the change listener has
     * returned.
     */
    private void show_dialog_Disk_space_allocation(final int dx) {
        final Runnable do_run = new Runnable() {
            public void run() {
                do_show_dialog_Disk_space_allocation(dx);
            }
        };
        mHandler.post(do_run);//в потоке Android
    }

    /**
     * True when the app's own folder is used instead of one the user picks; -1 means the current
     * index. && binds tighter than ||, so internal memory always gives true, public memory gives
     * true only under the old file framework, and the SD card always gives false. Example: index 1
     * under the new framework gives false, which leads to the folder picker.
     */
    public static boolean zapret_use_SAF_folder(int index){
        boolean zapret=false;
        if(index==-1) index=V.disk_space_allocation_index;
        boolean trebu = MU.Use_old_FILE_FRAMEWORK() && index<SD_CARD_MEMORY_INDEX || index == INTERNAL_MEMORY_INDEX;
        if(trebu)zapret=true;
        return zapret;
    }

    private void do_show_dialog_Disk_space_allocation(int index) {
        String core_path=null;
        // Only internal and public memory have a fixed folder; the SD card never does.
        if(index<SD_CARD_MEMORY_INDEX) core_path=MU.choose_folder_for_archive(index);
        boolean use_SAF_folder = zapret_use_SAF_folder(index);
        // When the fixed folder is used, its path is shown; otherwise a null path makes
        // show_core_path ask the user to pick a folder.
        if(use_SAF_folder) { show_core_path(this, core_path, index); return; };
        show_core_path(this, null, index);
    }

    /**
     * With a path, shows it with the loop-recording note and no help button. With a null path,
     * asks for a folder on the SD card or in public memory, labels the button NEXT and wires it to
     * Externalstorage.openFolder, whose result comes back through onActivityResult.
     * onActivityResult passes index -1 together with a path.
     */
    public void show_core_path(final Context context, String core_path, final int index) {
        String TITLE=MU.s(context, R.string.pref_title_Disk_space_allocation);
        String after_keyOK = MU.s(context, R.string.OK);
        boolean show_info = core_path == null;
        String st;
        if (!show_info) st = core_path + "\n" + "\n" + MU.s(context, R.string.loop_recording) + PROPUSK2;
        else {
            if (index == SD_CARD_MEMORY_INDEX)
                st = MU.s(context, R.string.select_folder_sd_card) + PROPUSK2;
            else
                st = MU.s(context, R.string.select_pub_folder) + PROPUSK2;
            after_keyOK = MU.s(context, R.string.NEXT);
        }
        Runnable run = !show_info ? null : new Runnable() {
            @Override
            public void run() {
                Externalstorage.openFolder(SettingsActivity.this);
            }
        };
        boolean no_cancel_common = false;
        // Help is offered only when a folder must be picked and the choice is neither internal
        // memory nor public memory under the old framework.
        if (index == INTERNAL_MEMORY_INDEX || index == PUBLIC_MEMORY_INDEX && MU.Use_old_FILE_FRAMEWORK())
            no_cancel_common = true;
        if (!show_info) no_cancel_common = true;
        String after_key1 = null;
        Runnable run_after_key = null;
        if (!no_cancel_common) {
            after_key1 = MU.s(context, R.string.Help);
            run_after_key = new Runnable() {
                @Override
                public void run() {
                    String link= seller(MU.s(context,R.string.choose_folder_htm));
                    call_help_html(context,link);
                }
            };
        }
        String str2=CallDialog.ZAPRET_ABORT_DIALOG_SYMBOL;//НЕТ (красный крест)
        new CallDialog(context, TITLE, mHandler, run_after_key ,run , st, after_key1, after_keyOK, str2, null, null,-1, null,-1,null);
    }

    /**
     * Sets V and stores the index as text, matching how the list preference keeps its value; it
     * relies on the static pref being loaded.
     */
    public static boolean save_disk_space_allocation_index(Context context,int index){
        V.disk_space_allocation_index = index;
        String pref_key = MU.s(context, R.string.pref_title_Disk_space_allocation);
        String pref_value = "" + index;
        return Save_str_preferences(pref,pref_key,pref_value);//сохраняем индекс
    }

    /**
     * A null pref_in falls back to the static pref. commit writes synchronously, and the result is
     * true unless an exception was thrown.
     */
    public static boolean Save_bool_pref(SharedPreferences pref_in,String pref_key,boolean pref_value) {
        SharedPreferences pref2 = pref_in;
        if(pref_in==null) pref2 = pref;
        if(pref2==null) return false;
        boolean saved = false;
        try {
            SharedPreferences.Editor ed = pref2.edit();
            ed.putBoolean(pref_key, pref_value);
            ed.commit();
            saved = true;
        }
        catch(Exception e) { saved = false; }
        return saved;
    }

    public static boolean Save_int_pref(SharedPreferences pref_in,String pref_key,int pref_value) {
        SharedPreferences pref2 = pref_in;
        if(pref_in==null) pref2 = pref;
        if(pref2==null) return false;
        boolean saved = false;
        try {
            SharedPreferences.Editor ed = pref2.edit();
            ed.putInt(pref_key, pref_value);
            ed.commit();
            saved = true;
        }
        catch(Exception e) { saved = false; }
        return saved;
    }



    /**
     * A null value removes the key, since SharedPreferences.Editor treats a null string that way;
     * a null key stores nothing and returns false.
     */
    public static boolean Save_str_preferences(SharedPreferences pref_in,String pref_key,String edit_pref_value) {//edit_pref_value=null не ошибка
        SharedPreferences pref2 = pref_in;
        if(pref_in==null) pref2 = pref;
        if(pref2==null) return false;
        boolean saved = false;
        try{
            SharedPreferences.Editor ed = pref2.edit();
            if (ed != null && pref_key !=null) {
                ed.putString(pref_key, edit_pref_value);
                ed.commit();
                saved = true;
            }
        }
        catch(Exception e){}
        return saved;
    }

    /**
     * Returns -1 when no preferences are available or the read throws; otherwise returns the
     * stored int or default_value.
     */
    public static int Read_int(SharedPreferences pref_in,String pref_key,int default_value){
        SharedPreferences pref2 = pref_in;
        if(pref_in==null) pref2 = pref;
        if(pref2==null) return -1;
        int value= -1;
        try{ value = pref.getInt(pref_key, default_value); }//читаем значение
        catch(Exception e) {}
        return value;
    }

    /**
     * The key is the target_uri_index string plus files_gcsd. With puti_gcsd true, it writes
     * default_value under that key and returns it; otherwise it reads the stored int and falls
     * back to default_value.
     */
    public static int Read_Save_target_uri_index(SharedPreferences pref_in,Context context,String files_gcsd,int default_value,boolean puti_gcsd) {
        SharedPreferences pref2 = pref_in;
        if(pref_in==null) pref2 = pref;
        if(pref2==null) return default_value;
        String pref_key = MU.s(context,R.string.target_uri_index) + files_gcsd;
        int value= default_value;
        if(!puti_gcsd) {
            try { value = pref2.getInt(pref_key, default_value); }//читаем значение
            catch (Exception e) { err = 0; }
        }
        else Save_int_pref(pref2,pref_key,value);
        return value;
    }

    /**
     * Parses the text kept by a ListPreference. A missing key, non-numeric text or a null pref all
     * give default_value; for example, a stored "2" gives 2.
     */
    private static int Read_list_index(SharedPreferences pref_in,String pref_key, int default_value){
        SharedPreferences pref2 = pref_in;
        if(pref_in==null) pref2 = pref;
        int value=default_value;//
        try{ value = Integer.parseInt(pref2.getString(pref_key, String.valueOf(default_value))); }//читаем значение
        catch(Exception e) {}
        return value;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent resultData ) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only successful picks are handled; a cancelled picker leaves the storage choice
        // unchanged.
        if(resultCode != Activity.RESULT_OK) return;
        if (Externalstorage.onActivityResult(this, requestCode, resultData)) {//нашли правильный адрес и сохранили доступ к файлам
            Uri uri = Externalstorage.check_exists_externalstorage_folder(this);
            String my_dif_name = null;
            if (uri != null) {
                my_dif_name = Externalstorage.convert_from_uri_2_stroka(uri.toString());
            } else {
                // If the picked folder can't be confirmed, storage falls back to internal memory,
                // is saved, and the list summary is rebound to match. The internal folder path is
                // shown only if the save succeeded.
                V.disk_space_allocation_index = INTERNAL_MEMORY_INDEX;
                boolean good_save_disk_space_allocation_index = save_disk_space_allocation_index(this, V.disk_space_allocation_index);
                if(good_save_disk_space_allocation_index) my_dif_name = MU.choose_folder_for_archive(V.disk_space_allocation_index);
                bindPreferenceSummaryToValue(findPreference(MU.s(this,R.string.pref_title_Disk_space_allocation)), V.disk_space_allocation_index);
                err=0;
            }
            // Index -1 with a path shows the path dialog without a help button.
            if(my_dif_name!=null) { show_core_path(this, my_dif_name, -1); }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        try{
            // The runnables come from MainActivity's static fields, so one pair serves whichever
            // permission was requested last; an empty result array counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(MainActivity.runn_after_permission!=null) MainActivity.runn_after_permission.run();
                return;
            }
            if(MainActivity.runnable_when_bad_permission!=null) MainActivity.runnable_when_bad_permission.run();
        }
        catch(Exception e){}
    }

    // pref_flag: 0 - read the list, WRITE_FLAG - save it, otherwise add addon_serial
    public static void Read_Write_stroka_all_serials(String addon_serial,int pref_flag){
        try {
            if (pref == null) return;
            // Example: stored "#A#B#A" splits into an empty piece, A, B and A. The empty piece is
            // skipped and the second A is a duplicate, leaving [A, B]. Writing that list gives
            // "#A#B", whose leading separator reading ignores.
            if (pref_flag == 0) {
                String my_stroka_all_serial = pref.getString("my_stroka_all_serial", "");
                list_of_all_serials.clear();
                String serials[] = my_stroka_all_serial.split("#");
                for (int j = 0; j < serials.length; j++) {
                    String serial = serials[j].trim();
                    if (MU.S_empty(serial)) continue;
                    int index = list_of_all_serials.indexOf(serial);
                    if (index == -1) list_of_all_serials.add(serial);
                }
            }
            else if (pref_flag == WRITE_FLAG) {
                String stroka = "";
                for (String serial : list_of_all_serials) stroka = stroka + "#" + serial;
                Save_str_preferences(pref, "my_stroka_all_serial", stroka);
            }
            else{
                // Adding changes only the in-memory list; a later call with WRITE_FLAG persists
                // it.
                if (MU.S_empty(addon_serial)) return;
                int index = list_of_all_serials.indexOf(addon_serial);
                if (index == -1) list_of_all_serials.add(addon_serial);
            }
        }
        catch(Exception e){}
    }

    public static boolean is_paused(){
        // With no live settings activity, reports paused.
        if(me==null) return true;
        return me.paused;
    }


    private static void Show2(String str){
    }

    /**
     * Attaches the shared change listener, then shows out_value: the list entry at that index, or
     * the checked state, or, for a PreferenceScreen, an icon named by the value. A null value
     * leaves lists and check boxes as the XML set them.
     */
    private void bindPreferenceSummaryToValue(Preference preference, Object out_value) {
        if(preference==null) return;
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        if(out_value != null) set_list(preference, out_value);
        if(out_value != null) set_CheckBox(preference,out_value);
        set_Screen(preference,out_value);
    }

    private static void set_list(Preference preference,Object out_value){
        if(!(preference instanceof ListPreference)) return;
        String key ="";
        try {
            key = preference.getKey();
            String out_svalue = out_value.toString();
            ListPreference listPreference = (ListPreference) preference;
            int index = Integer.parseInt(out_svalue);
            Show2("set_list "+key + "=" + index);
            // The summary is the entry text at the index and a negative index clears it. An
            // out-of-range or non-numeric value is caught and leaves the summary unchanged.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        }
        catch(Exception e){
            Show2("ERROR set_list=");
        }
        return;
    }

    private static void set_CheckBox(Preference preference,Object out_value){
        if(!(preference instanceof CheckBoxPreference)) return;
        String out_svalue = out_value.toString();
        // Only "true", in any letter case, checks the box; any other text unchecks it.
        boolean stat = Boolean.parseBoolean(out_svalue);
        CheckBoxPreference mCheckBoxPreference = (CheckBoxPreference) preference;
        mCheckBoxPreference.setChecked(stat);
        return;
    }

    private static void set_Screen(Preference preference,Object out_value){
        if(!(preference instanceof PreferenceScreen)) return;
        try {
            String out_svalue = null;
            if(out_value != null) out_svalue = out_value.toString();
            PreferenceScreen screen = (PreferenceScreen) preference;
            if(out_value != null) {
                // The value is taken as a drawable name and resolved with me as context. A result
                // of -1, from no activity or a failed lookup, leaves the icon unchanged.
                int icon_cloud_id = get_id(me, "drawable", out_svalue);
                if(icon_cloud_id != -1) screen.setIcon(icon_cloud_id);
            }
        }
        catch(Exception e){  }
    }

    /**
     * Maps the list index to seconds: 1 gives 180, 2 gives 240, 3 gives 320, and 0 or any other
     * index gives 120.
     */
    public static int get_Max_long_video_file_from_index(int index){
        int ret=120;
        if(index==1) ret=180;
        else if(index==2) ret=240;
        else if(index==3) ret=320;
        return ret;
    }

    /**
     * Maps a seek position to a gain with a square-root curve. With x = from/max_level, the gain
     * is Gain_Amplitue_Factor * sqrt((b-1)*x + 1), truncated to int. Position 0 always gives the
     * bare factor and from == max_level gives factor*sqrt(b). For example, with b = 9 and from =
     * 50 of 100: sqrt(8*0.5+1) = sqrt(5) ≈ 2.236. max_level must not be zero; read_ini_file
     * passes 100.
     */
    public static int get_cur_Gain_Amplitue_from_position(int from,int max_level){
        float b = V.MAX_LOUDER_SIGNAL_LEVEL;
        // The float cast keeps fractional positions; integer division would make x zero for every
        // position below max_level.
        float x = (float)from/max_level;
        float logarifm_y = (float) Math.sqrt((b-1)*x+1);
        return (int) (V.Gain_Amplitue_Factor*logarifm_y);
    }

    /**
     * Negative durations, such as the -1 error value of Save_Read_Save_camera_0_duration, are not
     * stored.
     */
    public static void Save_camera_duration(Context context,int duration){//отрицательные значения игнорируем
        if(duration>=0) {
            V.camera_0_duration_sec = duration;
            Save_int_pref(null, MU.s(context, R.string.camera_0_duration), V.camera_0_duration_sec);
        }
    }

    // flag: 0 - read the value from the file, otherwise write it
    public static int Save_Read_Save_camera_0_duration(Context context,int flag){
        // The file is used only under the old file framework with write permission. Otherwise a
        // WRITE_FLAG call just saves to prefs, and the method returns -1.
        boolean zapret_puti = !MU.Use_old_FILE_FRAMEWORK() || !MU.permission_exists(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(zapret_puti) {
            if(flag==WRITE_FLAG) Save_camera_duration(context, V.camera_0_duration_sec);
            return -1;
        }
        int index=-1;
        String filename = MU.s(context,R.string.android_version_filename);
        // The file lives in the public-memory archive folder.
        filename = MU.choose_folder_for_archive(PUBLIC_MEMORY_INDEX)+filename;
        try{
            // Reading stores the int from the file through Save_camera_duration and returns it. A
            // missing or too-short file throws, and -1 is returned.
            if(flag==0) {
                DataInputStream dis = new DataInputStream(new FileInputStream(filename));
                index = dis.readInt();
                Save_camera_duration(context, index);
                dis.close();
            }
            else {
                // Writing puts the current duration into the file and into prefs, and the result
                // is -1 whatever happens.
                DataOutputStream dos = new DataOutputStream(new FileOutputStream(filename));
                index=V.camera_0_duration_sec;
                dos.writeInt(index);
                err=index;
                index=-1;
                Save_camera_duration(context,V.camera_0_duration_sec);
                index=-1;
                err=0;
                dos.close();
            }
        }
        catch(Exception e){}
        return index;
    }


    /**
     * Returns true to suppress the rate prompt when V.STABIL is 1 or more, when MU.seller_goog()
     * is false, or when camera_0_duration_sec is below the minimum.
     */
    public static boolean zapret_show_app_rate(){
        boolean show = V.STABIL>=1 || !MU.seller_goog() || V.camera_0_duration_sec<V.MIN_camera_0_duration_sec_TO_SHOW_RATE;
        return show;
    }

    /**
     * Same conditions as zapret_show_app_rate, plus testing mode.
     */
    public static boolean zapret_show_review(){
        boolean show = V.STABIL>=1 || !MU.seller_goog() || V.TESTING_APP_MODE==1 || V.camera_0_duration_sec<V.MIN_camera_0_duration_sec_TO_SHOW_RATE;
        return show;
    }
    public static void show_invoke_googl_market(Activity activity, Handler mHandler, Runnable after_invoke_googl_market_runn,boolean is_user_request) {//тут окошко с рейтингом уже от маркета
        // A prompt already done suppresses every call, user requests included; automatic calls are
        // also suppressed by zapret_show_review. When suppressed, the follow-up runs at once so
        // the caller's flow goes on.
        boolean zapret_pokaz = V.flag_show_review_goog_market;
        if(zapret_show_review() && !is_user_request) zapret_pokaz=true;
        if(zapret_pokaz) {
            if(after_invoke_googl_market_runn!=null) after_invoke_googl_market_runn.run();//главный обработчик после окна
            return;
        }
        request_review_api(activity, mHandler,after_invoke_googl_market_runn);
    }

    ////////////////////
    ///////Review goog market/////////////////
    ////////////////////
    private static void was_done_review_goog_market(Context context) {
        // Sets and persists the flag that makes show_invoke_googl_market skip later prompts.
        try {
            V.flag_show_review_goog_market = true;
            Save_bool_pref(null, MU.s(context, R.string.flag_show_review_goog_market),V.flag_show_review_goog_market);
        } catch (Exception e) {}
    }

    /**
     * Tries the Play Core in-app review flow. A null manager, failure to get ReviewInfo, or any
     * thrown exception falls back to the URL dialog. After launching, completion marks the review
     * as done and runs the follow-up; a launch failure runs the follow-up as well.
     */
    public static void request_review_api(final Activity activity, final Handler mHandler,final Runnable after_invoke_googl_market_runn) {
        try {
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            if(manager==null) {
                request_review_url( activity,  mHandler, after_invoke_googl_market_runn);
                return;
            }
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    // An unsuccessful request is handled by the failure listener further down, so
                    // nothing is done here.
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        flow.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                if(after_invoke_googl_market_runn!=null) after_invoke_googl_market_runn.run();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task2) {
                                was_done_review_goog_market(activity);//признак
                                if(after_invoke_googl_market_runn!=null) after_invoke_googl_market_runn.run();
                                // The flow has finished. The API does not indicate whether the user
                                // reviewed or not, or even whether the review dialog was shown. Thus, no
                                // matter the result, we continue our app flow.
                            }
                        });
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    request_review_url( activity,  mHandler, after_invoke_googl_market_runn);
                }
            });
        }
        catch(Exception e){  request_review_url( activity,  mHandler, after_invoke_googl_market_runn); }
    }

    /**
     * Fallback prompt: a CallDialog titled Rate_Us whose button opens the market page.
     * after_invoke_googl_market_runn is passed in three argument positions.
     */
    public static void request_review_url(final Context context, Handler mHandler,Runnable after_invoke_googl_market_runn) {
        String st=MU.s(context,R.string.Rate_Us);
        Runnable run=new Runnable() { @Override public void run() { call_review_goog_market(context, after_invoke_googl_market_runn);}};
        new CallDialog(context, st, mHandler,run,after_invoke_googl_market_runn,null,st,null,null,null,after_invoke_googl_market_runn,R.drawable.onvif38,null,-1, null);
    }

    private static void call_review_goog_market(final Context context,Runnable after_invoke_googl_market_runn){
        // The done flag is set only when the market link actually opened. The follow-up runnable
        // comes from the dialog's dismiss, which this button also causes.
        if(MU.call_link_bro(context,MU.get_link_to_packet_goog_market(context))) was_done_review_goog_market(context);
    }

    /**
     * Shows the IP address taken from the current camera's RTSP URI, or returns without a dialog
     * when no camera is selected. A delete button is offered only for non-ONVIF cameras, and the
     * add button starts MainActivity's non-ONVIF add flow.
     */
    private void Show_ip_addr_and_stream(int ID_title_siring) {
        NewCamera cam = get_cur_NewCamera(AClass.cur_position);
        if(cam==null) return;
        String rtsp_uri = cam.rtsp_uri;
        final String serial = cam.serial;
        boolean it_non_onvif_cam = cam.it_non_onvif_cam;
        final String ip_addr = MU.extract_ip_addr_only(this, rtsp_uri, serial, true);
        MU.extract_video_addr_only(rtsp_uri);
        String NO = MU.s(this, R.string.add_non_onvif_cam);
        String OK = MU.s(this, R.string.OK);
        String end_st = PROPUSK1+PROPUSK1;
        String title = MU.s(this, R.string.pref_header_camera);
        String st = MU.s(this, R.string.ip_addr) + ":     " + ip_addr + end_st;
        String NO_Title = null;
        Runnable run_delete = null;
        if(it_non_onvif_cam) {
            NO_Title = MU.s(this, R.string.delete_cam);
            run_delete = new Runnable() {
                @Override
                public void run() {
                    AClass.me.delete_cam(SettingsActivity.this, mHandler, serial, ip_addr);
                }
            };
        }
        Runnable run_add = new Runnable() {
            @Override
            public void run() {
                MainActivity.me.call_add_non_onvif_cam(SettingsActivity.this, mHandler);
            }
        };
        new CallDialog(this, title, mHandler, run_add, null, st, NO, OK, NO_Title, run_delete, null, -1, null, -1, null);
    }

    /**
     * Returns whether a settings activity existed; errors from finish are ignored.
     */
    public static boolean finish_IfCan(){
        SettingsActivity activity = me;
        boolean exists = activity != null;
        if(exists) {
            try{ activity.finish(); }
            catch(Exception e){}
        }
        return exists;
    }

    private static void start_system_settings(Context context, String action){
        if(action==null) return;
        try{
            Intent intent = new Intent(action);
            // NEW_TASK allows a non-activity context to start the system settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(context!=null) context.startActivity(intent);
        }
        catch(Exception e){}
    }

    private static NewCamera get_cur_NewCamera(int position){
        // Gives null when AClass has no instance.
        return AClass.me!=null ? AClass.me.get_NewCamera(position) : null;
    }

    public static void on_setup_no_camera(Context context, Handler handler){
        // With no IP cameras, outside testing mode, the help page opens instead of the settings
        // screen.
        if(AClass.amount_ip_cams()==0 && V.TESTING_APP_MODE==0) call_help_html(context, MU.s(context, R.string.about_app_htm));
        else MU.Call_activity(context, SettingsActivity.class, null);
    }

    /**
     * Gives null when no camera is selected or AClass has no instance; errors are swallowed.
     */
    public static String Get_cur_serial(){
        String serial = null;
        try{
            NewCamera cam = get_cur_NewCamera(AClass.cur_position);
            if(cam!=null) serial = cam.serial;
        }
        catch(Exception e){}
        Show2("serial=" + serial);
        return serial;
    }

    /**
     * The edit layout is prefilled with the last schedule text, and the accepting runnable hands
     * off to after_Show_schedule.
     */
    private void Show_schedule() {
        String OK = MU.s(this, R.string.OK);
        String cancel = MU.s(this, R.string.Cancel);
        String title = MU.s(this, R.string.schedule);
        String st = MU.s(this, R.string.enable_schedule_info);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                after_Show_schedule();
            }
        };
        Runnable run_cancel = new Runnable() {
            @Override
            public void run() {}
        };
        new CallDialog(this, title, mHandler, run, run_cancel, st, OK, cancel, null, null, null, -1, null,
                R.layout.common_dialog_edit_schedule, V.old_Schedule_EditText);
    }

    private void after_Show_schedule() {
        // Result_EditText is CallDialog's static text from the last edit dialog, so this must run
        // from that dialog's button.
        String result = CallDialog.Result_EditText;
        CallDialog.String2Class sc = CallDialog.String2Class.decode(result);
        // Text that can't be decoded saves nothing and opens the help page instead.
        if(sc.bad_result) {
            call_help_html(this, MU.s(this, R.string.about_app_htm));
            return;
        }
        V.old_Schedule_EditText = result;
        Save_str_preferences(null, MU.s(this, R.string.old_Schedule_EditText_KEY), V.old_Schedule_EditText);
        // The three fields are converted to seconds and saved, and the info dialog appears only
        // for a positive interval. With the default text, the fields passed are 0, 0 and 45.
        V.interval_by_scedule_sec = MU.get_sec_from_Str(sc.s1, sc.s2, sc.s3);
        Save_int_pref(null, MU.s(this, R.string.schedule), V.interval_by_scedule_sec);
        if(V.interval_by_scedule_sec > 0) show_info(this, MU.s(this, R.string.hour_min_sec), mHandler, null, null, null, 0);
    }

    /**
     * Account dialog prefilled with the username and password joined by SEPAR_SYMBOL. With no
     * cloud entry, the index is 0, the icon id is -1 and nothing is prefilled. Its runnables
     * create an account, save the edits, open the cloud's file page and show info.
     */
    private void Show_mycloud_account() {
        String NO = MU.s(this, R.string.create_free_cloud_account);
        String OK = MU.s(this, R.string.Done);
        String title = MU.s(this, R.string.set_login_password);
        String st = MU.s(this, R.string.set_login_password_comment);
        int cloud_index = 0;
        int icon_id = -1;
        if(myCloud!=null) {
            cloud_index = myCloud.cloud_index;
            icon_id = get_id(this, "drawable", MyCloud.get_link(cloud_index, MyCloud.GET_ICON));
        }
        final int index_cloud = cloud_index;
        Runnable run_files = new Runnable() {
            @Override
            public void run() {
                String link = MyCloud.get_link(index_cloud, MyCloud.GET_CLOUD_FILES);
                MU.call_link(SettingsActivity.this, link, null);
            }
        };
        Runnable run_info = new Runnable() {
            @Override
            public void run() {
                String what = MU.s(SettingsActivity.this, R.string.set_login_password);
                show_info(SettingsActivity.this, what, mHandler, null, null, null, 0);
            }
        };
        Runnable run_create = new Runnable() {
            @Override
            public void run() {
                create_free_cloud_account();
            }
        };
        Runnable run_update = new Runnable() {
            @Override
            public void run() {
                update_my_cloud_account();
            }
        };
        String center_string = myCloud!=null ? myCloud.username + CallDialog.SEPAR_SYMBOL + myCloud.password : null;
        new CallDialog(this, title, mHandler, run_create, run_update, st, NO, OK, null, run_files, null, icon_id, run_info,
                R.layout.common_dialog_edit_cloud, center_string);
    }

    private void create_free_cloud_account() {
        if(myCloud==null) return;
        MU.call_link(this, MyCloud.get_link(myCloud.cloud_index, MyCloud.GET_CREATE_ACCOUT), null);
    }

    /**
     * Stores the decoded fields as the account on myCloud; they reach prefs only when onDestroy
     * writes the cloud list. The current camera's BigSardine object is then rebuilt with
     * NEED_SHOW_DIALOG.
     */
    private void update_my_cloud_account() {
        CallDialog.String2Class sc = CallDialog.String2Class.decode(CallDialog.Result_EditText);
        if(sc.bad_result) return;
        if(myCloud==null) return;
        myCloud.username = sc.s1;
        myCloud.password = sc.s2;
        NewCamera cam = get_cur_NewCamera(AClass.cur_position);
        if(cam!=null && cam.bigSardine!=null) cam.bigSardine.create_obj(BigSardine.NEED_SHOW_DIALOG);
        err = 0;
    }

    /**
     * The alarm dialog is prefilled with the stored Telegram ID followed by the separator. Its
     * test runnable saves the edit before sending, so the test uses the ID just typed.
     */
    private void Show_alarm_setup() {
        String NO = MU.s(this, R.string.Help);
        String OK = MU.s(this, R.string.Done);
        String title = MU.s(this, R.string.alarm_setup);
        String st = MU.s(this, R.string.alarm_setup_comment);
        Runnable run_info = new Runnable() {
            @Override
            public void run() {
                String what = MU.s(SettingsActivity.this, R.string.can_alarm_on_dtc);
                show_info(SettingsActivity.this, what, mHandler, null, null, null, 0);
            }
        };
        Runnable run_help = new Runnable() {
            @Override
            public void run() {
                call_help_html(SettingsActivity.this, seller(MU.s(SettingsActivity.this, R.string.tele_htm)));
            }
        };
        Runnable run_update = new Runnable() {
            @Override
            public void run() {
                update_alarm_setup();
            }
        };
        Runnable run_test = new Runnable() {
            @Override
            public void run() {
                update_alarm_setup();
                test_alarm(SettingsActivity.this);
            }
        };
        String center_string = V.telegram_ID + CallDialog.SEPAR_SYMBOL;
        new CallDialog(this, title, mHandler, run_help, run_update, st, NO, OK, null, run_test, null, R.drawable.alarm49, run_info,
                R.layout.common_dialog_edit_alarm, center_string);
    }

    public static void call_help_html(Context context, String name) {
        // Example: the name "x" becomes asset_for_android + FILE_SEPAR + "x" + HTM_EXT, which is
        // opened through MU.call_link.
        MU.call_link(context, V.asset_for_android + V.FILE_SEPAR + name + V.HTM_EXT, null);
    }

    /**
     * Takes the first decoded field as the Telegram ID and saves it; text that can't be decoded
     * changes nothing.
     */
    private void update_alarm_setup() {
        CallDialog.String2Class sc = CallDialog.String2Class.decode(CallDialog.Result_EditText);
        if(sc.bad_result) return;
        V.telegram_ID = sc.s1;
        Save_str_preferences(null, MU.s(this, R.string.Telegram_ID), V.telegram_ID);
    }

    /**
     * A non-zero code from check_legal_telegram_ID stops with an error dialog. Otherwise a test
     * alarm is sent by a MyRequest stored in my_test_request, and its callback reads the static
     * MyRequest.s_result through the handler.
     */
    private void test_alarm(final Context context) {
        String telegram_ID = V.telegram_ID;
        if(TelegramUtils.check_legal_telegram_ID(telegram_ID) != 0) {
            String what = MU.s(context, R.string.Message_sending_test);
            String st = MU.s(context, R.string.unlegal_telegram_id);
            show_info(context, what, mHandler, null, st, null, 0);
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                String s_result = MyRequest.s_result;
                analyze_test_request(context, s_result);
                s_err = s_result;
            }
        };
        String message = TelegramUtils.Generate_alarm_message(context, -1, null, null, null, 0);
        MyRequest.my_test_request = new MyRequest(telegram_ID, message, MyRequest.OPER_SEND_TO_TELEGRAM, mHandler, run);
    }

    /**
     * Chooses the message. No internet and Forbidden have their own texts; otherwise the reply is
     * split on ':' and then ','. Example: {"ok":true,"result":...} gives parts[1] = true,"result"
     * and values[0] = true, so ok holds. A reply with false, or a null result, keeps the ok text,
     * but since ok is false the final choice swaps in the invalid-ID message.
     */
    private void analyze_test_request(Context context, String result) {
        String st = MU.s(context, R.string.ok_telegram_id);
        boolean ok = false;
        if(result != null) {
            if(result.equalsIgnoreCase(MyRequest.S_NO_INTERNET)) st = MU.s(context, R.string.no_internet);
            else if(result.equalsIgnoreCase("Forbidden")) st = MU.s(context, R.string.Forbidden_bot);
            else {
                // the answer looks like "ok":true,...
                String[] parts = result.split(":");
                if(parts.length > 1) {
                    String[] values = parts[1].split(",");
                    if(values.length > 0) ok = values[0].equalsIgnoreCase("true");
                }
            }
        }
        String message = (!ok && st.equals(MU.s(context, R.string.ok_telegram_id))) ? MU.s(context, R.string.unlegal_telegram_id) : st;
        show_info(context, MU.s(context, R.string.Message_sending_test), mHandler, null, message, null, 0);
    }

    /**
     * Only WIDGET_EXISTS and WIDGET_NOT_SUPPORTED produce a message; any other result shows
     * nothing.
     */
    public static void create_widget_IfCan(Context context, Handler handler, boolean show_result) {
        int result = SimpleAppWidget.create_widget_IfCan(context, handler);
        // Nothing is shown when show_result is false or handler is null, although the widget
        // request has still been made.
        if(show_result && handler != null) {
            String what = MU.s(context, R.string.create_widget_info);
            String st = null;
            if(result == SimpleAppWidget.WIDGET_EXISTS) st = MU.s(context, R.string.widget_exists);
            else if(result == SimpleAppWidget.WIDGET_NOT_SUPPORTED) st = MU.s(context, R.string.widget_not_supported);
            if(st != null) show_info(context, what, handler, null, st, null, 0);
        }
    }

    // Samsung builds use help pages with the "_sam" suffix, unless the name already contains '-'
    public static String seller(String name) {
        // Example with MU.seller_samsung() true: "help" becomes "help_sam" and "a-b" stays as is.
        // A name whose only '-' is at the end, such as "help-", splits into one piece and still
        // gets the suffix.
        boolean has_dash = false;
        try {
            String[] parts = name.split("-");
            if(parts != null && parts.length > 1) has_dash = true;
        }
        catch(Exception e){}
        try {
            String name_sam = MU.seller_samsung() ? name + "_sam" : name;
            if(!has_dash) name = name_sam;
        }
        catch(Exception e){}
        return name;
    }
}
