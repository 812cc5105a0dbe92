/*
 * Shows the app's name and its installed version name on the about screen; the back button only
 * closes it.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Stays empty when the package lookup throws, so the label still shows, just without a
		// number.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		TextView text = (TextView) findViewById(R.id.aboutText);
		text.setText(getString(R.string.app_name) + "\n" + getString(R.string.label_version, version));
		Button backButton = (Button) findViewById(R.id.aboutBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
