/*
 * Draws a light gray full ring, then a green arc running clockwise from the top whose sweep in
 * degrees equals progress, then the text in the middle. incrementProgress and resetCount redraw
 * through postInvalidate, while setText uses invalidate and so belongs on the main thread.
 */
package com.norlador.microhealth.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills one degree per step, with a text in its middle. Steps may come from any thread.
 */
public class ProgressWheel extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private int progress = 0;
	private String text = "";

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(getResources().getDisplayMetrics().density * 16);
		mPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
	}

	public void incrementProgress() {
		progress++;
		postInvalidate();
	}

	public void resetCount() {
		progress = 0;
		text = "";
		postInvalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ring is inset by the stroke width so the stroke is not clipped at the view's edges.
		float pad = mPaint.getStrokeWidth();
		mRect.set(pad, pad, getWidth() - pad, getHeight() - pad);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawArc(mRect, 0, 360, false, mPaint);
		mPaint.setColor(Color.rgb(0x2E, 0x9E, 0x5B));
		// Sweep equals progress in degrees: 90 steps draw a quarter ring and 360 a full one.
		canvas.drawArc(mRect, -90, progress, false, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawText(text, getWidth() / 2, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
	}
}
