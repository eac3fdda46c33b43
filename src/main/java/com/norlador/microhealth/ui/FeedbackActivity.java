/*
 * Collects feedback text and sends it from the action-bar menu. initView builds the Volley queue
 * and loading dialog, the send item calls sendFeedback, and HttpManager.feedback posts the text,
 * closing the screen on success or toasting an error message on failure.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LoadingDialog;

public class FeedbackActivity extends BaseActivity {
	@ViewInject(R.id.feedback_content)
	private EditText mContentET;
	public RequestQueue mQueue;
	public HttpManager mHttpManager = new HttpManager();
	private LoadingDialog mDialog;


	@Override
	public void initView() {
		// The queue is created here, so sendFeedback works only after initView has run.
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		mDialog = new LoadingDialog(getContext());
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setText(R.string.please_wait);
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_feedback;
	}

	@Override
	public void doOnClick(View view) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_feedback, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.send) {
			sendFeedback();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void sendFeedback() {
		// Only a completely empty box is rejected; text of spaces alone passes and is sent.
		if (TextUtils.isEmpty(mContentET.getText().toString())) {
			toastS("请留下点什么");
			return;
		}
		// The callback runs the outcome handling; nothing here prevents a second tap from sending
		// again.
		mHttpManager.feedback(mQueue, mContentET.getText().toString(),
				new IResponse<Void>() {

					@Override
					public void onSuccess(Void response) {
						toastS("感谢您的宝贵意见");
						// The activity closes only on success, so after an error the typed text
						// stays for a retry.
						finish();
					}

					@Override
					public void onError(ResponseError error) {
						// A null error gets a generic message; otherwise the server's shortDetail
						// is shown.
						if (error == null) {
							toastS("出错了，请稍后再试");
						} else {
							toastS(error.shortDetail);
						}
					}
				});
	}
}
