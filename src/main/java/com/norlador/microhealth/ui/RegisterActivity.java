/*
 * Registers a user by phone number and sends them to `RegisterStep2Activity`. The user picks a
 * country or keeps the detected one, then enters a number. `checkPhonenumExist` asks the server
 * through `HttpManager` whether the number is taken, and if it is free, `sendVerifyCode` requests
 * an SMS code through `SMSSDK`. `SMSSDK` results reach `afterEvent` and are re-posted to
 * `handler`, which starts the `mTimeHandler` countdown or moves to the next step.
 * `SmsContentObserver` fills the code field from the newest unread SMS.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.TimeRunningDialog;
import com.norlador.microhealth.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements TimeRunningDialog.CompleteCallback {
	
	/**
	 * Fallback id passed to `SMSSDK.getCountry` when no country is found by MCC. It is also the
	 * initial `currentId`.
	 */
	private static final String DEFAULT_COUNTRY_ID = "42";
	
	/**
	 * `SMSSDK` country id. It is sent to the country picker and replaced by the picker's result.
	 */
	private String currentId;
	/**
	 * Dialing code taken from `country[1]`. It is passed with every server and `SMSSDK` call.
	 */
	private String currentCode;
	private HashMap<String, String> countryRules;

	@ViewInject(R.id.country_code)
	private EditText mCountryCodeEt;
	@ViewInject(R.id.get_verify_code)
	private TextView mGetVerifyCodeTV;
	@ViewInject(R.id.verify_code)
	private EditText mCodeEt;
	@ViewInject(R.id.phonenum)
	private EditText mPhoneET;
	
	private ProgressDialog mTipDialog;
	
	private HttpManager mHttpManager = new HttpManager();
	
	/**
	 * Number the last code was requested for. `validateCode` requires the field to still equal it,
	 * and the success path forwards it to the next step.
	 */
	private String verifyingPhoneNum;
	private RequestQueue mQueue;
	private SmsContentObserver mSmsObserver;

	@Override
	public void doOnClick(View v) {
		switch(v.getId()){
		case R.id.country_code:
			Intent intent = new Intent(this, RegisterCountryActivity.class);
			intent.putExtra("currentId", currentId);
			intent.putExtra("countryRules", countryRules);
			// `onActivityResult` checks only the result code, not this request code.
			startActivityForResult(intent, 10111);
			break;
		case R.id.get_verify_code:			
			checkPhonenumExist();
			break;
		case R.id.register_btn:
			validateCode();
			break;
		default:
			break;
			
		}
	}

	/**
	 * Disables the button. It is enabled again when `SMSSDK` reports a failure, when the countdown
	 * reaches zero, or when the observer fills in a code.
	 */
	private void sendVerifyCode() {
		mGetVerifyCodeTV.setEnabled(false);
		String phoneNum = mPhoneET.getText().toString();
		logger.i("发送短信验证码： " + currentCode + ", " + phoneNum);
		SMSSDK.getVerificationCode(currentCode, phoneNum);
		verifyingPhoneNum = phoneNum;
		CommonUtils.hideOrShowSoftInput(this, false);
	}

	/**
	 * Checks that the number is non-empty and passes `checkPhoneNum`, then asks the server. A true
	 * response means the number is already registered and only shows a toast; false goes on to
	 * `sendVerifyCode`. Both callbacks dismiss the dialog.
	 */
	private void checkPhonenumExist() {
		String phoneNum = mPhoneET.getText().toString();
		if (TextUtils.isEmpty(phoneNum)) {
			toastCS("电话号码不能为空!");
		} else if (!checkPhoneNum(phoneNum)) {
			toastCS("请输入正确的手机号!");
		} else {
			// Created on first use and reused afterwards; the success branch of `handler` also
			// dismisses it if it is showing.
			if (mTipDialog == null) {
				mTipDialog = new ProgressDialog(getContext());
			}
			mTipDialog.setMessage("正在验证手机号码");
			mTipDialog.show();
			String phonenum = mPhoneET.getText().toString();
			mHttpManager.checkPhonenumExist(mQueue, phonenum, currentCode,
					new IResponse<Boolean>() {

						@Override
						public void onSuccess(Boolean response) {
							mTipDialog.dismiss();
							if (response) {
								// 该号码已经被注册
								toastCS("手机号码已经被注册了，请使用其他手机号");
							} else {
								// 不存在，发送验证码
								sendVerifyCode();
							}
						}

						@Override
						public void onError(ResponseError error) {
							mTipDialog.dismiss();
						}
					});
		}
	}
	
	/**
	 * Submits only when both fields are filled and the number still matches `verifyingPhoneNum`.
	 * For example, editing the number after requesting a code blocks the submit. The outcome
	 * arrives in `handler` as `EVENT_SUBMIT_VERIFICATION_CODE`.
	 */
	private void validateCode() {
		if (TextUtils.isEmpty(mPhoneET.getText().toString())) {
			toastS("请输入手机号");
		} else if (TextUtils.isEmpty(mCodeEt.getText().toString())) {
			toastS("请输入验证码");
		} else if (!mPhoneET.getText().toString().equals(verifyingPhoneNum)) {
			toastS("手机号与验证码必须对应一致");
		} else {
			String verifyCode = mCodeEt.getText().toString();
			SMSSDK.submitVerificationCode(currentCode, verifyingPhoneNum, verifyCode);
		}
	}

	@Override
	public void initView() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		// `checkPhonenumExist` uses this queue, so it must exist before any click.
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
		// 监听验证码短信
		mSmsObserver = new SmsContentObserver(new Handler(), mCodeEt);
		// `true` also reports changes to descendant URIs, such as the inbox, which drive
		// `onChange`.
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, mSmsObserver);
		mCountryCodeEt.setText("+86 中国");
		currentId = DEFAULT_COUNTRY_ID;
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		// Packs event, result and data into `arg1`, `arg2` and `obj`, so `handler` processes them
		// through its message queue, where it touches views.
		EventHandler eh = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		};
		SMSSDK.registerEventHandler(eh);
		
		// `country[0]` is used as the display name and `country[1]` as the dialing code.
		String[] country = getCurrentCountry();
		if (country != null) {
			currentCode = country[1];
			mCountryCodeEt.setText("+" + currentCode + " " + country[0]);
		}
	}
	
	/**
	 * On `RESULT_COMPLETE`, a submitted code opens step two, sets RESULT_OK and finishes, while a
	 * sent code starts the countdown. Any other result toasts and re-enables the button.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			logger.e("event="+event);
			if (result == SMSSDK.RESULT_COMPLETE) {
				if(event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){
					// 短信验证提交成功，并且手机号码与发送验证码的手机号码一致
					toastS("提交验证码成功");
					if (mTipDialog != null && mTipDialog.isShowing()) {
						mTipDialog.dismiss();
					}
					Intent i = new Intent(getContext(), RegisterStep2Activity.class);
					i.putExtra("phonenum", verifyingPhoneNum);
					i.putExtra("country_code", currentCode);
					startActivity(i);
					setResult(RESULT_OK);
					finish();
				}else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					// 验证码发送成功
					timeLeft = 50;
					mGetVerifyCodeTV.setText(getString(R.string.left_x_seconds, timeLeft));
					mTimeHandler.sendEmptyMessageDelayed(0, 1000);
				} 
			} else {
				((Throwable) data).printStackTrace();
				toastS("验证码错误");
				mGetVerifyCodeTV.setEnabled(true);
			}
		}
	};
	/**
	 * Shared by `handler`, which resets it to 50 on each sent code, and by `mTimeHandler`.
	 */
	private int timeLeft = 50;
	/**
	 * Reposts itself every second. Starting from 50, the label shows 50, then 49 down to 0, and
	 * the tick after 0 shows the resend text and enables the button, about 51 seconds in all.
	 */
	private Handler mTimeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (timeLeft <= 0) {
				mGetVerifyCodeTV.setText(getString(R.string.resend_verify_code));
				mGetVerifyCodeTV.setEnabled(true);
			} else {
				mGetVerifyCodeTV.setText(getString(R.string.left_x_seconds, --timeLeft));
				mTimeHandler.sendEmptyMessageDelayed(0, 1000);
			}
			return true;
		}
	});

	public class SmsContentObserver extends ContentObserver {
	    public static final String SMS_URI_INBOX = "content://sms/inbox";
	    private EditText mShowView;

	    public SmsContentObserver(Handler handler, EditText showTV) {
	        super(handler);
	        this.mShowView = showTV;
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        super.onChange(selfChange);
	        logger.i("=====333333333333333");
	        // Unread inbox messages, newest first; only the first row is used.
	        Cursor cursor = getContentResolver().query(Uri.parse(SMS_URI_INBOX), new String[] {"_id", "address", "body", "read", "date"}, " read=?", new String[] {"0"}, "date desc");

	        if (cursor != null)
	        {
	            cursor.moveToFirst();
	            if (cursor.moveToFirst()) {
					String smsbody = cursor
							.getString(cursor.getColumnIndex("body"));
					// 只保留短信中的数字作为验证码
					String regEx = "[^0-9]";
					Pattern p = Pattern.compile(regEx);
					Matcher m = p.matcher(smsbody);
					String smsContent = m.replaceAll("").trim();
					mShowView.setText(smsContent);
					// Moves the cursor to the end of the filled-in code.
					mShowView.setSelection(mShowView.getText().toString()
							.trim().length());
					logger.i("=====2222222=====");
					mGetVerifyCodeTV
							.setText(getString(R.string.get_verify_code));
					mGetVerifyCodeTV.setEnabled(true);

				}

	        }
	}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the `SMSSDK` handler and the SMS observer registered in `initView`.
		SMSSDK.unregisterAllEventHandler();
		getContentResolver().unregisterContentObserver(mSmsObserver);
	}
	
	/**
	 * Looks up the country from the operator code. An empty code or an unknown match falls back to
	 * `DEFAULT_COUNTRY_ID`.
	 */
	private String[] getCurrentCountry(){
		String mcc = getMCC();
		String[] country = null;
		if (! TextUtils.isEmpty(mcc)) {
			country = SMSSDK.getCountryByMCC(mcc);
		}
		if (country == null) {
			Log.w("SMSSDK", "no country found by MCC: " + mcc);
			country = SMSSDK.getCountry(DEFAULT_COUNTRY_ID);
		}
		return country;
	}
	
	/**
	 * Uses the network operator and falls back to the SIM operator when it is empty; the result
	 * may still be empty.
	 */
	private String getMCC(){
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getNetworkOperator();
		if (TextUtils.isEmpty(networkOperator)) {
			networkOperator = tm.getSimOperator();
		}
		return networkOperator;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.i("===============onActivityResult==" + data + "===" + resultCode + "==" + requestCode);
		// Any OK result is treated as a country pick. The code and label change only if `SMSSDK`
		// knows the returned id.
		if (resultCode == RESULT_OK) {
			currentId = data.getStringExtra("id");
			countryRules = (HashMap<String, String>) data.getSerializableExtra("rules");
			String[] country = SMSSDK.getCountry(currentId);
			logger.i("id: " + currentId + ", rules: " + countryRules + ", country: " + Arrays.toString(country));
			if (country != null) {
				currentCode = country[1];
				mCountryCodeEt.setText("+" + currentCode + " "
						+ country[0]);
			}
		}
	}
	
	private boolean checkPhoneNum(String num) {
		// Optional leading 0, then 13x, 15x except 4, 18x except 1, 4 and 5, or 145/147, then 8
		// digits. For example, "13812345678" matches and "15412345678" does not.
		String regEx = "^0?(13[0-9]|15[012356789]|18[0236789]|14[57])[0-9]{8}$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(num);
		return matcher.matches();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_register;
	}

	@Override
	public void onTimeFinish() {
		toastCL("未自动获取到验证码，请手动输入");
		logger.i("=====11111111");
		
	}
}
