/*
 * Plays the video files of the list kept by MyFilesApp, one at a time, on a TextureView through a
 * looping MediaPlayer, with play/pause, previous/next, seek, share and delete controls. onCreate
 * inflates the layouts and wires the listeners. Playback starts only once the texture surface
 * exists: start_mp4_palyer prepares a new player asynchronously, and on_Prepared, posted to the
 * main thread, fits the view, starts playing, seeks to the restored position and schedules the
 * controls to hide. While playing, a Timer posts a progress update every Timer_Interval_ms.
 * now_play/old_now_play and last_cur_frame/last_now_play carry the play state across calls and
 * across recreation.
 */
package am.am.archive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.peltanex.usby2.R;

import za.za.core.MU;
import za.za.core.Utils;
import za.za.core.V;

public class PlayApp extends Activity {
	
/**
 * Set in onCreate and cleared in onDestroy; is_paused reads it.
 */
public static PlayApp me;
	
	
	/**
	 * True only when the activity is created without saved state.
	 */
	boolean yes_first_started ;

	
	static boolean SORT_BY_DATE=true;
	
	public static int selected_list_index;	

	
	RelativeLayout all_layout_player_view;
	SeekBar my_seek;
	Button id_Max;
	/**
	 * Period of the progress-bar updates; the first update runs at once.
	 */
	int Timer_Interval_ms=100;
	ListView id_ListView;
	LinearLayout Layout_player;
	TextView the_file_path;

	
	TextureView player_view;
		
	ImageView im_next_file,im_prev_file,im_play,im_basket;
	RelativeLayout id_layout_title,id_layout_file,layout_player_view;
	RelativeLayout id_layout_no_files;
	List<MyFilesApp.File_Info_Class> file_list;

	
	static int err;
	/**
	 * Holds the text of the last exception thrown while building a player.
	 */
	static String s_err;

	
	/**
	 * 1 means playing and 0 paused; old_now_play is the state last applied, so do_play and do_stop
	 * act only on a change.
	 */
	int now_play=1;
	int old_now_play=0;
	int POINTER_DOWN=0;
	/**
	 * 1 while the control bar and title are shown.
	 */
	int show_player=0;	
	
	MediaPlayer mediaPlayer=null;
	int FRAME_WIDTH,FRAME_HEIGHT;
	boolean landscape_file;
	boolean landscape_screen;
	/**
	 * Duration in milliseconds, set in on_Prepared; 0 until then, which keeps the percent division
	 * in update_progress_bar from dividing by zero.
	 */
	long all_duration=0;
	/**
	 * Position in ms and play state applied by on_Prepared to the next prepared player; they are
	 * restored from saved state or reset to 0 and 1.
	 */
	int last_cur_frame=0;
	int last_now_play=1;


	

	public static String get_full_path(){
		return MyFilesApp.get_full_path(MyFilesApp.selected_list_index);
	}	
	
	
	boolean paused=false;



	/**
	 * Stores the position (0 with no player) and now_play under keys taken from string resources;
	 * any exception is ignored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		int current_position=0;
		try{	
			if (mediaPlayer!=null) {
				current_position=mediaPlayer.getCurrentPosition();
			}
			outState.putInt(getString(R.string.getCurrentPosition),current_position);
			outState.putInt(getString(R.string.getPlayState),now_play);			
		}catch (Exception e){}
	}


	
	/**
	 * A missing key falls back to position 0 and the playing state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			if(savedInstanceState.containsKey(getString(R.string.getCurrentPosition))){			
				last_cur_frame = savedInstanceState.getInt(getString(R.string.getCurrentPosition));
			}else last_cur_frame=0;		
			if(savedInstanceState.containsKey(getString(R.string.getPlayState))){
				last_now_play = savedInstanceState.getInt(getString(R.string.getPlayState));
			}else last_now_play=1;				
		}catch (Exception e){}
	}	




	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	me=this;


	yes_first_started = savedInstanceState==null;
	
	// A fresh start plays from the beginning instead of using old restore values.
	if(yes_first_started){		
		selected_list_index=0;
		set_zero_last_cur_frame();
	}
			
	// The no-title feature must be requested before setContentView adds content.
	try{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		if(window!=null) window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
	}catch(Exception e){}
			
	setContentView(R.layout.play);		

	
	// If this overlay cannot be added, onCreate stops here and no listener is wired; the result of
	// the second overlay is not checked.
	if(!MyFilesApp.add_overlay(this, R.layout.ovr_play))return;
	

	
	MyFilesApp.add_overlay(this, R.layout.ovr_play_menu);

	
	
	id_layout_title=(RelativeLayout)findViewById(R.id.id_layout_title);
	
	id_layout_file=(RelativeLayout)findViewById(R.id.id_layout_file);
	if(id_layout_file!=null)id_layout_file.setVisibility(View.INVISIBLE);
	
	layout_player_view=(RelativeLayout)findViewById(R.id.layout_player_view);

	// Same view as layout_player_view; this field is used to measure the player area, the other
	// for the border.
	all_layout_player_view=(RelativeLayout)findViewById(R.id.layout_player_view);	
		
	TextView the_file=(TextView)findViewById(R.id.the_file);	
	if(the_file!=null) the_file.setTextColor(Color.RED);
	
	the_file_path=(TextView)findViewById(R.id.the_file_path);
	if(the_file_path!=null) the_file_path.setTextColor(Color.BLACK);

	
	
	Layout_player = (LinearLayout)findViewById(R.id.Layout_player);	
	if(Layout_player!=null) Layout_player.setVisibility(View.INVISIBLE);
	
	my_seek=(SeekBar)findViewById(R.id.my_seek);
	id_Max=(Button)findViewById(R.id.id_Max);	


	im_next_file=(ImageView)findViewById(R.id.im_next_file);
	// Moving to another file cancels the pending auto-hide and clears the restore values, so the
	// new file starts at 0 and plays.
	if(im_next_file!=null)im_next_file.setOnClickListener(new OnClickListener() {	
		public void onClick(View v) {
			reset_after_start();
			set_zero_last_cur_frame();
			goto_next_file(1);
			vibrate(PlayApp.this,60);
		}
	});

	ImageView image_button_share = (ImageView) findViewById(R.id.im_share);
	if(image_button_share!=null)image_button_share.setOnClickListener(new OnClickListener() {	
		public void onClick(View v) {
			// A null path shares the current file, and a null text builds the default chooser
			// title.
			share_file(PlayApp.this,null,null
					,"video/*"
			);
		}
	});
	
	im_prev_file=(ImageView)findViewById(R.id.im_prev_file);
	if(im_prev_file!=null)im_prev_file.setOnClickListener(new OnClickListener() {	
		public void onClick(View v) {
			reset_after_start();
			set_zero_last_cur_frame();			
			goto_next_file(-1);
			vibrate(PlayApp.this,40);
		}
	});

	im_play=(ImageView)findViewById(R.id.im_play);
	if(im_play!=null) im_play.setOnClickListener(new OnClickListener() {	
		public void onClick(View v) {
			reset_after_start();
			// Toggles between 1 and 0.
			now_play=1-now_play;
			stop_or_play(now_play);			
		}
	});
	
	im_basket=(ImageView)findViewById(R.id.im_basket);
	if(im_basket!=null)im_basket.setOnClickListener(new OnClickListener() {	
		public void onClick(View v) {
			show_delete_file(); 
		}
	});
	
	
	
	player_view=(TextureView)findViewById(R.id.player_view);
	if(player_view!=null) player_view.setOnTouchListener(new OnTouchListener() {	
		public boolean onTouch(View v, MotionEvent event) {
			reset_after_start();
			return on_Touch_player_view(v,event);			
		}});


	if(my_seek!=null) my_seek.setOnTouchListener(new OnTouchListener() {	
		public boolean onTouch(View v, MotionEvent event) {
			reset_after_start();
			return on_Touch_my_seek(v,event);			
		}});
	
	// Playback is started by this listener once the surface exists, not by onCreate.
	player_view.setSurfaceTextureListener(On_SurfaceTexture_Listener);

	// Shows the current title and the previous/next buttons before any player is ready.
	update_controls();
	
}// protected void onCreate(Bundle savedInstanceState) {



@Override
public void onDestroy() {
	me=null;
	// The timer is stopped before the player is released.
	timer_startstop(false);
	free_mediaPlayer();
	super.onDestroy();
}


	@Override
	public void onPause() {
		paused=true;
		super.onPause();
	}

	@Override
	public void onResume() {
		paused=false;
		super.onResume();
	}
	

private void set_zero_last_cur_frame(){
	last_now_play=1;
	last_cur_frame=0;
}



	/**
	 * Down and move events seek the player; every path returns false, so the SeekBar still handles
	 * the touch itself.
	 */
	private boolean on_Touch_my_seek(View sender, MotionEvent event) {
		final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
		switch (actionCode) {
	
    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_MOVE:    	 
    	my_seek_Change();    	 
    	break;

    default:
      return false;
		}
		return false;
	}
	
	
	/**
	 * Only a press toggles the controls; the event is never consumed.
	 */
	private boolean on_Touch_player_view(final View sender, MotionEvent event) {
		final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
switch (actionCode) {

case MotionEvent.ACTION_DOWN:
	show_player=1-show_player;
	show_or_hidden_player(show_player);	
	break;
			
default:
  return false;
}
return false;
}

	
	
	
/**
 * Progress is read as a percent of the duration, e.g. 25 of a 60000 ms clip gives 15000 ms; the
 * product is computed as a long.
 */
private void my_seek_Change() {
  int sec = my_seek.getProgress();
  int msec=(int)(all_duration*sec/100);
  show_cur_sec(msec);
  if(mediaPlayer!=null)mediaPlayer.seekTo(msec);
}






	
	/**
	 * Does nothing when MyFilesApp.me is null; after a delete the callback reschedules the rest of
	 * the work on mHandler.
	 */
	private void show_delete_file(){
		Runnable run=new Runnable() {
			public void run() {	after_deleted_file(); }
		};
		if(MyFilesApp.me!=null) MyFilesApp.me.show_delete_files(this,mHandler,MyFilesApp.selected_list_index, run);
	}
	
	
	private void after_deleted_file(){		
		Runnable run=new Runnable() {
		public void run() { do_after_deleted_file(); }
							};
		mHandler.post(run);		
	}




	/**
	 * Example: with 3 files, deleting index 2 leaves 2 files, so the index drops to 1; deleting
	 * the only file takes it to -1 and the activity finishes.
	 */
	private void do_after_deleted_file(){
		reset_after_start();
		// The list no longer holds the deleted file, so the one after it has moved into its index.
		// Past the end the previous file is played; with no file left there is nothing to play.
		if(MyFilesApp.selected_list_index>=MyFilesApp.get_cn_file_list()) MyFilesApp.selected_list_index--;
		update_controls();
		if(MyFilesApp.selected_list_index<0) { finish(); return; }
		start_mp4_palyer();
	}





	private String get_date_of_file(){		
		return MyFilesApp.get_title_of_file_in_list(MyFilesApp.selected_list_index);
	}
	
			
	
	
	
	boolean can_visible_NEXT,can_visible_PREV;

	
	private void update_controls(){
		// Shows the file's title from the list, not its path.
		String path = get_date_of_file();
		if(the_file_path!=null) the_file_path.setText((path==null)?"":path);
	
		show_or_hidden_player(show_player);
	
		
		int cn_file_list=MyFilesApp.get_cn_file_list();
		// Example: with 3 files and index 0, next is shown and previous is hidden.
		can_visible_NEXT =(MyFilesApp.selected_list_index+1<cn_file_list);		
		if(im_next_file!=null)im_next_file.setVisibility(MU.get_visibility_from_bool(can_visible_NEXT));
	
		can_visible_PREV=(MyFilesApp.selected_list_index-1>=0);
		if(im_prev_file!=null)im_prev_file.setVisibility(MU.get_visibility_from_bool(can_visible_PREV));

	}
	
	
	
	

	
/**
 * The parameter hides the field of the same name. The button shows the stop image while playing
 * and the play image while paused; exceptions are swallowed.
 */
public void stop_or_play(int now_play){		
	try{
	int res_id=-1;
	if(now_play==1){			
		do_play();
		res_id=R.drawable.stop_84;
	}				
		else{			
			do_stop();
			res_id=R.drawable.play_52;
		}
	if(res_id!=-1) if(im_play!=null)im_play.setImageDrawable(getResources().getDrawable(res_id));
	}catch(Exception e){err=0;}		
}





	
/**
 * Returns false when this state was already applied. The timer starts even with no player, in
 * which case update_progress_bar returns at once.
 */
private boolean do_play(){
	if(now_play==old_now_play) return false;		
	old_now_play=now_play;			
			
	timer_startstop(true);
	
	if(mediaPlayer!=null) mediaPlayer.start();

	return true;		
}


private boolean do_stop(){
	if(now_play==old_now_play) {err=0;return false;}		
	old_now_play=now_play;
	timer_startstop(false);
	
	if(mediaPlayer!=null) mediaPlayer.pause();

	return true;		
}


	/**
	 * Any previous player and surface are released first. It needs the TextureView's
	 * SurfaceTexture, so it is called from onSurfaceTextureAvailable and later from file changes
	 * and deletes. The result arrives through onPrepared, which is posted to mHandler; on failure
	 * the exception text is kept in s_err.
	 */
	private void start_mp4_palyer() {
		try {
			free_mediaPlayer();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(true);
			
			String path = get_full_path();
			Uri uri = Uri.parse(path);			
			mediaPlayer.setDataSource(this, uri);		
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);				
			SurfaceTexture texture = player_view.getSurfaceTexture();								
			surface = new Surface(texture);			
			mediaPlayer.setSurface(surface);			
			mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);						
						
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				
				public void onCompletion(MediaPlayer mp) {
					free_mediaPlayer();				
				}
			});				
			
			
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){				
				public void onPrepared(MediaPlayer mp) {
					Runnable run=new Runnable() { public void run() { on_Prepared(); }};
					mHandler.post(run);
				}
			});		
			
			mediaPlayer.prepareAsync();
			

		}catch(Exception e){ s_err=e.toString(); err=0;		}	
		
		
	}	
	
	
	/**
	 * With no player or surface held it only clears the fields.
	 */
	private void free_mediaPlayer(){
		try{
			if(mediaPlayer!=null) {				
				mediaPlayer.stop();								
				mediaPlayer.release();
			}			 
			// The Surface made for this player goes with it.
			if(surface!=null) surface.release();
		}catch(Exception e){}		
		// The fields are cleared even when stop or release throws, so later calls see no player.
		mediaPlayer=null;
		surface=null;
	}


	/**
	 * Runs on the main thread, posted from onPrepared, so the player fields are read there.
	 */
	private void on_Prepared(){		
		all_duration=mediaPlayer.getDuration();
		FRAME_WIDTH=mediaPlayer.getVideoWidth();
		FRAME_HEIGHT=mediaPlayer.getVideoHeight();
		landscape_file=FRAME_WIDTH>FRAME_HEIGHT;
		
		check_adapt_player_view();
		
		now_play=1;
		// Setting old_now_play to 0 lets stop_or_play(1) pass do_play's guard and really start the
		// player.
		old_now_play=1-now_play;
		show_player=1;
		stop_or_play(1);
		update_controls();
		
		reset_after_start();
		
		try{
			// Resumes at the restored position, 0 for a new file.
			mediaPlayer.seekTo(last_cur_frame);
		}catch(Exception e){ err=0; }


		
		// A restored paused state pauses 50 ms later, after the start above.
		if(last_now_play==0){
			
			Runnable run=new Runnable() { public void run() {
				now_play=0;
				stop_or_play(now_play);
				}};				
			mHandler.postDelayed(run, 50);
		}
		
		
		// The controls hide after 2900 ms unless user input calls reset_after_start first.
		mHandler.postDelayed(after_start_runn, DURATION_VIEW_PLAYER_AFTER_START_ms);
		// The red border and file title show while the controls are up.
		set_border(1);
		
        AnimateClass anim=new AnimateClass(this,R.anim.animate_web_fast_x,null,1100L);
        anim.make_anim_ifNeed(the_file_path);
		
	}



	// fits the video frame into the player area, only when the area is taller than wide
	private void check_adapt_player_view(){
		// Runs only when the area is narrower than tall. The returned rectangle has inclusive
		// bounds, so for example left 0 and right 1079 give a width of 1080; left and top become
		// the view offsets.
		if(all_layout_player_view==null) return;

		int w,h;
		w=all_layout_player_view.getWidth();
		h=all_layout_player_view.getHeight();


		boolean is_landscape_screen=(w<h);


		if(!is_landscape_screen) return;
		Rect r=Utils.centering_rect_in_surface(FRAME_WIDTH,FRAME_HEIGHT,w,h,true);

		w=r.right-r.left+1;
		h=r.bottom-r.top+1;


		RelativeLayout.LayoutParams params=
			new RelativeLayout.LayoutParams(w,h);

		player_view.setLayoutParams(params);
		int margin_x=r.left;
		int margin_y=r.top;

		player_view.setX(margin_x);
		player_view.setY(margin_y);


		err=0;
	}


	   
	   /**
	    * Created while the activity is constructed on the main thread, so work posted from the
	    * Timer thread and from player callbacks runs there.
	    */
	   final Handler mHandler = new Handler();

	
	/**
	 * The auto-hide step that on_Prepared schedules.
	 */
	final Runnable after_start_runn = new Runnable() {
		   public void run() {
			   show_player=0;
			   show_or_hidden_player(show_player);			
			   set_border(0);
		   }
	};
		
	
	/**
	 * Called on every user action, so the controls stay as the user set them.
	 */
	private void reset_after_start(){
		mHandler.removeCallbacks(after_start_runn);
		set_border(0);
	}
	
	
	
	int DURATION_VIEW_PLAYER_AFTER_START_ms=2900;
	
	private void show_or_hidden_player(int show){
		// INVISIBLE keeps the views' layout space.
		int vis=show==1? View.VISIBLE:View.INVISIBLE;
		if(Layout_player!=null)Layout_player.setVisibility(vis);		
		if(id_layout_title!=null)id_layout_title.setVisibility(vis);
	}

   /**
    * Null while no progress timer runs.
    */
   Timer my_timer;
   Surface surface;

   
   
   
   
   
   
/**
 * The TimerTask runs on the Timer's own thread, so it only posts the view update to mHandler.
 */
private void timer_startstop(boolean can_play){
	
	try{

	if(can_play)
	{
			// A running timer is cancelled first, so only one ever updates the progress bar.
			if(my_timer!=null) my_timer.cancel();
			my_timer = new Timer();
			my_timer.scheduleAtFixedRate(
					new TimerTask() { @Override public void run() {
						mHandler.post(update_progress_bar_runn);		
						} },
					0,Timer_Interval_ms);
		}			
	else {
		if(my_timer!=null) { my_timer.cancel(); my_timer = null; }	
		}				
	}catch(Exception e){}		
}
	
private void update_progress_bar() {
	if (mediaPlayer==null) return;
	long msec=mediaPlayer.getCurrentPosition();
	show_cur_sec(msec);
	// Example: 30000 ms of 120000 ms gives 25; long arithmetic avoids overflow.
	int perc=all_duration>0 ? (int)(msec*100L/all_duration) : 0;	
	if(my_seek!=null)
		my_seek.setProgress(perc);			
}


// seconds, with one decimal below 10 seconds
private void show_cur_sec(long msec){
	// Example: 4350 ms gives lps 43, so sec 4 and dec 3 are joined by V.DOT; 9999 ms still shows
	// one decimal, while 12500 ms gives lps 125 and shows only 12.
	long lps=msec/100L;
	long sec=lps/10L;
	String cur_sec = "";
	if(lps>99) {
		cur_sec+=""+sec;
	}
	else {
		int dec=(int)(lps%10L);
		cur_sec=Integer.toString((int)sec)+V.DOT+Integer.toString(dec);
	}
	if(cur_sec.equalsIgnoreCase("")==false)
						cur_sec+=V.PROBEL+MU.s(this,R.string.seconds_shot);		
	if(id_Max!=null) {		
		id_Max.setTextColor(Color.BLACK);
		id_Max.setText(cur_sec);		
	}	
}


final Runnable update_progress_bar_runn = new Runnable() {
	   public void run() {
		   update_progress_bar();			
	   }
};






/**
 * The current file is paused first; an index outside the list leaves it paused. Example: at index
 * 2 of 3 files, delta 1 gives 3, so nothing loads.
 */
private void goto_next_file(int delta){
	now_play=0;
	stop_or_play(0);		
	int to=MyFilesApp.selected_list_index+delta;
	int cn=MyFilesApp.get_cn_file_list();
	boolean can_start=(to>=0)&&(to<cn);
	if(can_start){
		MyFilesApp.selected_list_index=to;
		start_mp4_palyer();
	}
}


 /**
  * 1 shows the red border and the file title, and 0 the black border with the title hidden.
  */
 private void set_border(int val){
	 boolean set_border=val==1;
		int src=set_border?R.drawable.rect_web_red:R.drawable.rect_web_black;		
		if(layout_player_view!=null) layout_player_view.setBackgroundDrawable(getResources().getDrawable(src));
		
		int vis=MU.get_visibility_from_bool(set_border);
		if(id_layout_file!=null)id_layout_file.setVisibility(vis);		
		
}


	/**
	 * email is the chooser title and email_topic the MIME type. A URI path shares the current
	 * file's URI; a file path goes through FileProvider with the authority package name plus
	 * ".fileProvider", which must match a declared provider. The read grant lets the receiving app
	 * open the URI, and any exception is swallowed.
	 */
	public static void share_file(final Activity act, String full_path,String email, String email_topic){

		String path = Externalstorage.convert_from_uri_2_stroka(full_path==null ? get_full_path() : full_path);

		if(email==null) email=MU.s(act,R.string.Share)+"\n"+path;

		try {

    Intent sendIntent = new Intent(Intent.ACTION_SEND);

	Uri my_uri=null;

	if(MyFilesApp.is_uri(path)){
		my_uri = Uri.parse(get_full_path());
	} else {
		File file = new File(path);
		my_uri = FileProvider.getUriForFile(act,act.getPackageName()+".fileProvider",file);
	}

	sendIntent.setType(email_topic);
	sendIntent.putExtra(Intent.EXTRA_STREAM, my_uri);
	sendIntent.putExtra(MediaStore.EXTRA_OUTPUT, my_uri);
	sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

	act.startActivity(Intent.createChooser(sendIntent, email));

		} catch (Exception e) {  }
	}


	/**
	 * From API 26 a one-shot VibrationEffect is used; older versions vibrate only for a
	 * non-negative length. Exceptions such as a zero length for createOneShot are swallowed.
	 */
	public static void vibrate(Context context,long milliseconds) {
		try{
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if ((v!=null)&&(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			if ((v!=null)&&(milliseconds >= 0)) {
				v.vibrate(milliseconds);
			}
		}
		}catch (Exception e){}
	}

/**
 * Reports paused when no instance exists.
 */
public static boolean is_paused(){
	if(me==null)return true;
	return me.paused;
}


	/**
	 * Only availability is handled; returning true from onSurfaceTextureDestroyed lets the
	 * TextureView release the SurfaceTexture itself.
	 */
	private TextureView.SurfaceTextureListener On_SurfaceTexture_Listener = new TextureView.SurfaceTextureListener() {


		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
		                                      int height) {
			start_mp4_palyer();
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
		                                        int width, int height) {
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	};




}
