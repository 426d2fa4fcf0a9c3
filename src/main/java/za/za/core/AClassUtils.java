/*
 * Builds the status and title text shown for camera views, and opens dialogs about Wi-Fi and IP
 * address discovery. The instance method reads camera state through the AClass instance and
 * Context given to the constructor. The static helpers read AClass static state and
 * MainActivity.me directly. Each dialog is shown only when its flag is set and MainActivity.me is
 * non-null, and exceptions from showing it are swallowed.
 */
package za.za.core;

import am.am.archive.CallDialog;
import am.am.archive.SettingsActivity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import net.peltanex.usby2.R;

@SuppressWarnings("ALL")
public class AClassUtils {
    AClass aObj;
	Context mcontext;
	public static final int Counter_all_probes_finding = 1;
	static int err;

	public AClassUtils(AClass aObj_, Context mcontext_){
		aObj = aObj_;
		mcontext = mcontext_;
		}
	
	/**
	 * Checks are tried in a fixed order: 103 returns the buy text at once; an unfinished probe or
	 * no cameras returns the searching text; an index past the list returns null. A nonzero
	 * ok_draw_frame on the camera overrides the argument. For example, camera status 0 with
	 * argument -1 gives 0, which matches no branch, so the result is null.
	 */
	public String get_title_of_label_fragment(int cam_number, int ok_draw_frame_) {
		String res_string;
		String label;
		NewCamera cam = null;
		int ok_draw_frame =0;
		int amount  = AClass.amount_ip_cams();
		// This is tested before any camera lookup, so 103 wins even while the search is still
		// running.
		boolean it_buy_app = (ok_draw_frame_ == 103) ? true : false;
		if(it_buy_app){
			return MU.s(mcontext,R.string.buy_app2);
		}
		
		if(!AClass.Onvif_probe_finished() || (amount == 0)){
			// The two parts are joined with a '#' separator.
			return MU.s(mcontext, R.string.Searching_for_ONVIF)+"#"+MU.s(mcontext, R.string.wait_5sec);
			}
		if((amount == 0) || (cam_number >= aObj.all_cams_list.size())){
			return null;
			}
		else{
			cam =  aObj.all_cams_list.get(cam_number);
			ok_draw_frame = cam.ok_draw_frame;
			}	
		
		// the camera has no state of its own: use the state passed in
		if(ok_draw_frame == 0){
			if(ok_draw_frame_ == -1){
				ok_draw_frame = 0;
				}
			else {
				err = 0;
				ok_draw_frame = ok_draw_frame_;
				}
			}
			
		// The label has three '#'-separated parts: a heading, two numbered hints (①, ②), and a
		// final part.
		if((ok_draw_frame == NewCamera.STATUS_NO_AVAILABLE_STREAM)){
			label = MU.s(mcontext, R.string.stream_unavailable)+"#"+"\n\u2460"+" "+MU.s(mcontext, R.string.Check_onvif)+"\n\u2461 "+MU.s(mcontext, R.string.Enter_password)+"#"+MU.s(mcontext, R.string.Enter_password);
			err = 0;
			return label;
			}
			
		if((ok_draw_frame == NewCamera.STATUS_Break_connection)){
			res_string = "\n"+MU.s(mcontext, R.string.connection_is_los)+"\n"+MU.s(mcontext, R.string.connection_is_los2)+"\n";
			err =0;
			return res_string;
			}

		if(ok_draw_frame == NewCamera.STATUS_Bad_initialization){
			res_string = "\n"+MU.s(mcontext, R.string.connection_is_los)+"\n"+MU.s(mcontext, R.string.connection_is_los2)+"\n";
			return res_string;
			}
			
		// Status 99 is not a NewCamera constant; it selects the legal-status and buy text.
		if((ok_draw_frame == 99)){
			res_string = "\n"+MU.s(mcontext, R.string.status_checl_legal)+"\n"+MU.s(mcontext, R.string.buy_app2)+"\n\n";
			err =0;
			return res_string;
			}
			
		return null;
		}

	/**
	 * With no cameras, the title is the searching text until counter_all_probes becomes positive,
	 * and then the bad-ONVIF text. An index past the camera count falls back to a 1-based name, so
	 * index 2 gives "Camera 3".
	 */
	public static String  getPageTitle(Context mContext, int cam_index) {
		String str_title;
		NewCamera cam;
		if(AClass.amount_ip_cams() == 0){
			str_title = MU.s(mContext, R.string.Searching_for_ONVIF2);
			if(AClass.counter_all_probes > 0){
				str_title = MU.s(mContext, R.string.bad_ONVIF);
				}
			return str_title;
			}
		
			
		str_title = "Camera " + (cam_index + 1);
		if(cam_index >= AClass.amount_ip_cams()) {err=0; return str_title;}
		else{
			cam = AClass.me.all_cams_list.get(cam_index);
			// Otherwise the title is text built from the camera's rtsp_uri and serial.
			str_title = MU.extract_ip_addr_only(mContext, cam.rtsp_uri, cam.serial, false);
			}
		return str_title;
		}

	public static String get_title_connect_ip_usb_camera(Context mContext){
		return MU.s(mContext, R.string.connect_ip_usb_camera);
		}

	/**
	 * The result means "no Wi-Fi": it is false only when Wi-Fi is enabled. It is true when Wi-Fi
	 * is disabled or the WifiManager lookup throws. A failure while showing the dialog does not
	 * change the result.
	 */
	public static boolean check_no_wifi(Context context, Handler mhandler, boolean show_dialog){
			boolean good_wifi;
			try{
				WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				good_wifi = wifi.isWifiEnabled();
				if(good_wifi) {
					return false;
					}
				
				good_wifi = true;
				try{
					if(show_dialog && (MainActivity.me != null)){
						SettingsActivity.show_info(context, MU.s(context, R.string.no_wifi), mhandler, null, null, null, 0);
						}
					}
				catch(Exception e){}
				}
			catch(Exception e) {good_wifi = true;}

			return good_wifi;
			}


	public static CallDialog check_zero_all_ip_addr_list(Context context, Handler mhandler, boolean show_dialog){
		// returns the shown dialog if all_ip_addr_list is empty and show_dialog is set, otherwise null
			boolean good_ip = false;
			CallDialog dialog = null;
			// good_ip holds the AClass check's result, and a false result ends here with no
			// dialog.
			good_ip = AClass.check_zero_all_ip_addr_list();
			if(!good_ip) {
				return null;
				}
			try{	
				if(((show_dialog) && (MainActivity.me != null))){
						Runnable abort_callback = new Runnable() {
							@Override
							public void run() {
								V.find_ip_addrs_dialog_aborted = true;
							}
					};
					String title = MU.s(context, R.string.Find_IP_address);
					// The flag is reset before showing, so an abort from an earlier dialog does
					// not carry over. Only abort_callback sets it back to true.
					V.find_ip_addrs_dialog_aborted = false;
					dialog = SettingsActivity.show_info(context, title, mhandler, null, null, abort_callback, 0);
					}
				}
			catch(Exception e){}
		return dialog;
		}


	/**
	 * This uses the opposite test from check_zero_all_ip_addr_list. It returns null when the
	 * AClass check reports true or the list is empty. Otherwise it offers a smart-connect dialog
	 * whose button connects to every listed address.
	 */
	public static CallDialog show_result_ip_addr_found_IfCan(Context context, Handler mhandler, boolean show_da, boolean DIALOG_TIME_DISPLAy) {
		// These are final copies so the anonymous Runnable can capture them.
		final Context mcontext = context;
		final Handler mHandler = mhandler;
		boolean bad_ip = false;
		CallDialog dialog = null;
		bad_ip = AClass.check_zero_all_ip_addr_list();
		if (bad_ip) return null;
		try {
			if (AClass.all_ip_addr_list.size() == 0) return null;
			if (show_da && (MainActivity.me != null)) {
				String title = MU.s(context, R.string.smart_connect);
				String text = MU.s(context, R.string.smart_connect_info);
				Runnable OnPressButton = new Runnable() {
					@Override
					public void run() {
						if(AClass.me != null) AClass.me.smart_connect_to_all_ip_addrs(mcontext, mHandler);
						}
					};
				dialog = SettingsActivity.show_info(context, title, mhandler, OnPressButton, text, null, 0);
				}
			} catch (Exception e) {
			}
		return dialog;
		}

	/**
	 * SettingsActivity is checked second, so it wins when both activities exist. The result is
	 * null when neither exists.
	 */
	public static Context get_activity_context(){
		Context context = null;
		if(MainActivity.me != null) context = MainActivity.me;
		if(SettingsActivity.me != null) context = SettingsActivity.me; 
		return context;	
		}	


}
