/*
 * Full-screen activity that shows one image file at a time in a WebView, with overlay buttons to
 * share, delete and step to the next or previous file. The current position is the static
 * MyFilesApp.selected_list_index, and the count comes from MyFilesApp.get_cn_file_list. go_next,
 * set_controls and the delete path all share that state. The first image is the intent's data URI;
 * later ones come from play_image. After a delete, the follow-up is posted to mHandler and either
 * moves to a neighbour or closes the viewer.
 */
package am.am.archive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import net.peltanex.usby2.R;

import za.za.core.MU;

public final class AppImageViewer extends Activity {
	
	private WebView webView;
	String url = "";
	/**
	 * These hold the results of the last set_controls call, and do_after_deleted_file reads them
	 * right after refreshing.
	 */
	boolean can_visible_NEXT,can_visible_PREV;
	ImageView im_down,im_up;
	
    /**
     * The activity is created on the UI thread, so runnables posted here run on that thread's
     * looper.
     */
    final Handler mHandler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hide titlebar 
        try{
	        // requestWindowFeature must come before setContentView, which is why the window setup
	        // runs first.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        Window ww = getWindow();
	        if(ww!=null){
	        	ww.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        }
        }catch(Exception e){}
	    
        setContentView(R.layout.activity_webview);
        MyFilesApp.add_overlay(this, R.layout.ovr_image);
        
        webView = (WebView) findViewById(R.id.webView);
        
        ////overlay controls
        {
	    	ImageView im_SHARE = (ImageView) findViewById(R.id.im_share);
	    	if(im_SHARE!=null)im_SHARE.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String snShare = MU.s(AppImageViewer.this, R.string.Share);
					Show(snShare);
					
					String type = "image/*";
					String full_path = null;
					PlayApp.share_file(AppImageViewer.this, full_path, null, type);	
				}
			});
			
			ImageView im_basket = (ImageView) findViewById(R.id.im_basket);
	    	if(im_basket!=null)im_basket.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					show_delete_file();
				}
			});
	    	
			im_down = (ImageView) findViewById(R.id.im_down);
	    	if(im_down!=null)im_down.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					go_next(+1);
				}
			});
			
			im_up = (ImageView) findViewById(R.id.im_up);
	    	if(im_up!=null)im_up.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					go_next(-1);
				}
			});
        }
        
		WebViewClient webClient = new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // Any navigation the page starts goes to an external viewer through ACTION_VIEW.
	            // Returning true keeps the WebView on the current image. Direct loadUrl calls do
	            // not pass through this method.
	            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            AppImageViewer.this.startActivity(i);
	            return true;
	        }
	        
			@Override
			public void onReceivedError(WebView view, int errorCode,
	                String description, String failingUrl) {
				
				if(isFinishing()){}
			}
			
			@Override
			public void onReceivedError(WebView view,
		    	WebResourceRequest request, WebResourceError error) {}
	    };
 
	    url = null;
		// The starting image comes from the intent; only navigation and delete switch to paths
		// from PlayApp.
		Intent intent = getIntent();
		if(intent!=null) {
			url = intent.getDataString();
		}    
		
        webView.setWebViewClient(webClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(true);
        
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setUseWideViewPort(true);
        webView.setInitialScale(1);
       
    	webView.loadUrl(url);
    	
    	set_controls();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // This restores the back/forward history saved in onSaveInstanceState, after onCreate
            // has already loaded the intent URL.
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    private void notifyAuthNotSuccessfulAndFinish() {

    	finish();
    }
    
    private void go_next(int delta){
    	
    	// Example: at index 2 of 3 files, delta +1 gives 3, which is not below 3, so the index
    	// stays and no image loads. set_controls still runs.
    	int NEW_index = MyFilesApp.selected_list_index +delta;
    	int cn = MyFilesApp.get_cn_file_list();
    	boolean yes_can_sel = NEW_index>=0 && NEW_index<cn ;
    	
    	if(yes_can_sel){
    		
    		MyFilesApp.selected_list_index = NEW_index;
    		play_image();	
    	}
    	
    	set_controls(); 
    }
    
    private void set_controls(){
    	
    	int cn = MyFilesApp.get_cn_file_list(); 
		// With one file at index 0, both tests fail and both arrows are hidden.
		can_visible_NEXT = MyFilesApp.selected_list_index+1 < cn;
		
		MU.set_visi(im_down, can_visible_NEXT);
	    
	    can_visible_PREV = MyFilesApp.selected_list_index-1 >= 0;
	    MU.set_visi(im_up, can_visible_PREV);
    }
    
    private void play_image(){
    
    	// The URL is always a local file URL, so it depends on setAllowFileAccess above.
    	url = "file:///" + PlayApp.get_full_path();
    	webView.loadUrl(url);
    }
    
	private void Show(String msg){
		
		MU.Show_toast(AppImageViewer.this, msg, Gravity.RIGHT, "S");
	}
    
	private void show_delete_file(){
		
		Runnable after_deleted_file =  new Runnable() {public void run() {
			 after_deleted_file(); }};
    	
		if(MyFilesApp.me!=null){
			// The delete dialog gets the current index and calls after_deleted_file when it is
			// done.
			MyFilesApp.me.show_delete_files(this, mHandler, MyFilesApp.selected_list_index, after_deleted_file);
		}
	}	  
		
	private void after_deleted_file(){
		
		Runnable after_post_montent =  new Runnable() {public void run() {
			do_after_deleted_file();};
		};
		
		// Posting defers the refresh until the delete callback has returned and runs it on the UI
		// thread.
		mHandler.post(after_post_montent);	
	}
	private void do_after_deleted_file(){
		
		set_controls();
		
		// Example: with a count of 2 at index 1, NEXT is false and PREV is true, so the index
		// drops to 0 and that image loads. With no neighbour on either side, the activity
		// finishes.
		boolean yes_finish = !can_visible_NEXT && !can_visible_PREV;
		
		if(yes_finish)finish();
		else if(can_visible_NEXT) MyFilesApp.selected_list_index++;
		else  MyFilesApp.selected_list_index--;
		
		play_image();
	}
	
	
    
}
