/*
 * Loads the photo from the camera step, lets the user drag a rectangle over it, and writes that
 * rectangle, or the whole photo, to the crop file as PNG. Touches go through toPicture into
 * picture pixels. markRect keeps the clamped rectangle in cropRect and shows it outlined. crop()
 * reads picture and cropRect when OK is tapped. The result is RESULT_OK only when the PNG was
 * written.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the picture of the ticket; dragging over it marks the part with the numbers. OK keeps that
 * part (the whole picture when nothing is marked) in the private file Constants.TMP_CROP_IMAGE_PATH.
 */
public class CropImageActivity extends Activity {
	private static final String TAG = "CropImageActivity";
	/**
	 * Decoded once in onCreate and never drawn on; stays null when the file is missing or cannot
	 * be decoded, which markRect and crop check.
	 */
	private Bitmap picture;
	private ImageView imageView;
	/**
	 * Picture point of the last ACTION_DOWN; every later event of the gesture stretches the
	 * rectangle from here.
	 */
	private float[] start;
	/**
	 * Null until a drag of at least 2 by 2 pixels; after that it always lies inside the picture,
	 * so createBitmap in crop() gets a valid region.
	 */
	private Rect cropRect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop);
		imageView = (ImageView) findViewById(R.id.cropImageView);
		InputStream in = null;
		try {
			in = openFileInput(Constants.TMP_TICKET_IMAGE_PATH);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			picture = BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			Log.d(TAG, "No picture: " + e.getMessage());
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) { }
		}
		imageView.setImageBitmap(picture);
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float[] point = toPicture(event.getX(), event.getY());
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					start = point;
				} else if (start != null) {
					markRect(start, point);
				}
				return true;
			}
		});

		Button okButton = (Button) findViewById(R.id.cropOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				crop();
			}
		});
		Button cancelButton = (Button) findViewById(R.id.cropCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	// from the view's coordinates to the picture's
	private float[] toPicture(float x, float y) {
		float[] point = new float[] { x, y };
		Matrix inverse = new Matrix();
		// Inverting the matrix the ImageView uses to scale and place the bitmap undoes that
		// placement, so the point lands in bitmap pixels.
		imageView.getImageMatrix().invert(inverse);
		inverse.mapPoints(point);
		return point;
	}

	private void markRect(float[] from, float[] to) {
		if (picture == null) {
			return;
		}
		// Sorting the corners lets a drag go in any direction, and clamping keeps it inside the
		// picture. Dragging from (120, 50) to (30, -10) on a picture 100 pixels wide gives left
		// 30, top 0, right 100, bottom 50.
		int left = (int) Math.max(0, Math.min(from[0], to[0]));
		int top = (int) Math.max(0, Math.min(from[1], to[1]));
		int right = (int) Math.min(picture.getWidth(), Math.max(from[0], to[0]));
		int bottom = (int) Math.min(picture.getHeight(), Math.max(from[1], to[1]));
		// Slivers under 2 pixels are ignored and leave any earlier rectangle in place.
		if (right - left < 2 || bottom - top < 2) {
			return;
		}
		cropRect = new Rect(left, top, right, bottom);
		// The outline goes on a mutable copy, so picture stays unmarked for cropping.
		Bitmap shown = picture.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		new Canvas(shown).drawRect(cropRect, paint);
		imageView.setImageBitmap(shown);
	}

	private void crop() {
		if (picture == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Bitmap cropped = picture;
		if (cropRect != null) {
			cropped = Bitmap.createBitmap(picture, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
		}
		OutputStream out = null;
		try {
			out = openFileOutput(Constants.TMP_CROP_IMAGE_PATH, MODE_PRIVATE);
			cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
			setResult(RESULT_OK);
		} catch (Exception e) {
			Log.d(TAG, "Cannot keep the cropped picture: " + e.getMessage());
			setResult(RESULT_CANCELED);
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
		finish();
	}
}
