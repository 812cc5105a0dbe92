/*
 * Runs the app from the command line as a test class. MainActivity is set up, its menu and any
 * showing tip dialog are printed, and the tip is accepted. If the menu property names an item,
 * that item is clicked, and any permission it requests is granted before the click is repeated.
 * The activity it starts is then built from the started intent, given time for background work,
 * and printed with its visible text. A new dialog left showing is printed last.
 */
package com.obvalix.lotterywinner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (not a test): launches MainActivity in Robolectric as the launcher does and
 * prints what the screen shows. With -Dmenu=LABEL it then taps that menu item and prints the
 * screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView menu = (ListView) activity.findViewById(R.id.mainMenu);
		System.out.println("== " + activity.getString(R.string.app_name) + " ==");
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("  " + menu.getAdapter().getItem(i));
		}
		// The latest dialog at this point is taken as the tip. It is kept so the final check does
		// not print it again.
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		if (tip != null && tip.isShowing()) {
			print(tip.getWindow().getDecorView());
			tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		String label = System.getProperty("menu");
		if (label == null) {
			return;
		}
		for (int i = 0; i < menu.getCount(); i++) {
			// Items are matched by equality with the label, so the adapter's items must be the
			// label strings themselves.
			if (label.equals(menu.getItemAtPosition(i))) {
				shadowOf(menu).performItemClick(i);
				// Runs only when the click asked for a permission. The permission is granted, and
				// the item is clicked again.
				if (shadowOf(activity).getLastRequestedPermission() != null) {
					// the user allows what the app asks for, and taps the item again
					String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
					System.out.println("(asks for " + String.join(", ", asked) + ": allowed)");
					shadowOf(activity.getApplication()).grantPermissions(asked);
					shadowOf(menu).performItemClick(i);
				}
			}
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			// Robolectric records the started intent without running it, so the activity is built
			// from its class name and given that intent, which carries its extras.
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			for (int i = 0; i < 20; i++) { // lets the screen's background work finish
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== " + label + " ==");
			print(screen.getWindow().getDecorView());
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != tip && dialog.isShowing()) {
			print(dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Prints visible text depth first. A hidden view hides its children too, and buttons appear in
	 * brackets. A ListView's rows are taken from its adapter as one fresh view per item, not from
	 * its laid-out children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println((view instanceof android.widget.Button ? "  [" : "  ") + ((TextView) view).getText()
					+ (view instanceof android.widget.Button ? "]" : ""));
		}
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				print(list.getAdapter().getView(i, null, list));
			}
		}
	}
}
