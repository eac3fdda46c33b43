/*
 * Loading dialog with a single tip text view. Text set before onCreate is held in a field and
 * applied once the layout is inflated; after that it goes straight to the view.
 */
package com.norlador.microhealth.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlador.microhealth.R;

public class LoadingDialog extends Dialog {
	private ImageView mImgView;
	private TextView mTextView;
	private String text;

	public LoadingDialog(Context context) {
		super(context, R.style.LoginDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		mTextView = (TextView) findViewById(R.id.tip);
		mTextView.setText(text);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void setText(int strId) {
		if (mTextView == null) {
			// Resolved now, since the view is not there yet to take a resource id.
			this.text = getContext().getResources().getString(strId);
		} else {
			mTextView.setText(strId);
		}
	}

	public void setText(String content) {
		if (mTextView == null) {
			this.text = content;
		} else {
			mTextView.setText(content);
		}
	}
}
