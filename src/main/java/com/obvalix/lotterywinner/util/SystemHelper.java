/*
 * Two static helpers: one copies the app-private crop picture out to shared storage under the
 * ticket's number, and the other hashes a string to MD5 hex.
 */
package com.obvalix.lotterywinner.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obvalix.lotterywinner.Constants;
import com.obvalix.lotterywinner.model.Ticket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class SystemHelper {
	private static final String TAG = "SystemHelper";

	/**
	 * Copies the cropped picture of the scan to <external storage>/lotterywinner/<ticketNo>.png.
	 * Nothing is written when there is no cropped picture.
	 */
	public static void saveTicketImage(Context context, Ticket ticket) {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lotterywinner");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.openFileInput(Constants.TMP_CROP_IMAGE_PATH);
			dir.mkdirs();
			out = new FileOutputStream(new File(dir, ticket.getTicketNo() + ".png"));
			byte[] buffer = new byte[2048];
			int len;
			// read returns -1 at the end of the stream, which ends the byte-for-byte copy.
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			Log.d(TAG, "No ticket image saved: " + e.getMessage());
		} finally {
			try { if (in != null) in.close(); if (out != null) out.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Lowercase hex of the MD5 of the string's UTF-8 bytes.
	 */
	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				// Masking with 0xff makes each byte unsigned and %02x pads it to two digits, so
				// the result always has 32 characters; byte -1, for example, becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
