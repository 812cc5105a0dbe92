/*
 * Shows the bundled guide.html asset in a zoomable WebView, with an initial scale that stretches a
 * 960-pixel-wide page to the screen width.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class GuideActivity extends Activity {
	
	/**
	 * Returns the scale as a percentage of screen width over 960. A 1440-pixel display gives 1.5,
	 * so 150, and a 480-pixel one gives 50. Any fraction is dropped by intValue.
	 */
	private int getScale(){
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		Double val = new Double(width)/new Double(960);
		val = val * 100d;
		return val.intValue();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        
        WebView view = (WebView)findViewById(R.id.webView1);
        view.getSettings().setSupportZoom(true);
        view.getSettings().setBuiltInZoomControls(true);
        view.setWebChromeClient(new WebChromeClient());
        view.setPadding(0, 0, 0, 0);
        view.setInitialScale(getScale());
        view.loadUrl("file:///android_asset/guide.html");
    }

}
