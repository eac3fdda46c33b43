package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LoadingDialog;
import com.norlador.microhealth.utils.MD5Utils;
import com.easemob.EMCallBack;
import com.easemob.applib.utils.EMMsgUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in by zone, phone and password. A success ends with RESULT_OK, which closes
 * LoginChooseActivity; "forget password" asks the server for a code and opens ForgetPwd2Activity.
 */
public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.zone)
	private EditText mZoneET;
	@ViewInject(R.id.phonenum)
	private EditText mPhoneET;
	@ViewInject(R.id.password)
	private EditText mPasswordET;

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
		mDialog.setText(R.string.loging);
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	public void doOnClick(View view) {
		final String zone = mZoneET.getText().toString();
		final String phone = mPhoneET.getText().toString();
		switch (view.getId()) {
			case R.id.login_btn:
				String password = mPasswordET.getText().toString();
				if (TextUtils.isEmpty(zone) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
					toastCS("请输入手机号和密码");
					break;
				}
				mDialog.show();
				mHttpManager.login(mQueue, phone, password, zone, new IResponse<String>() {
					@Override
					public void onSuccess(String response) {
						signIn(LoginActivity.this, mQueue, response, mDialog);
					}

					@Override
					public void onError(ResponseError error) {
						showError(LoginActivity.this, mDialog, error == null ? null : error.shortDetail);
					}
				});
				break;
			case R.id.forget_pwd:
				if (TextUtils.isEmpty(zone) || TextUtils.isEmpty(phone)) {
					toastCS("请输入手机号");
					break;
				}
				mHttpManager.getVerifyCode(mQueue, zone, phone, "true", new IResponse<String>() {
					@Override
					public void onSuccess(String response) {
						Intent intent = new Intent(getContext(), ForgetPwd2Activity.class);
						intent.putExtra("phonenum", phone);
						intent.putExtra("country_code", zone);
						startActivity(intent);
					}

					@Override
					public void onError(ResponseError error) {
						toastCS(error == null ? "服务器异常" : error.shortDetail);
					}
				});
				break;
		}
	}

	/**
	 * Signs the user of a login or register answer in: keeps its tokens, then follows
	 * SplashActivity's path (profile, chat login, HomeActivity) and ends activity with RESULT_OK.
	 * On a failure the dialog closes, the message shows and activity stays.
	 */
	public static void signIn(final BaseActivity activity, RequestQueue queue, String response, final Dialog dialog) {
		try {
			JSONObject data = new JSONObject(response).getJSONObject("data");
			HealthApplication.ACCESS_TOKEN = data.getString("accessToken");
			HealthApplication.getInstance().setRefreshToken(data.getString("refreshToken"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new HttpManager().getProfile(queue, new IResponse<UserModel>() {
			@Override
			public void onSuccess(UserModel response) {
				// DatabaseHelper names the user's database file after this name.
				HealthApplication.getInstance().setAPPUsername(response.userName);
				HealthApplication.getInstance().setAPPUserNickname(response.nickName);
				HealthApplication.PROFILE = response;
				final String username = EMMsgUtils.getEMName(response.zone, response.userName);
				final String nickname = response.nickName;
				EMChatManager.getInstance().login(username, MD5Utils.generatePassword(username), new EMCallBack() {
					@Override
					public void onSuccess() {
						HealthApplication.getInstance().setUserName(username);
						HealthApplication.getInstance().setPassword(MD5Utils.generatePassword(username));
						EMGroupManager.getInstance().loadAllGroups();
						EMChatManager.getInstance().loadAllConversations();
						EMChatManager.getInstance().updateCurrentUserNick(nickname);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								activity.startActivity(new Intent(activity, HomeActivity.class));
								activity.setResult(RESULT_OK);
								activity.finish();
							}
						});
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, String message) {
						showError(activity, dialog, message);
					}
				});
			}

			@Override
			public void onError(ResponseError error) {
				showError(activity, dialog, error == null ? null : error.shortDetail);
			}
		});
	}

	private static void showError(final BaseActivity activity, final Dialog dialog, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				activity.toastCS(message == null ? "服务器异常" : message);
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
