/*
 * Second step of a password reset: takes the phone number and country code passed in the Intent,
 * collects a verification code and a new password typed twice, and sends them to
 * HttpManager.resetpwd. Submitting hides the keyboard, and resetPwd runs only if checkParams
 * passes. The first failing rule is shown in mErrorTV, and any edit to the three fields hides that
 * message again. A successful reset shows a toast and closes the screen.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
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
import com.norlador.microhealth.utils.CommonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPwd2Activity extends BaseActivity implements TextWatcher{

    @ViewInject(R.id.verify_code)
    private EditText mVerifyCodeET;

    @ViewInject(R.id.pwd)
    private EditText mPwdET;

    @ViewInject(R.id.confirm_pwd)
    private EditText mConfirmPwdET;

    @ViewInject(R.id.error_tip)
    private TextView mErrorTV;

    @ViewInject(R.id.tip_info)
    private TextView mTipInfoTV;


    private HttpManager mHttpManager;
    private RequestQueue mQueue;
    private ProgressDialog mDialog;
    /**
     * Read from the launching Intent in initView and passed unchanged to the reset request.
     */
    private String mPhoneNum;
    private String mCountryCode;
    public ForgetPwd2Activity() {
        mHttpManager = new HttpManager();
    }

    @Override
    public void doOnClick(View v) {
        switch(v.getId()){
            case R.id.submit_btn:
                // The keyboard is hidden whether or not validation passes.
                CommonUtils.hideOrShowSoftInput(this,false);
                if(checkParams()){
                    resetPwd();
                }
                break;
        }
    }

    @Override
    public void initView() {
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        mDialog=new ProgressDialog(getContext());
        mDialog.setMessage(getString(R.string.loading));
        mDialog.setCancelable(false);

        // One watcher on all three fields: any edit clears the error line.
        mVerifyCodeET.addTextChangedListener(this);
        mPwdET.addTextChangedListener(this);
        mConfirmPwdET.addTextChangedListener(this);

        mPhoneNum=getIntent().getStringExtra("phonenum");
        mCountryCode=getIntent().getStringExtra("country_code");
        // The tip string takes the phone number as its format argument.
        mTipInfoTV.setText(getString(R.string.reset_pwd_tip, mPhoneNum));

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_forget_pwd2;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        mErrorTV.setVisibility(View.GONE);
    }


    /**
     * Checks run in order and stop at the first failure: empty code, either password empty,
     * passwords differ, then the letter-and-digit rule. Returns true only when all of them pass.
     */
    private boolean checkParams(){
        boolean valid=false;
        if(TextUtils.isEmpty(mVerifyCodeET.getText().toString())){
            mErrorTV.setVisibility(View.VISIBLE);
            mErrorTV.setText("请输入验证码");
        }else if(TextUtils.isEmpty(mPwdET.getText().toString())||TextUtils.isEmpty(mConfirmPwdET.getText().toString())){
            mErrorTV.setVisibility(View.VISIBLE);
            mErrorTV.setText("请输入密码");
        }else if(!mPwdET.getText().toString().equals(mConfirmPwdET.getText().toString())){
            mErrorTV.setVisibility(View.VISIBLE);
            mErrorTV.setText("确保两次输入的密码一致");
        }else{
            // find() needs a digit and a letter anywhere, in either order: "abc123" and "1a" pass,
            // while "123456" and "abcdef" fail. Length is not checked here.
            Pattern p = Pattern.compile("(\\d+.*[A-Za-z]+)|([A-Za-z]+.*\\d+)");
            Matcher m = p.matcher(mPwdET.getText().toString());
            if (!m.find()) {
                mErrorTV.setText(R.string.pwd_num_letter);
                mErrorTV.setVisibility(View.VISIBLE);
            }else{
                valid=true;
            }
        }
        return valid;
    }


    private void resetPwd(){
        // The non-cancelable dialog blocks the screen until either callback dismisses it.
        mDialog.show();
        mHttpManager.resetpwd(mQueue, mPhoneNum, mCountryCode, mVerifyCodeET.getText().toString(),
                mPwdET.getText().toString(), new IResponse<String>() {
                    @Override
                    public void onSuccess(String response) {
                        mDialog.dismiss();
                        toastCS("密码重置成功，请登录");
                        finish();
                    }

                    @Override
                    public void onError(ResponseError mError) {
                        mDialog.dismiss();
                        // Shows the server's short detail when an error object exists, or a
                        // generic server message otherwise; the screen stays open so the user can
                        // retry.
                        if(mError!=null){
                            toastCS(mError.shortDetail);
                        }else{
                            toastCS("服务器异常");
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The up arrow closes the screen.
        if(item.getItemId()==android.R.id.home){
            finish();
        }else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
