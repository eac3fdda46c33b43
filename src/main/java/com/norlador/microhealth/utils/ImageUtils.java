package com.norlador.microhealth.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.norlador.microhealth.ui.HealthApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
	/** The longest side of a compressed picture. */
	private static final int MAX_SIDE = 1280;

	/**
	 * The bitmap clipped to a circle (a rounded rect whose radius is half its shorter side).
	 */
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap) {
		return getRoundedRectBitmapWithBorder(bitmap, Color.TRANSPARENT);
	}

	/**
	 * The round bitmap, ringed with a 2px border of borderColor.
	 */
	public static Bitmap getRoundedRectBitmapWithBorder(Bitmap bitmap, int borderColor) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, side, side);
		canvas.drawOval(rect, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), rect, paint);
		if (borderColor != Color.TRANSPARENT) {
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(2);
			border.setColor(borderColor);
			canvas.drawOval(new RectF(1, 1, side - 1, side - 1), border);
		}
		return output;
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth by reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	private static File imageDir() {
		File dir = new File(HealthApplication.getInstance().getExternalCacheDir(), "chat_images");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Where the picture at a remote address is kept on the device.
	 */
	public static String getImagePath(String remoteUrl) {
		return new File(imageDir(), remoteUrl.substring(remoteUrl.lastIndexOf('/') + 1)).getPath();
	}

	/**
	 * Where the thumbnail of the picture at a path or remote address is kept on the device.
	 */
	public static String getThumbnailImagePath(String path) {
		return new File(imageDir(), "th" + path.substring(path.lastIndexOf('/') + 1)).getPath();
	}

	/**
	 * Decodes src scaled down to at most MAX_SIDE, optionally turned upright by its EXIF
	 * orientation, and writes it to dst as a JPEG; false where it can't be read or written.
	 */
	public static boolean compressBitmap(String src, String dst, boolean rotate) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
		options.inSampleSize = calculateInSampleSize(options, MAX_SIDE, MAX_SIDE);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(src, options);
		if (bitmap == null) {
			return false;
		}
		if (rotate) {
			try {
				int orientation = new android.media.ExifInterface(src).getAttributeInt(
						android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
				int degree = orientation == android.media.ExifInterface.ORIENTATION_ROTATE_90 ? 90
						: orientation == android.media.ExifInterface.ORIENTATION_ROTATE_180 ? 180
						: orientation == android.media.ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
				bitmap = rotateBitmap(degree, bitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try (FileOutputStream out = new FileOutputStream(dst)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The bitmap turned clockwise by degree; the same bitmap for 0.
	 */
	public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
		if (degree == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
