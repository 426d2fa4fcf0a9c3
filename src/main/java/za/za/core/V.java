/*
 * Holds the program's global settings and constants as public static fields with no logic. Most
 * fields are not final, so any code can read or overwrite them at run time, and every reader sees
 * the last value written.
 */
package za.za.core;

public class V
{
	public static int TESTING_APP_MODE;

	public static int Max_long_video_file_Index = 1;

	public static long Max_long_video_file_sec;

	public static int Max_time_connect_to_all_avail_streams_sec = 30;


	public static long STABIL;



	public static int MIN_CAMERA_WORKING_FR_sec = 3;

	/**
	 * 10*60 gives 600 seconds, which is ten minutes.
	 */
	public static int MIN_camera_0_duration_sec_TO_SHOW_RATE = 10*60;

	/*Timer and timeout*/
	public static int WAITE_ALL_ONVIF_CAMS_GET_STREAMS_ms = 16001;
	/**
	 * Read as seconds, as the names say: 2200 is about 36.7 minutes, 50400 is 14 hours and 1320 is
	 * 22 minutes.
	 */
	public static int ALARM_PASSED_SECONDS_FR  = 2200;
	public static long ALARM_PASSED_SECONDS_0_CAMERA_FR = 50400L;
	public static long ALARM_PASSED_SECONDS_0_USB_CAMERA_FR = 1320L;
	public static int Interval_check_Timer_for_Fr_ms = 5400;
	public static  int PAUSE_BEFORE_CALLING_PERMISSION_ms = 1350;
	public static int DiscoveryTimeout_ms = 2700;

	/**
	 * This count is mutable, but the camera ceiling below is final at 16.
	 */
	public static int NUM_CAM_ENABLED_FR = 4;
	public static final int MAX_ALL_CAMERAS = 16;

	public static int Ffmpeg_timeout_msec = 8500;
	public static int Ffmpeg_timeout_testing_msec = 2300;


	public static int usbcam_timeout_msec = 9200;
	/**
	 * Has no initializer, so it starts at 0 until something assigns it.
	 */
	public static int time_waite_start_next_camera_ms;
	/*Timer and timeout*/

	public static int Max_duration_when_no_motion_sec = 13;

	public static int it_app_for_IPcam = 1;

	public static int HD_capture = 0;
	public static int HD_capture_phone = 0;

	public static boolean can_save_to_cloud = false;
	public static boolean use_ip_cams = false;
	public static boolean enable_autostart = false;

	/*Service start/stop codes*/
	public static int start_service_code;
	public static int start_service_code_BACK_GROUND = 111;
	public static int STOP_service_code = 112;
	public static int start_service_code_W_OLD_CAMERAS = 113;

	/*Camera list operations*/
	public static final int OPER_DELETE_CAM = 0;
	public static final int OPER_ADD_CAM = 1;
	public static final int OPER_REFRESH = 2;

	/*Handler message codes*/
	public static final int mes_OnvifFound = 1;
	public static final int mes_OnvifFound_finished = 2;
	public static final int mes_onCreateViewFragment = 3;
	public static final int mes_onSurfaceTextureDestroyed = 4;
	public static final int mes_onSurfaceTextureAvailable = 5;
	public static final int mes_free_codec = 6;
	public static final int mess_update_uri_index = 7;
	public static final int mess_change_cam_status = 8;
	public static final int mess_information = 9;
	public static final int mess_change_menu_status = 10;
	public static final int mes_motion_detected_changed = 30;
	public static final int mes_media_encorder = 31;
	public static final int mes_start_camera = 32;
	public static final int mess_ip_addr = 33;
	public static final int mess_connect_monitor = 34;
	public static final int mes_cloud = 35;
	public static final int mes_common_info = 36;

	/*Recording mode*/
	public static final int VIDERORECORDMODE_ON_BUTTON = 2;

	public static int targetSdk;

	public static String Username = "";
	public static String Password = "";
	/**
	 * These three have no initializer, so they are null until assigned.
	 */
	public static String Pref_public_path ;
	public static String sd_folder ;
	public static String sd_folder_nonpublic ;
	public static final String sub_folder_nonpublic = "Movies";
	public static final String asset_for_android = "file:///android_asset";

	//See menu setings
	public static boolean enable_schedule = false;
	public static boolean enable_logar_image = false;
	public static boolean use_android_camera = false;
	public static int detector_smartness;

	public static int disk_space_allocation_index;
	public static int camera_0_duration_sec   = 4;
	/**
	 * 512 equals 1 << 9, which matches Gain_Amplitue_Factor and its shift of 9 below.
	 */
	public static int cur_Gain_Amplitue_100 = 512;//will start with this value
	public static int cur_index_camera = 0;
	public static String telegram_ID = "";


	public static boolean enable_live_audio  = false;
	public static boolean enable_audio;

	public static int photo_or_video;
	public static boolean landscape;
	public static boolean show_motion = false;
	public static int interval_by_scedule_sec   = 0;
	public static final String Android_camera = "Smartphone camera";
	public static final String USB_camera = "USB camera";

	/******************************************************************************************/



	public static final String SEPAR_SYMBOL = "#";
	public static String old_Result_EditText;
	public static String old_Schedule_EditText;



	public static String JPEG_EXT = ".jpg";
	public static String MP4_EXT = ".mp4";
	public static String A_NAME = "";
	public static final String SHORT = "S";
	public static final String LONG = "L";
	public static String PROBEL = " ";
	public static final String HTM_EXT = ".html";
	public static String DOT = ".";
	public static String FILE_SEPAR = "/";
	public static final String propusk_beetw_date_time = "  ";
	public static final String propusk_beetw_time_and_duration = "___";
	/******************************************************************************************/

	public static int cn_zapros_create_widget = 0;



	/**
	 * This is a java.text.SimpleDateFormat pattern. Uppercase MM means month, while lowercase mm
	 * would mean minutes, so the result is a four-digit year, then a two-digit month and day,
	 * joined by hyphens.
	 */
	public static String My_DateFormat = "yyyy-MM-dd";

	public static String stroka_all_serial = "";

	public static int Gain_Amplitue_Factor =   512;
	/**
	 * Shifting by 9 multiplies or divides by 512, for example 3 << 9 = 1536. Both fields can be
	 * changed, so they must be changed together to stay equal.
	 */
	public static int Gain_Amplitue_Factor_shl =    9;
	/**
	 * This is a float, so calculations with it use floating-point rather than integer arithmetic.
	 */
	public static  float MAX_LOUDER_SIGNAL_LEVEL = 80;
	public static int my_louder_seek_position_logar = 0;
	public static int my_louder_seek_position;

	public static  int PERIOD_repeat_DevicesFound_sec = 7;
	public static  boolean can_save_to_cloud_photo = false;

	/*Dialog and connection state*/
	public static boolean dialog_aborted;
	public static boolean camera_smart_connect_dialog_aborted;
	public static boolean find_ip_addrs_dialog_aborted;
	public static int result_of_camera_connection;
	public static boolean now_unlegal_camera;
	public static boolean was_show_warning_bad_manufactirer;


	/**
	 * This has no initializer, so it starts as false.
	 */
	public static  boolean flag_show_review_goog_market;
}
