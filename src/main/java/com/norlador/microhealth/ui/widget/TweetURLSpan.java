/*
 * Keeps URLSpan's link color and click, but turns the underline off after the parent has set up
 * the paint.
 */
package com.norlador.microhealth.ui.widget;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link drawn without underline.
 */
public class TweetURLSpan extends URLSpan {
	public TweetURLSpan(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
