/*
 * Replays an animation resource on a view until a time budget runs out, then runs a completion
 * callback. The constructor records the start time. Each make_anim_ifNeed call loads a fresh
 * animation whose end listener calls make_anim_ifNeed again 10 ms later. The loop ends when the
 * time has passed or the view is null or hidden. After abort, no later pass runs the callback.
 */
package am.am.archive;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

public class AnimateClass {
	Context mcontext;
	int rs;
	long duration_msec;
	long MaxLONG = 900000; // 15 min
	
	/**
	 * The animation now playing, or null when none is; make_anim_ifNeed checks it to decide
	 * whether the callback is still due.
	 */
	Animation an = null;
	static int err = 0;
	
	final Handler mHandler = new Handler();
	long start_tick = 0;
	Runnable after_finish_anim_runn = null;
	boolean yes_abort = false;
   
	public void make_anim_ifNeed(View view) {
		
		long ms_passed = get_passed_ms(System.currentTimeMillis(),start_tick);

		try{
			if(view==null || yes_abort){
				if(an!=null) {
					before_finish();	
					return;
				}
				// abort has already cleared an: the chain ends here.
				if(yes_abort) return;
			}	
			
			an = set_animation(view);
			// Example: with a 5000 ms budget and a 1200 ms animation, passes start near 0, 1210,
			// 2420, 3630 and 4840 ms; the check near 6050 ms fails, so before_finish runs the
			// callback.
			boolean yes_do = ms_passed <= duration_msec || duration_msec==-1;
			yes_do = yes_do &&  view!=null && view.getVisibility()==View.VISIBLE &&  an!=null &&    yes_do;
			
			if(yes_do)view.startAnimation(an);
			else  before_finish();
		}catch(Exception e){
			err = 0;
		}
	}
	
	private void before_finish(){
		
		try{if(an!=null)an.cancel();}catch(Exception e){}
		try{an = null;
		if(after_finish_anim_runn!=null)after_finish_anim_runn.run();
		}catch(Exception e){}
	}
	
	public void abort(){
		
		yes_abort = true;
		try{if(an!=null)an.cancel();}catch(Exception e){}
		an = null;	
	}
	
	private Animation set_animation(View view){
		Animation animation = null;
		try{
			animation = AnimationUtils.loadAnimation(mcontext, rs);
		}catch(Exception e){}	
		
		if(animation!=null) {
			
			animation.setAnimationListener(new AnimationListener() {

				@Override
	        	public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					
				    // This local runnable is separate from the field of the same name and only
				    // schedules the next pass.
				    Runnable after_finish_anim_runn = new Runnable() {
				        public void run() {
				           
				        	make_anim_ifNeed(view);             
				        }};
				    
					if (mHandler != null) mHandler.postDelayed(after_finish_anim_runn, 10);
				}				
			});
		}
		
		return animation;
	}
	
	public AnimateClass(Context mcontext, int rs, Runnable after_finish_anim_runn, long duration) {
		super();

		this.mcontext = mcontext;
		this.rs = rs;
		// An argument of -1 is stored as MaxLONG.
		duration_msec = duration==-1? MaxLONG: duration;
		this.after_finish_anim_runn = after_finish_anim_runn;
		start_tick = System.currentTimeMillis();
		yes_abort = false;
	}
	
	public static int get_passed_seconds(long mms, long start_ms) {
		
		int ret = -1;
		
		try{
		    long ms_passed = mms - start_ms;
		    // Integer division truncates toward zero: 2500 ms gives 2 and -1500 ms gives -1.
		    ret = (int)(ms_passed/1000);
		}catch(Exception e){}
		
		return ret;
	}
	
	public static long get_passed_ms(long mms, long start_ms) {
		
		long ms_now = mms;
	    long ms_passed = ms_now - start_ms;
	    return ms_passed;
	}

}
