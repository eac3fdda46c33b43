/*
 * Decides where the app goes after launch. On the first run it loads each line of the bundled
 * "chinese_medicine" asset into the local database, sets a flag in shared preferences and routes
 * to the login chooser. Later runs exchange the stored refresh token for new tokens, fetch the
 * user profile and log into the chat service with a password derived from the username, then open
 * the home screen. Failures in the token, profile or chat steps post message 0 to the handler,
 * which opens the login chooser.
 */
package com.norlador.microhealth.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.db.ChineseMedicineDAO;
import com.norlador.microhealth.db.CommonDatabaseHelper;
import com.norlador.microhealth.entity.ChineseMedicineModel;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.utils.MD5Utils;
import com.easemob.EMCallBack;
import com.easemob.applib.utils.EMMsgUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APP 启动类
 */
public class SplashActivity extends BaseActivity {

	private RequestQueue mQueue;
	private HttpManager mHttpManager = new HttpManager();

	/**
	 * Message codes: 0 opens the login chooser and finishes this activity, 1 opens home and
	 * finishes, 2 opens ShareActivity with a fade and leaves this activity running.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				startActivity(new Intent(getContext(), LoginChooseActivity.class));
				finish();
			} else if (msg.what == 1) {
				startActivity(new Intent(getContext(), HomeActivity.class));
				finish();
			}else if (msg.what == 2) {
				startActivity(new Intent(getContext(), ShareActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			return true;
		}
	});

	@Override public int getLayoutId() {
		return R.layout.activity_splash;
	}

	/**
	 * Created only on the first-run import path; onDestroy closes it only when it was set.
	 */
	private CommonDatabaseHelper commonDatabaseHelper;

	@Override protected void onDestroy() {
		super.onDestroy();

		if (commonDatabaseHelper != null) {
			commonDatabaseHelper.close();
		}
	}

	@Override public void doOnClick(View view) {

	}

	@Override public void initView() {
		// One queue built on SslHttpStack is shared by the token refresh and the profile request.
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
		SharedPreferences sp = getSharedPreferences("sp_common_file", MODE_PRIVATE);
		// Defaults to false, so a fresh install takes the import branch.
		boolean isCHNMedicineInit = sp.getBoolean("sp_comm_key_chn_medicine", false);
		if (!isCHNMedicineInit) {
			commonDatabaseHelper = new CommonDatabaseHelper(getContext());
			ChineseMedicineDAO dao = new ChineseMedicineDAO(commonDatabaseHelper);

			List<ChineseMedicineModel> modelList = new ArrayList<>();
			try {
				InputStream is = getAssets().open("chinese_medicine");
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String item;
				// Each line becomes one model with only its name set; blank lines are kept as
				// entries too.
				while ((item = reader.readLine()) != null) {
					ChineseMedicineModel model = new ChineseMedicineModel();
					model.chnMedicineName = item;
					modelList.add(model);
				}

				reader.close();
				is.close();

				// Rows are inserted in a single batch after the whole file is read; if reading
				// throws, nothing is inserted.
				dao.addBatch(modelList);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The flag is set whether or not the import succeeded, so later launches skip the
			// import branch.
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("sp_comm_key_chn_medicine", true);
			editor.commit();

			// Waits 1200 ms, then routes to the login chooser.
			mHandler.sendEmptyMessageDelayed(0, 1200);
		} else {
			String refreshToken = HealthApplication.getInstance().getRefreshToken();
			// With no stored refresh token the splash waits 1500 ms and routes to the login
			// chooser.
			if(TextUtils.isEmpty(refreshToken)){
				mHandler.sendEmptyMessageDelayed(0, 1500);
			}else{
				mHttpManager.refreshToken(mQueue, refreshToken, new IResponse<String>() {
					@Override public void onSuccess(String response) {
						logger.i("refresh token response： " + response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							// Expects both tokens under "data"; a missing key throws
							// JSONException, which routes to the login chooser.
							String accessToken = jsonObject.getJSONObject("data").getString("accessToken");
							String refreshToken = jsonObject.getJSONObject("data").getString("refreshToken");

                            // The access token is kept in a static field and the new refresh token
                            // is handed to the application before the profile request starts.
                            HealthApplication.ACCESS_TOKEN = accessToken;
							HealthApplication.getInstance().setRefreshToken(refreshToken);

							getProfile();
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(0);
						}
					}

					@Override public void onError(ResponseError error) {
						logger.i("==error: " + error);
						mHandler.sendEmptyMessage(0);
					}
				});
			}
		}
	}

	private void getProfile() {
		mHttpManager.getProfile(mQueue, new IResponse<UserModel>() {
			@Override public void onSuccess(UserModel response) {

				HealthApplication.getInstance().setAPPUserNickname(response.nickName);
				HealthApplication.PROFILE = response;

				logger.i("user profile: " + response);
				// The chat username is built from the profile's zone and userName; the nickname is
				// passed along for the later nick update.
				String emUsername = EMMsgUtils.getEMName(response.zone, response.userName);
				doEMLogin(emUsername, response.nickName);
			}

			@Override public void onError(ResponseError error) {
				logger.i("getProfile error ： " + error);
				mHandler.sendEmptyMessage(0);
			}
		});
	}

	private void doEMLogin(final String username, final String nickname) {
		EMChatManager.getInstance()
				.login(username, MD5Utils.generatePassword(username), new EMCallBack() {
					@Override public void onSuccess() {

						HealthApplication.getInstance().setUserName(username);
						HealthApplication.getInstance()
								.setPassword(MD5Utils.generatePassword(username));
						// If loading groups or conversations throws, the user is logged out and
						// routed to the login chooser; the return skips opening home.
						try {
							// ** manually load all local groups and conversations
							EMGroupManager.getInstance().loadAllGroups();
							EMChatManager.getInstance().loadAllConversations();
						} catch (Exception e) {
							logger.i("login EM server fail: " + e.getMessage());
							// Logout and routing are posted to the UI thread from inside the chat
							// callback.
							runOnUiThread(new Runnable() {
								@Override public void run() {
									HealthApplication.getInstance().logout(null);
									mHandler.sendEmptyMessage(0);
								}
							});

							return;
						}
						boolean updatenick = EMChatManager.getInstance()
								.updateCurrentUserNick(nickname);
						// A failed nick update is only logged and does not stop navigation to
						// home.
						if (!updatenick) {
							Log.e("LoginActivity", "update current user nick fail");
						}

						// Home is started directly here instead of through handler message 1.
						startActivity(new Intent(getContext(), HomeActivity.class));
						setResult(RESULT_OK);
						finish();
					}

					@Override public void onProgress(int progress, String status) {

					}

					// A chat login error routes to the login chooser on the UI thread.
					@Override public void onError(final int code, final String message) {
						logger.i("login EM server fail: code:  " + code + ", message: " + message);
						runOnUiThread(new Runnable() {
							@Override public void run() {
								mHandler.sendEmptyMessage(0);
							}
						});
					}
				});
	}
}
