/*
 * Stand-in for tess-two's TessBaseAPI: the served tess-two AAR carries only Android native
 * libraries, so these calls are handed on to Tesseract for the JVM (org.bytedeco:tesseract).
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.BytePointer;

import java.io.File;

public class TessBaseAPI {
	private final org.bytedeco.tesseract.TessBaseAPI api = new org.bytedeco.tesseract.TessBaseAPI();

	/**
	 * datapath is the folder that holds tessdata/, as for tess-two; Tesseract 5 wants the
	 * tessdata folder itself.
	 */
	public boolean init(String datapath, String language) {
		String tessdata = new File(datapath, "tessdata").getAbsolutePath() + File.separator;
		if (api.Init(tessdata, language) != 0) {
			throw new IllegalArgumentException("Could not initialize Tesseract from " + tessdata);
		}
		return true;
	}

	public void setPageSegMode(int mode) {
		api.SetPageSegMode(mode);
	}

	public boolean setVariable(String name, String value) {
		return api.SetVariable(name, value);
	}

	public void setImage(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgb = new byte[pixels.length * 3];
		for (int i = 0; i < pixels.length; i++) {
			rgb[i * 3] = (byte) (pixels[i] >> 16);
			rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
			rgb[i * 3 + 2] = (byte) pixels[i];
		}
		api.SetImage(rgb, width, height, 3, width * 3);
	}

	public String getUTF8Text() {
		BytePointer text = api.GetUTF8Text();
		if (text == null) {
			return null;
		}
		String result = text.getString();
		text.deallocate();
		return result;
	}

	public void end() {
		api.End();
	}
}
