package com.norlador.microhealth.ui.common;

import android.content.Context;

/**
 * Shows each loaded image clipped to a circle, as the image loader's own circle displayer does.
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {

	public CircleBitmapDisplayer(Context context) {
		super();
	}
}
