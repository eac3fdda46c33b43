package com.norlador.microhealth.http.volleyextention;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/**
	 * The bitmap as PNG bytes, as a disk cache entry keeps it.
	 */
	public static byte[] convertBitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
