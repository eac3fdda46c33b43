package com.norlador.microhealth.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;

/**
 * Share panel: shows the title and content to share and answers the caller with the boolean
 * "forward" (forward as a dynamic) or "chat" (send to a friend).
 */
public class ShareActivity extends BaseActivity {
	@ViewInject(R.id.share_title)
	private TextView mTitleTV;
	@ViewInject(R.id.share_content)
	private TextView mContentTV;

	@Override
	public int getLayoutId() {
		return R.layout.activity_share;
	}

	@Override
	public void initView() {
		mTitleTV.setText(getIntent().getStringExtra("title"));
		mContentTV.setText(getIntent().getStringExtra("content"));
	}

	@Override
	public void doOnClick(View view) {
		Intent intent = new Intent();
		intent.putExtra("forward", view.getId() == R.id.share_forward);
		intent.putExtra("chat", view.getId() == R.id.share_chat);
		setResult(RESULT_OK, intent);
		finish();
	}
}
