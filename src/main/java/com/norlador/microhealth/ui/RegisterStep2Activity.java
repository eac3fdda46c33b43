package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.text.TextUtils;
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

/**
 * Last step of registration: nickname and password for the number in "phonenum"/"country_code".
 * The new user is then signed in as LoginActivity does.
 */
public class RegisterStep2Activity extends BaseActivity {

	@ViewInject(R.id.nickname)
	private EditText mNicknameET;
	@ViewInject(R.id.pwd)
	private EditText mPwdET;

	private LoadingDialog mDialog;
	private RequestQueue mQueue;
	private HttpManager mHttpManager = new HttpManager();

	@Override
	public void initView() {
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		mDialog = new LoadingDialog(getContext());
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setText(R.string.please_wait);
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_register_step2;
	}

	@Override
	public void doOnClick(View view) {
		if (view.getId() != R.id.register_btn) {
			return;
		}
		String nickname = mNicknameET.getText().toString();
		String password = mPwdET.getText().toString();
		if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(password)) {
			toastCS("请输入昵称和密码");
			return;
		}
		mDialog.show();
		mHttpManager.register(mQueue, getIntent().getStringExtra("phonenum"), getIntent().getStringExtra("country_code"),
				nickname, password, null, new IResponse<String>() {
					@Override
					public void onSuccess(String response) {
						LoginActivity.signIn(RegisterStep2Activity.this, mQueue, response, mDialog);
					}

					@Override
					public void onError(ResponseError error) {
						mDialog.dismiss();
						toastCS(error == null ? "服务器异常" : error.shortDetail);
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
