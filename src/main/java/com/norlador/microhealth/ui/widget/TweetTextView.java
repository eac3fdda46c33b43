package com.norlador.microhealth.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Text with emotions and links; a touch beside the links goes to the row holding it unless the
 * view has a click of its own.
 */
public class TweetTextView extends ClickPreventableTextView {
	public TweetTextView(Context context) {
		super(context);
	}

	public TweetTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TweetTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!hasOnClickListeners() && !isOnLink(event)) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
