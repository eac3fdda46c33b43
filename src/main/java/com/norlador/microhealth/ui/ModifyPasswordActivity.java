/*
 * Changes the user's password. initView sets up the request queue, action bar, loading dialog and
 * text listeners, and puts the profile nickname in the account field. A click on the confirm
 * button runs modifyPwd, which checks the three password fields in turn and shows the first
 * problem in the error tip. Only input that passes every check is sent through
 * HttpManager.modifyPwd on the queue built in initView, so initView must run before any click.
 * Success closes the screen; failure keeps it open with the error text.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LoadingDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改密码
 * 
 */
public class ModifyPasswordActivity extends BaseActivity implements TextWatcher {

	/**
	 * Only filled with the profile nickname for display; modifyPwd does not read it or send it.
	 */
	@ViewInject(R.id.current_username)
	private EditText mCurrentAccountET;

	@ViewInject(R.id.current_password)
	private EditText mCurrentPasswordET;

	@ViewInject(R.id.new_password)
	private EditText mNewPasswordET;

	@ViewInject(R.id.confirm_password)
	private EditText mConfirmPasswordET;

	/**
	 * Hidden again by afterTextChanged after any edit in the three password fields, so a message
	 * lasts only until the user types.
	 */
	@ViewInject(R.id.error_tip)
	private TextView mErrorTipTV;

	private LoadingDialog mDialog;

	public RequestQueue mQueue;
	public HttpManager mHttpManager = new HttpManager();

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.confirm:
			modifyPwd();
			break;
		}
	}

	/**
	 * Checks run in order: any empty field, then a mismatch between the new and confirmed
	 * password, then the digit-and-letter rule. Only the first failure is shown.
	 */
	private void modifyPwd() {

		String oldPwd = mCurrentPasswordET.getText().toString();
		String newPwd = mNewPasswordET.getText().toString();
		String confirmPwd = mConfirmPasswordET.getText().toString();
		boolean isFinish = true;

		if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)
				|| TextUtils.isEmpty(confirmPwd)) {
			mErrorTipTV.setVisibility(View.VISIBLE);
			mErrorTipTV.setText("请输入密码");
			isFinish = false;
		} else if (!newPwd.equals(confirmPwd)) {

			mErrorTipTV.setVisibility(View.VISIBLE);
			mErrorTipTV.setText("两次输入的密码不一致");
			isFinish = false;
		}
		if (isFinish) {
			// The new password must contain both digits and letters
			Pattern p = Pattern.compile("(\\d+.*[A-Za-z]+)|([A-Za-z]+.*\\d+)");
			Matcher m = p.matcher(newPwd);
			if (!m.find()) {
				mErrorTipTV.setText(R.string.pwd_num_letter);
				mErrorTipTV.setVisibility(View.VISIBLE);
				isFinish = false;
			}

			if (isFinish) {
				// The dialog is dismissed in both callbacks, so exactly one of them must fire for
				// it to close.
				mDialog.show();

				mHttpManager.modifyPwd(mQueue, oldPwd, newPwd,
						new IResponse<Void>() {

							@Override
							public void onSuccess(Void response) {
								mDialog.dismiss();
								toastS("修改成功");
								finish();
							}

							@Override
							public void onError(ResponseError error) {

								mDialog.dismiss();
								// A null error gets a generic retry message instead of the
								// server's short detail.
								if (error == null) {
									mErrorTipTV.setVisibility(View.VISIBLE);
									mErrorTipTV.setText("出错了，请稍后再试");
								} else {
									mErrorTipTV.setVisibility(View.VISIBLE);
									mErrorTipTV.setText(error.shortDetail);
								}

							}
						});
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any change to a watched password field clears the previous validation or server message.
		mErrorTipTV.setVisibility(View.GONE);
	}

	@Override
	public void initView() {
		// Requests go through SslHttpStack rather than Volley's default stack.
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		mCurrentPasswordET.requestFocus();
		mCurrentPasswordET.addTextChangedListener(this);
		mNewPasswordET.addTextChangedListener(this);
		mConfirmPasswordET.addTextChangedListener(this);

		mCurrentAccountET.setText(HealthApplication.PROFILE.nickName);
		
		// Built here because modifyPwd shows it; not cancelable by touching outside while the
		// request runs.
		mDialog = new LoadingDialog(getContext());
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setText(R.string.please_wait);

	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_modify_password;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
