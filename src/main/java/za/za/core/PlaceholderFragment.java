/*
 * Builds one page of a camera screen: it inflates an overlay layout and stores that page's
 * TextureView and control widgets in a static list of holders indexed by page number.
 * zero_camera_textureview_arr2 has to run before any page's onCreateView or surface callback,
 * because both index into that list. newInstance puts the page number in the arguments bundle and
 * onCreate reads it back into pageNumber. onCreateView fills the page's holder, then
 * fill_section_label splits the header text into the labels. A surface listener later sets or
 * clears the holder's surface fields as the TextureView's surface appears and goes away.
 */
package za.za.core;

import am.am.archive.SettingsActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.peltanex.usby2.R;

public class PlaceholderFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    static final String SAVE_PAGE_NUMBER = "save_page_number";
    /**
     * Number of holders zero_camera_textureview_arr2 creates, so the valid page indexes are 0 to
     * 31. A higher page makes get(page) in onCreateView throw before inflation, and the catch then
     * returns a null view.
     */
    public static int MAX_camera_textureview_AT_SCREEN = 32;
    /**
     * Shared by every fragment instance and by every listener. It holds one holder per page index
     * and stays null until zero_camera_textureview_arr2 runs.
     */
    public static List<My_camera_texture> my_cam_texture;

    static int err;
    /**
     * Read from the arguments in onCreate. It picks which holder in my_cam_texture this fragment
     * fills and which index its surface listener writes to.
     */
    public int pageNumber = 0;
     /**
      * The settings and menu click listeners pass this handler on, together with mcontext.
      */
     final Handler mHandler = new Handler();

    /**
     * Both fields are filled from MainActivity.me in onCreate and stay null if it is null. With
     * aClassObj null, onCreateView gets no title, so cond becomes true.
     */
    Context mcontext=null;
    AClass aClassObj;

    /**
     * Per-page holder for the SurfaceTexture, its size and the widgets found in that page's
     * layout, so code that has only a page index can reach them.
     */
    public static class My_camera_texture {
        public SurfaceTexture surfaceTexture;
        public int surf_width, surf_height;
        public TextureView texture_view;
        TextView section_label,section_label2 ;
        ImageView image_louder;
        Button button_positive, button_warning;
        ImageView zoom_in, zoom_out, im_ptz_right, im_ptz_down, im_ptz_up, im_ptz_left, 
        	  im_setup,  im_photo;
        Button videorecord;
        Button id_detector;
	    ImageView id_show_motion;
        Button id_record;
        ImageView  im_hd_video;
        ImageView   im_face;
        Button  im_files;
        Button id_cn_records;
        Button id_cn_records_deleted;
        SeekBar my_louder_seek;
        TextView my_comment;
        Button id_b_YES;
        Button id_b_cancel;
        Button id_b_password;
        TextView dialog_title;
        RelativeLayout Layout_dialog;
        RelativeLayout my_camera_view_layout;
        
        /**
         * Starts with no surface and a 0x0 size, so surface_exists is false until the listener
         * calls init.
         */
        public My_camera_texture() {
            clear();
        }

        public My_camera_texture(TextureView tv, SurfaceTexture st, int surf_w, int surf_h) {
            init(tv, st, surf_w, surf_h);
        }

        /**
         * Sets only the four surface fields and leaves the widget references alone. This is why
         * onSurfaceTextureAvailable doesn't undo what onCreateView stored.
         */
        public void init(TextureView tv, SurfaceTexture st, int surf_w, int surf_h) {
            this.texture_view = tv;
            this.surfaceTexture = st;
            this.surf_width = surf_w;
            this.surf_height = surf_h;
        }

        /**
         * Resets the surface and only part of the widget references: the two labels, the louder
         * image, the positive and warning buttons, both zoom images and videorecord. PTZ arrows,
         * dialog views, seek bar and the other buttons keep their old references until
         * onCreateView overwrites them.
         */
        public void clear() {
            init(null, null, 0, 0);
            section_label = null;
            section_label2 = null;
            image_louder = null;
            button_positive = null;
            button_warning = null;
            zoom_in = null;
            zoom_out = null;
            videorecord = null;
            
        }

        /**
         * True between onSurfaceTextureAvailable and onSurfaceTextureDestroyed for this page,
         * false for a freshly built or cleared holder.
         */
        public boolean surface_exists() {
            boolean ret = surfaceTexture != null;
            if(!ret)
            err=0;
            return ret;
        }
    }

    
/**
 * Bound to a page index rather than to a fragment, so its callbacks always update the holder at
 * that index in the current list.
 */
public class My_SurfaceTextureListener implements TextureView.SurfaceTextureListener {
    int textureview_arr_index = 0;
    TextureView tview;

    public My_SurfaceTextureListener(TextureView tv, int page) {
        textureview_arr_index = page;
        tview = tv;
    }

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        int camera_arr_size = my_cam_texture.size();
        // Indexes outside the list are ignored. With the default 32 holders, page 32 or above
        // never gets a surface recorded.
        if(textureview_arr_index >= camera_arr_size) {
            err=0;
            return;}
	    My_camera_texture scam = my_cam_texture.get(textureview_arr_index);
	    // Records the surface and its reported size next to the TextureView this listener was
	    // created for.
	    scam.init(tview,surface,width,height);

        }  //onSurfaceTextureAvailable

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
	   try {
        if(textureview_arr_index >= my_cam_texture.size()) {
            err=0;
            return false;  }
	   
	    My_camera_texture scam = my_cam_texture.get(textureview_arr_index);
	    // After this, the holder also has no label or button references for the cleared fields
	    // until the page's view is created again.
	    scam.clear();
	   }catch(Exception e) { }
        // Returning false tells TextureView that the caller, not the view, is responsible for
        // releasing the SurfaceTexture.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}


    /**
     * Replaces the whole list with MAX_camera_textureview_AT_SCREEN empty holders. Holders taken
     * from the old list are no longer reachable through my_cam_texture.
     */
    public static void zero_camera_textureview_arr2() {
        my_cam_texture = new ArrayList<My_camera_texture>();
        for (int i = 0; i < MAX_camera_textureview_AT_SCREEN; i++) {
            My_camera_texture sc = new My_camera_texture();
            my_cam_texture.add(sc);
        }
    }

  /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PlaceholderFragment newInstance(int sectionNumber) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        // Keeping the page in the arguments bundle lets it survive when the framework re-creates
        // the fragment through the no-argument constructor.
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor for re-creation; setup goes through
     * newInstance instead.
     */
    public PlaceholderFragment() {    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(MainActivity.me !=null)
        mcontext = MainActivity.me;
        if(mcontext  !=null)
        	aClassObj = MainActivity.me.aclass;
        super.onCreate(savedInstanceState);
        // Relies on newInstance having set the arguments; a fragment built directly has no bundle
        // here.
        pageNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        if (savedInstanceState != null) {
            savedInstanceState.getInt(SAVE_PAGE_NUMBER);        }
    }
    
    /**
     * Splits title_header on '#' into a strip label, a second label and button text. For example,
     * "A#B#C" puts A in section_label, B in section_label2 and C on tbut. image_res is used as the
     * text colour of the first label, and -1 means black. cond decides the TextureView's
     * visibility and, together with MU.S_empty, whether the labels are shown.
     */
    public static void fill_section_label(String title_header, TextView section_label, TextView section_label2, int image_res, Button tbut, TextureView tv, boolean cond) {
 	   int texview_visi=View.INVISIBLE;
	    String txtura_strip_date=null;
	    String txtura_date=null;
	    String txtura_time=null;
	    // no header text: labels are hidden
	    boolean no_header = cond && MU.S_empty(title_header);
	    if(!no_header) {
		      // read  header
	    	String[] sArr = title_header.split("#");

	        // The length checks matter because split drops trailing empty strings. "##" yields no
	        // elements and leaves all three parts null, while "A" yields only the strip text.
	        if (sArr.length > 0){
	        	txtura_strip_date = sArr[0];
	        }
	        if (sArr.length > 1)
	        txtura_date = sArr[1];
	        if (sArr.length > 2)
	        txtura_time = sArr[2];
	    }

              if (section_label != null) {
            	    int visi = View.INVISIBLE;
		    // The labels become visible whenever no_header is false, even if the split produced no
		    // strip text.
		    if(!no_header) visi = View.VISIBLE;
                    section_label.setVisibility(visi);
                    // draw pulsing label
               	 if (null!=MainActivity.me) {
			// A visible label starts the activity's pulsing animation on it, and a hidden one
			// cancels the animation. Both calls are skipped when there is no activity instance.
			if(visi==View.VISIBLE) MainActivity.me.make_anim_label_ifNeed(section_label);
			else  MainActivity.me.cancel_anim_label_ifNeed();
		 }
 		
 		
                    if (section_label2 !=null)
                    section_label2.setVisibility(visi);

                    if (visi == View.VISIBLE) {
                    	section_label.setText(txtura_strip_date);
		    	
		    	// The second line and both colours are applied only when the date part is
		    	// non-empty; otherwise section_label keeps its current colour.
		    	if (section_label2 !=null && !MU.S_empty(txtura_date)) {
                     	int col=image_res;
                    	if(col==-1)	col=Color.BLACK; 
		    	section_label.setTextColor(col);
		        	section_label2.setText(txtura_date );
		 	    	section_label2.setTextColor(Color.DKGRAY);
		        	
		        }
                    }
                 }

        // The button text changes only when a third '#'-separated part exists, so "A#B" leaves the
        // button's existing text.
        if (tbut !=null && txtura_time != null) {
            	tbut.setText(txtura_time);
        }

        // The TextureView is shown only when cond is set. In onCreateView that means no title was
        // returned, and a page that has a title keeps it invisible.
        if(cond) texview_visi=View.VISIBLE;
        if (tv != null)
        tv.setVisibility(texview_visi);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout Layout_dialog;
        RelativeLayout RelativeLayout_full;
        TextView dialog_title;
        TextView my_comment;
        TextView section_label2;
        
        ImageView image_louder, zoom_in, zoom_out, im_ptz_right,im_ptz_down, im_ptz_up, im_ptz_left, im_setup, im_photo, im_menu;
        ImageView  im_hd_video;
        ImageView   im_face;
        Button  im_files;
        ImageView id_show_motion;
        Button videorecord, id_positive, button_warning;
        Button id_detector;
        Button id_record;
        Button id_cn_records;
        Button id_cn_records_deleted;
        
        Button id_b_YES, id_b_cancel, id_b_password;
        
        TextView section_label;

        SeekBar my_louder_seek;

        My_camera_texture my_camera_texture;
        int page;
        View viewz = null;
		try {
			boolean cond=false;
			int kol_prob;
			// Read once here; a positive count switches the page background to l_red, otherwise it
			// is l_green.
			kol_prob 	= AClass.counter_all_probes;
			page= pageNumber;
			// Fetched before inflation, so a page index outside the list skips the whole view
			// setup.
			my_camera_texture = my_cam_texture.get(page); 
			String title_header = null;
			if(aClassObj  !=null)
				title_header = aClassObj.aclassUtils.get_title_of_label_fragment(page, -1);
			// cond marks "no title from aClassObj". fill_section_label uses it to show the
			// TextureView.
			if(title_header ==null) cond=true; else cond=false;
			
		
		viewz = inflater.inflate(R.layout.fragment_ovr, container, false);
		///// MOTION buttons
		im_ptz_right= (ImageView)viewz.findViewById(R.id.im_ptz_right);
		MU.set_visi(im_ptz_right, false);
            	im_ptz_left= (ImageView)viewz.findViewById(R.id.im_ptz_left);
            	MU.set_visi(im_ptz_left, false);
            	im_ptz_up= (ImageView)viewz.findViewById(R.id.im_ptz_up);
 		MU.set_visi(im_ptz_up, false);
 		im_ptz_down= (ImageView)viewz.findViewById(R.id.im_ptz_down);
 		MU.set_visi(im_ptz_down, false);
 		RelativeLayout_full = (RelativeLayout) viewz.findViewById(R.id.RelativeLayout_full); 
                	
	     	Layout_dialog = (RelativeLayout)viewz.findViewById(R.id.Layout_dialog);
	     	dialog_title = (TextView)viewz.findViewById(R.id.dialog_title);
	     	my_comment = (TextView)viewz.findViewById(R.id.my_comment);
    		id_b_cancel = (Button) viewz.findViewById(R.id.id_b_cancel);
    		id_b_YES = (Button) viewz.findViewById(R.id.id_b_YES);
    
    		id_b_password = (Button) viewz.findViewById(R.id.id_b_password);
    		MU.set_visi(id_b_password, false);
 		        
    		 TextureView	 simpleTextureView = (TextureView) viewz.findViewById(R.id.camera_textureview);
    
    		 image_louder= (ImageView)viewz.findViewById(R.id.image_louder);
             zoom_out= (ImageView)viewz.findViewById(R.id.zoom_out);
             zoom_in= (ImageView)viewz.findViewById(R.id.zoom_in);
             

             
             im_photo= (ImageView)viewz.findViewById(R.id.im_photo);
             im_setup= (ImageView)viewz.findViewById(R.id.im_setup);
             im_menu= (ImageView)viewz.findViewById(R.id.im_menu);
            
     		im_face= (ImageView)viewz.findViewById(R.id.im_face);
             videorecord= (Button)viewz.findViewById(R.id.videorecord);
     		if(videorecord !=null)videorecord.setTextColor(Color.WHITE);
 	    	 id_detector= (Button)viewz.findViewById(R.id.id_detector);
 	    	if(id_detector !=null)id_detector.setTextColor(Color.BLACK);
	     	 id_show_motion= (ImageView)viewz.findViewById(R.id.id_show_motion); 
 	         im_hd_video= (ImageView)viewz.findViewById(R.id.im_hd_video);
 	         id_record= (Button)viewz.findViewById(R.id.id_record);
 	         if(id_record !=null)id_record.setTextColor(Color.WHITE);
     	  
 	         im_files= (Button)viewz.findViewById(R.id.im_files);
 	         id_cn_records=  (Button)viewz.findViewById(R.id.id_cn_records);
 	         id_cn_records_deleted=  (Button)viewz.findViewById(R.id.id_cn_records_deleted);
	     	 if(id_cn_records_deleted !=null)id_cn_records_deleted.setTextColor(Color.WHITE);

             
 	         my_louder_seek=(SeekBar)viewz.findViewById(R.id.my_louder_seek);
 	         if(my_louder_seek!=null)
 	     		my_louder_seek.setProgress(V.my_louder_seek_position);
 	         
 	         RelativeLayout rellay_main=  (RelativeLayout)viewz.findViewById(R.id. my_camera_view_layout);
     		
     		section_label= (TextView)viewz.findViewById(R.id.section_label);
    		section_label2= (TextView)viewz.findViewById(R.id.section_label2);
    		id_positive= (Button)viewz.findViewById(R.id.id_positive);
    		if(id_positive !=null)
                id_positive.setVisibility(View.INVISIBLE);
    		
    		 button_warning= (Button)viewz.findViewById(R.id.button_warning);

			MU.set_visi(button_warning, false);
			MU.set_visi(Layout_dialog,	false);
 		MU.set_visi(im_face,			false);
 		MU.set_visi(image_louder,		false);
 		MU.set_visi(zoom_out,			false);
     		 	MU.set_visi(zoom_in,			false);

 	 	MU.set_visi(videorecord,			false);
 	 	MU.set_visi(id_detector,			false);
 	 	MU.set_visi(id_show_motion,			false);
	 	MU.set_visi(im_hd_video,			false);
 	 	MU.set_visi(my_louder_seek,			false);
     		MU.set_visi(id_record,			false);
     		MU.set_visi(id_cn_records,		false);
     		MU.set_visi(id_cn_records_deleted,		false);

			MU.set_visi(im_photo, false);
     		MU.set_visi(im_setup, false);
     		if(im_setup != null)
     			im_setup.setOnClickListener(new View.OnClickListener() {
     				@Override
     				public void onClick(View arg0) {
     					SettingsActivity.on_setup_no_camera(mcontext, mHandler);
     				}
     			});

			if(im_menu != null)
				im_menu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						MainActivity.on_setup_menu(arg0, mcontext, mHandler);
					}
				});
     	
		// The files button's visibility argument is whether SettingsActivity holds at least one
		// serial.
		MU.set_visi(im_files, SettingsActivity.list_of_all_serials.size()>0);
		if(im_files != null)
			im_files.setOnClickListener(new View.OnClickListener() {
			     @Override
			     public void onClick(View v) {
			    	 // Guarded because the static activity instance can be null when the click
			    	 // arrives.
			    	 if (MainActivity.me != null)
			    		 MainActivity.me.invoke_all_files(v);
			     }});


		 
		 //------------------------dataholders
		 
		 my_camera_texture.texture_view 	= 		simpleTextureView;
 		 // These assignments overwrite any references left from an earlier view of the same page,
 		 // so the holder always points at the newest layout's widgets.
 		 my_camera_texture.section_label= 		section_label;
 		my_camera_texture.section_label2 =		section_label2;
 		my_camera_texture.button_positive =	id_positive;
 		my_camera_texture.button_warning =	button_warning;
 		
		my_camera_texture.image_louder 	= 		image_louder;
		my_camera_texture.zoom_out =	 		zoom_out;
		my_camera_texture.zoom_in 	= 		zoom_in;
		
		my_camera_texture.im_ptz_right=	 		im_ptz_right;
		my_camera_texture.im_ptz_left =	 		im_ptz_left ;
		my_camera_texture.im_ptz_up 	= 		im_ptz_up;
		my_camera_texture.im_ptz_down=	 		im_ptz_down;
		
		my_camera_texture.im_setup =	 		im_setup;
		my_camera_texture.im_photo=	 		im_photo ;
		my_camera_texture.videorecord =		videorecord ;

		my_camera_texture.id_detector =		id_detector;
		my_camera_texture.id_show_motion=	 	id_show_motion ;
		my_camera_texture.im_hd_video =	 	im_hd_video;
		my_camera_texture.im_face =	 		im_face ;

		my_camera_texture.id_record =		id_record;

		my_camera_texture.im_files =	 		im_files;
		my_camera_texture.id_cn_records =	 		id_cn_records ;
		my_camera_texture.id_cn_records_deleted =	 		id_cn_records_deleted;
		
		my_camera_texture.my_camera_view_layout =	 		rellay_main;
		my_camera_texture.	Layout_dialog =			Layout_dialog		;
		my_camera_texture.my_louder_seek =	 		my_louder_seek ;
		my_camera_texture.dialog_title =	 		dialog_title;
		my_camera_texture.my_comment =	 			my_comment ;
		my_camera_texture.id_b_cancel =	 	id_b_cancel ;
		my_camera_texture.id_b_YES =	 	id_b_YES ;

		my_camera_texture.id_b_password =	 	id_b_password;
		
 		 //------------------------dataholders
		int c=R.color.l_green;
		if(kol_prob>0) c=R.color.l_red;
		    // mcontext comes from MainActivity.me in onCreate and is used here to resolve the
		    // colour resource.
		    if(RelativeLayout_full!=null)
			RelativeLayout_full.setBackgroundColor(mcontext.getResources().getColor(c));

	     	 // The listener gets the page index so that surface callbacks land in this same
	     	 // holder; the surface fields are set later, when the surface becomes available.
	     	 simpleTextureView.setSurfaceTextureListener(new My_SurfaceTextureListener(simpleTextureView, page));
			 // Passing -1 gives black label text, and id_positive receives the time part of the
			 // header.
			 fill_section_label(title_header, section_label, section_label2, -1, id_positive,  simpleTextureView, cond);

		return viewz;
		
		
		
		}catch(Exception e) {}
		// Reached only after an exception. It is null if the failure came before inflation,
		// otherwise it is the partly prepared view.
		return viewz;
		} //onCreateView

@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // pageNumber itself is restored in onCreate from the arguments bundle set by newInstance.
    outState.putInt(SAVE_PAGE_NUMBER, pageNumber);
}

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

/**
 * Forwards w and s to aClassObj.postmes with every other argument zero, empty or null. It does
 * nothing when aClassObj is null, and exceptions from postmes stop here.
 */
private void postmess(int w, String s) {
	try{
	if(aClassObj  !=null)
	aClassObj.postmes(w, 0,  0,  0,  0, s, "", 0,null);
	}catch(Exception e){
		err=0;
	}
}
	

}
