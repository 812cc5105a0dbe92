/*
 * Starts the system camera with ACTION_IMAGE_CAPTURE and writes the bitmap it returns in the
 * "data" extra to the ticket file as PNG. It then finishes with RESULT_OK only if that write
 * succeeded.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;

/**
 * Asks the camera app for a picture of the ticket and keeps it in the private file
 * Constants.TMP_TICKET_IMAGE_PATH for the crop step.
 */
public class NewTicketActivity extends Activity {
	private static final String TAG = "NewTicketActivity";
	private static final int REQUEST_CODE_TAKE_PICTURE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the capture request is already out, so it is not sent a second time.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_TAKE_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel, a missing bitmap or a failed write each leave this at RESULT_CANCELED.
		int result = RESULT_CANCELED;
		if (resultCode == RESULT_OK && data != null && data.getParcelableExtra("data") != null) {
			Bitmap picture = (Bitmap) data.getParcelableExtra("data");
			OutputStream out = null;
			try {
				out = openFileOutput(Constants.TMP_TICKET_IMAGE_PATH, MODE_PRIVATE);
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
				result = RESULT_OK;
			} catch (Exception e) {
				Log.d(TAG, "Cannot keep the picture: " + e.getMessage());
			} finally {
				try { if (out != null) out.close(); } catch (Exception e) { }
			}
		}
		setResult(result);
		finish();
	}
}
