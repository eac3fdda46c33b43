package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;

/**
 * 简介: edits the "introduction" extra and hands it back, as NicknameActivity does the nickname.
 */
public class IntroductionActivity extends BaseActivity {

    @Override
    public void doOnClick(View v) {
    }

    @ViewInject(R.id.introduction)
    private TextView mIntroductionTV;

    @Override
    public void initView() {
        mIntroductionTV.setText(getIntent().getStringExtra("introduction"));
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            save();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void save() {
        Intent mIntent = new Intent();
        mIntent.putExtra("introduction", mIntroductionTV.getText().toString());
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_introduction;
    }
}
