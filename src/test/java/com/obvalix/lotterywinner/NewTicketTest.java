/*
 * Robolectric tests of the whole New Ticket flow: choosing a game and date, the camera step,
 * cropping, the OCR screen's number rows, corrections through the number picker, contrast changes,
 * saving, and playing a ticket again. scan() goes through each screen in turn, passes each
 * activity's result back to MainActivity by hand, and returns the OcrActivity that reads the drawn
 * picture.
 */
package com.obvalix.lotterywinner;

import static com.obvalix.lotterywinner.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewTicketTest {
	private MainActivity main;

	/** New Ticket for 6/49 on Wed 3 Jan 2024, a photo of the rows, a crop of the picture's top. */
	private OcrActivity scan(int cropBottom, String... rows) throws Exception {
		grantCameraAndStorage(); // on an earlier start, so this start copies the OCR data
		main = start();
		menu(main, "New Ticket");
		AlertDialog dialog = dialog();
		// The second game on Wednesday 3 January 2024, the pair that MainActivityTest shows OK
		// accepts.
		shadowOf((ListView) dialog.findViewById(R.id.gameTypeListView)).performItemClick(1);
		((DatePicker) dialog.findViewById(R.id.datePickerDrawDate)).updateDate(2024, 0, 3);
		tap(dialog, AlertDialog.BUTTON_POSITIVE);

		Intent request = shadowOf(main).peekNextStartedActivity();
		NewTicketActivity camera = next(main, NewTicketActivity.class);
		byte[] photo = ticketPicture(rows);
		// The camera's own capture request is answered with the decoded picture in the "data"
		// extra, where NewTicketActivity reads it.
		shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", BitmapFactory.decodeByteArray(photo, 0, photo.length)));
		// Main gets only the result code; the picture is already in the ticket file that
		// NewTicketActivity wrote.
		shadowOf(main).receiveResult(request, shadowOf(camera).getResultCode(), null);

		request = shadowOf(main).peekNextStartedActivity();
		CropImageActivity crop = next(main, CropImageActivity.class);
		if (cropBottom > 0) {
			ImageView view = (ImageView) crop.findViewById(R.id.cropImageView);
			// The picture corners (0, 0) and (700, cropBottom) are mapped into view coordinates,
			// so that CropImageActivity's inverse mapping gives back that same rectangle. With
			// 100, the first row's text (baseline at 80) fits and the second row's (baseline at
			// 150) does not.
			float[] corners = { 0, 0, 700, cropBottom };
			view.getImageMatrix().mapPoints(corners);
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, corners[0], corners[1], 0));
			// DOWN sets the start point, and UP, like any later event, sets the rectangle.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, corners[2], corners[3], 0));
		}
		tap(crop, R.id.cropOk);
		shadowOf(main).receiveResult(request, shadowOf(crop).getResultCode(), null);
		return next(main, OcrActivity.class);
	}

	private static Button number(OcrActivity ocr, int draw, int index) {
		ListView list = (ListView) ocr.findViewById(R.id.numberList);
		View row = list.getAdapter().getView(draw, null, list);
		return (Button) ((ViewGroup) row).getChildAt(index);
	}

	private static String numbers(OcrActivity ocr) {
		ListView list = (ListView) ocr.findViewById(R.id.numberList);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			for (int j = 0; j < 6; j++) {
				sb.append(number(ocr, i, j).getText()).append(j < 5 ? " " : "\n");
			}
		}
		return sb.toString();
	}

	@Test
	public void photoCropAndOcrGiveTheTicketsDraws() throws Exception {
		OcrActivity ocr = scan(0, "03 11 19 27 38 44", "05 17 22 31 40 52");
		assertEquals("03 11 19 27 38 44\n05 17 22 31 40 52\n", numbers(ocr));
		assertEquals(Color.BLACK, number(ocr, 0, 0).getCurrentTextColor());
		// 52 is above 49, the highest number the picker offers for this game, so the second draw
		// is invalid.
		assertEquals("invalid draws are blue", Color.BLUE, number(ocr, 1, 0).getCurrentTextColor());
		// The seventh button exists in the row but is hidden for a six-number game.
		assertEquals(View.GONE, number(ocr, 0, 6).getVisibility());

		ocr = scan(100, "03 11 19 27 38 44", "05 17 22 31 40 52");
		// Cropping at 100 leaves only the first row to read, and the saved crop file is 100 pixels
		// high.
		assertEquals("the crop keeps the first row", "03 11 19 27 38 44\n", numbers(ocr));
		Bitmap cropped = BitmapFactory.decodeStream(ocr.openFileInput(Constants.TMP_CROP_IMAGE_PATH));
		assertEquals(100, cropped.getHeight());
	}

	@Test
	public void aBlankPictureShowsOcrFailedAndHelp() throws Exception {
		// No rows gives a blank picture 700 by 60, from which nothing can be read.
		OcrActivity ocr = scan(0);
		assertEquals(ocr.getString(R.string.msg_ocr_failed), ((TextView) ocr.findViewById(R.id.textViewTicketNumbers)).getText().toString());
		assertEquals(View.GONE, ocr.findViewById(R.id.numberList).getVisibility());
		tap(ocr, R.id.helpButton);
		next(ocr, GuideActivity.class);
	}

	@Test
	public void aNumberIsCorrectedAndContrastRerunsOcr() throws Exception {
		OcrActivity ocr = scan(0, "05 17 22 31 40 52");
		number(ocr, 0, 5).performClick();
		// The picker's buttons sit in rows two levels above the Cancel button; in row 4, button
		// index k shows 41 + k, so 8 is 49, 6 is 47 and 9 is blank.
		ViewGroup picker = (ViewGroup) ((ViewGroup) dialog().findViewById(R.id.buttonPickerCancel).getParent()).getParent();
		Button last = (Button) ((ViewGroup) picker.getChildAt(4)).getChildAt(8);
		Button blank = (Button) ((ViewGroup) picker.getChildAt(4)).getChildAt(9);
		assertEquals("6/49 stops at 49", "49", last.getText().toString());
		assertEquals("", blank.getText().toString());
		Button pick = (Button) ((ViewGroup) picker.getChildAt(4)).getChildAt(6);
		pick.performClick();
		idle();
		assertEquals("05 17 22 31 40 47\n", numbers(ocr));
		// Replacing 52 with 47 makes the draw valid, so it turns black.
		assertEquals(Color.BLACK, number(ocr, 0, 0).getCurrentTextColor());

		tap(ocr, R.id.buttonContrastUp);
		// Up from 75 gives 76 and stores it under contrast_level. Reading the picture again brings
		// back 52 and drops the hand correction.
		assertEquals("76", ((TextView) ocr.findViewById(R.id.editTextContrast)).getText().toString());
		assertEquals(76, ocr.getSharedPreferences(Constants.SETTING_FILE, Context.MODE_PRIVATE).getInt("contrast_level", 0));
		assertEquals("read again from the picture", "05 17 22 31 40 52\n", numbers(ocr));
		tap(ocr, R.id.buttonContrastDown);
		tap(ocr, R.id.buttonContrastDown);
		assertEquals(74, ocr.getSharedPreferences(Constants.SETTING_FILE, Context.MODE_PRIVATE).getInt("contrast_level", 0));
		tap(ocr, R.id.buttonContrastDefault);
		assertEquals("75", ((TextView) ocr.findViewById(R.id.editTextContrast)).getText().toString());
		((TextView) ocr.findViewById(R.id.editTextContrast)).setText("");
		tap(ocr, R.id.buttonContrastUp);
		// Default stored 75 again, so with the field cleared, up steps from that 75.
		assertEquals("a cleared field steps from the saved level", "76", ((TextView) ocr.findViewById(R.id.editTextContrast)).getText().toString());
	}

	@Test
	public void saveStoresTheTicketAndItsImageThenPlayAgain() throws Exception {
		OcrActivity ocr = scan(0, "05 17 22 31 40 52");
		tap(ocr, R.id.saveTicket);
		assertEquals(ocr.getString(R.string.msg_ticket_invalid), message(dialog()));
		number(ocr, 0, 5).performClick();
		ViewGroup picker = (ViewGroup) ((ViewGroup) dialog().findViewById(R.id.buttonPickerCancel).getParent()).getParent();
		((ViewGroup) picker.getChildAt(4)).getChildAt(6).performClick();
		idle();
		tap(ocr, R.id.saveTicket);
		assertEquals(ocr.getString(R.string.msg_ticket_saved), message(dialog()));
		// A second tap still leaves only one stored ticket.
		tap(ocr, R.id.saveTicket);
		List<Ticket> saved = new DBOpenHelper(ocr).findTickets();
		assertEquals(1, saved.size());
		// The numbers export as their two-digit forms run together.
		assertEquals("051722314047", saved.get(0).exportNumbers());
		// The same path that SystemHelper.saveTicketImage writes to.
		File image = new File(Environment.getExternalStorageDirectory(), "lotterywinner/" + saved.get(0).getTicketNo() + ".png");
		assertTrue(image.exists());

		// Reopens the saved ticket as a new OcrActivity in open mode, with the ticket in the
		// intent's extras.
		Intent open = new Intent().putExtra("mode", "open").putExtra("ticket", saved.get(0));
		OcrActivity opened = Robolectric.buildActivity(OcrActivity.class, open.setClass(main, OcrActivity.class)).setup().get();
		tap(opened, R.id.buttonPlayAgain);
		AlertDialog dialog = dialog();
		DatePicker date = (DatePicker) dialog.findViewById(R.id.datePickerDrawDate);
		date.updateDate(2024, 0, 9);
		// 9 January 2024 is a Tuesday and 13 January a Saturday; only the Saturday is accepted for
		// this game.
		assertFalse("not on a Tuesday", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		date.updateDate(2024, 0, 13);
		tap(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(opened.getString(R.string.msg_ticket_played_again), message(dialog()));
		saved = new DBOpenHelper(ocr).findTickets();
		assertEquals(2, saved.size());
		// The new copy is first in the list, keeps the numbers and takes the new date.
		assertEquals(new Date(124, 0, 13), saved.get(0).getDrawDate());
		assertEquals("051722314047", saved.get(0).exportNumbers());

		tap(opened, R.id.buttonPlayAgain);
		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Playing the same ticket again for the same date is refused as already existing.
		assertEquals(opened.getString(R.string.msg_ticket_existed), message(dialog()));
	}
}
