/*
 * Full-screen activity that shows one web page: the URL from the launching intent, or a bundled
 * about page from assets when there is none. url is static, so it keeps its value when the
 * activity is recreated. The state callbacks save and restore the WebView history. Links the page
 * follows go to MU.call_link instead of loading here. Back walks the WebView history before
 * closing.
 */
package am.am.archive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.peltanex.usby2.R;

import za.za.core.MU;
import za.za.core.V;

public final class AppWebView extends Activity {
	
	private WebView webView;
	static String url = "";
	boolean yes_form_started_first = false;
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        //hide titlebar
        try{
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        Window ww = getWindow();
	        if(ww!=null){
	        	ww.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        }
        }catch(Exception e){}
        
		// Only a fresh start, with a null bundle, clears url and reads the intent again.
		yes_form_started_first = savedInstanceState==null;
		if(yes_form_started_first){
			
		    url = null;
			Intent intent = getIntent();
			if(intent!=null) {
				url = intent.getDataString();
			}
		}
	    
        setContentView(R.layout.activity_webview);
 
        webView = (WebView) findViewById(R.id.webView);
        
		WebViewClient webClient = new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	           
	        	if(url!=null) {
					try {
						// If opening the link throws, the activity closes. Either way, true stops
						// the WebView from loading the link itself.
						MU.call_link(AppWebView.this, url, null);
					} catch (Exception e) {
						notifyAuthNotSuccessfulAndFinish();
					}
					return true;
				}
	            return false;
	        }
	        
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// The request-based callback forwards to the older overload, so both callback
				// forms share one handler.
				onReceivedError(view,error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
				if(isFinishing()) { }
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri ll = request.getUrl();
				// The request form is reduced to its URL string. A null URL returns false, and the
				// WebView loads it normally.
				return ll!=null? shouldOverrideUrlLoading(view, ll.toString()): false;
			}
    	};
 
        webView.setWebViewClient(webClient);
        WebSettings settings = webView.getSettings();
        // Cached copies are ignored, so each page is fetched anew.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    	settings.setJavaScriptCanOpenWindowsAutomatically(true);
    	settings.setBuiltInZoomControls(true);
    	settings.setAllowFileAccessFromFileURLs(false);
    	settings.setAllowUniversalAccessFromFileURLs(false);
        
        // When there is no intent data, the path is the asset base, a separator, the page name
        // from string resources and the HTM_EXT extension, joined together.
        if(url==null){
        	// get about_app_htm
        	String about_app_htm =  MU.s(this, R.string.about_app_htm);
        	url = V.asset_for_android + V.FILE_SEPAR + about_app_htm + V.HTM_EXT;
        }
 
    	webView.loadUrl(url);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
    
    @Override
    public void onBackPressed() {
        // This steps back through pages visited in this WebView; with no history left, the
        // activity closes.
        if(webView.canGoBack()) {
            webView.goBack();
        }else notifyAuthNotSuccessfulAndFinish();
    }

    private void notifyAuthNotSuccessfulAndFinish() {
    	finish();
    }
}
