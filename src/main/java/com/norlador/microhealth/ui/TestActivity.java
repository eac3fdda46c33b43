/*
 * Shows a TextView whose text embeds a clickable at-user mention; tapping the mention shows a
 * toast.
 */
package com.norlador.microhealth.ui;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.CommonUtils;

public class TestActivity extends BaseActivity {

	@ViewInject(R.id.textView)
	private TextView mContentTV;

	@Override public int getLayoutId() {
		return R.layout.activity_test;
	}

	@Override public void doOnClick(View view) {

	}

	@Override public void initView() {
		// Wraps the name "testuser" with user id 36 in markup that getFormatText turns into a
		// clickable span.
		String data = "aa haode" + CommonUtils.wrapAtUserHtml("testuser", 36) + " hello";
		mContentTV.setText(
				CommonUtils.getFormatText(getContext(), data, new CommonUtils.IFormatText() {
					@Override public void onAtUserClick(int userId) {
						toastS("user");
					}

					@Override public void onAtSchemaClick(int schemaId) {

					}
				}));
		// LinkMovementMethod lets the clickable spans receive taps.
		mContentTV.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
