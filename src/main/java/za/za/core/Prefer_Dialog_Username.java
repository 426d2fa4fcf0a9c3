/*
 * Shows a preference screen for a camera username and password. onCreate loads the layout and sets
 * up two edit entries from string resources, with this activity as their listener.
 * onPreferenceChange copies an edited value into V.Username or V.Password and saves it through
 * SettingsActivity. onDestroy asks SettingsActivity to re-read its ini file.
 */
package za.za.core;

import am.am.archive.SettingsActivity;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.peltanex.usby2.R;

public class Prefer_Dialog_Username extends PreferenceActivity  implements Preference.OnPreferenceChangeListener  {
	 long   u_tag; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 u_tag = System.currentTimeMillis();
		    addPreferencesFromResource(R.layout.preference_username);
		    setTitle( MU.s(this,R.string.username_password));
	        setTitleColor(Color.BLACK);
		    MU.set_edi(this,this,MU.s(this,R.string.camera_username), MU.s(this,R.string.camera_username), V.Username,null);
		    MU.set_edi(this,this,MU.s(this,R.string.camera_password), MU.s(this,R.string.camera_password), V.Password,null);
	 }
	 
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean cond  = false;
	 	// Keys are matched case-insensitively against the resource strings; any other key is
	 	// accepted without being stored.
	 	if(preference.getKey().equalsIgnoreCase(MU.s(this,R.string.camera_username))) {
	 		cond=true;
	 		V.Username=(String)newValue ; }
	 	else if(preference.getKey().equalsIgnoreCase(MU.s(this,R.string.camera_password))) {
	 		cond=true;
	 		V.Password=(String)newValue ; }
	 	
	 if(cond) {	
		 preference.setPersistent(true);
			SettingsActivity.Save_str_preferences(null,preference.getKey(), (String)newValue);
	 	 }
	 // Always true, so the preference keeps every new value, including ones for keys that aren't
	 // matched.
	 return true;
	}
	 @Override
	    public void onDestroy() { 

	SettingsActivity.read_ini_file(this);
	super.onDestroy();
	 }

}
