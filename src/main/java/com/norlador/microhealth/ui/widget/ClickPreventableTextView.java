/*
 * onTouchEvent asks isOnLink whether the touch falls on a ClickableSpan. If it does, the movement
 * method alone handles the event and TextView's own click handling is skipped; otherwise the view
 * behaves as usual. The subclass TweetTextView reuses isOnLink.
 */
package com.norlador.microhealth.ui.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose own click does not fire when a touch lands on a link: the link alone takes it.
 */
public class ClickPreventableTextView extends TextView {
	public ClickPreventableTextView(Context context) {
		super(context);
	}

	public ClickPreventableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickPreventableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected boolean isOnLink(MotionEvent event) {
		Layout layout = getLayout();
		// Without spannable text, a layout and a movement method there is no link to hit, so the
		// touch counts as off-link.
		if (!(getText() instanceof Spannable) || layout == null || getMovementMethod() == null) {
			return false;
		}
		// The touch point is moved into layout space by taking off the padding and adding the
		// scroll, then mapped to a character offset.
		int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
		int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
		int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
		return ((Spannable) getText()).getSpans(offset, offset, ClickableSpan.class).length > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isOnLink(event)) {
			return getMovementMethod().onTouchEvent(this, (Spannable) getText(), event);
		}
		return super.onTouchEvent(event);
	}
}
