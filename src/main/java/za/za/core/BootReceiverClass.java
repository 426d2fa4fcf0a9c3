/*
 * On receiving a broadcast, reads the autostart preference and, when it is enabled, schedules a
 * start through Service_BackForeground.start_service_by_AlarmManager with the value 2300. Below
 * Android R the target is Service_BackForeground and V.start_service_code is set to 0. On R and
 * later the target is MainActivity, with the background start code.
 */
package za.za.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import net.peltanex.usby2.R;

@SuppressWarnings("ALL")
public class BootReceiverClass extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		 if(prefs == null) {
			return;
			}

		// The preference key is the pref_title_service string, and autostart defaults to off when
		// it is unset.
		V.enable_autostart = prefs.getBoolean(MU.s(context, R.string.pref_title_service), false);
		
		
		if(V.enable_autostart) {
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
								
								V.start_service_code = 0;
								Service_BackForeground.start_service_by_AlarmManager(context, 2300 , null, Service_BackForeground.class, true);
							
								}
							else{
								V.start_service_code = V.start_service_code_BACK_GROUND;
								Service_BackForeground.start_service_by_AlarmManager(context, 2300 , null, MainActivity.class,  false);
							
								}
			}
			
		}
		
	/**
	 * The toast uses the application context rather than the receiver's context.
	 */
	private void show_mess(Context context, String message) {
		
		MU.Show_toast(context.getApplicationContext(),message,Toast.LENGTH_SHORT,"S");

		}
}
