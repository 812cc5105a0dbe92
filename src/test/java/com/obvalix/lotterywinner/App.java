/*
 * Test helpers that start screens, press menu items, buttons and dialog buttons, and follow
 * started intents. Each action is followed by running the main looper, so posted work is done
 * before a test checks the result. They also draw pictures of test tickets.
 */
package com.obvalix.lotterywinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/** Drives the app's screens the way a user taps them. */
class App {

	static void grantCameraAndStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Starts the app and taps OK on the first-time tip. */
	static MainActivity start() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// dialog() returns the latest dialog of any screen, so isShowing is checked as well.
		if (dialog() != null && dialog().isShowing()) {
			tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		}
		return main;
	}

	static void menu(MainActivity main, String label) {
		ListView menu = (ListView) main.findViewById(R.id.mainMenu);
		for (int i = 0; i < menu.getCount(); i++) {
			if (label.equals(menu.getItemAtPosition(i))) {
				shadowOf(menu).performItemClick(i);
				idle();
				return;
			}
		}
		// An unknown label fails the test here instead of clicking nothing.
		throw new AssertionError("no menu item " + label);
	}

	/** The screen that the activity started last, set up with its intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the queue; callers that also need it for
		// receiveResult peek it first.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click runs the work the click posted before the caller looks at the
		// screen.
		idle();
	}

	static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (the app's AsyncTasks) finish, up to ten seconds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 tries of 50 ms make the ten seconds; idling on each try delivers results posted back
		// to the main thread.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** A PNG picture of a ticket: black rows of numbers on white. */
	static byte[] ticketPicture(String... rows) throws IOException {
		// The picture is 700 pixels wide and 60 plus 70 per row high: two rows give 200 pixels,
		// with text baselines at y 80 and 150.
		BufferedImage image = new BufferedImage(700, 60 + rows.length * 70, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 44));
		for (int i = 0; i < rows.length; i++) {
			g.drawString(rows[i], 40, 80 + i * 70);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
