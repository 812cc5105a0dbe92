/*
 * Robolectric tests of the main menu: its labels, the start counter and tip in the settings file,
 * the permission request and the copy of the OCR data, the draw-date dialog of New Ticket, and the
 * Help, About and Exit entries. Each test builds its own MainActivity; most go through App.start,
 * which already closes the tip.
 */
package com.obvalix.lotterywinner;

import static com.obvalix.lotterywinner.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Same preference file the app writes, so the test reads the app's stored counter.
	 */
	private SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SETTING_FILE, Context.MODE_PRIVATE);
	}

	@Test
	public void startShowsMenuCountsStartsCopiesOcrDataAndTipsUntilOk() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView menu = (ListView) main.findViewById(R.id.mainMenu);
		String[] labels = new String[menu.getCount()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = (String) menu.getItemAtPosition(i);
		}
		assertEquals(Arrays.asList("New Ticket", "Saved Tickets", "Prize Estimates", "Group Members",
				"Help for First Time User", "About", "Exit"), Arrays.asList(labels));
		assertEquals(1, settings().getInt("start_count", 0));
		File data = new File(Environment.getExternalStorageDirectory(), "lotterywinner/tessdata/eng.traineddata");
		assertFalse("the copy waits for the storage permission", data.exists());
		menu(main, "New Ticket");
		grantCameraAndStorage();
		// The grant is delivered by calling onRequestPermissionsResult directly, with the request
		// code the activity used.
		main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
				new String[] { android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		idle();
		assertEquals(2, settings().getInt("start_count", 0));

		long size = 0;
		// The copied file's length must equal the total size of the four raw parts, so each part
		// is copied in full.
		for (int raw : new int[] { R.raw.traineddata001, R.raw.traineddata002, R.raw.traineddata003, R.raw.traineddata004 }) {
			try (InputStream in = main.getResources().openRawResource(raw)) {
				size += in.readAllBytes().length;
			}
		}
		assertEquals(size, data.length());

		assertEquals(main.getString(R.string.tips_read_help), message(dialog()));
		Robolectric.setupActivity(MainActivity.class);
		assertTrue("the tip shows again until OK", dialog().isShowing());
		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Closing it by hand matters because dialog() would otherwise still return this old
		// dialog. After that, isShowing being false means the next start opened no tip.
		dialog().dismiss();
		Robolectric.setupActivity(MainActivity.class);
		assertFalse(dialog().isShowing());
		// The count went to 1 on the first start and 2 after the grant, then 3 and 4 with the two
		// starts above.
		assertEquals(4, settings().getInt("start_count", 0));
	}

	@Test
	public void newTicketFirstAsksForPermissionsThenOffersOnlyDrawDays() {
		MainActivity main = start();
		menu(main, "New Ticket");
		assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
				.containsAll(Arrays.asList(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)));
		// Without the permissions no draw dialog opens, so the latest dialog is not showing.
		assertFalse(dialog().isShowing());

		grantCameraAndStorage();
		menu(main, "New Ticket");
		AlertDialog dialog = dialog();
		DatePicker date = (DatePicker) dialog.findViewById(R.id.datePickerDrawDate);
		date.updateDate(2024, 0, 2); // a Tuesday
		// OK stays disabled until the chosen game draws on the chosen date. The first game is
		// accepted on Tuesday 2 January but not on Wednesday 3 January, where only the second game
		// is.
		assertFalse("no game chosen", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		shadowOf((ListView) dialog.findViewById(R.id.gameTypeListView)).performItemClick(0);
		assertTrue("max draws on Tuesday", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		date.updateDate(2024, 0, 3); // a Wednesday
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		shadowOf((ListView) dialog.findViewById(R.id.gameTypeListView)).performItemClick(1);
		assertTrue("6/49 draws on Wednesday", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		tap(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("649", Constants.gameType);
		// The deprecated Date constructor counts years from 1900 and months from 0, so (124, 0, 3)
		// is 3 January 2024 at local midnight.
		assertEquals(new Date(124, 0, 3), Constants.drawDate);
		assertEquals(NewTicketActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpShowsTheGuide() throws Exception {
		MainActivity main = start();
		menu(main, "Help for First Time User");
		GuideActivity guide = next(main, GuideActivity.class);
		WebView view = (WebView) guide.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/guide.html", shadowOf(view).getLastLoadedUrl());
		// The guide is read from the app's assets, and its text must mention the New Ticket entry.
		try (InputStream in = guide.getAssets().open("guide.html")) {
			assertTrue(new String(in.readAllBytes()).contains("New Ticket"));
		}
	}

	@Test
	public void aboutShowsNameAndVersion() {
		MainActivity main = start();
		menu(main, "About");
		AboutActivity about = next(main, AboutActivity.class);
		String text = ((TextView) about.findViewById(R.id.aboutText)).getText().toString();
		assertTrue(text, text.contains("Lottery Winner") && text.contains("1.0"));
		tap(about, R.id.aboutBack);
		assertTrue(about.isFinishing());
	}

	@Test
	public void exitClearsTheDrawDateAndFinishes() {
		MainActivity main = start();
		// A date is set first, so that null afterwards shows Exit cleared it.
		Constants.drawDate = new Date();
		menu(main, "Exit");
		assertNull(Constants.drawDate);
		assertTrue(main.isFinishing());
	}
}
