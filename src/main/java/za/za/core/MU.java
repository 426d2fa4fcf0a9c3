/*
 * Static Android helpers used across the app: toasts posted through a handler, edit-preference
 * setup, restoring preferences from a text file, intents for activities and links, storage folder
 * resolution, file copy/rename/delete, camera-name checks with address trimming, and small
 * conversions. Most helpers catch their own exceptions and return a default such as false, -1, ""
 * or null, so callers test the result rather than catch. on_sd_card_permission fills V.A_NAME,
 * V.sd_folder and V.sd_folder_nonpublic, which choose_folder_for_archive reads later, so it must
 * run first.
 */
package za.za.core;

import am.am.archive.AppWebView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.peltanex.usby2.R;

public class MU {
	/**
	 * Shared status; many catch blocks reset it to 0, while s_err keeps the exception text from a
	 * failed preference read.
	 */
	static int err;
	static String s_err;
	/**
	 * Set once at class load to current millis plus 1; set_fr_sd_folder uses its value modulo a
	 * divisor to pick V.STABIL.
	 */
	static long u_tag;

	static {try {u_tag = System.currentTimeMillis() + 1;} catch (Exception e) {}}


	/**
	 * Posts a short toast 5 ms later on the given handler, so it runs on that handler's thread
	 * with the application context; a null handler shows nothing.
	 */
	public static void show_mess(Context mcontext, String mes, int gravity, Handler mUiH) {
		try {
			Runnable runnable = new Runnable() {public void run() {
					MU.Show_toast(mcontext.getApplicationContext(), mes, gravity, "S");
		}};
			if (mUiH != null) mUiH.postDelayed(runnable, 5);
		} catch (Exception e) {}
	}

	/**
	 * Size "L" maps to LENGTH_LONG and "S" to LENGTH_SHORT, any other size keeps duration 5.
	 * Bottom-left, bottom-right and center are used as given; any other gravity gets TOP added, so
	 * Gravity.LEFT becomes top-left. A null size throws inside the try and no toast appears.
	 */
	public static void Show_toast(Context applicationContext, String str, int gravity, String size) {
		if (S_empty(str)) return;
		int toast_time = 5;
		try {if (size.equalsIgnoreCase("L")) {toast_time = Toast.LENGTH_LONG;}
		if (size.equalsIgnoreCase("S")) {toast_time = Toast.LENGTH_SHORT;}
		if (applicationContext == null) return;
		Toast mToast;
		mToast = Toast.makeText(applicationContext, str, toast_time);
		if ((Gravity.BOTTOM | Gravity.LEFT) == gravity || (Gravity.BOTTOM | Gravity.RIGHT) == gravity || Gravity.CENTER == gravity) mToast.setGravity(gravity, 0, 0);
		else mToast.setGravity(Gravity.TOP + gravity, 0, 0);
		mToast.show();
		}catch (Exception unused) {}
	}

	/**
	 * True for null or for text that is empty after trim, so "  " counts as empty.
	 */
	public static boolean S_empty(String str) { 		if (str == null) return true;
		try {str = str.trim(); if (str.equalsIgnoreCase(" ") || str.equalsIgnoreCase("")) return true;
		}catch(Exception unused) {}
		return false;}

	/**
	 * Id -1 yields null; a failed lookup, e.g. a null context or a missing resource, yields "".
	 */
	public static String s(Context cc, int id) {
		String res_string = "";
		try {res_string = (id != -1) ? (cc.getString(id)) : null;}catch(Exception e) {}
		return res_string;}


	/**
	 * NEW_TASK lets callers start the activity from a non-activity context; the optional Uri
	 * becomes the intent data. Exceptions from startActivity reach the caller.
	 */
	public static void Call_activity(Context context, Class<?> ac, Uri st_extra) {
	if (context == null) return;
	Intent mIntent = new Intent();
	if (st_extra != null) mIntent.setData(st_extra);
	mIntent.setClass(context, ac);
	mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	context.startActivity(mIntent);}

	/**
	 * Both the default and the current text are set to default_val, so the text shown is replaced
	 * on every call. A missing key returns quietly; a preference of another type throws a
	 * ClassCastException, which is swallowed.
	 */
	public static void set_edi(PreferenceActivity mPreferenceActivity, Preference.OnPreferenceChangeListener listener, 
			String key, String setting_name, String default_val, String str_mes) { 
		try {
			EditTextPreference Ed = (EditTextPreference) mPreferenceActivity.findPreference(key);
			if (Ed == null) return;
		Ed.setDefaultValue(default_val); 
		Ed.setText(default_val);
		Ed.setTitle(setting_name);
		if (str_mes != null) Ed.setSummary(str_mes); 
		Ed.setOnPreferenceChangeListener(listener); 
		}catch(Exception unused) {}
	}


	public static void sleep(int time) {
		if (time <= 0) return;
		try {Thread.sleep(time);}catch(Exception unused) {}
	}

	public static boolean permission_exists(Context cc, String perm_name_fot_check) {
		// Before API 23 permissions are granted at install, so the check is skipped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		boolean result = false;
		try {result = (PackageManager.PERMISSION_GRANTED == cc.checkSelfPermission(perm_name_fot_check));
		}catch(Exception e) {err = 0;}
		return result;
	}

	/**
	 * True only when the name holds both substrings; a null name throws. set_fr_sd_folder uses it.
	 */
	public static boolean my_pac(String st) {
		if (st.contains("sb") && st.contains("by1")) return true;
		return false;
	}

	/**
	 * Replaces the contents of the given preferences with key/value pairs from the file at path.
	 * Returns false for null preferences, a missing file, or an I/O error (text saved in s_err);
	 * otherwise true after reading to the end.
	 */
	public static boolean Read_strings_from_pref_file(Context cc, SharedPreferences Preference_private, String path) {
		String stt1; 		if (Preference_private == null) return false; 
		boolean result = false; 		try {SharedPreferences.Editor editor = Preference_private.edit();
		File log = new File(path);
		if (!log.exists()) {err = 0; return false;}
		DataInputStream reader = new DataInputStream(new FileInputStream(log));
		// The clear is only queued and takes effect at the first commit in the loop, so a file
		// with no lines leaves the preferences unchanged.
		editor.clear();
		// each record: a leading line that is skipped, then the key line and the value line
		while ((stt1 = reader.readLine()) != null) {
			if (editor != null) {
				// Lines "#", "cam", "rtsp" store key "cam" with value "rtsp". If the file ends
				// early, readLine gives null and ""+null stores the text "null".
				editor.putString(reader.readLine(), ""+reader.readLine());
				editor.commit();}
		}reader.close();
		result = true;}catch(Exception e) {s_err = ""+e.toString();}
		

		return result;
	}


	public static boolean call_link(Context mcontext, String link, Uri link_to_logo) {
		// Opens the in-app web view with the link as intent data; start failures reach the caller.
		Call_activity(mcontext, AppWebView.class, Uri.parse(link));
		return true; }

	/**
	 * Tries a fixed browser package first; if that start throws, the package is cleared so the
	 * system chooses any handler. False only if the second start or the intent setup fails.
	 */
	public static boolean call_link_bro(Context cc, String link) {
		boolean result = false;
		try {
			Intent myWebLink = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			myWebLink.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			myWebLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myWebLink.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			myWebLink.setPackage("com.android.chrome");
			try {cc.startActivity(myWebLink);}
			catch(Exception e) {myWebLink.setPackage(null);	cc.startActivity(myWebLink);}
			result = true;
		}catch(Exception e) {} return result;
	}


	/**
	 * With a folder type, resolves the public external directory of that type; with null, uses the
	 * app's files directory plus V.sub_folder_nonpublic when set. Creates it if missing and
	 * returns it with a trailing V.FILE_SEPAR, or "" on failure.
	 */
	public static String get_videofile_folfer(Context cc, String folder) {
		String folo = "";
		String in_f = ""; 		try {File sdf;
			if (folder != null) sdf = new File(Environment.getExternalStoragePublicDirectory(folder), in_f);
		else {
			in_f = ""+cc.getFilesDir().getAbsolutePath();
			if (!MU.S_empty(V.sub_folder_nonpublic)) in_f += V.FILE_SEPAR + V.sub_folder_nonpublic;
			sdf = new File(in_f);
		}
		if (!sdf.exists())  sdf.mkdirs(); 		folo = sdf.toString() + V.FILE_SEPAR; 
		}catch(Exception e) {err = 0;}
		return folo;
	}

	public static String get_substr_seconds_in_file(Context cc) {
 		return s(cc, R.string.seconds_in_file);}


	/**
	 * -1 for null or unparsable text; " 42 " gives 42, and a literal "-1" looks the same as a
	 * failure.
	 */
	public static int Int_from_Str(String str) { 		if (str == null) return -1; 
		int res = -1; 		str = str.trim();
		try {res = Integer.parseInt(str);
		}catch(Exception e) {} return res;
	}

	/**
	 * Only 1 picks the public folder; every other value picks the nonpublic one.
	 */
	public static String choose_folder_for_archive(int a_pov_record) {
		String o_folder = V.sd_folder_nonpublic; 		if (a_pov_record == 1) o_folder = V.sd_folder;
		return o_folder;
	}

    /**
     * True only if the file existed and is gone afterwards; a missing file gives false.
     */
    public static boolean file_delete(String path) {
		boolean ok = false;
        try {File file = new File(path);
			if (file.exists()) {
				file.delete();
				file = new File(path);
				if(!file.exists()) ok = true;
			}} catch (Exception e) {}
	return ok;
    }

	private static void close(Closeable c) {if (c != null)try {c.close();}catch(Exception e) {}}

    /**
     * Copies in 16 KiB chunks until read returns 0 or -1, then always flushes and closes both
     * streams, so callers must not reuse them. True only if the loop finished without an
     * exception.
     */
    public static boolean copy_stream(FileInputStream input, OutputStream output) throws IOException {
        byte[] mBuffer = new byte[16384];
        boolean result = false;
        try{int bytesRead;
            while ((bytesRead = input.read(mBuffer)) > 0) {
                output.write(mBuffer, 0, bytesRead);
            }result = true;
        } catch (Exception e) {err = 0;}
        try{output.flush();} catch (Exception e) {}
        try {output.close();} catch (Exception e) {}
        try {input.close();} catch (Exception e) {}
             return result;}


	public static int delta_sec(long v1, long v2) {
		// Whole seconds, truncated toward zero: 2500 ms gives 2, -2500 ms gives -2.
		int i = 1073741823; 		try {i = (int) ((v1 - v2) / 1000L);}catch(Exception e) {}
		return i;}


    /**
     * set_fr_sd_folder returns null, so the nonpublic folder takes the internal files-directory
     * branch; that call also sets V.STABIL as a side effect.
     */
    public static void on_sd_card_permission(Context cc) {
        try{
            V.A_NAME = cc.getPackageName();
            V.sd_folder = get_videofile_folfer(cc, Environment.DIRECTORY_MOVIES);
            String publ_pov = set_fr_sd_folder(V.A_NAME, 2, -2);
            V.sd_folder_nonpublic = get_videofile_folfer(cc, publ_pov);
            err = 0;
        }catch (Exception e) {err = 0;}
    }

    /**
     * Always returns null; its effect is V.STABIL, which is STABIL_ALL unless the package matches,
     * then 1 + u_tag mod delitel, e.g. u_tag 1001 with delitel 2 gives 2.
     */
    public static String set_fr_sd_folder(String nom_pac, int delitel, int STABIL_ALL) {
		String s = null;
		V.STABIL = STABIL_ALL;
		try{if (my_pac(nom_pac)) V.STABIL = 1 + Math.abs((long) u_tag) % delitel;
            err = 0;}catch(Exception e) {}
		return s;}


	public static void set_paddingTop(Context activity, View op_info, int dp) {
		if (op_info == null) return;
		int actionBarHeight = 0;
		try {
			final float scale = activity.getResources().getDisplayMetrics().density;
			// Converts dp to pixels by screen density: 24 dp at density 2.0 gives 48 px. The other
			// paddings are reset to 0.
			actionBarHeight = (int)(dp * scale);
		op_info.setPadding(0, actionBarHeight, 0, 0);
		}catch(Exception e) {
		}
	}

	public static void set_visi(View op_info, boolean visible) {
		int visibility = View.VISIBLE;
		if (!visible) visibility = View.INVISIBLE;
		if (op_info != null) op_info.setVisibility(visibility);
	}

    public static int file_rename(String newname, String oldname) {
		int result = -1;
		try{File from = new File(oldname);File to = new File(newname);
            // Returns 1 once renameTo has been called, -1 only if it threw.
            from.renameTo(to); result = 1;
        }catch(Exception e) {err = 0;}
        return result;
    }

	public static boolean android_sdk_is_LE(int max_version) {
		if (Build.VERSION.SDK_INT <= max_version) return true;
	return false;}

	public static String get_link_to_packet_goog_market(Context cc) {
		// Store page for this package; testing mode 1 substitutes a fixed address.
		String usability_app_link = "https://play.google.com/store/apps/details?id=" + cc.getApplicationContext().getPackageName();
		if (V.TESTING_APP_MODE == 1)  usability_app_link = "http://google.com";
		err = 0;
		return usability_app_link;
		}


	/**
	 * Replaces the char only at one end: true means the last position only, false means the first.
	 * ("_a_b_", '_', "-") gives "_a_b-" with true and "-a_b_" with false. Null gives "".
	 */
	public static String replace_char(boolean b_beg_end, String basefilename, char zamenyaem, String na_kakoj) { 
		String newname = ""; 		if (basefilename == null) return "";
		try {
		int dl = basefilename.length(); dl--;  
		for (int i = 0; i < basefilename.length(); i++) {
			boolean dop = true; 
			char mchar = basefilename.charAt(i); 
			if (!((b_beg_end  && i < dl) || (!b_beg_end  && i > 0) || mchar != zamenyaem)) dop = false; 
			if (dop) newname += String.valueOf(mchar);
			else newname += na_kakoj;
		} 
		} catch (Exception e) {} 
	return newname;}


	public static boolean Check_android_camera(String cam_name) {
		boolean usb = false; 		if (cam_name != null) usb = cam_name.equalsIgnoreCase(V.Android_camera); 
		return usb;
	}


	public static boolean Check_non_onvif_cam(String name) { 
		boolean res = false; 		if (name == null) return res; 
		try {
			// Only the all-lowercase and all-uppercase scheme forms are recognized.
			if (name.contains("rtsp://") || name.contains("RTSP://")) res = true; 
		}catch(Exception e) {err = 0;}
		return res;
	}


	public static boolean Check_usb_cam(String name) {
		// A null name counts as USB. After trim, a trailing "USB " loses its space, so "Front USB
		// cam" matches but "Cam USB" does not.
		if (name == null) return true; 
		name = name.trim(); 		boolean usb = false; 		if (name != null) {
			usb = (name.contains("/usb/") ||
					name.contains("usb ") || name.contains("Usb ") || name.contains("USB "));
		}return usb;
	}


		public static String extract_ip_addr_only(Context cc, String ip, String cam_model_name, boolean alw_changing_port_on_camera) {
			try { 				if (S_empty(ip)) return ip; 
			String name_cam = cam_model_name; 			boolean is_usb = Check_usb_cam(name_cam); 			if (Check_android_camera(name_cam)) return name_cam; 
			if (is_usb) return name_cam;
			boolean is_RTSP = Check_non_onvif_cam(name_cam);
			String ip_in = ip;
			String[] name_sp = ip_in.split("://");
			if (name_sp.length > 1) ip_in = name_sp[1];
			String[] name_sp_end = ip_in.split("/");
			name_sp = ip_in.split(":");
			if (name_sp.length > 1 && !is_RTSP && !alw_changing_port_on_camera) ip_in = name_sp[0];
			else if (name_sp_end.length > 0) ip_in = name_sp_end[0];

      		ip = ip_in;
			}catch(Exception e) {} 
			return ip;
		}


        public static String extract_video_addr_only(String addr) {
		try{String[] name_sp_start;String[] name_sp_end;
			name_sp_start = addr.split("://");
			if (name_sp_start.length > 1) addr = name_sp_start[1];
			name_sp_end = addr.split("/");
			if (name_sp_end.length > 1) addr = name_sp_end[1];
		} catch (Exception e) {}
		return addr;}


		public static int get_targetSdkVersion(Context cc) {
			// A null context falls back to the API 27 constant.
			if (cc == null) return Build.VERSION_CODES.O_MR1;
			return cc.getApplicationContext().getApplicationInfo().targetSdkVersion;}


	//////// local simply func begin
	public static int get_sec_from_Str(String str_hours, String str_min, String str_sec) {
		// Parts that fail to parse (-1) are skipped: ("1", "", "30") gives 3630.
		int i_hours = Int_from_Str(str_hours);
		int i_min = Int_from_Str(str_min);
		int i_sec = Int_from_Str(str_sec);
		int result = 0;
		if (i_hours >= 0) result = result + 3600 * i_hours;
		if (i_min >= 0) result = result + 60 * i_min;
		if (i_sec >= 0) result = result + i_sec;
		return result;}



	static public boolean Use_old_FILE_FRAMEWORK() {
		// True only on API 29 or lower when V.targetSdk is below 29.
		if (MU.android_sdk_is_LE(Build.VERSION_CODES.Q) && V.targetSdk < Build.VERSION_CODES.Q ) return true;
	return false;}



	//////// local simply func end
	static public boolean it_dev_Fire() {
		boolean tt = false;
		try{
			tt = Build.MANUFACTURER.equalsIgnoreCase("AMAZON");
		}catch(Exception e) {}
	return tt;}
	
	/**
	 * seller_samsung always returns false, so this always returns true.
	 */
	static public boolean seller_goog() {return !seller_samsung();}

	static public boolean seller_samsung() {
		boolean t = false; 
		return t;
	}
	
	
	static public int pa_ap() {
		int res = 0; 
		return res;}



	static public int get_visibility_from_bool(boolean bb) {
		int r = View.INVISIBLE;
		if (bb) r = View.VISIBLE;
	return r;}

	static public long delta(long v1, long v2) {return v1 - v2;}

	public static boolean Conv_from_int_to_bool(int v) {
		// Zero and negative values are false.
		if (v <= 0) return false;
	return true;}


	static public boolean feature_present(Context mcontext, String feature) {
		// Starts true, so a failed query, e.g. a null context, reports the feature as present.
		boolean r = true;
		try {
			PackageManager packageManager = mcontext.getPackageManager();
			r = packageManager.hasSystemFeature(feature);
		}catch(Exception e) {}
		return r;
	}


	public static void focus(View vvv) {
		if (vvv == null) return; 
			try{
				// Only INVISIBLE views are skipped; GONE views still request focus.
				if (vvv.getVisibility() == View.INVISIBLE) return;
				vvv.setFocusable(true);
				vvv.requestFocus();							
			}catch(Exception e) {}
		
	}


	static public int get_opposit_visibility(int visibil_const) {
		int op_vis = View.VISIBLE;
		// VISIBLE maps to INVISIBLE; any other value, including GONE, maps to VISIBLE.
		if (visibil_const == View.VISIBLE) op_vis = View.INVISIBLE;
	return op_vis;}



	static public String get_pa_ap_url() {
		String rez = null;
		try {
			rez = "https://play.google.com/store/apps/details?id=net.peltanex.usby1";
		}catch (Exception unused) {}
		return rez;
	}


}
