/*
 * Lists the archived videos (.mp4) or photos (.jpeg) from an archive folder or from a document
 * tree on the SD card, and lets the user play or view, delete, switch between photo and video
 * mode, and see the free space. onResume passes runn_after_STORAGE_permission to
 * MainActivity.check_android_permission; that runnable starts upate_file_list, whose background
 * thread rebuilds the static file_list through get_file_list_ and posts refresh_listview to
 * mHandler, which binds a new MyAdapter. Deleting goes from a CallDialog to a background thread,
 * which deletes, rebuilds the list the same way and then runs after_delete_file_runn. The state
 * shared by these steps is the static file_list, selected_list_index and V.photo_or_video.
 */
package am.am.archive;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.peltanex.usby2.R;

import za.za.core.MU;
import za.za.core.MainActivity;
import za.za.core.SpaceCleanerClass;
import za.za.core.Utils;
import za.za.core.V;

public class MyFilesApp extends Activity{ 

	/**
	 * When true, get_file_list_ sorts the names in descending string order; when false, in
	 * ascending order.
	 */
	static boolean SORT_BY_DATE = true;

    /**
     * selected_list_index is the row that is highlighted and opened on click; it is reset to 0
     * only on a fresh start, so it survives a recreated activity.
     */
    static int err = 0; static String s_err; public static int selected_list_index; 

    /**
     * The list is replaced as a whole by do_upate_file_list on a worker thread, and is read by the
     * adapter, get_full_path and get_title_of_file_in_list.
     */
    public static List <File_Info_Class> file_list =  new ArrayList<File_Info_Class>();
    
    ListView id_ListView;
    
    static int cn_video_played = 0;
    
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is alive.
     */
    public static MyFilesApp me;
    
    RelativeLayout id_layout_no_files, id_layout_menu_title;
    TextView id_my_files_menu_title;
    
    ImageView im_basket;
    
    final Handler mHandler = new Handler();
    
    Button id_photo, id_video;
    
    boolean yes_first_started = false;
    
    /**
     * A value of 1 means document-tree mode (files are read through Externalstorage.sd_card_uri);
     * 0 means a plain folder path chosen by MU.choose_folder_for_archive.
     */
    int externalstorage_folder_exists = 0; String what_sd_folder = "";
    
    /**
     * Toggles between 1 (free-space title shown) and 0 (hidden) on each click of the title.
     */
    int my_files_menu_title_visibility = 1;
    
    String sub_folder_for_camera = null;
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
	}
    
    @Override
    protected void onCreate(Bundle bundle) {
    	super.onCreate(bundle); me = this;
    	// A null bundle means a fresh start rather than a re-creation after the process state was
    	// saved.
    	yes_first_started = bundle == null;
        if(yes_first_started){
        	selected_list_index = 0;
        	cn_video_played = 0;
        } 
        try{ 
        	// requestWindowFeature has to run before setContentView, which is why the window setup
        	// comes first.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = getWindow(); 
            if (window != null)  
            	window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        } catch(Exception e){};
        
        setContentView(R.layout.my_files); 
        sub_folder_for_camera = null; 
        // The intent's data string names the subfolder that is looked up inside the archive folder
        // or the document tree; with no data it becomes "", which lists the base folder itself.
        Intent intent = getIntent(); if(intent != null) sub_folder_for_camera = intent.getDataString();
        if(MU.S_empty(sub_folder_for_camera )) sub_folder_for_camera = ""; 
        externalstorage_folder_exists = Externalstorage.check_externalstorage(this);
        
        id_layout_menu_title = (RelativeLayout) findViewById(R.id.id_layout_menu_title);
        TextView tx; tx= (TextView) findViewById(R.id.id_my_files_title);if(tx!=null) tx.setTextColor(Color.WHITE);
        
        id_my_files_menu_title = (TextView) findViewById(R.id.id_my_files_menu_title);
        if(id_my_files_menu_title != null){
        	id_my_files_menu_title.setTextColor(Color.WHITE);
        	id_my_files_menu_title.setOnClickListener(new View.OnClickListener() { 
        		@Override public void onClick(View v){ on_click_files_menu_title();}
        		});
        }
        id_layout_no_files = (RelativeLayout) findViewById(R.id.id_layout_no_files);
        if(id_layout_no_files != null) id_layout_no_files.setVisibility(View.INVISIBLE);
        
        im_basket = (ImageView) findViewById(R.id.im_basket);
        if(im_basket != null)
        {
        	im_basket.setOnClickListener(new View.OnClickListener() { 
        		@Override public void onClick(View v){ show_delete_files(MyFilesApp.this, mHandler, -1, after_delete_file_runn); }});        	
        }
        
        ImageView setup = (ImageView) findViewById(R.id.im_setup);
        if(setup != null)
        {
        	setup.setOnClickListener(new View.OnClickListener() { 
        		@Override public void onClick(View v){
        			Uri path = Uri.parse(MU.s(MyFilesApp.this, R.string.pref_header_disk));
        			MU.Call_activity(MyFilesApp.this,  SettingsActivity.class, path);}});        	
        	
        	// Pulses the settings icon; what the 4100L argument controls is decided inside
        	// AnimateClass.
        	new AnimateClass(this, R.anim.animate_pulse2, null, 4100L).make_anim_ifNeed(setup);
        }

        id_photo= (Button) findViewById(R.id.id_photo);
		if (id_photo != null) { id_photo.setOnClickListener(new View.OnClickListener() {@Override
				public void onClick(View v) {
					// 1 selects photo mode and 0 selects video mode, matching how V.photo_or_video
					// is read elsewhere.
					on_click_photo_or_video(1);}});}
			
		id_video= (Button) findViewById(R.id.id_video);
		if (id_video != null) {id_video.setOnClickListener(new View.OnClickListener() {@Override
				public void onClick(View v) {on_click_photo_or_video(0);}});}
		
        id_ListView = (ListView) this.findViewById(R.id.id_ListView);
        
        AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        	  public void onItemClick( AdapterView<?> parent, View v, int position, long id) { 
		    	// The index is stored first, so the refresh highlights the clicked row and
		    	// play_file opens that entry.
		    	set_hit_pos(position);
		    	refresh_listview();	   
		    
				play_file();
        	}};
        	
        id_ListView.setOnItemClickListener(mItemClickListener);
        
        // Passing false only colors the two mode buttons; the list itself is loaded later, through
        // the permission runnable called from onResume.
        set_controls_photo_or_video(false);
    } 
    
    private void play_file(){
    	if(V.photo_or_video == 0){
    		MU.Call_activity(this, PlayApp.class, null);
    		cn_video_played++;
    	} else
    		MU.Call_activity(this, AppImageViewer.class, Uri.parse("file:///" + PlayApp.get_full_path()));
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	try{ 
    		// Only the first permission result is checked, and the stored MainActivity runnable
    		// runs only if it was granted.
    		if(grantResults.length > 0){
    			if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				if(MainActivity.runn_after_permission != null)  
    					MainActivity.runn_after_permission.run();
    		} 
    	} catch(Exception e){};
     }
 
    private void set_hit_pos(int position){
		selected_list_index = position;		
	};
    
    /**
     * Returns at once; the list is rebuilt on a new thread, and the UI refresh is posted to the
     * main thread after delay milliseconds.
     */
    public void upate_file_list(long delay)
    {
    	Thread t = new Thread(){
			public void run(){
				do_upate_file_list(delay);
			}
		};t.start();
    } 
   
    private void do_upate_file_list(long delay)
    {
    	// what_sd_folder is null in document-tree mode, where files are listed from
    	// Externalstorage.sd_card_uri instead of a folder path. It is set in one step, so the main
    	// thread never reads it cleared in between.
    	what_sd_folder = (externalstorage_folder_exists == 0) ? MU.choose_folder_for_archive(V.disk_space_allocation_index) : null;
    	// Any mode other than photo (1) lists .mp4 files.
    	String ext = V.MP4_EXT; 
    	if(V.photo_or_video == 1) ext = V.JPEG_EXT;
    	// The whole list reference is swapped in one assignment; the UI thread sees the new list
    	// only through the posted refresh.
    	file_list = get_file_list_(this, what_sd_folder, sub_folder_for_camera, ext, true, externalstorage_folder_exists);
    	mHandler.postDelayed(refresh_listview_runn, delay); 
    } 
    
    
    private void refresh_listview(){
    	// An empty or null list shows the no-files layout and hides the list and the basket, and a
    	// non-empty one does the opposite.
    	int visi = View.INVISIBLE; if(get_cn_file_list() == 0)visi = View.VISIBLE;  
    	if(id_layout_no_files != null) id_layout_no_files.setVisibility(visi);
    	int opp_visi = MU.get_opposit_visibility(visi);
    	if(id_ListView != null) id_ListView.setVisibility(opp_visi);
    	if(im_basket != null)im_basket.setVisibility(opp_visi);
		// A null file_list leaves the ListView with a null adapter, so it shows no rows.
		MyAdapter ma = null; if(file_list != null) ma = new MyAdapter(file_list);  
		id_ListView.setAdapter(ma);
    	err = 0; 
	}
    final Runnable refresh_listview_runn = new Runnable() { public void run() { refresh_listview(); }};
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		me = null;
		super.onDestroy();
	}
	
	boolean paused = false;
	@Override public void onPause(){ paused = true; super.onPause();}
	
	@Override public void onResume(){ 
		paused = false;
		// Storage access is checked on every resume, so the list and the free space are reloaded
		// each time the activity comes back.
		MainActivity.check_android_permission(this, mHandler, Manifest.permission.WRITE_EXTERNAL_STORAGE, 
				runn_after_STORAGE_permission, null, 0);
		super.onResume();
	}
	
	/**
	 * Returns an empty list when the subfolder is missing in the document tree, null when the
	 * plain path is not a directory, and otherwise one entry per name that contains ext. dig_long
	 * decides whether the title and the duration are cut from the name at the "___" marker or the
	 * title is simply the name up to the extension.
	 */
	public static List <File_Info_Class> get_file_list_(Context mContext, String Folder, String sub_folder, String ext, 
			boolean dig_long, int i_sub_folder_replace_folder){    
    	List <File_Info_Class> list = new ArrayList<File_Info_Class>();
    	err = 0; 
    	try{
    		File file = null;
    		String [] names = null;
    		if(i_sub_folder_replace_folder == 1){
    			Uri uri;
    			uri = Externalstorage.sd_card_uri;
    			DocumentFile document_file = DocumentFile.fromTreeUri(mContext, uri);
            	// In tree mode sub_folder is a direct child of the tree root, and only
            	// non-directory children are kept, as full URI strings.
            	DocumentFile camera_folder = document_file.findFile(sub_folder); 
            	if(camera_folder == null) return list; 
            	List <String> list_doc = new ArrayList<String>();  
            	DocumentFile[] files = camera_folder.listFiles();
            	for (DocumentFile file_ : files) if (!file_.isDirectory()) {
            		list_doc.add(file_.getUri().toString());  
            	}
            	names = new String[list_doc.size()];
            	
            	for(int i = 0; i < list_doc.size(); i++) names[i] = list_doc.get(i); 
            	
    		} else {
	    		file = new File(Folder, sub_folder);
	    	 	if (!file.isDirectory()) return null;
	    		names = file.list();
    		}
    		
    		// Names are compared as whole strings, so in tree mode the full URIs are what get
    		// ordered.
    		Arrays.sort(names, new Comparator<String>() {
    		    public int compare(String a, String b) {
    		    	
    		        int index = a.compareTo(b);  
    				if(SORT_BY_DATE) index = -index;  return index;
    		    }
    		});
    		 
    		    
    		for (String original : names) { 
    			String string = original;
    			// In tree mode the URI text is first converted before the file name is cut out of
    			// it.
    			if(i_sub_folder_replace_folder == 1) string = Externalstorage.convert_from_uri_2_stroka(string);
    			
    			// delete file path
    			string = Utils.scan_to_first_symbol_from_end(string, '/', ':');
    			String seconds_str = string, title_in_list = "";
    			// Names without the extension are skipped; end is reused below as the end of the
    			// seconds part.
    			int end = string.indexOf(ext);
    			if(end != -1){ 
    				// Stays -1 when dig_long is false or the name has no marker or no seconds
    				// suffix, which marks the duration as unknown.
    				int long_s = -1;
    				if(dig_long){
    					// the duration in seconds follows "___" in the file name
        				int begi = string.indexOf(V.propusk_beetw_time_and_duration); 
        				if(begi != -1){
        					// Everything from the marker on is removed; StringBuilder.delete clips
        					// 2000 to the string length. With dig_long and no marker, the title
        					// stays "".
        					title_in_list = new StringBuilder(string).delete(begi, 2000).toString();	
        					// Example with the marker taken as "X": "abc___42X.mp4" gives begi 3,
        					// title "abc", substring "___42", and after dropping three chars, 42
        					// seconds. The marker is looked for after "___" only.
        					end = string.indexOf(MU.get_substr_seconds_in_file(mContext), begi); 
        					if(end != -1){ 
        						seconds_str = string.substring(begi, end);  
        						seconds_str = new StringBuilder(seconds_str).delete(0,3).toString();  
        						long_s = MU.Int_from_Str(seconds_str); 
        						err = 0;
        					} 
            			}
    				} else {
    					// Drops the extension and anything after it; for example "clip.mp4" with
    					// ext ".mp4" gives end 4 and the title "clip".
    					title_in_list = new StringBuilder(string).delete(end, 400).toString();
    				}
    				
    				String full_path = Folder + sub_folder + V.FILE_SEPAR + string; 
    				// In tree mode the stored path is the untouched document URI, which
    				// delete_file later tells apart through is_uri.
    				if(i_sub_folder_replace_folder == 1) full_path = original;
    				list.add(new File_Info_Class(title_in_list, full_path, long_s)); 
    			} 
    		}
    		  
    	 }  catch (Exception e) {
    		 // Any failure returns the entries collected so far, with the message kept in s_err.
    		 s_err = e.toString(); err = 0;
    	}
		
		return list;		
	}   
	
	public static class File_Info_Class{		
		public File_Info_Class(String title_in_list, String full_path, int file_long_sec){
			this.title_in_list = title_in_list;
			this.full_path = full_path;     
			this.file_long_sec = file_long_sec;
		}
		public String title_in_list, full_path;   
		/**
		 * Duration in seconds, or -1 when it could not be read from the name.
		 */
		int file_long_sec;
	}

    
    /**
     * An i of -1 means all listed files, with the generic title; any other value is a single list
     * index, with a photo or video title chosen by the current mode. The deletion itself is
     * wrapped in delete_action and handed to CallDialog.
     */
    public void show_delete_files(final Context mContext, Handler mHandler, final int i, final Runnable after_deleted_runn)
    {
    	String title = MU.s(mContext, R.string.delete_files);
    	String text = title; 
    	
    	if(i != -1){
    		if(V.photo_or_video == 0){
    			title = MU.s(mContext, R.string.delete_video);
    		} else 
    			title = MU. s(mContext, R.string.delete_photo);  
    		text = title;
    	} 
    	final Runnable delete_action = new Runnable() { @Override
    		public void run() {delete_files(i, after_deleted_runn);
    	} };
    	new CallDialog(mContext, title, mHandler, delete_action, null, null,
                text, null, null, null, null, -1, null, -1, null);
    } 
    
    
   /**
    * Deleting runs on its own thread so file and document I/O stays off the main thread.
    */
   private void delete_files(final int i, final Runnable after_deleted_runn)
   {
	   	Thread t = new Thread(){
			public void run(){
				do_delete_files(i, after_deleted_runn);
			}
		};t.start();
   } 
	
    public static String get_full_path(int i)
    {
    	// Out-of-range indexes give null; for example i equal to -1 or to file_list.size() both
    	// return null.
    	if(i >= file_list.size() || i<0) return null;
    	return file_list.get(i).full_path;
    }
    
    public static String get_title_of_file_in_list(int i)
    {
    	if(i >= file_list.size() || i<0) return null;
    	return file_list.get(i).title_in_list;
    }
    
    
    private void do_delete_files(int i, Runnable after_deleted_runn)
    { 
    	try {
    		String full_path;		  
    		
    		// Deletes one entry by index, or, for -1, every entry of the current list. The loop is
    		// safe because file_list is only replaced, not changed in place, until
    		// do_upate_file_list runs afterwards.
    		if(i != -1){
    			full_path = get_full_path(i); 
    			delete_file(this, full_path); err = 0;
    		} else {
    			for (File_Info_Class file_Info_Class : file_list) {
    				full_path = file_Info_Class.full_path;
    				delete_file(this, full_path);
    			}
    		}
    		
    		//  refresh files, before the callback, which reads the new list
    		do_upate_file_list(0);
    			
            // This runs on the worker thread; after_delete_file_runn only posts its UI work to
            // mHandler.
            if(after_deleted_runn != null) after_deleted_runn.run();
            
    	} catch (Exception e) {};
   }
    
    /**
     * Only the document-URI branch sets the return value; a plain path returns false whatever
     * MU.file_delete did. Errors are caught, so the call never throws.
     */
    public static boolean delete_file(Context mContext, String file_path)
    {
    	boolean deleted = false;
    	try{
	    	if(!is_uri(file_path))
	    		MU.file_delete(file_path);
	    	else
	    		deleted = DocumentFile.fromTreeUri(mContext, Uri.parse(file_path)).delete(); 
    	} catch (Exception ee) {s_err = ee.toString(); s_err = "";};
    	return deleted;
    }
   
    public static int get_cn_file_list(){
    	try{
    		if(file_list != null)
    			return file_list.size();
    	} catch(Exception e){}; return 0;
    } 
    
    @Override
   	public void onActivityResult(int requestCode, int resultCode, Intent data){
   		super.onActivityResult(requestCode, resultCode, data);
   		// Cancelled or failed results are ignored; the rest go to Externalstorage, which handles
   		// the document-tree grant.
   		if(resultCode != Activity.RESULT_OK){
   			return;
   		}
   		
   		if(Externalstorage.onActivityResult(this, requestCode, data))
   		{
   		} 
   	} 
     
    public static boolean is_uri(String s)
    { 
    	if(s==null) return false; 
    	s = Externalstorage.convert_from_uri_2_stroka(s);
    	// A path counts as a document URI when its converted text contains "content:"; null is
    	// never a URI.
    	return s.contains("content:");
    	
    }
    
    
    class MyAdapter extends ArrayAdapter<File_Info_Class> { 
       	MyAdapter(List<File_Info_Class> list) {
    		super(MyFilesApp.this, R.layout.row_my_files, list);
    		this.list = list;
    	} 
    	
    	List <File_Info_Class> list;

    	public View getView(int position, View convertView, ViewGroup parent) {
    		if(parent == null )return null;
        	try{
        		// A recycled row is reused and a new one is inflated only when none is offered; if
        		// inflating or binding throws, the method returns null.
        		if(convertView == null)
        			convertView = newView(parent);
        		bindView(position, convertView);
        	}catch(Exception ee){return null;}
        	
        	try{  
        		RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.id_row);
    			TextView tx = (TextView) convertView.findViewById(R.id.label_title); 
    			ImageView image = (ImageView)convertView.findViewById(R.id.im_icon);
    			File_Info_Class file_information = MyAdapter.this.list. get(position); 
    			if(tx != null){
    				tx.setText(file_information.title_in_list);
    				tx.setTextColor(Color.BLACK);
    			} 
    			
    			// Any mode other than photo (1) shows the video icon.
    			int icon_id = R.drawable.jpeg25; if(V.photo_or_video != 1) icon_id = R.drawable.mp4_26;
    			image.setImageDrawable(MyFilesApp.this.getResources().getDrawable(icon_id));
    			 
    			if(layout != null) { 
    				// The selected row gets a different background color value from the other
    				// rows.
    				int col = 9; if(selected_list_index == position) col = -13091;    
    				layout.setBackgroundColor(col); 
    			}
    			
    			// Duration bar and date separator are set in a posted task, which runs after the
    			// current message, once the row is laid out and its getWidth values can be used.
    			mHandler.post(new propClass(position, convertView));
        		
        	} catch (final Exception e){			
    		}
        	
    		return convertView;    		
    	}
        
        private View newView(ViewGroup parent) {
    		if(parent == null)return null;
        	try{return (MyFilesApp.this.getLayoutInflater().inflate(R.layout.row_my_files, parent, false)); 
        	} catch(Exception e) {return null;}    		
    	}
        
        private void bindView(int position, View row) {
        	
 
        }
    
	private String get_item_title(int position) {
		return list.get(position).title_in_list;
	}
    	public class ViewHolder { TextView the_title; }
    
    
    private class propClass implements Runnable { 
    	int position;
    	float coeff = 1.5f;
    	View row;
    	public propClass(int position, View row){
    		this.position = position; 
    		this.row = row;
    	}
    	public void run() { 
    		try{
    			File_Info_Class file_information = list.get(position); 
    			if(file_information == null) return;
    			
        		RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.id_row);
    			ImageView image = (ImageView)row.findViewById(R.id.im_icon);
    			TextView title_in_list = (TextView)row.findViewById(R.id.label_title);  
    			TextView duration_bar = (TextView) row.findViewById(R.id.id_layout_duration);
    			RelativeLayout red = (RelativeLayout) row.findViewById(R.id.id_redline);

    			// The first row never gets a separator; a later row gets the red rectangle when
    			// its date part differs from the row above.
    			boolean need_boulder = is_break_by_date(position);
    			
    			
    			if(red != null){
	    			int id = R.drawable.rect_empty; if(need_boulder) id = R.drawable.rect_red; 
	    			Drawable d = MyFilesApp.this.getResources().getDrawable(id);
	    			red.setBackgroundDrawable(d);  
    			}
    			
    			// the duration bar is shown for videos only
    			boolean is_video = V.photo_or_video == 0;
    			MU.set_visi(duration_bar, is_video); 
                
    			// Videos get a bar width proportional to their duration; photos stop here with the
    			// bar hidden.
    			if(duration_bar == null || layout == null) return;
    			if(!is_video) return;
    			
    			int offset_sdv = 10;
    			if(image != null) offset_sdv += image.getWidth();
    			if(title_in_list != null) offset_sdv += title_in_list.getWidth();
    			
    			int l_sec = file_information .file_long_sec; 
    			
    			// The space left after the icon, the title and a 10-pixel margin is scaled by
    			// coeff. For example, a 500 px row with a 40 px icon and a 200 px title gives 1.5
    			// × (500 − 250) = 375.
    			int max = (int) (coeff*(layout.getWidth() - offset_sdv));   
    			
    			if (V.Max_long_video_file_sec > 0) {
    					// The bar is then scaled by duration over the longest duration; with 375,
    					// 30 s and a 60 s maximum, the width is 375 × 30 / 60 = 187 px. With no
    					// positive maximum, the width is left unchanged.
    					max = max * l_sec / (int) V.Max_long_video_file_sec; err = 0;
    				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) duration_bar.getLayoutParams();
    				params.width = max; 
    				duration_bar.setLayoutParams(params);
    				duration_bar.requestLayout();
    			}  
    			
    		} catch(Exception e){s_err = e.toString(); err = 0;}
    	}
    	
    	private String get_date_only(String s){
    		if(s == null) return null; String np = null;
    		try{ 
    			// String.split takes a regex, and the date is the trimmed part before the first
    			// date-time separator; null input gives null.
    			String [] s_ar = s.split(V.propusk_beetw_date_time);
    			if(s_ar.length > 0){
	    			np = s_ar[0];
	    			np = np.trim();
    			} 
    		} catch(Exception e){}; return np;
    	}
    	
    	private boolean is_break_by_date(int position){
    		
    		if(position - 1 < 0) return false;
    		boolean need_put_head_day = false;
    		String np = null, np_prev = null; 
    		try{  
    			File_Info_Class file_information = list.get(position); 
    			File_Info_Class file_information_prev = list.get(position - 1); 
    			String name = file_information.title_in_list;
    			String name_prev = file_information_prev.title_in_list;
    			
    			np = get_date_only(name);
    			np_prev = get_date_only(name_prev);
    			err = 0;
    			
    			// Dates are compared case-insensitively; if either date is null, no separator is
    			// drawn.
    			if(np != null && np_prev != null)
    				if (! np.equalsIgnoreCase(np_prev))  
    					need_put_head_day = true; 
    			
    		} catch(Exception e){};  
    		return need_put_head_day;
    	}
    }
    }
    	
    final Runnable after_delete_file_runn = new Runnable() {
		public void run() { show_my_files_menu_title(); }
	};


	/**
	 * Runs after the storage permission is checked and again on every photo/video switch. The list
	 * reload is asynchronous, so the free-space title, which reads what_sd_folder, may still use
	 * the folder from the previous load.
	 */
	final Runnable runn_after_STORAGE_permission = new Runnable() { public void run() {
		SettingsActivity.on_sd_card_permission(MyFilesApp.this);
		upate_file_list(0);  
		show_my_files_menu_title();
		check_non_legal_disk_space_allocation_index();
	}}; 

	
	private void on_click_files_menu_title(){
		// Flips between 1 and 0; when it is made visible, the free-space text is recomputed, and
		// the title is hidden again if that fails.
		my_files_menu_title_visibility = (1 - my_files_menu_title_visibility);
		int i = View.VISIBLE; if(my_files_menu_title_visibility == 0) i = View.INVISIBLE; 
		if(id_layout_menu_title != null){
			id_layout_menu_title.setVisibility(i);
			if(i == View.VISIBLE) show_my_files_menu_title();
		}
	}
	
	private void show_my_files_menu_title(){  
		// Posted to mHandler so the views are touched on the main thread even when called from the
		// delete worker thread.
		mHandler.post(new Runnable() { public void run() { do_show_my_files_menu_title();  }}); 
	}
	
	private void do_show_my_files_menu_title(){ 
		long mem = SpaceCleanerClass.get_free_mem(this, what_sd_folder, externalstorage_folder_exists);
		int i = View.INVISIBLE;
		// A negative value from get_free_mem hides the title; otherwise, for example, 512 gives
		// the text " 512 MB " followed by the free-space string and a space.
		if(mem >= 0) { 
	    	i = View.VISIBLE; String sp = " ";
	    	String np_free = MU.s(this, R.string.free_space);
	    	String head = sp + mem + " MB " + np_free + sp; 
	    	if(id_my_files_menu_title != null)
	    		id_my_files_menu_title.setText(head); 
		}
    	if(id_layout_menu_title != null) id_layout_menu_title.setVisibility(i);
	}
	
	/**
	 * Inflates the layout i_overlay and adds it over the whole window. The result is true whenever
	 * no exception was thrown, including when nothing was inflated.
	 */
	public static boolean add_overlay(Activity activity, int i_overlay){   
		 boolean ret = false; View v = null;
		try{			 
			LayoutInflater inflater = LayoutInflater.from(activity); if(inflater != null) 
				v = inflater.inflate(i_overlay, null); 
			if(v != null) activity.addContentView(v, 
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			ret = true;
		} catch (Exception e) {err = 0;}
		return ret;
	}
	
	private void check_non_legal_disk_space_allocation_index(){  
		mHandler.post(new Runnable() { public void run() { do_check_non_legal_disk_space_allocation_index();  }}); 
	}
	
	private void do_check_non_legal_disk_space_allocation_index(){ 
		if(!SettingsActivity.Need_show_warning_non_legal_disk_space_allocation_index){ return;} 
		// The flag is cleared before showing, so the warning appears once per time
		// SettingsActivity sets it.
		SettingsActivity.Need_show_warning_non_legal_disk_space_allocation_index = false;
		String np = MU.s(this, R.string.pref_title_Disk_space_allocation_info);
		SettingsActivity.show_info(this, np, mHandler, null, null, null, 0);
	}
	
	private void on_click_photo_or_video(int i){
		V.photo_or_video = i;
		// The chosen mode is saved as an int preference under the Photo string key, so it
		// persists.
		SettingsActivity.Save_int_pref(null, MU.s(this, R.string.Photo), i);  
		set_controls_photo_or_video(true);
	}
	
	private void set_controls_photo_or_video(boolean make_action){
		try{
			Button left = id_photo, right = id_video;
			// Any mode other than 1 counts as video, so the video button is the highlighted one.
			if(V.photo_or_video != 1){left=id_video;right=id_photo;}
			
			left.setBackgroundDrawable(MyFilesApp.this.getResources().getDrawable(R.drawable.rect_blue_rosy));
			right.setBackgroundDrawable(MyFilesApp.this.getResources().getDrawable(R.drawable.rect_blue));
			
			if(make_action){
				// Reruns the permission runnable, which reloads the list in the new mode and
				// refreshes the free-space title. If either button is null, the exception skips
				// this step.
				runn_after_STORAGE_permission.run(); 
				new AnimateClass(MyFilesApp.this,R.anim.animate_web_fast_rotate, null, 300L).make_anim_ifNeed(left);
			}
		} catch(Exception e){}
	
	}
   
}
