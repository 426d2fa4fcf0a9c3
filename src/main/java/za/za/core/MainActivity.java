/*
 * Runs the main camera screen. On creation it either starts the background service and returns, or
 * stops a service that is already running and then walks a permission chain: storage, then
 * microphone when the device has one, then camera. Every answer in that chain ends in START_APP,
 * which builds a ViewPager with one page per camera, or a single page when there are none. Page
 * views live in PlaceholderFragment.my_cam_texture, indexed by camera index, and many per-page
 * methods check the index against that list before wiring buttons to the NewCamera taken from
 * aclass. Several show_* entry points post their work to mHandler so it runs on the thread that
 * created the activity. The static me, the static permission callbacks and the global V settings
 * are shared state, so a newer instance or a newer permission request overwrites them.
 */
package za.za.core;

import ab.aa.ptz.MyPTZ;
import ab.ab.widget.SimpleAppWidget;

import am.am.archive.AnimateClass;
import am.am.archive.CallDialog;
import am.am.archive.Externalstorage;
import am.am.archive.MyFilesApp;
import am.am.archive.PlayApp;
import am.am.archive.SettingsActivity;
import am.am.cloud.MyCloud;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.zenlalix.androidcamera.AndroidCamera;
import net.zenlalix.androidcamera.ShowerMotionClass;
import net.zenlalix.encoder.Logs;
import net.peltanex.usby2.R;

/**
 * Single activity for the camera pager. It publishes itself through the static me so that static
 * helpers such as on_setup_menu, is_paused and is_pa_ap can reach it, and each of them treats a
 * null me as meaning no live screen.
 */
public class MainActivity extends FragmentActivity
{
	/**
	 * Replaced by a new adapter on every setup_SectionsPagerAdapter call and null until start_app
	 * runs, which is why notify_page and full_finish test it before notifying.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Its text turns blue when at least one camera exists and black when only the placeholder page
	 * is shown.
	 */
	PagerTabStrip pagerTabStrip;	
	/**
	 * Splash image, looked up only when the storage permission has to be asked on a fresh start;
	 * otherwise it stays null.
	 */
	ImageView zastavka;
	ImageView im_setup;
	/**
	 * Value from MU.pa_ap(), read again on the splash path and each time the options menu is
	 * created. is_pa_ap compares it with 1, and show_support forwards it.
	 */
	int pa_ap;
	/**
	 * True when onCreate got no saved state. Preference checks, AClass.init_vars and the storage
	 * permission question therefore run only on a fresh start, not after a recreation such as a
	 * rotation.
	 */
	boolean yes_form_started_first = false;
	boolean Layout_dialog_is_opened = false;
	/**
	 * Camera manager created by start_app after the pager exists. full_finish sets it to null, and
	 * several methods that can run after that test it before use.
	 */
	public AClass aclass; 
	
	/**
	 * Current instance, set at the start of onCreate and cleared in onDestroy; a newer instance
	 * overwrites it.
	 */
	public static MainActivity me=null;	
	static int err;
	static String s_err;
	final Handler mHandler = new Handler();
	/**
	 * When true, start_app resets it and skips building the main screen, and when_pause skips
	 * saving camera state.
	 */
	boolean yes_show_dialog = false; 
	/**
	 * Animation driven by make_anim_ifNeed. Each end schedules a new run 100 ms later, and passing
	 * a null view cancels it.
	 */
	Animation an=null;
	/**
	 * Screen-bright wake lock held while the activity is resumed. lock_screen_bright releases any
	 * old lock before taking a new one, so at most one is held.
	 */
	PowerManager.WakeLock mWakeLock = null;	
	/**
	 * Motion overlay for the current page. It is created on the first detection result and dropped
	 * on every page change, so it is rebuilt against the new page's layout.
	 */
	ShowerMotionClass showerMotionClass = null; 
	/**
	 * Result of Service_BackForeground.Check_Service_Running taken in onCreate. A value of 1 means
	 * the service was running and is being stopped, which delays the permission chain by 3000 ms.
	 */
	int service_is_running = 0;
	boolean old_service_is_running = false;
	/**
	 * Follows onPause and onResume; is_paused reports it through the static instance.
	 */
	boolean paused = false;
	public boolean yes_destroy = false; 
	Animation an_label=null; 	
	/**
	 * Pulse on the record indicator. It starts when writing begins and is aborted when
	 * show_start_stop_video_writing reports state 0.
	 */
	AnimateClass animate_pulse_record = null;
	long start_waite_finish_service;
	long finish_waite_finish_service;

	
	
	/**
	 * Callbacks for the outstanding permission request. do_get_permisssion stores them and
	 * onRequestPermissionsResult runs them on runn_mHandler; a newer request replaces them, so
	 * only the latest request's callbacks run.
	 */
	public static Runnable runn_after_permission; 
	public static Runnable runnable_when_bad_permission;
	public static Handler runn_mHandler;
	/**
	 * Base for the request code: do_get_permisssion sends cur_pass plus 1, and onCreate resets
	 * this to 0 before starting the chain.
	 */
	static int cur_pass=0; 
	
	/**
	 * First link of the start-up permission chain. onCreate passes it as both the success and the
	 * failure callback, so it runs after the storage step whether or not the permission was
	 * granted.
	 */
	final Runnable runn_after_WRITE_EXTERNAL_STORAGE = new Runnable() 
    {
        public void run() 
        {
			// A device without a microphone skips the audio question and moves straight to the
			// camera step.
			if (MU.feature_present(MainActivity.this,"android.hardware.microphone"))
			{
		     	// The same runnable handles grant and refusal, so a refused audio permission still
		     	// reaches the camera step.
		     	check_android_permission(MainActivity.this, mHandler, Manifest.permission.RECORD_AUDIO,runn_after_RECORD_AUDIO,runn_after_RECORD_AUDIO,0);
			}
			else
			{
				runn_after_RECORD_AUDIO.run();
			}
		}
	};		
	
	//---------------------------------------------------------------------------------------
	final Runnable runn_after_RECORD_AUDIO = new Runnable() 
    {
        public void run() 
        {											 											 			      		
	     	// Last question of the chain. Either answer leads to START_APP, so the main screen is
	     	// built even when the camera permission is refused.
	     	check_android_permission(MainActivity.this, mHandler, Manifest.permission.CAMERA,runn_after_CAMERA,runn_after_CAMERA,0);					
		}
	};		
	
	//---------------------------------------------------------------------------------------
	final Runnable runn_after_CAMERA = new Runnable() 
    {
        public void run() 
        {											 											 			      		
			// Reached only from runn_after_CAMERA, after every start-up permission question is
			// settled.
			START_APP();			
		}
	};		
	
	//---------------------------------------------------------------------------------------
	final Runnable finish_runn = new Runnable() 
    {
        public void run() 
        {
			// Positive button of the exit dialog built by check_fin.
			do_full_finish();
		}
	};
	
	//---------------------------------------------------------------------------------------
	final Runnable run_background_global = new Runnable() 
    {
        public void run() 
        {
			// check_fin runs this once the storage permission step succeeds. The failure callback
			// there is null, so a refusal leaves the app in the foreground.
			run_background();
		}
	};
	
	//---------------------------------------------------------------------------------------
	@Override	
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Nothing extra is stored. A non-null bundle on recreation is what makes onCreate treat
		// the start as a repeat.
		super.onSaveInstanceState(outState);
    }
	//---------------------------------------------------------------------------------------
	@Override	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Set before any early return, so static helpers see this instance even on the
		// background-service path.
		me = this;
		yes_form_started_first = (savedInstanceState == null);  
		V.targetSdk = MU.get_targetSdkVersion(this);
		
		// The activity was launched only to start the background service. The code is cleared
		// first so the next creation takes the normal path; the service then starts and onCreate
		// returns without setting a layout.
		if (V.start_service_code == V.start_service_code_BACK_GROUND)
		{
			V.start_service_code = 0;
			Service_BackForeground.start_my_service(Service_BackForeground.class, this);
			return;
		}
							
		// A running service gets a stop code in V.start_service_code, a 100 ms pause, and is then
		// stopped. The start-up chain below is delayed by 3000 ms in that case.
		service_is_running = Service_BackForeground.Check_Service_Running(Service_BackForeground.class,this.getApplicationContext());	
		if (service_is_running == 1)
		{
			V.start_service_code = V.STOP_service_code; 
			MU.sleep(100);
			Service_BackForeground.stop_my_service(Service_BackForeground.class, this);							
		}		
					
		if (yes_form_started_first) 
		{
			// On a fresh start only, default preferences and AClass globals are prepared before
			// any screen is built.
			SettingsActivity.check_empty_pref(this);
			AClass.init_vars();
		}
				
		try
		{
			// Fullscreen is requested inside a try block; a failure leaves the window flags
			// unchanged.
			Window window = this.getWindow();
			if (window != null) 
			{
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		catch(Exception e)
		{
		}
		
		try
		{
			// Orientation comes from the display size. For example, 1920 by 1080 counts as
			// landscape and hides the action bar, while 1080 by 1920 shows it.
			V.landscape = (getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight());						
		}
		catch(Exception e)
		{
			err = 0; 
		}
			
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null)
		{
			if (V.landscape) actionBar.hide();
			else actionBar.show();
		}
			
				
		// The splash layout is shown only on a fresh start that still lacks the storage
		// permission. A recreation, or an already granted permission, goes straight to the chain
		// with no layout set yet.
		boolean yes_ask_permission = false;
		int start_delay_ms = 0;
		if (service_is_running == 1)  // the background service is being stopped: delay the start
		{
			start_delay_ms = 3000;	
		}			
							
		if (yes_form_started_first) yes_ask_permission = (! MU.permission_exists(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
		
		if (yes_ask_permission)
		{
			setContentView(R.layout.zastavka);		
			
			zastavka = (ImageView)findViewById(R.id.im_zastavka);			
			if (zastavka!=null)
			{
				// pa_ap is read here because is_pa_ap checks me.pa_ap to pick the splash image.
				// With pa_ap equal to 1, the alternative drawable replaces the default one before
				// the slow grow animation starts.
				pa_ap = MU.pa_ap();
				if (is_pa_ap())
				{
					Drawable draw = getResources().getDrawable(R.drawable.usbcam_ipcam512_pro);
					zastavka.setImageDrawable(draw);	
				}
				new AnimateClass(MainActivity.me, R.anim.animate_slow_big, null, -1).make_anim_ifNeed(zastavka);
			}			
		}		
		// Cleared whichever branch ran above, including the stop code set while the service was
		// being stopped.
		V.start_service_code = 0;
		SettingsActivity.finish_IfCan();	
		cur_pass=0;				
		// Starts the chain. start_delay_ms applies only when storage is already granted; otherwise
		// check_android_permission waits V.PAUSE_BEFORE_CALLING_PERMISSION_ms and then asks.
		check_android_permission(MainActivity.this,mHandler, Manifest.permission.WRITE_EXTERNAL_STORAGE,runn_after_WRITE_EXTERNAL_STORAGE,runn_after_WRITE_EXTERNAL_STORAGE,start_delay_ms);			
		// The widget gets the service-off broadcast on every normal start, whether or not a
		// service was stopped above.
		SimpleAppWidget.send_Broadcast_to_widget(this,SimpleAppWidget.SERVICE_OFF);
		
	}
	//----------------------------------------------------------------------------------------
	private void START_APP()
	{
		// Settings are loaded first, then the storage state is passed to SettingsActivity, and
		// only then is the log created under V.sd_folder_nonpublic. The wake lock and the main
		// layout follow.
		SettingsActivity.read_ini_file(this);		
		SettingsActivity.on_sd_card_permission(this);
		Logs.create_IfCan(V.sd_folder_nonpublic,MU.s(this, R.string.log_file_name),MU.s(this, R.string.log_file_ext));		
		
		lock_screen_bright(true); 
		start_app();	
	}
	
	
	//----------------------------------------------------------------------------------------
	@Override	
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{	        
		super.onRestoreInstanceState(savedInstanceState);	        
	}
    
	//----------------------------------------------------------------------------------------
	private void start_app()
	{
		// yes_show_dialog suppresses one build of the main screen and is reset, so the next call
		// builds it.
		if (yes_show_dialog) {yes_show_dialog=false;return;}
		
		// Replaces the splash layout. pagerTabStrip must be found before
		// setup_SectionsPagerAdapter because set_controls colors it.
		setContentView(R.layout.activity_main);
		
		pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
		
		setup_SectionsPagerAdapter(false);
		// aclass is assigned after the adapter exists. The adapter's getItem posts its screen
		// update through mHandler, so that update runs after this assignment and does not meet a
		// null aclass.
		aclass =  new AClass(this, false);
	}	
	
	//--------------------------------------------------------------------------
	
	@Override
	public void onDestroy()
	{
		// yes_destroy is set before saving, so anything that checks it sees the activity as going
		// away; me is cleared only after saving.
		yes_destroy = true;
		when_pause();
		me = null;		
		super.onDestroy();	
	}
	
	//---------------------------------------------------------------------------------------
	@Override
	public void onPause() 
	{
		// Releases the screen wake lock while the activity is hidden, and onResume takes it again.
		// Camera state is saved only from onDestroy, not here.
		paused = true;
		lock_screen_bright(false);
		super.onPause();
	}
	//---------------------------------------------------------------------------------------
	private void when_pause()
	{		
		// Saves the real device list and then tears the cameras down with false. After full_finish
		// has nulled aclass, this does nothing.
		if (yes_show_dialog) return;
		if (aclass!=null)
		{
			aclass.save_real_devices();
			aclass.zero_all_FINALLY(false);
		}
	}
	
	
	//---------------------------------------------------------------------------------------
	@Override
	public void onResume() 
	{
		paused = false;
		lock_screen_bright(true);
		super.onResume();
	}
	
	
	//------------------------------------------------------
	public static int get_Pages_Count()
	{		
		// Never below 1, so the pager always has a page to show: 0 cameras give 1 page and 3
		// cameras give 3.
		int Pages_Count = AClass.amount_ip_cams();
		if (Pages_Count==0) Pages_Count=1;
		return Pages_Count;
	}
	//------------------------------------------------------
	public void full_finish(int code)
	{		
		// A normal exit with code 0 offers the widget while the stored counter is below 2. With
		// counter values 0 and 1 it is offered; from 2 on it is not. Each offer increments the
		// counter and saves it.
		if (code==0 && V.cn_zapros_create_widget<2) 
		{
			SettingsActivity.create_widget_IfCan(this, null,false);			
			V.cn_zapros_create_widget ++;
			SettingsActivity.Save_int_pref(null,MU.s(this,R.string.create_widget),V.cn_zapros_create_widget);
		}
		// aclass is cleared so the when_pause call from onDestroy finds nothing left to save. The
		// pager is told that the emptied camera list left it one page.
		if (aclass!=null) aclass.zero_all_FINALLY(true);		
		aclass = null;
		if (mSectionsPagerAdapter!=null) mSectionsPagerAdapter.notifyDataSetChanged();
		finish();
	}
	//--------------------------------------------------------------------------
	 public void removePages() 
	 {
		 // Drops only the page view references; the adapter is not notified here.
		 PlaceholderFragment.zero_camera_textureview_arr2();		
	 }
	 
	 //-----------------------------------------------------------------------
	public void  setup_SectionsPagerAdapter(boolean notify)
	{
		// The page view list is emptied before a fresh adapter is attached, so entries left from
		// the previous adapter cannot be reached by index.
		PlaceholderFragment.zero_camera_textureview_arr2();
		
		FragmentManager fragmentManager =  this.getSupportFragmentManager();
		mSectionsPagerAdapter = new SectionsPagerAdapter(fragmentManager);
					  					
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
											
		// Tab strip color is set once the adapter is attached, from the current camera count.
		set_controls();
		
		
		// On each page change the new index goes to AClass.cur_position, the old page's motion
		// overlay is cleared and dropped, the adapter is notified and the new page's controls are
		// refreshed. Exceptions are swallowed so that a swipe cannot throw.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int cur_position)
			{	
				try
				{		
					err = 0;							
					AClass.cur_position = cur_position;					
					clear_showerMotionClass_IfNeed(true); 
					mSectionsPagerAdapter.notifyDataSetChanged();
					update_controls(cur_position);
				}
				catch (Exception e)
				{
					err = 0; 
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
				err = 0;
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
				err = 0;
			}
		});
		
		
		// With notify set, the adapter refresh is deferred through notify_page instead of running
		// inside this call.
		if (notify)
		{
			notify_page();
		}
	}
	//---------------------------------------------------------------
	public void notify_page()
	{
		// Posted with zero delay, so the refresh runs after the current message has finished.
		final Runnable runn = new Runnable() 
		{
			public void run() 
			{
				if (mSectionsPagerAdapter!=null) mSectionsPagerAdapter.notifyDataSetChanged();
			} 
		};
		mHandler.postDelayed(runn, 0);
	}
	//---------------------------------------------------------------
	public void  show_page(int pos)
	{
		final Runnable runn = new Runnable() 
		{
			public void run() 
			{
				// Deferred like notify_page, so the page switch happens after the current message.
				do_show_page(pos);
			} 
		};
		mHandler.postDelayed(runn, 0);
	}
	//---------------------------------------------------------------
	public void do_show_page(int pos)
	{
		if (mViewPager!=null)
		{
			// Positions past the end wrap to the first page: with 2 pages, pos 5 becomes 0 while
			// pos 1 stays. Negative positions are not adjusted.
			int max_pos = get_Pages_Count();
			if (pos >= max_pos) pos = 0;
			   
			AClass.cur_position = pos;
			mViewPager.setCurrentItem(pos);
			update_controls(pos);	
		}
		
	}
	//----------------------------------------------------------------------------------------
	private void  set_controls()
	{
		int Pages_Count = AClass.amount_ip_cams();
		if (pagerTabStrip!=null) pagerTabStrip.setTextColor((Pages_Count!=0) ? Color.BLUE : Color.BLACK);		
		
	}
	//---------------------------------------------------------------------------
	private static String get_title_menu_of_android_camera(Context context)
	{
		// Menu text switches between adding and deleting the phone camera according to
		// V.use_android_camera.
		String title = MU.s(context, R.string.action_add_phone_camera);
		if (V.use_android_camera) title = MU.s(context, R.string.delete_phone_camera);			
		return title;
	}
	//---------------------------------------------------------------------------
	public class OnMenuItemClickListenerClass implements MenuItem.OnMenuItemClickListener
	{		
		/**
		 * Page of the host entry's first camera. A click switches pages only while that index is
		 * below the current page count.
		 */
		int pos;
		String title = "";
		public OnMenuItemClickListenerClass(int pos_arg, String title_arg)
		{
			pos = pos_arg;
			title = title_arg;
		}
    
		public boolean onMenuItemClick(MenuItem item)
		{
        
			try
			{
				// The page count is read at click time, because cameras can be added or removed
				// after the menu was built; an index that is out of range by then is ignored.
				int Pages_Count = get_Pages_Count();
				if (pos < Pages_Count) mViewPager.setCurrentItem(pos, true);
			}
			catch (Exception e)
			{
			}
			
			return true;
		} 
	}
	
	//---------------------------------------------------------------------------
	@Override
	 public boolean onPrepareOptionsMenu (Menu menu)
	 {
		try
		{
			// Host entries are added only when more than one camera exists; with a single camera
			// the inflated menu is left alone.
			int Pages_Count = AClass.amount_ip_cams();
		
			if (Pages_Count>1)
			{
				// one menu item per distinct camera host
				for (int i=0; i<aclass.all_cams_list.size(); i++)
		        {
		        	NewCamera rc = aclass.all_cams_list.get(i); 
					// Host text is derived from the camera's current RTSP URI and its serial.
					String temp_host = MU.extract_ip_addr_only(this, rc.cur_rtsp_uri, rc.serial,false);						
					// Titles are compared, ignoring case, against every item already in the menu,
					// inflated ones included. Two cameras on the same host therefore give one
					// entry, and reopening the menu, which calls this method again, adds no
					// duplicates.
					boolean found = false;					
					for (int i2=0; i2<menu.size(); i2++)
					{
						String item_title = menu.getItem(i2).getTitle().toString();
						if (item_title.equalsIgnoreCase(temp_host)) {found = true; break;}
					}					
					if (!found)
					{
						MenuItem submenu = menu.add(temp_host);
						// A host entry jumps to the page of its first camera, i.
						submenu.setOnMenuItemClickListener(new OnMenuItemClickListenerClass(i,temp_host));
					}
		        }		        
			}
			
			for (int i=0;i<menu.size();i++) 
			{
					// Only the phone camera item is retitled; the other inflated items keep their
					// titles.
					MenuItem menu_item = menu.getItem(i);
					int id = menu_item.getItemId();			

					if (id == R.id.action_add_phone_camera) 
					{
						// title depends on whether the phone camera is in use
						menu_item.setTitle(get_title_menu_of_android_camera(this));
					}
			}
		}
		catch (Exception e)
		{
		}
		
		 // Returns true so the menu is shown even when building the host list failed.
		 return true;
     }
	 
	//---------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled here fall through to the framework.
		int id = item.getItemId();
		if (id == R.id.action_finish_app)
		{
			check_fin();
			return true;
		}
		if (id == R.id.action_support)
		{
			show_support(pa_ap);
			return true;
		}
		if (id == R.id.action_add_non_onvif_camera)
		{
			call_add_non_onvif_cam(this, mHandler);
			return true;
		}
		if (id == R.id.action_add_phone_camera)
		{
			call_add_phone_cam();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//---------------------------------------------------------------------------
	public void do_update_screen(int cam_index, boolean clear_surface)
	{
		// A cam_index of -1 stands for the current page. With clear_surface, the camera's surface
		// reference is dropped before its controls are refreshed. aclass must already exist.
		if (cam_index==-1) cam_index = AClass.cur_position;
		
		NewCamera newcam = aclass.get_NewCamera(cam_index);
		if (newcam==null) return;
		
		if (clear_surface) newcam.surface = null;
		update_controls(cam_index);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
		// Back does not close the activity directly; it opens the same exit dialog as the finish
		// menu item.
		check_fin();
	}
	
	//---------------------------------------------------------------------------
	public void check_fin()
	{
		// Default texts are for the no-camera case and are replaced below when cameras exist.
		String title = MU.s(this, R.string.exit2);
		String button_positive_text = MU.s(this, R.string.finish_app);
		String button_neutral_text = MU.s(this, R.string.Help);
		
		final MainActivity context = this;
		final Runnable runn_help = new Runnable() 
		{
			public void run() 
			{
				SettingsActivity.call_help_html(context, SettingsActivity.seller( MU.s(context, R.string.about_app_htm)));
			}
		};
		
		String description;
		int icon;
		Runnable runn_neutral;
		Runnable runn_icon;
		// With cameras, the neutral button offers running in the background, which first needs the
		// storage permission, and the icon opens the system section of settings.
		if (AClass.amount_ip_cams() > 0)
		{
			title = MU.s(this, R.string.exit);
			button_neutral_text = MU.s(this, R.string.run_background);
			description = MU.s(this, R.string.run_background_comment);
			
			runn_neutral = new Runnable() 
			{
				public void run() 
				{
					// A refusal runs nothing, because the failure callback is null.
					check_android_permission(MainActivity.this, mHandler, Manifest.permission.WRITE_EXTERNAL_STORAGE, run_background_global, null, 0);
				}
			};
			runn_icon = new Runnable() 
			{
				public void run() 
				{
					Uri uri = Uri.parse(MU.s(MainActivity.this, R.string.pref_header_system));
					MU.Call_activity(MainActivity.this, SettingsActivity.class, uri);
				}
			};
			icon = R.drawable.setup44_blue;
		}
		else
		{
			// Without cameras, the neutral button opens help and the dialog has no icon or
			// description.
			runn_neutral = runn_help;
			icon = -1;
			description = null;
			runn_icon = null;
		}
		
		// The positive button finishes through finish_runn in both cases.
		new CallDialog(this, title, mHandler, finish_runn, null, description, button_positive_text, null, button_neutral_text, runn_neutral, null, icon, runn_icon, -1, null);
	}
	
	//---------------------------------------------------------------------------
	private void do_full_finish()
	{
		final Runnable runn = new Runnable() 
		{
			public void run() 
			{
				full_finish(0);
			}
		};
		// SettingsActivity.show_invoke_googl_market runs first, with full_finish(0) as its
		// continuation, so the widget offer in full_finish also applies on this path.
		SettingsActivity.show_invoke_googl_market(this, mHandler, runn, false);
	}
	
	//---------------------------------------------------------------------------
	private void run_background()
	{
		// Empty callback, because the service start needs none. The toast announces the switch,
		// and then the service is scheduled through the alarm-based starter.
		final Runnable runn = new Runnable(){public void run() {}};
		Show_toast(MU.s(this, R.string.finish_app2));
		Service_BackForeground.start_service_by_AlarmManager(this, 6202, runn, Service_BackForeground.class, true);
	}
	
	//---------------------------------------------------------------------------
	private void postmes(int arg1, int arg2, int arg3, int arg4, int arg5, String s1, String s2, int arg6)
	{
		try
		{
			// Dropped silently when aclass is gone or marked as destroyed.
			if (aclass!=null && !aclass.yes_destroy) aclass.postmes(arg1, arg2, arg3, arg4, arg5, s1, s2, arg6, null);
		}
		catch (Exception e)
		{
		}
	}
	 
	 //-------------------------------------------------------------------------------------------------
	 public static void  on_setup_menu(View myView, Context context, Handler mHandler)
	 {
		// Static so that a page view can open it with only a view and a context; without a live
		// instance nothing is shown.
		if (me==null) return;
		int id=0;                
		try
		{
			PopupMenu popup = new PopupMenu(context, myView);
			// Ids are handed out in order from 0, so their values depend on whether the files item
			// is added. With cameras: files 0, settings 1, add camera 2, phone camera 3, support
			// 4. Without cameras: settings 0 through support 3.
			int id_start_setup=0,id_add_non_onvif=0,id_add_phone_cam=0,id_support=0,id_my_files=-1;
			if (MainActivity.cams_exist())
			{
				id_my_files = id++;			
				String title = MU.s(context, R.string.my_files_title);
				MenuItem submenu = popup.getMenu().add(Menu.NONE, id_my_files, id_my_files, title);					
				submenu.setIcon(R.drawable.mp4_35);
			}
			id_start_setup = id++;
			String title = MU.s(context, R.string.settings);
			MenuItem submenu = popup.getMenu().add(Menu.NONE, id_start_setup, id_start_setup, title);	
			submenu.setIcon(R.drawable.setup36);
			
			id_add_non_onvif = id++;
			title = MU.s(context, R.string.add_non_onvif_cam);			
			submenu = popup.getMenu().add(Menu.NONE,id_add_non_onvif,id_add_non_onvif,title);
			submenu.setIcon(R.drawable.plus38);
				
			id_add_phone_cam = id++;
			title = MainActivity.get_title_menu_of_android_camera(context);		
			submenu = popup.getMenu().add(Menu.NONE,id_add_phone_cam,id_add_phone_cam,title); 
			submenu.setIcon(R.drawable.cam38);
			
			id_support = id++; 
			title = MU.s(context, R.string.action_support);
			submenu = popup.getMenu().add(Menu.NONE, id_support, id_support, title);
		
			submenu.setIcon(R.drawable.quest52);
			
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
			{
			
				public boolean onMenuItemClick(MenuItem item) 
				{	
					   int item_id = item.getItemId();
					   
					   // item ids are shifted by one when the "my files" item is present
					   boolean en_show_cams=MainActivity.cams_exist();
					   
					   // Ids are decoded with cams_exist evaluated at click time. For example, id
					   // 1 means settings when cameras exist and add camera when none do.
					   if (item_id==0 && en_show_cams) 
					   if (MainActivity.me!=null) MainActivity.me.call_my_archive();
					   
					   if ((item_id==1 && en_show_cams) || (item_id==0 && !en_show_cams)) if (MainActivity.me!=null) MainActivity.me.call_SettingsActivity();
					   
					   if ((item_id==2 && en_show_cams) || (item_id==1 && !en_show_cams)) 
				       {							   
				    		MainActivity.me.call_add_non_onvif_cam(context, mHandler);
				       }
					   
					   if ((item_id==3 && en_show_cams) || (item_id==2 && !en_show_cams)) 
				       {					    	  
				    	   MainActivity.me.call_add_phone_cam();
				       }
					   
					   if ((item_id==4 && en_show_cams) ||  (item_id==3 && !en_show_cams)) 
				       {						   				    
						   MainActivity.me.show_support(MainActivity.me.pa_ap); 						   				    	  				    	   	   		    		
				       } 					   
					return true;
				}
			});

			// Icons in the popup are forced visible only from Android Q on, where setForceShowIcon
			// exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
			{
				try 
				{
					popup.setForceShowIcon(true);
				}
				catch (Exception ex) 
				{
				}				
			}			
			
			popup.show();
		}
		catch (Exception e)
		{
		}
	    
	 }
	//---------------------------------------------------------------------------
	
	 @Override 
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {
		 // pa_ap is read again each time the menu is created.
		 pa_ap = MU.pa_ap();
		 // Inflate the menu; this adds items to the action bar if it is present.
		 getMenuInflater().inflate(R.menu.main_menu, menu);
		 return true;
	 }
	
	//---------------------------------------------------------------------------
	 private boolean check_correct_page(int cam_index)
	 {			
		// Only the upper bound is checked, and a negative index passes. Callers that fail the
		// check return without touching any view.
		return (cam_index < PlaceholderFragment.my_cam_texture.size());								
	 }
	
	//---------------------------------------------------------------------------
	private void Show_toast(String str_mes)
  	{
		Context context = getApplicationContext();
		MU.Show_toast(context,str_mes, 0, "L");		
  	}
	//-------------------------------------------------------------------------
	public void change_page(final int cam_index, final String pic_download_text, final int camera_state, final String rtsp_uri)
	{
		try
		{			
			// Nothing changes for a page whose views are not registered yet.
			if (! check_correct_page(cam_index)) return;	
			
			// States 103, -3 and -2 form one group: it shows the warning button and leaves the
			// section label alone.
			boolean state152 = (camera_state==103 || camera_state==-3 || camera_state==-2);
			
		    // The video surface is hidden only when there is text to show and the state is outside
		    // that group and neither 0 nor 99. Text with state -4 hides it, text with state 0 or
		    // 99 keeps it, and no text always keeps it.
		    boolean en_texture = ! (pic_download_text!=null && !state152 && camera_state!=0 && camera_state!=99);
			
			boolean is_USBcam = MU.Check_usb_cam(rtsp_uri);	
			// An unattached USB camera opens the ApBuy screen with the USB_camera URI after a
			// pause and leaves the page views untouched.
			boolean yes_usb_cam_is_unattached = (is_USBcam && camera_state==NewCamera.STATUS_Bad_initialization); 
			if (yes_usb_cam_is_unattached)
			{
				show_calldialog_usbcam();
				return;
			}
			
			int cn_cams = AClass.amount_ip_cams();
			// The help panel can appear only when V.it_app_for_IPcam is 0 and no camera is
			// configured.
			boolean enable_Layout_dialog = (V.it_app_for_IPcam==0 && cn_cams==0);
			final PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
			
			Button button_positive = my_cam_texture.button_positive;
			Button button_warning = my_cam_texture.button_warning;			
			RelativeLayout Layout_dialog = my_cam_texture.Layout_dialog;
			final TextureView texture_view = my_cam_texture.texture_view;
				
			MU.set_visi(my_cam_texture.id_b_password, false);						
			MU.set_visi(texture_view,en_texture);
			if (Layout_dialog!=null) MU.set_visi(Layout_dialog,enable_Layout_dialog);
			
			String scap = pic_download_text;
			if (button_positive!=null)
			{
				// The positive button is visible only for states -4 and 99. State 99 with empty
				// text gets the legality and purchase message instead.
				boolean en_button = ((camera_state==-4) || camera_state==99);						
				boolean VISIBLE_INVISIBLE = en_button;
				int visi = (VISIBLE_INVISIBLE) ? View.VISIBLE : View.INVISIBLE;
								
				scap = (pic_download_text!=null) ? pic_download_text.trim() : null;
				if (MU.S_empty(scap) && camera_state==99)
				{
					scap =  MU.s(this, R.string.status_checl_legal) + "\n" + MU.s(this, R.string.buy_app2) + "\n";
				}
				button_positive.setText(scap);
				button_positive.setVisibility(visi);
															
				// Clicks are routed by the state captured when the page was updated, not by the
				// camera's state at click time.
				button_positive.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{	
					  if (camera_state==NewCamera.STATUS_NO_AVAILABLE_STREAM) show_dialog_enter_password(MainActivity.this, mHandler, cam_index);
					  else if (camera_state==99 || camera_state==103) show_to_buy(MainActivity.this);
					  
					}});								
			}
													
			if (button_warning!=null)
			{
				boolean en_button = (state152 || enable_Layout_dialog);
				MU.set_visi(button_warning, en_button);
				// The warning shows the connect-camera title when the help panel is possible, and
				// otherwise the trimmed status text; each # becomes a line break.
				String text_warning = (enable_Layout_dialog) ? AClassUtils.get_title_connect_ip_usb_camera(this) : (scap != null ? scap : "");
				button_warning.setText(text_warning.replaceAll("#", "\n"));
				
				final boolean enable_Layout_dialog_lambda = enable_Layout_dialog;				
				button_warning.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{	
					  if (enable_Layout_dialog_lambda) 
					  {
						 MU.set_visi(Layout_dialog, true); 
						 set_controls_Layout_dialog(my_cam_texture, camera_state, cam_index);
					  }
					  else if (camera_state==103) show_to_buy(MainActivity.this);
					  
					}});									
				
			}
									
			// Panel visibility is decided again here and overrides the earlier setting. It stays
			// visible only for STATUS_NO_ONVIF_CAMS_DETECTED, and only then are its buttons wired.
			if (Layout_dialog!=null)
			{
				boolean en_char = (camera_state==NewCamera.STATUS_NO_ONVIF_CAMS_DETECTED);
				MU.set_visi(Layout_dialog,en_char);
				if (en_char)  set_controls_Layout_dialog(my_cam_texture, camera_state, cam_index);
			}
									
												
			if (! state152)
			{
				// The section label is filled only outside the 103, -3, -2 group, with -1 passed
				// as the index.
				PlaceholderFragment.fill_section_label(scap, my_cam_texture.section_label,my_cam_texture.section_label2,-1,my_cam_texture.button_positive, my_cam_texture.texture_view,en_texture);
			}						
				
			
		} 			
		catch (Exception e)
		{
		}
		
	} 	
	//---------------------------------------------------------------------------------
    private void show_calldialog_usbcam()
    {
    	final Runnable runnable_when_true = new Runnable(){public void run(){
	       do_show_calldialog_usbcam();
	    }};
	    int SHORT_FIRST_PAUSE=300;
    	// The screen opens after a 300 ms pause on mHandler, not inside change_page itself.
    	mHandler.postDelayed(runnable_when_true, SHORT_FIRST_PAUSE); 
    } 
	//-------------------------------------------------	
	private void do_show_calldialog_usbcam()
	{
		// Uses the context returned by AClassUtils rather than this activity.
		Context context = AClassUtils.get_activity_context();
		MU.Call_activity(context, ApBuy.class, Uri.parse(MU.s(context, R.string.USB_camera) ));	                 			
	}
	//-------------------------------------------------------- 
	private void set_controls_Layout_dialog(PlaceholderFragment.My_camera_texture my_cam_texture, int camera_state, final int cam_index)
	{
		// Fills the no-ONVIF panel: cancel becomes help, YES adds a non-ONVIF camera and pulses,
		// and the password button, made visible here, opens the login dialog for this page.
		Button id_b_cancel = my_cam_texture.id_b_cancel;
        Button id_b_YES = my_cam_texture.id_b_YES; 
        Button id_b_password = my_cam_texture.id_b_password;
        
        MU.set_visi(id_b_password,true);
        final TextView dialog_title = my_cam_texture.dialog_title;
		final TextView my_comment = my_cam_texture.my_comment;
		
		String title = MU.s(this, R.string.onvif_not_found);
		String comment = MU.s(this, R.string.onvif_not_found2);
		
		String texto = MU.s(this, R.string.Help);
		String textY = MU.s(this, R.string.add_non_onvif_cam);
				
		if (dialog_title!=null) dialog_title.setText(title);
		
		if (my_comment!=null)
		{
			my_comment.setText(comment);
			my_comment.setTextColor(Color.BLACK);
		}
							
		if (id_b_cancel!=null)
        {
		  id_b_cancel.setText(texto);
		  id_b_cancel.setTextColor(Color.BLACK);
		  final MainActivity context = this;
		  id_b_cancel.setOnClickListener(new View.OnClickListener()   
			{
				public void onClick(View v) 
				{	
				  SettingsActivity.call_help_html(context, SettingsActivity.seller( MU.s(context, R.string.about_app_htm)));					  
				}
				
			});
        }
		
		if (id_b_YES!=null) 
		{
		  id_b_YES.setText(textY);
		  id_b_YES.setTextColor(Color.BLACK);
		  MU.focus(id_b_YES);
		  
		  new AnimateClass(MainActivity.me, R.anim.animate_pulse, null, 27800).make_anim_ifNeed(id_b_YES);
		  
		  id_b_YES.setOnClickListener(new View.OnClickListener() 
		  {
				public void onClick(View v) 
				{	
				  MainActivity.this.call_add_non_onvif_cam(MainActivity.this, mHandler);
					  
				}});
		}
		if (id_b_password!=null)
		{
			id_b_password.setTextColor(Color.BLACK);
			
			id_b_password.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
				  
				  MainActivity.this.show_dialog_enter_password(MainActivity.this, mHandler,cam_index);	
			  
				}});			
		}
		
	}
	//-------------------------------------------------------- 
	public void make_anim_ifNeed(final ImageView im_view) 
	{
		try
		{
		// A null view cancels the running animation. Otherwise a fresh animation is loaded on
		// every call and started only on a visible view; its end listener calls back here 100 ms
		// later, so the loop continues until the view is null or no longer visible.
		if ((im_view==null) && (an!=null))
		{
			an.cancel();
			an = null; 
			return;	
		}
		
		
		an = set_animation(im_view);		
		if (im_view!=null && im_view.getVisibility()==View.VISIBLE)
		{
			if (an!=null) im_view.startAnimation(an); 
		}	
		
		}
		catch(Exception e)
		{
			err = 0; 
		}
		
	}
	//---------------------------------------------------------------------------------
	private Animation set_animation(final ImageView im_view) 
	{	
		Animation animate=null;
		try
		{
		animate = AnimationUtils.loadAnimation(this, R.anim.animate_web_fast);
		}
		catch(Exception e)
		{
		}
		
		if (animate!=null)
		{
			// The restart is posted rather than started from inside the callback, leaving a 100 ms
			// gap between runs.
			animate.setAnimationListener(new Animation.AnimationListener() 
			{
			  public void onAnimationEnd(Animation animation) 
		      {		    	 
			      final Runnable runn = new Runnable() {
		 		 		        	
	 		      public void run() 
	 		      {
	 		    	  make_anim_ifNeed(im_view);	 		    	  
	 		      } 
		 		  };
		 		  				 			
			      if (mHandler!=null) mHandler.postDelayed(runn,100);  	
		      }
				
		      public void onAnimationRepeat(Animation animation) { }
		      public void onAnimationStart(Animation animation) {} 
			}
			);
		}
		return animate;
	}
	//-----------------------------------------------------------------------------------------
	public void cancel_anim_label_ifNeed() 
	{
		try
		{
		if (an_label!=null) an_label.cancel();
		an_label=null;			
		}
		catch(Exception e)
		{
		}
	}
	//------------------------------------------------------------------
	
	public void make_anim_label_ifNeed(final TextView section_label) 
	{
		try
		{
		// Label counterpart of make_anim_ifNeed using the slow animation. A visible label starts
		// it, an invisible one cancels it, and a gone label just ends the loop because nothing is
		// started.
		an_label = set_animation(section_label);		
		if (section_label!=null)
		{				
			if (section_label.getVisibility()==View.VISIBLE && an_label!=null)
			{
				section_label.startAnimation(an_label); 
			}
			else if (section_label.getVisibility()==View.INVISIBLE && an_label!=null) 
			{
				cancel_anim_label_ifNeed();
			}				
		}			
		}
		catch(Exception e)
		{
		}
	}
	//----------------------------------------------------------
	private Animation set_animation(final TextView section_label) 
	{	
		Animation animate=null;
		try
		{
		animate = AnimationUtils.loadAnimation(this, R.anim.animate_web_slow);
		}
		catch(Exception e)
		{
		}
		
		if (animate!=null)
		{
			animate.setAnimationListener(new Animation.AnimationListener() 
			{
			  public void onAnimationEnd(Animation animation) 
		      {		    	 
			      final Runnable runn = new Runnable() {
	 		      public void run() 
	 		      {
	 		    	 make_anim_label_ifNeed(section_label);	 		    	  
	 		      } 
		 		  };
		 		  				 			
			      if (mHandler!=null) mHandler.postDelayed(runn,100);  	
		      }
				
		      public void onAnimationRepeat(Animation animation) { }
		      public void onAnimationStart(Animation animation) {} 
			}
			);
		}
		return animate;
	}
	//---------------------------------------------------------------------------------------------------------------
	public void update_controls(int cam_index)
	{  
		// The per-camera refresh is delegated to NewCamera.update_controls after the page and
		// camera checks.
		if (! check_correct_page(cam_index)) return;
  		if (aclass==null) return;		
  		try
		{
  			NewCamera newcam = aclass.get_NewCamera(cam_index);
  			if (newcam==null) return;
  			newcam.update_controls();								
		}
		catch(Exception e)		 	
		{
		} 		
	}
	//----------------------------------------------------------------------------------
	public void change_munu_page(final int cam_index, int avail_audio_stream_num,int avail_video_stream_num)
	{
		try
		{	
			// Wires the controls of one camera page to the NewCamera at cam_index. An audio stream
			// number of -1 means no audio stream.
			if (! check_correct_page(cam_index)) return;
			
			if (avail_video_stream_num==99) 
			{
				// A video stream number of 99 sets V.now_unlegal_camera, which hides the photo and
				// record buttons further down.
				V.now_unlegal_camera = true;
			}
			
			PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
			final ImageView image_louder = my_cam_texture.image_louder;
			if (image_louder!=null) 
			  {
				// The speaker icon is always shown for USB cameras, where it toggles
				// V.enable_logar_image. Other cameras need an audio stream, and there it toggles
				// live audio.
				boolean usbcam = it_usbcam(cam_index);
				final boolean en = (avail_audio_stream_num!=-1);
				MU.set_visi(image_louder,(usbcam) ? true : en);				
				set_image_louder(image_louder, cam_index,false);
				
				image_louder.setOnClickListener(new View.OnClickListener() 
				{
				public void onClick(View v) 
				{
				  if (it_usbcam(cam_index)) V.enable_logar_image = ! V.enable_logar_image;
				  else V.enable_live_audio=!V.enable_live_audio;
				  	
				  set_image_louder(image_louder, cam_index, true);		
				  set_controls_my_louder_seek(avail_audio_stream_num,cam_index);				    
				}});
			}
				
			
			if (aclass==null) return;
			NewCamera newcam = aclass.get_NewCamera(cam_index);
  			if (newcam==null) return;  			
  			
  			// Record-on-button mode is read from the camera's cloud entry; with no entry the mode
  			// is 0.
  			MyCloud mc = MyCloud.get_cloud_from_list(newcam.serial, true);
  			int videorecord_mode = (mc!=null) ? mc.videorecord_mode: 0;
  			boolean is_record_from_server = (videorecord_mode==V.VIDERORECORDMODE_ON_BUTTON);
  			
			
			final TextureView texture_view = my_cam_texture.texture_view;  
			MU.set_visi(texture_view,true);
			   
			if (texture_view!=null) 
			{
				// While multitouch reports the visible min-zoom state, the pager is asked not to
				// intercept, so the gesture stays with the camera view. The zoom buttons are
				// refreshed after each touch.
				texture_view.setOnTouchListener(new View.OnTouchListener() 
				{
					public boolean onTouch(View view, MotionEvent event) 
			          {
						boolean visible_min_zoom = newcam.multitouch.check_visible_min_zoom();
						mViewPager.requestDisallowInterceptTouchEvent(visible_min_zoom);
						
						boolean ret = newcam.on_Touch(view, event);
						set_controls_zoom_buttons(cam_index);
						return ret;
			          }				   
			    });			   
			}
			      			              			         			          			            			     						
			// Each arrow sends its own move to the camera; visibility is set separately by
			// set_controls_ptz_buttons.
			setOnClick_ptz(my_cam_texture.im_ptz_right, newcam, MyPTZ.MOVE_RIGHT);		              
			setOnClick_ptz(my_cam_texture.im_ptz_left, newcam, MyPTZ.MOVE_LEFT);
			setOnClick_ptz(my_cam_texture.im_ptz_up, newcam, MyPTZ.MOVE_UP);
			setOnClick_ptz(my_cam_texture.im_ptz_down, newcam, MyPTZ.MOVE_DOWN);
			
			set_controls_ptz_buttons(cam_index);
			
			ImageView im_zoom_out = my_cam_texture.zoom_out;
			if (im_zoom_out!=null) 
			{
				final Runnable runn = new Runnable() 
				{
			 		    		 		    	
					public void run() 
					{									
						// Zooming out also passes the storage permission state to
						// SettingsActivity, which zooming in does not.
						newcam.multitouch.make_zoom_out();
						set_controls_zoom_buttons(cam_index);
						SettingsActivity.on_sd_card_permission(MainActivity.this);	
					} 
				};
				
				im_zoom_out.setOnClickListener(new View.OnClickListener() 
				{ 
				  public void onClick(View v) 
				  {
					// When V.STABIL is -1 or less, the zoom action waits for the storage
					// permission and is dropped if it is refused; otherwise it runs at once.
					if (V.STABIL <= -1) 
					{				
						check_android_permission(MainActivity.this, mHandler, Manifest.permission.WRITE_EXTERNAL_STORAGE,runn,null,0);	
					}
					else runn.run();
					
				  }});								
			}							
			ImageView im_zoom_in = my_cam_texture.zoom_in;  
			if (im_zoom_in!=null) 
			{
				final Runnable runn = new Runnable() {
			 		    				 		    
					public void run() 
					{									
						newcam.multitouch.make_zoom_in();						
						set_controls_zoom_buttons(cam_index);											
					} 
				};
				
				im_zoom_in.setOnClickListener(new View.OnClickListener() 
				{  
				  public void onClick(View v) 
				  {
					if (V.STABIL <= -1) 
					{						
						check_android_permission(MainActivity.this, mHandler, Manifest.permission.WRITE_EXTERNAL_STORAGE,runn,null,0);	
					}
					else runn.run();
				  	
				}});												
			}
			
			set_controls_zoom_buttons(cam_index);
			
			Button im_files = my_cam_texture.im_files; 
			MU.set_visi(im_files,  true);
			// The camera's archive folder is computed once, while wiring, and the button opens
			// that folder.
			String sub_folder_for_camera = NewCamera.get_sub_folder_for_camera(this, newcam.serial);
			  			  			  			  			  			 			 
			if (im_files!=null) 
			{ 			  
					
				im_files.setOnClickListener(new View.OnClickListener() 
				{  
				  public void onClick(View v) 
				  {
			     	  call_my_archive(sub_folder_for_camera);
				}});								
			}					
	  			  			         			  			  			  			                    			  			  			  			  			  			  			  			                    		                        
			ImageView im_setup = my_cam_texture.im_setup;
			MU.set_visi(im_setup,true);				    							    			
			if (im_setup!=null) 
			{
				im_setup.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{	
					  call_SettingsActivity();
					}});			
			}			                                          
			  			
			Button id_record = my_cam_texture.id_record;
			if (id_record!=null) 
			{
				id_record.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{			     	  
						// The record indicator opens a menu of every known camera archive rather
						// than only this camera's.
						invoke_all_files(v);	
					}});		
			}
												
			// The HD toggle exists only for USB cameras and phone cameras.
			boolean en_HD_video = (it_usbcam(cam_index) || it_android_cam(cam_index));
			ImageView im_hd_video = my_cam_texture.im_hd_video; 
			MU.set_visi(im_hd_video, en_HD_video);
			 
			set_controls_hd_video(cam_index);			
			if (im_hd_video!=null) 
			{
				im_hd_video.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						  on_click_hd_video(cam_index);
					}});								
			}
			
	  	    ImageView im_face = my_cam_texture.im_face; 
	  	    MU.set_visi(im_face, it_android_cam(cam_index));
	  	    				    
	  	    set_controls_im_face(cam_index);
	  	    if (im_face!=null) 
			{
	  	    	im_face.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{				  
				  on_click_im_face(cam_index);
				  
				}});								
			}
  			
  			ImageView button_enable_motion = my_cam_texture.id_show_motion; 
  			// The motion toggle is hidden for USB cameras, yet its click handler still routes a
  			// USB camera to the HD toggle.
  			MU.set_visi(button_enable_motion, !it_usbcam(cam_index));
  			
			set_controls_motion_detector(cam_index,0); 
				    				    
			if (button_enable_motion!=null) 
			{
				button_enable_motion.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{			     	  			     			     	  
					  if (it_usbcam(cam_index)) on_click_hd_video(cam_index);
					  else on_click_motion_detector_button(cam_index);					  			     				     	 
				}});								
			}
		
			SeekBar my_louder_seek = my_cam_texture.my_louder_seek; 
			
			set_controls_my_louder_seek(avail_audio_stream_num,cam_index);
					
			if (my_louder_seek!=null) 
			{					
				// Touch handling only watches for the release; see on_Touch_my_seek.
				my_louder_seek.setOnTouchListener(new View.OnTouchListener() 
				{
					public boolean onTouch(View view, MotionEvent event) 
					{
						return on_Touch_my_seek(view,event,cam_index);						
					}						   
				});
	  		
				// USB cameras start from the logar position, other cameras from the volume
				// position.
				int my_louder_seek_position =	 V.my_louder_seek_position;
				if (it_usbcam(cam_index))  my_louder_seek_position = V.my_louder_seek_position_logar;			  
				my_louder_seek.setProgress(my_louder_seek_position);				
			}
			
			Button id_detector = my_cam_texture.id_detector;
			// Hidden until do_show_motion_detection reports STATE 1.
			MU.set_visi(id_detector,false);				    				    
			if (id_detector!=null) 
			{
				id_detector.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{			     	  
					  on_click_motion_detector_button(cam_index);
					}});								
			}
			
			  Button videorecord = my_cam_texture.videorecord;
			  if (videorecord!=null) 
			  {			  	
				// The record button is offered for USB cameras or in cloud record-on-button mode,
				// and never once V.now_unlegal_camera is set.
				boolean enable_videorecord = (it_usbcam(cam_index) || is_record_from_server) && ! V.now_unlegal_camera;		
				// Refreshes the button's look without starting or stopping anything.
				on_start_stop_videorecord(cam_index, false,-1);   
				MU.set_visi(videorecord, enable_videorecord);					

				videorecord.setOnClickListener(new View.OnClickListener() 
				{  
				  public void onClick(View v) 
				  {			     	  
					on_start_stop_videorecord(cam_index, true,-1);
				  	
				}});								
			  }			  			  
			  
			  ImageView im_photo = my_cam_texture.im_photo; 
			  		  
			  MU.set_visi(im_photo, (V.now_unlegal_camera) ? false :  true);			  
				        	                  			  			  			  							    	 
			  if (im_photo!=null) 
			  {
				im_photo.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{			     	  
			     	  make_photo(cam_index);					     	 
				}});								
			  }
			  
		}
		catch(Exception e)
		{
		}
		
		// Runs after the try block, so the zoom buttons are refreshed even when wiring stopped on
		// an exception.
		set_controls_zoom_buttons(cam_index);
	}
	//----------------------------------------------------------------------------------------
	private void set_controls_ptz_buttons(int cam_index)
	{
		if (aclass==null) return;
		
		NewCamera newcam = aclass.get_NewCamera(cam_index);
		if (newcam==null) return;
		
		// All four arrows share one visibility, decided by the camera's ONVIF PTZ support.
		boolean onvif_camera_has_ptz = newcam.check_onvif_camera_has_ptz();
		
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
		if (my_cam_texture==null) return;
		
		MU.set_visi(my_cam_texture.im_ptz_right, (onvif_camera_has_ptz) ? true: false  );		 		              
		MU.set_visi(my_cam_texture.im_ptz_left, (onvif_camera_has_ptz) ? true: false  );
		MU.set_visi(my_cam_texture.im_ptz_up,(onvif_camera_has_ptz) ? true: false   );
		MU.set_visi(my_cam_texture.im_ptz_down,(onvif_camera_has_ptz) ? true: false  );
		
	}
	//-----------------------------------------------------------------------------------------
	private void setOnClick_ptz(final ImageView im, final NewCamera newcam, final int what_ptz_move) 
	{
		if (im!=null) im.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				
				newcam.make_ptz(im, what_ptz_move); 	
				
			}});								

	}
	//-------------------------------------------------------------------------	
	private void set_controls_my_louder_seek(int avail_audio_stream_num,int cam_index)
	{
		try
		{
		if (! check_correct_page(cam_index)) return;
		if (aclass==null) return;
		
		NewCamera newcam = aclass.get_NewCamera(cam_index);
		if (newcam==null) return;

		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
		SeekBar my_louder_seek = my_cam_texture.my_louder_seek;
		
		int my_louder_seek_position = V.my_louder_seek_position;			
		
		// For non-USB cameras the bar needs an audio stream and live audio switched on. For USB
		// cameras only V.enable_logar_image counts, whatever the stream number.
		boolean en = (avail_audio_stream_num!=-1 && V.enable_live_audio);
		if (it_usbcam(cam_index)) 
		{
			en = V.enable_logar_image;
			my_louder_seek_position = V.my_louder_seek_position_logar;
		}
		MU.set_visi(my_louder_seek,en);
		if (en && my_louder_seek!=null)
		{
			my_louder_seek.setProgress(my_louder_seek_position);
		}
		}
		catch(Exception e)
		{
		}
	}
	//----------------------------------------------------------------------------------------
	private void set_controls_zoom_buttons(final int cam_index)
	{
		try
		{		
		if (! check_correct_page(cam_index)) return;		
		if (aclass==null) return;
		
		NewCamera newcam = aclass.get_NewCamera(cam_index);
		if (newcam==null) return;
		
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
		ImageView im_zoom_out = my_cam_texture.zoom_out;  
		
		if (im_zoom_out!=null) 
		{
			// Zoom out shows when multitouch reports the max-zoom visible state and zoom in when
			// it reports min-zoom; phone cameras never show either button.
			boolean en = (newcam.multitouch.check_visible_max_zoom() && !it_android_cam(cam_index));
			MU.set_visi(im_zoom_out, en);				
		}							
		ImageView im_zoom_in = my_cam_texture.zoom_in;  
		if (im_zoom_in!=null) 
		{
			boolean en = (newcam.multitouch.check_visible_min_zoom() && !it_android_cam(cam_index));			
			MU.set_visi(im_zoom_in, en);				
		}
		}
		catch(Exception e)
		{
		}
	}
	
	//-------------------------------------------------------------------------
	private void set_image_louder(ImageView view, int cam_index, boolean next_state)
	{
		try
		{	
		// Besides setting the icon, each call saves the current toggle to preferences and, for a
		// USB camera with logar on, applies the logar position again. A toast follows only a click
		// that turned logar on.
		String snext = null;
		int im;
		NewCamera newcam = (aclass!=null) ? aclass.get_NewCamera(cam_index) : null;
		if (it_usbcam(cam_index))
		{
			im = R.drawable.logar_no_49;
			if (V.enable_logar_image) im = R.drawable.logar49;
			
			SettingsActivity.Save_bool_pref(null,MU.s(this, R.string.enable_logar_image),V.enable_logar_image);
			if (newcam!=null && V.enable_logar_image) newcam.change_my_louder_seek_position_logar(true);			
			if (next_state && V.enable_logar_image) snext=MU.s(this, R.string.enable_logar_image);
		}
		else
		{		
		  im = R.drawable.louder50_no;
		  if (V.enable_live_audio) im = R.drawable.louder50;
		  SettingsActivity.Save_bool_pref(null,MU.s(this, R.string.enable_live_audio),V.enable_live_audio);
		}
		
		Drawable draw = getResources().getDrawable(im);
		view.setImageDrawable(draw);
		if (snext!=null) 
		{
			MU.Show_toast(MainActivity.this, snext, Gravity.BOTTOM | Gravity.RIGHT, "S");
		}
		
		}
		catch(Exception e)
		{
			
		}
	}
	//---------------------------------------------------------------------------------------------------------------
	
	private void  call_pref(String about_app_htm)
	{
		 MU.Call_activity(this, SettingsActivity.class, Uri.parse(about_app_htm));
		
	}
	//---------------------------------------------------------------------------------------------
	private void show_Layout_dialog(int cam_index, boolean en)
	{
		// Negative indexes are ignored, and an index past the end of the list is swallowed by the
		// catch.
		if (cam_index<0) return;
		
		try
		{
			PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
			RelativeLayout  Layout_dialog = my_cam_texture.Layout_dialog;
			 MU.set_visi(Layout_dialog, en);
		}
		catch(Exception e)
		{
		}
		
		
	}

	//----------------------------------------------------------------------
	//		Button	id_b_password
	//----------------------------------------------------------------------
	public void show_dialog_enter_password(final Context context, Handler mHandler,final int cam_index)
	{
		
		 final Runnable runn = new Runnable() 
		 { 
			public void run() 
			{
				 
				try
				{
				// The dialog result is split into user name and password, which are trimmed and
				// saved; any failure is swallowed.
				CallDialog.String2Class s2c = CallDialog.String2Class.decode(CallDialog.Result_EditText);	
				V.Username = s2c.s1.trim();
				V.Password = s2c.s2.trim();
				
				String pref_value_key = MU.s(context, R.string.camera_username); 
				SettingsActivity.Save_str_preferences(null,pref_value_key,V.Username);
				
				pref_value_key = MU.s(context, R.string.camera_password); 
				SettingsActivity.Save_str_preferences(null,pref_value_key,V.Password);
				
				if (cam_index>=0)
				{
					// With a page index, the probe counter restarts at 0, the panel is hidden and
					// ONVIF discovery starts again through me.aclass.
					AClass.counter_all_probes = 0;
					show_Layout_dialog(cam_index, false);
					me.aclass.start_onvif();										
				}
				
				}
				catch (Exception e)
				{
				}
					
				
			} 
		 };
		
		int Visibility_Button3 = 0;
		String TEXT_question = MU.s(context, R.string.camera_login_password_info);
		String title = MU.s(context, R.string.enter_username_password);
		
		
		 SettingsActivity.show_info(
				 context, 
				 title,
				  mHandler,
				  runn,
				  TEXT_question,
				 null,
				 Visibility_Button3
				 );			
				
	   
	}
	
	//--------------------------------------
	public boolean lock_screen_bright(boolean on) 
	{
		// Turning on always releases the old lock first, and only turning off returns true. The
		// lock tag is the current time in milliseconds as text.
		boolean ret = false;  				
		try
		{
			if (on) 
			{
				mWakeLock_release();
				if (mWakeLock == null)
				{					
					PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
					mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "" + System.currentTimeMillis());  
					mWakeLock.acquire();					 
				}
			} 
			else 
			{
				ret = true;
				mWakeLock_release();
			}
		}
		catch(Exception e)
		{
		}
		return ret;  				 
	}
	
	//--------------------------------------
	private void mWakeLock_release()
	{
		try 
		{				
			if (mWakeLock != null) 
			{
				mWakeLock.release();
				mWakeLock=null;
			}						
		}
		catch(Exception e)
		{
		}
	} 
	
	//------------------------------------------------------------------
    public static boolean  check_android_permission(final Activity acivity, final Handler mHandler, 
    			final String what_permission,final Runnable runnable_when_ok_permission, 
    			final Runnable runnable_when_bad_permission,final long delay_ms)    			
	 {
		 	// Returns false when the permission is already held; the success callback is then
		 	// posted after delay_ms. Otherwise it returns true and asks after
		 	// V.PAUSE_BEFORE_CALLING_PERMISSION_ms, ignoring delay_ms, so a 3000 ms delay applies
		 	// only to an already granted permission.
		 	boolean already_perm = MU.permission_exists(acivity, what_permission);   		 
    		if (already_perm) 
    		{
    			mHandler.postDelayed(runnable_when_ok_permission, delay_ms);
    			return false;
    		}
    		
    		final Runnable runnable_when_true = new Runnable(){public void run(){
    			do_get_permisssion(acivity,what_permission,runnable_when_ok_permission,runnable_when_bad_permission,mHandler);	
    		}};
    		
    		mHandler.postDelayed(runnable_when_true, V.PAUSE_BEFORE_CALLING_PERMISSION_ms);
    		
    		return true;    						 
	 }
    
    
    //------------------------------------
	public static void do_get_permisssion(Activity acivity, String what_permission, Runnable runnable_when_ok_permission,Runnable runnable_when_bad_permission,Handler mHandler)
	{		
		// The callbacks go into statics because the answer arrives later, in
		// onRequestPermissionsResult of the instance. The request code is cur_pass plus 1.
		MainActivity.runn_after_permission = runnable_when_ok_permission; 
		MainActivity.runnable_when_bad_permission = runnable_when_bad_permission;
		MainActivity.runn_mHandler = mHandler;
		int code = cur_pass + 1;
		
		// Checks again at request time: if the permission was granted in the meantime, the success
		// callback runs at once on this thread.
		boolean yes_need_permission = (acivity.checkSelfPermission(what_permission) != PackageManager.PERMISSION_GRANTED);		
		if (yes_need_permission) acivity.requestPermissions(new String[]{what_permission},code);
		else runnable_when_ok_permission.run();		
	}
	//-------------------------------------------------------------------
	@Override  
	public void onRequestPermissionsResult(int paramcode, String[] permission, int[] grantResults) 
	{
		try
		{
			// The outcome is decided from the first result alone, whatever request code arrived,
			// and the stored callback is posted to the stored handler. A null callback means
			// nothing runs.
			boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (granted) 
			{
				if (runn_after_permission!=null && runn_mHandler!=null) runn_mHandler.post(runn_after_permission);				
			}
			
			boolean bad_perm = ! granted;
			if (bad_perm)
			{				
				if (runnable_when_bad_permission!=null && runn_mHandler!=null) runn_mHandler.post(runnable_when_bad_permission);	
			}				
			
		}
		catch(Exception e)
		{
		}
	}
	//--------------------------------------------------------------------------------	
	public void show_motion_detection(final int cam_index,final int Selected_id, final int STATE,final boolean min_zoom_button_exists, final int motion_area_size, 
			final Rect all_rect, final ArrayList<Rect> List_of_super_areas_gabarit, final int width_new_bitmap_one_cell, final int height_new_bitmap_one_cell)
	{
		// The drawing is posted to mHandler, which was created with the activity, so it runs on
		// that thread whatever thread calls this.
		final Runnable visu_action = new Runnable() {			   
			public void run() {
				
				MainActivity.this.do_show_motion_detection(cam_index,Selected_id, STATE, min_zoom_button_exists,motion_area_size, all_rect, List_of_super_areas_gabarit, width_new_bitmap_one_cell, height_new_bitmap_one_cell);
				
			}
			
		};
		mHandler.post(visu_action);
	}	
	//--------------------------------------------------------------------------------	
	private void clear_showerMotionClass_IfNeed(boolean enable_clear_field)
	{
		if (showerMotionClass!=null) showerMotionClass.clear(); 
		if (enable_clear_field) showerMotionClass = null;
	}
	//--------------------------------------------------------------------------------	
	public void do_show_motion_detection(int cam_index, int Selected_id, int STATE, boolean min_zoom_button_exists, int motion_area_size, 
			Rect all_rect, ArrayList<Rect> List_of_super_areas_gabarit, int width_new_bitmap_one_cell, int height_new_bitmap_one_cell)
	{	
		if (! check_correct_page(cam_index)) return;
		
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
		RelativeLayout my_camera_view_layout = my_cam_texture.my_camera_view_layout; 
		
		Button id_detector = my_cam_texture.id_detector;	
		
		// An existing overlay is reused even if all_rect differs; only a page change drops it.
		if (showerMotionClass==null && my_camera_view_layout!=null) showerMotionClass = new ShowerMotionClass(my_camera_view_layout, all_rect,this);
		
		if (showerMotionClass!=null)
		{
			showerMotionClass.clear();		
			// Rectangles are drawn only with V.show_motion on and no min-zoom button. Width and
			// height count both edges, so left 10 and right 19 give a width of 10.
			if (V.show_motion && !min_zoom_button_exists)
			{
				int size = List_of_super_areas_gabarit.size();		
				for (int i=0;i<size;i++) 
				{
					Rect rect = List_of_super_areas_gabarit.get(i);				
					int x = rect.left; 
					int y = rect.top;
					int w = rect.right-x +1 ;				
					int h = rect.bottom-y +1 ;						
					showerMotionClass.create_imageView(i,x,y,w,h,width_new_bitmap_one_cell,height_new_bitmap_one_cell);
				}				
			}						
		}		
		
		// The detector button follows STATE 1, as does the yellow frame set next.
		boolean vs = (STATE==1);
		MU.set_visi(id_detector,vs);				    				    
		
		set_camera_controls(cam_index,STATE);
		
	}
	
	//--------------------------------------------------------------------------------
	
	private boolean set_camera_controls(int cam_index,int STATE)
	{
		if (! check_correct_page(cam_index)) return false;
		
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
		RelativeLayout my_camera_view_layout = my_cam_texture.my_camera_view_layout; 				
		
		
		try
		{			
			boolean camera_have_permission = MU.permission_exists(this, Manifest.permission.CAMERA);			
			int drawable_background = (camera_have_permission) ? R.drawable.rect_web_empty : R.drawable.rect_web_empty;
			// STATE 1 gives a yellow frame; every other state keeps the empty one.
			if (STATE==1) drawable_background = R.drawable.rect_web_yellow;
			if (my_camera_view_layout!=null) my_camera_view_layout.setBackgroundDrawable( getResources().getDrawable(drawable_background));
		}
		catch(Exception e)
		{
		} 
						
		set_controls_motion_detector(cam_index,STATE);
		
		
		return true;
		
		
	}
	//--------------------------------------
	public void show_start_stop_video_writing(final int cam_index,final int state_of_recording, final int wifi_viddir_id,final int for_delete_amount_records) 
	{				
		if (! check_correct_page(cam_index)) return;
		
		try
		{		
			// The frame color is changed only for USB cameras.
			boolean en_border_videw = it_usbcam(cam_index);
			
			PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
			RelativeLayout my_camera_view_layout = my_cam_texture.my_camera_view_layout; 
			
			Button id_record = my_cam_texture.id_record;
			Button id_cn_records = my_cam_texture.id_cn_records;
			
			// The indicator shows only while recording with a valid folder id; an id of -1 hides
			// it.
			boolean en_writing = (state_of_recording==1) && (wifi_viddir_id!=-1);		
			MU.set_visi(id_record,en_writing);
			if (id_record!=null && en_writing) 
			{
				animate_pulse_record = new AnimateClass(this, R.anim.animate_pulse, null, -1);
				animate_pulse_record.make_anim_ifNeed(id_record);
			}
			int drawable_background = R.drawable.rect_web_empty;
								
			// State 0 shows the deleted-records count with a short spin and stops the recording
			// pulse. Any other state gives a bold red frame.
			if (state_of_recording == 0) 
			{
				if (id_cn_records!=null) 
				{
					MU.set_visi(id_cn_records,true);
					id_cn_records.setText("" + for_delete_amount_records);
					new AnimateClass(this, R.anim.animate_web_fast_rotate, null, 2000).make_anim_ifNeed(id_cn_records);
					
					if (animate_pulse_record!=null)
					{
						animate_pulse_record.abort();
						animate_pulse_record = null;
					}					
				}
				drawable_background = R.drawable.rect_web_empty;
				
						
			} 
			else drawable_background = R.drawable.rect_web_red_bold;    
		    
			if (en_border_videw &&  my_camera_view_layout!=null) my_camera_view_layout.setBackgroundDrawable( getResources().getDrawable(drawable_background));
			
						
			// Passes the state along, so the record button shows stop for state 1 even before the
			// camera's own writing flag changes.
			on_start_stop_videorecord(cam_index, false, state_of_recording);
		}
		catch(Exception e)
		{
		} 
		
		
	} 	
	//----------------------------------
	public void show_disk_cleaner(final int cam_index)
	{		
		final Runnable visu_action = new Runnable() {		 	   
					   
			public void run() {				
				MainActivity.this.do_show_disk_cleaner(cam_index);				
			}
		};
		mHandler.post(visu_action);
	}	
	//--------------------------------------
	public void do_show_disk_cleaner(int cam_index) 
	{
		
		if (! check_correct_page(cam_index)) return;
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
		
		final Button id_cn_records_deleted = my_cam_texture.id_cn_records_deleted;
			
		if (id_cn_records_deleted==null) return;	
		try
		{			
			// Shows the counter, and runn_hide hides it again when the AnimateClass animation
			// calls it back.
			MU.set_visi(id_cn_records_deleted,true);					
			
			final Runnable runn_hide = new Runnable() {
		 		    	
				 public void run() 
				 {
					 try
					 {
					 MU.set_visi(id_cn_records_deleted,false);						 
					 }
					 catch(Exception e)
					 {
					 }
				 }
			};											
			
			 AnimateClass animation = new AnimateClass(this, R.anim.animate_web_fast_rotate, runn_hide, 2000);
			 animation.make_anim_ifNeed(id_cn_records_deleted);			  
		
		}
		catch(Exception e)
		{
		}
		
	}
	
	//--------------------------------------
	 @Override	
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) 
	 {		    
		    super.onActivityResult(requestCode, resultCode, data);		   
		    // Results other than OK are ignored. The rest go to Externalstorage, whose return
		    // value changes nothing here.
		    if (resultCode != RESULT_OK) return;			    
		    if (Externalstorage.onActivityResult(this, requestCode, data)) 
		    {
		    }
	}	
	//----------------------------------------------------
	
	private boolean on_Touch_my_seek(View view, MotionEvent event,int cam_index) 
	{
		// apply the new seek position when the thumb is released
		int eventM = event.getAction() & MotionEvent.ACTION_MASK;
		// Returning false leaves the event to the SeekBar. The change is posted because this
		// listener runs before the SeekBar handles the release, so the progress is read after the
		// bar has applied it.
		boolean released = eventM==MotionEvent.ACTION_UP;
		if (released) 
		{
			my_seek_Change(eventM,cam_index); 
		}
		
		return false;
	}
	//----------------------------------------
	private void my_seek_Change(final int code, final int cam_index)
	{		
		
		final Runnable runn_until_seek_finish_Change = new Runnable() 
		{
			public void run() 
			{
				do_my_seek_Change(code,cam_index);					
			} 
		};
		mHandler.post(runn_until_seek_finish_Change);
	}	
	//------------------------
	private void do_my_seek_Change(final int code, final int cam_index)
	{		
		if (! check_correct_page(cam_index)) return;
		if (aclass==null) return;
		
		NewCamera newcam = aclass.get_NewCamera(cam_index);
		if (newcam==null) return;
		
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
		SeekBar my_louder_seek = my_cam_texture.my_louder_seek;
		
		if (my_louder_seek==null) return;
		
		// For non-USB cameras the position sets the gain on a scale of 100 and is saved as the
		// volume position. For USB cameras it is saved as the logar position and applied to the
		// camera. A toast names whichever setting changed.
		int seek_position = my_louder_seek.getProgress();
							
		String text = MU.s(this, R.string.my_louder_seek_position_logar) + " " + seek_position;
		
		if (! it_usbcam(cam_index))
		{			
			V.cur_Gain_Amplitue_100 = SettingsActivity.get_cur_Gain_Amplitue_from_position(seek_position,100); 
			err = 0;
			                          
			V.my_louder_seek_position = seek_position;						
			SettingsActivity.Save_int_pref(null,MU.s(this, R.string.my_louder_seek_position),seek_position);
			text = MU.s(this, R.string.my_louder_seek_position) + " " + seek_position;
		}
		else
		{
		  V.my_louder_seek_position_logar = seek_position;
		  
		  newcam.change_my_louder_seek_position_logar(true);
		  SettingsActivity.Save_int_pref(null,MU.s(this, R.string.my_louder_seek_position_logar),seek_position);

		}	
		
		MU.Show_toast(this, text, Gravity.TOP | Gravity.LEFT, "S");
		
		
	}
	//-------------------------------------------------------------------------------------------------------------------
	private void on_click_motion_detector_button(int cam_index) 
	{
										
		// A global toggle, not a per-camera one; an info dialog follows when it is turned on.
		V.show_motion = ! V.show_motion;
		
			 
		String key = MU.s(this, R.string.pref_title_show_motion_objects);	  
		SettingsActivity.Save_bool_pref(null, key, V.show_motion);			
			      
		if (V.show_motion) 
		{
			SettingsActivity.show_info(this,key, mHandler, null, null,null, 0);
		}
	
		set_controls_motion_detector(cam_index,0);
	}
	
	//----------------------------------
	private void on_click_hd_video(final int cam_index) 
	{
		
		if (it_usbcam(cam_index))
		{
			on_click_hd_video_usbcam(cam_index); 
		}
		else if (it_android_cam(cam_index))
		{
			on_click_hd_video_android_cam(cam_index);
		}
			
		
	}
	
	//----------------------------------
	private void on_click_hd_video_usbcam(final int cam_index) 
	{
		
		Runnable runn_before = new Runnable() 
			{			
			public void run()
			{
				// 1 minus the value flips it between 0 and 1, so 0 becomes 1 and 1 becomes 0. The
				// new value is saved and the resolution is applied again.
				V.HD_capture = 1-V.HD_capture;													
				SettingsActivity.Save_int_pref(null,MU.s(MainActivity.this, R.string.HD_capture),V.HD_capture);
				NewCamera newcam = aclass.get_NewCamera(cam_index);
				if (newcam!=null) aclass.set_new_resolution(newcam, mHandler);				
			}
			};		    
					
		Runnable runn_after = new Runnable(){public void run() {}};		
		String TEXT_question = MU.s(this, R.string.normal_quality_video_info);
		// The question text is chosen from the value before the flip: at 0, the high-quality text
		// is shown.
		if (V.HD_capture==0) TEXT_question = MU.s(this, R.string.hi_quality_video_info);
									    								    
		String title = MU.s(this, R.string.HD_capture);
		SettingsActivity.show_info(this,title, mHandler,  runn_before, TEXT_question, runn_after, cam_index);						
	}
	
	//--------------------------------------
	private void set_new_resolution_phone(NewCamera newcam)
	{
		// Replaces the camera object in place: the old one stops, a new one is built for the same
		// index, put into all_cams_list and started.
		int cam_index = newcam.camindex;
		newcam.stop_camera();      
		newcam = aclass.setup_android_camera(cam_index);	
		aclass.all_cams_list.set(cam_index,newcam); 
		newcam.start_thread(0,false);		
	}
	
	//----------------------------------
	private void on_click_hd_video_android_cam(final int cam_index) 
	{
		
		Runnable runn_before = new Runnable() 
		{			
		public void run()
		{
			V.HD_capture_phone = 1-V.HD_capture_phone;												
			SettingsActivity.Save_int_pref(null, MU.s(MainActivity.this, R.string.HD_capture_phone), V.HD_capture_phone);
			NewCamera newcam = aclass.get_NewCamera(cam_index);
			if (newcam!=null) 
			{
				set_new_resolution_phone(newcam);	
				set_controls_hd_video(cam_index);    				
			}				
		}
		};		    
				
		Runnable runn_after = new Runnable(){public void run() {}};		
		String TEXT_question = MU.s(this, R.string.normal_quality_video_info_phone);
		if (V.HD_capture_phone==0) TEXT_question = MU.s(this, R.string.hi_quality_video_info_phone);
								    								    
		String title = MU.s(this, R.string.HD_capture);
		SettingsActivity.show_info(this,title, mHandler,  runn_before, TEXT_question, runn_after, cam_index);						
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	private void on_start_stop_videorecord(int cam_index, boolean action_click_startstop, int action_STATE_1_start)
	{
		NewCamera newcam = aclass.get_NewCamera(cam_index);
		if (newcam==null) return;
		
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
		Button videorecord = my_cam_texture.videorecord;				
        						
        // Counts as recording when the camera is writing or when the caller reports STATE 1.
        boolean we_are_in_record = (newcam.now_writing || action_STATE_1_start==1);
		int image = R.xml.circle_green;  
		int ID_action = R.string.start;
		
		// the button shows "stop" while recording, or right after a click that starts recording
		if ((we_are_in_record && !action_click_startstop) || (!we_are_in_record && action_click_startstop))
		{
			// Example: an idle camera plus a click gives the red stop look and starts recording,
			// and a recording camera plus a click gives the green start look and stops it. A
			// refresh without a click mirrors the current state.
			image = R.xml.circle_red_bold;
			ID_action = R.string.stop;
		}
		
		if (videorecord!=null)
		{
			Drawable draw = getResources().getDrawable(image);              					                 					
			videorecord.setBackgroundDrawable(draw);
						
			String act = MU.s(this, ID_action);					
			videorecord.setText(act);
		}
			
		if (action_click_startstop) 
		{
			if (we_are_in_record)
			{
				// signal_by_button is true while a recording started from this button runs, and
				// false after a stop from the button.
				newcam.signal_by_button = false;
				newcam.stop_record_IfCan();
			}
			else 
			{
				newcam.signal_by_button = true;
				newcam.start_recording(0);
				MU.Show_toast(this, MU.s(this , R.string.Video), Gravity.TOP | Gravity.RIGHT, "S");
			}
			
			
			new AnimateClass(me, R.anim.animate_web_fast_rotate, null, 500).make_anim_ifNeed(videorecord);
						        			        
		}
        			       
	}
	//---------------------------------------------------------------------------------------------------
	private void make_photo(int cam_index)
	{
		NewCamera newcam = aclass.get_NewCamera(cam_index);
		if (newcam==null) return;
		
		newcam.make_photo();
		
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);
		ImageView im_photo = my_cam_texture.im_photo;
		
		new AnimateClass(me, R.anim.animate_web_fast_rotate, null, 700).make_anim_ifNeed(im_photo);
		
		MU.Show_toast(this, MU.s(this , R.string.Photo), Gravity.TOP | Gravity.RIGHT, "S");
		
		PlayApp.vibrate(MainActivity.this, 200);
	}
	//--------------------------------------------------------------------------------------------
	private boolean it_android_cam(int cam_index)
	{
		NewCamera newcam = aclass.get_NewCamera(cam_index);
		// False when no camera exists at the index.
		return  ( newcam==null) ? false : newcam.it_android_camera;	
	}
	//--------------------------------------------------------------------------------------------
	private boolean it_usbcam(int cam_index)
	{
		NewCamera newcam = aclass.get_NewCamera(cam_index);
		return  ( newcam==null) ? false : newcam.it_usb_cam;	
	}
	//-------------------------------------------	
	private void set_controls_motion_detector(int cam_index,int STATE)
	{
		
		if (! check_correct_page(cam_index)) return;
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);     
		   
		ImageView id_show_motion = my_cam_texture.id_show_motion;
		   
		int im = R.drawable.motion_yes;
		
		if (! V.show_motion) im = R.drawable.motion_no;
		
		if (id_show_motion!=null) 
		{
			Drawable draw = getResources().getDrawable(im);              					                 					
			id_show_motion.setImageDrawable(draw);
		}
		
	}
	
	//-------------------------------------------
	private void set_controls_hd_video(int cam_index)
	{
		if (! check_correct_page(cam_index)) return;
		
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);     
		ImageView im_hd_video = my_cam_texture.im_hd_video;
		 
		int im = R.drawable.hd_no;
		// The HD icon lights for a USB camera with V.HD_capture at 1 or a phone camera with
		// V.HD_capture_phone at 1.
		if (V.HD_capture==1 && it_usbcam(cam_index)) im = R.drawable.hd;
		if (V.HD_capture_phone==1 && it_android_cam(cam_index)) im = R.drawable.hd;
		
		if (im_hd_video!=null) 
		{
			Drawable draw = getResources().getDrawable(im);              					                 					
			im_hd_video.setImageDrawable(draw);
		}
		
		
	}
	
	//-------------------------------------------
	private void set_controls_im_face(int cam_index)
	{	
		if (! check_correct_page(cam_index)) return;
		
		PlaceholderFragment.My_camera_texture my_cam_texture = PlaceholderFragment.my_cam_texture.get(cam_index);     
		ImageView im_face = my_cam_texture.im_face;
		
		int im = R.drawable.rearcam36;
		// V.cur_index_camera at 1 shows the crossed-out rear camera icon.
		if (V.cur_index_camera==1) im = R.drawable.rearcam36_no;
		
		if (im_face!=null) 
		{
			Drawable draw = getResources().getDrawable(im);              					                 					
			im_face.setImageDrawable(draw);
		}
		
		
	}
	//---------------------------------------------------------------------------
	public void invoke_all_files(View myView) 
    {
    	if (myView==null) return;
    	
		// The shared serial list is sorted in place, so menu id i maps to position i of the sorted
		// list; the labels are only sequence numbers starting at 1.
		Collections.sort(SettingsActivity.list_of_all_serials, new Comparator<String>() 
		{
		    public int compare(String s1, String s2) {		    	
		        return s1.compareTo(s2);		        	
		    }
		}
		);		
		
		final PopupMenu popup = new PopupMenu(MainActivity.this,myView);
		int ID = 0;
		
		for (String serial : SettingsActivity.list_of_all_serials)
		{
	    	String title = MU.s(this, R.string.IP_camera) + "-" + (ID+1);
	    	
	    	final    MenuItem submenu = popup.getMenu().add(Menu.NONE, ID, ID, title);	    			
	    	
	    	try
			{
	    		submenu.setIcon(R.drawable.onvif38);
			}
			catch(Exception e)
			{
			}			
	    	
			ID++;
						
		}
		
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
		{			
			public boolean onMenuItemClick(MenuItem item) 
			{
				final int id = item.getItemId();
				
				// The id is checked against the list again because the list can shrink before the
				// click.
				if (id < SettingsActivity.list_of_all_serials.size() )
				{
					String serial = SettingsActivity.list_of_all_serials.get(id);
					String sub_folder_for_camera = NewCamera.get_sub_folder_for_camera(MainActivity.this, serial);
					call_my_archive(sub_folder_for_camera);
				}
										    
				return true;
			}
		});
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
		{
			try 
			{
				popup.setForceShowIcon(true);
			}
			catch (Exception ex) 
			{
			}
			
		}
		
		popup.show();    	    	

 	}
	
	//-----------------------------------------------
	public static void show_pa_app(final Context context)
	{
		
		final Runnable runnable_start_pa_ap = new Runnable() 
		{
			public void run() 
			{
				MainActivity.do_show_pa_app(context);					
			}
		};				
		
		// Camera durations are saved first. With a live instance the link opens after
		// show_invoke_googl_market; otherwise it opens at once.
		AClass.save_camera_duration_all();		
		if (MainActivity.me!=null) SettingsActivity.show_invoke_googl_market(me, me.mHandler, runnable_start_pa_ap,true);
		else runnable_start_pa_ap.run();
	}
	
	//--------------------------------
	public static void do_show_pa_app(Context context)
	{
	String link = MU.get_pa_ap_url();
	
	if (V.TESTING_APP_MODE==1) link = "http://google.com"; 
					
	// Nothing happens when no link is available.
	if (link!=null) MU.call_link_bro(context,link);
		
	}
	//----------------------------------------------------------------------------------------------------------
	 public static boolean is_paused()
	 {
		 // Without a live instance the app counts as paused.
		 if (me==null) return true;
		 return me.paused;
	 }
	 //---------------------------------------------------------------------------------------
	public void call_add_non_onvif_cam(final Context context, final Handler mHandler) 
	{
		// Posted, so the dialog opens after the current message has finished.
		mHandler.post(new Runnable() {
	 		      public void run() 
	 		      {
	 		    	 do_call_add_non_onvif_cam(context,mHandler);	 		    	  
	 		      } 
		 		  });
		 		  				
		
	}
	//---------------------------------------------------------------------------------------	
	private void do_call_add_non_onvif_cam(final Context context, final Handler mHandler) 
	{
		// Opens the add-camera dialog with an edit layout prefilled with the last entered address.
		// Connect runs connect_non_onvif_cam, the icon opens help, and closing clears the static
		// dialog reference.
		String title = MU.s(context, R.string.add_non_onvif_cam);
		String button_positive_text = MU.s(context, R.string.connect_the_camera); 
		String description = MU.s(context, R.string.add_non_onvif_cam_comment);
		
		final Runnable add_non_onvif_camera_button_Runnable = new Runnable() 
		 { 
			public void run() 
			{
					SettingsActivity.call_help_html(context, SettingsActivity.seller( MU.s(context, R.string.add_non_onvif_cam_htm)));	
			}
		 };
		
		final 	Runnable runn = new Runnable() 
		 { 
			public void run() 
			{
				MainActivity.this.connect_non_onvif_cam(context,mHandler);
			}
		 };
		 				 				
		 final Runnable runn_when_clear = new Runnable(){public void run() {
			 CallDialog.add_camera_dialog = null;			
		 }};				 				 		 	
		
		
		String inicial_ip=V.old_Result_EditText;
		
		CallDialog.add_camera_dialog = new CallDialog(context, title, mHandler, runn, runn_when_clear, description, button_positive_text, null, null, null,runn_when_clear, R.drawable.setup44_blue, add_non_onvif_camera_button_Runnable, R.layout.common_dialog_edit, inicial_ip);
 					
					   
	}	
	//--------------------------------------------------------------------
	public CallDialog show_waiting_finish_connec_camera(Context context)
	{		

		String title = MU.s(context, R.string.connecting);
		// Describes the wait as 2 up to V.Max_time_connect_to_all_avail_streams_sec seconds.
		String description = MU.s(context, R.string.s_waite) + " 2-" + V.Max_time_connect_to_all_avail_streams_sec +  " " + MU.s(context, R.string.seconds) + ".\n";
		
		return new CallDialog(context, title, mHandler, 
				null, 	null, 	description, 
				null, 	null, 	null,  null, null, R.drawable.onvif38,
				null,
				R.layout.common_dialog_progress, null);
		
	} 
	
	//-----------------------------------------------------------------
	public void connect_non_onvif_cam(final Context context, final Handler mHandler_for_test)
	{		
		
		try
		{			
			
	        String uri = CallDialog.Result_EditText;
	        if (uri!=null) 
	        {        	
	        	uri = uri.replaceAll("rtsp://", "");
	        	uri = uri.replaceAll("rtsp:/", "");
	        	uri = uri.replaceAll("http://", "");
	        	uri = uri.replaceAll("http:/", "");	        	
	        }
	        
        	String controls_string = uri;
        	// The cleaned text is split into host and resource; an unusable result opens the help
        	// page instead.
        	final CallDialog.String2Class s2c = CallDialog.String2Class.decode(controls_string);
        	if (s2c.bad_result)
        	{
        		SettingsActivity.call_help_html(context, SettingsActivity.seller( MU.s(context, R.string.add_non_onvif_cam_htm)));
        		return;
        	}
	        
        	String host = s2c.s1;
        	String resource = s2c.s2;
        	
        	// strip '/' characters from both ends
	        host = MU.replace_char(true,host,'/',"");
	        host = MU.replace_char(true,host,'/',"");
	        host = MU.replace_char(false,host,'/',"");
	        resource = MU.replace_char(true,resource,'/',"");
	        resource = MU.replace_char(true,resource,'/',"");
	        resource = MU.replace_char(false,resource,'/',"");	        
	        resource = MU.replace_char(false,resource,'/',"");	        
                      	        	        	
        	// The cleaned input is saved before the host check, so the dialog is prefilled with it
        	// next time even when it was rejected.
        	V.old_Result_EditText = host + CallDialog.SEPAR_SYMBOL + resource;        	
        	String pref_value_key = MU.s(this, R.string.old_Result_EditText_KEY);
		    SettingsActivity.Save_str_preferences(null,pref_value_key,V.old_Result_EditText);
		    
        	if (MU.S_empty(host))
        	{
        		SettingsActivity.call_help_html(context, SettingsActivity.seller(  MU.s(context, R.string.add_non_onvif_cam_htm)));
        		return;
        	}
        	String slesh = (! resource.equalsIgnoreCase("") && !resource.startsWith(":") ) ? "/" : "";
        	
        	uri = "rtsp://" + host + slesh + resource;
        	
        	// The abort flags are cleared so that an earlier cancelled connection does not stop
        	// this one.
        	V.dialog_aborted = false;
        	V.camera_smart_connect_dialog_aborted = false;
        	 
        	// aclass must exist; any exception here is swallowed.
        	aclass.start_non_onvif_camera(context, mHandler_for_test, uri, 1);			        			        		
	    			
		}
		catch(Exception e)
		{
			err = 0;
		}
	}
	//-----------------------------------------
	
	public static void show_to_buy(Context context)
		 {
			
			Class<ApBuy> cl = ApBuy.class;			
			MU.Call_activity(context, cl, null);  
			
		}
		
	//------------------------------------------------------------------------------
	public void check_pai()
    {
		
		final Runnable runn = new Runnable() 
		 {
			public void run() 
			{
				// After 150 ms the ApBuy screen opens unless zapret_show_app_rate returns true.
				boolean is_paid = SettingsActivity.zapret_show_app_rate();
				if (! is_paid) show_to_buy(MainActivity.this);   			
			} 
		 };
		 mHandler.postDelayed(runn,150);  		
    }
	//---------------------------------------------------------
	private void call_my_archive()
	{		
		try
		{
			// Uses the camera of the current page; nothing happens when that page has no camera.
			int index = AClass.cur_position;
			NewCamera newcam = aclass.get_NewCamera(index);
			if (newcam!=null) 
			{							
				String serial = newcam.serial;					
		     	String sub_folder_for_camera = NewCamera.get_sub_folder_for_camera(this, serial);					     						     					     
				call_my_archive(sub_folder_for_camera);
			}
		}
		catch(Exception e)
		{
			
		}
		
	}
	
	//---------------------------------------------------------	
	private void exe_my_archive(final String sub_folder_for_camera)
	{
		final Runnable runn_when_ok = new Runnable() 
		{
			public void run() 
			{	    	  
				Uri external_storage_selected_folder = Uri.parse(sub_folder_for_camera);
				MU.Call_activity(MainActivity.this, MyFilesApp.class, external_storage_selected_folder);	
			}
		}; 				
		
		// Durations are saved before the file list opens, and it opens only after
		// show_invoke_googl_market.
		AClass.save_camera_duration_all();
		SettingsActivity.show_invoke_googl_market(this, mHandler, runn_when_ok, false);
	}
	
	//---------------------------------------------------------	
	private void call_my_archive(final String sub_folder_for_camera)
	{
		final Runnable runn_when_ok = new Runnable() 
		{
			public void run() 
			{	    	  
				exe_my_archive(sub_folder_for_camera);
			}
		}; 				
		
		// The storage permission comes first, and a refusal opens nothing.
		check_android_permission(MainActivity.this, mHandler, Manifest.permission.WRITE_EXTERNAL_STORAGE,runn_when_ok,null,0);
	} 
	 
	//---------------------------------------------------------
	 private static boolean cams_exist()
	 {		
		 return AClass.amount_ip_cams()>0; 				
	 }
	
	//--------------------------------------	
	private void call_add_phone_cam()
	{		
		int amount_cams = AndroidCamera.amount_phone_cams(this);
		// With no phone camera the toggle does nothing.
		if (amount_cams==0) return;
		
		V.use_android_camera = ! V.use_android_camera;

		SettingsActivity.Save_bool_pref(null,V.Android_camera,V.use_android_camera);
				
		// The probe counter is set to 1, and all pages are rebuilt after the toggle.
		AClass.counter_all_probes = 1;
		
		aclass.refresh_all_pages_after_add_del_cams(mHandler, 2);
	}
	
	//----------------------------------
	private void on_click_im_face(int cam_index) 
	{
		NewCamera newcam = aclass.get_NewCamera(cam_index);
		if (newcam==null) return;
	  
		// switch between front and rear camera
		V.cur_index_camera = 1 - V.cur_index_camera;
	 
		// 1 minus the index flips between cameras 0 and 1. The value is saved and the icon updated
		// before the camera is switched.
		SettingsActivity.Save_int_pref(null,MU.s(this, R.string.android_camera_list),V.cur_index_camera);
						 			
		set_controls_im_face(cam_index);
	  
	  newcam.change_android_camera();
		
	}
	//------------------------------------------------------------------------------
	private void my_test(Context context)
	{		
		int cam_index = AClass.cur_position; 		
		String s = "";
		NewCamera newcam = aclass.get_NewCamera(cam_index);
				
		// Shows the text returned by setSharpnessMax for the current page, or an empty toast when
		// there is no camera.
		if (newcam!=null) s = newcam.setSharpnessMax();		
		
		MU.Show_toast(context.getApplicationContext(),s, 0, "L");
	}
	//-------------------------------------------------------
	private void show_support(int pa_ap)
	{
		String title = MU.s(this, R.string.action_support);
		
		// pa_ap goes into the slot that other show_info calls use for a camera index or a button
		// visibility.
		SettingsActivity.show_info(this,title, mHandler, null, null, null, pa_ap);
	}
	//-----------------------------------------------
	
	public static boolean is_pa_ap()
	{
		boolean ret = true;
		
		try
		{
		// True with no instance or on an exception; otherwise only a pa_ap of 1 counts.
		if (me==null) return true;
		if (me.pa_ap!=1) ret = false;
		}
		catch(Exception e)
		{
			
		}
		
		return ret;
	}
	//-----------------------------------------------
	private void call_SettingsActivity()
	{		
		 MU.Call_activity(this, SettingsActivity.class, null);
	}
	
	  //----------------------------------------------------------------------------------------
	  public class SectionsPagerAdapter extends FragmentStatePagerAdapter
	  {
	  	/**
	  	 * Adapter over the camera pages, with its count from get_Pages_Count and titles from
	  	 * AClassUtils. A FragmentStatePagerAdapter may destroy and recreate fragments, so getItem
	  	 * can run again for the same page.
	  	 */
	  	public SectionsPagerAdapter(FragmentManager fm) 
		{
	  		super(fm);
		}
	  	//----------------------------------------------------------------------------------------  	
	  	private void update_screen(final int cam_index) 
	  	{
	  		// Posted, so the camera refresh runs after the fragment has been returned, with the
	  		// surface reference cleared.
	  		final Runnable runn = new Runnable() 
			   {
				  public void run()
				  {
					  do_update_screen(cam_index, true);
				  }
			   };
			mHandler.post(runn);		 
	  	}	  
	  	//----------------------------------------------------------------------------------------	  	
		@Override
	      public Fragment getItem(int position) 
	      {	    	        				
			  // Each new fragment triggers a screen update for its camera index.
			  Fragment ret = PlaceholderFragment.newInstance(position);			  
			  update_screen(position);
			  return ret;				
	      }
	  	//----------------------------------------------------------------------------------------
	      @Override
	      public int getCount() 
	      {
	          // Show total pages.
	          return get_Pages_Count();
	      }
	  	//----------------------------------------------------------------------------------------
	      @Override
	      public CharSequence getPageTitle(int position) 
	      {
	    	  return AClassUtils.getPageTitle(MainActivity.this, position);
	      }
	  	//----------------------------------------------------------------------------------------
	  }
	  
}
