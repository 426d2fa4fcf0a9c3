/*
 * An Activity that shows a splash image with a dialog over it. On a first start it stores the
 * intent's data string in the static zakaz. When zakaz equals the USB_camera text (ignoring case),
 * the dialog explains USB cameras and its button opens help. Otherwise it shows the buy text and
 * its button calls MainActivity.show_pa_app. Closing the dialog finishes the activity, and the
 * back key is ignored.
 */
package za.za.core;

import am.am.archive.AnimateClass;
import am.am.archive.CallDialog;
import am.am.archive.SettingsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import net.peltanex.usby2.R;

@SuppressWarnings("ALL")
public class ApBuy extends Activity {
	ImageView zastavka;
	public static ApBuy me;
	boolean yes_form_started_first;
	final Handler mHandler = new Handler();
	CallDialog call_dialog = null;
	static String zakaz;

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	   super.onSaveInstanceState(savedInstanceState);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		// Only a first creation reads the intent; a re-created instance reuses the static zakaz.
		yes_form_started_first = (savedInstanceState == null);
		
		if(yes_form_started_first){
			zakaz = null;

			Intent currentinent = getIntent();
			if(currentinent != null) {
				zakaz = currentinent.getDataString();
				}
			}
			
					
		try {
			// requestWindowFeature must run before setContentView, so these steps come before the
			// layout is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = getWindow();
			if(window != null)	window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	WindowManager.LayoutParams.FLAG_FULLSCREEN);         
				}
		catch(Exception e){} 
		
		setContentView(R.layout.zastavka);
		zastavka = (ImageView) findViewById(R.id.im_zastavka);
		if(zastavka != null){
			// When pa_ap() returns 1, a different drawable replaces the layout's image.
			if(MU.pa_ap() == 1){
				zastavka.setImageDrawable(getResources().getDrawable(R.drawable.usbcam_ipcam512_pro));
				}
			// The animation is built with MainActivity.me as its context rather than this
			// activity.
			new AnimateClass(MainActivity.me, R.anim.animate_slow_big, null, -1L).make_anim_ifNeed(zastavka);
			}
		show_buy_app();
		}
	
	
  @Override
    public void onResume() {
      super.onResume();
		
	
    }

    
    @Override
    public void onDestroy() {
		// Kept across a re-creation (a rotation), which reads it instead of the intent.
		if(!isChangingConfigurations()) zakaz = null;
		me = null;
        super.onDestroy();
    }

	private void show_buy_app(){
		boolean it_USB_camera = ((zakaz != null) && (zakaz.equalsIgnoreCase(MU.s(this, R.string.USB_camera)))) ? true : false;
		String title = MU.s(this, R.string.buy_app);
		String txt_bt_ok = MU.s(this,R.string.buy_app);
		String text = MU.s(this,R.string.buy_app_comment);
		if(it_USB_camera) {
			title = MU.s(this, R.string.USB_camera);
			text = MU.s(this, R.string.USB_camera_info) + "\n\n";
			txt_bt_ok = MU.s(this, R.string.Help);
			}
		// Cancelling does nothing here; only onClose finishes the activity.
		Runnable onCancel = new Runnable() {
			@Override
			public void run() {
			}
		};
			
			
		// These are final copies so the Runnables can capture them.
		final boolean it_USB_camera2 = it_USB_camera;
		final ApBuy context = this;
		Runnable onOK = new Runnable() {
			@Override
			public void run() {
				if(it_USB_camera2) {SettingsActivity.call_help_html(context, MU.s(context, R.string.about_app)); }
				else {MainActivity.show_pa_app(context); }
			}
		};

		Runnable onClose = new Runnable() {
			@Override
			public void run() {
				ApBuy.this.finish();
			}
		};
		
		// onClose is passed in two argument positions, so either path finishes the activity.
		call_dialog = new CallDialog(this, title, mHandler, onOK, onClose, text, txt_bt_ok, null, null, null, onClose, -1, onCancel, -1, null);
		
		// Only the buy dialog ignores touches outside it; the USB info dialog keeps the default
		// behaviour.
		if(!it_USB_camera){
			if(call_dialog != null) call_dialog.dialog.setCanceledOnTouchOutside(false);
			}
		}


		/**
		 * super is not called, so the back key does nothing and the dialog's buttons are the way
		 * out.
		 */
		@Override
	    public void onBackPressed() {
			
	        }
    
	}
