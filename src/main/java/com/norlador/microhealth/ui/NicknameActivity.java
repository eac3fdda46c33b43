/*
 * Lets the user edit a nickname received in the "nickname" extra and returns the edited text as a
 * RESULT_OK result under the same key. The back key and the action bar up button both go through
 * checkAndSave. It refuses an empty entry, puts the original text back and keeps the screen open.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;

/**
 * 昵称
 */
public class NicknameActivity extends BaseActivity {

    @Override
    public void doOnClick(View v) {
    }

    @ViewInject(R.id.nickname)
    private TextView mNicknameTV;

    /**
     * Holds the nickname received at launch, used to refill the field when it is emptied.
     */
    private String nickname = "";

    @Override
    public void initView() {
        Intent mIntent = getIntent();
        if (mIntent != null) {
            nickname = mIntent.getStringExtra("nickname");
            mNicknameTV.setText(nickname);
        }
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed (returns true), so the default finish never runs; checkAndSave
        // decides whether to close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkAndSave();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void checkAndSave() {
        // TextUtils.isEmpty rejects only empty text, so a nickname made of spaces is accepted.
        if (TextUtils.isEmpty(mNicknameTV.getText().toString())) {
            toastCL(R.string.nickname_not_null_tip);
            mNicknameTV.setText(nickname);
        } else {
            Intent mIntent = new Intent();
            mIntent.putExtra("nickname", mNicknameTV.getText().toString());
            setResult(RESULT_OK, mIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                checkAndSave();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_nickname;
    }
}
