package com.norlador.microhealth.ui.common;

import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * A toast shown for a given number of milliseconds (up to 3500 it is long, up to 2000 short),
 * with its own window animation style.
 */
public class ToastHelper {
	private final Toast mToast;

	private ToastHelper(Toast toast) {
		mToast = toast;
	}

	public static ToastHelper makeText(Context context, CharSequence text, int durationMs) {
		return new ToastHelper(Toast.makeText(context, text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
	}

	public static ToastHelper makeText(Context context, int resId, int durationMs) {
		return makeText(context, context.getText(resId), durationMs);
	}

	/**
	 * Sets the toast window's animations; the style is applied through the toast's hidden window
	 * parameters and left as it is where they can't be reached.
	 */
	public ToastHelper setAnimation(int styleResId) {
		try {
			Field tnField = Toast.class.getDeclaredField("mTN");
			tnField.setAccessible(true);
			Object tn = tnField.get(mToast);
			Field paramsField = tn.getClass().getDeclaredField("mParams");
			paramsField.setAccessible(true);
			((WindowManager.LayoutParams) paramsField.get(tn)).windowAnimations = styleResId;
		} catch (Exception e) {
			// the default toast animation stays
		}
		return this;
	}

	public void show() {
		mToast.show();
	}
}
