package com.obvalix.lotterywinner;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (not a test): launches MainActivity in Robolectric as the launcher does and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView menu = (ListView) activity.findViewById(R.id.mainMenu);
		System.out.println("== " + activity.getString(R.string.app_name) + " ==");
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("  " + menu.getAdapter().getItem(i));
		}
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		if (tip != null && tip.isShowing()) {
			TextView message = (TextView) tip.findViewById(android.R.id.message);
			System.out.println("[" + tip.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] " + message.getText());
		}
	}
}
