package com.obvalix.lotterywinner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NewTicketTest {

	static Bitmap ticketPicture(String... rows) throws Exception {
		BufferedImage image = new BufferedImage(700, 80 + rows.length * 70, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 44));
		for (int i = 0; i < rows.length; i++) {
			g.drawString(rows[i], 40, 90 + i * 70);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
	}

	@Test
	public void scansATicket() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf((ListView) main.findViewById(R.id.mainMenu)).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf((ListView) dialog.findViewById(R.id.gameTypeListView)).performItemClick(1);
		((DatePicker) dialog.findViewById(R.id.datePickerDrawDate)).updateDate(2024, 0, 3);
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent newTicketIntent = shadowOf(main).getNextStartedActivity();
		NewTicketActivity newTicket = Robolectric.buildActivity(NewTicketActivity.class, newTicketIntent).setup().get();
		Intent camera = shadowOf(newTicket).getNextStartedActivity();
		shadowOf(newTicket).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data",
				ticketPicture("03 11 19 27 38 44", "05 17 22 31 40 46")));
		assertTrue(newTicket.isFinishing());
		shadowOf(main).receiveResult(newTicketIntent, shadowOf(newTicket).getResultCode(), null);

		Intent cropIntent = shadowOf(main).getNextStartedActivity();
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		crop.findViewById(R.id.cropOk).performClick();
		shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), null);

		Intent ocrIntent = shadowOf(main).getNextStartedActivity();
		OcrActivity ocr = Robolectric.buildActivity(OcrActivity.class, ocrIntent).setup().get();
		System.out.println(((TextView) ocr.findViewById(R.id.textViewTicketNumbers)).getText());
		ListView numbers = (ListView) ocr.findViewById(R.id.numberList);
		System.out.println("draws: " + numbers.getAdapter().getCount());
		for (int i = 0; i < numbers.getAdapter().getCount(); i++) System.out.println(numbers.getAdapter().getItem(i));
	}
}
