package com.norlador.microhealth.utils;

import android.content.Context;
import android.text.Spannable;

import com.norlador.microhealth.ui.widget.TweetImageSpan;

/**
 * Shows the emotion keys of a chat text as their images.
 */
public class SmileUtils {
	public static Spannable getSmiledText(Context context, CharSequence text) {
		return new TweetImageSpan(context).getImageSpan(text);
	}
}
