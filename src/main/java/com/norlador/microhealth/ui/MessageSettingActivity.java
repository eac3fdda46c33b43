/*
 * Settings screen for sound and vibration switches, which gets a shared minimum switch width and
 * an action-bar up button that closes the screen.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.CommonUtils;

public class MessageSettingActivity extends BaseActivity {


    @ViewInject(R.id.sound_switch)
    private Switch mSoundSwitch;
    @ViewInject(R.id.vibrate_switch)
    private Switch mVibrateSwitch;

    @Override
    public void doOnClick(View view) {
    }

    @Override
    public void initView() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        // Both switches get the same minimum width in pixels, derived from 60 by
        // CommonUtils.getDipValue and cut to a whole number by the int cast.
        mSoundSwitch.setMinWidth((int) CommonUtils.getDipValue(60, getResources()));
        mVibrateSwitch.setMinWidth((int) CommonUtils.getDipValue(60, getResources()));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_message_setting;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id belongs to the up button enabled in initView. Other menu items go to the
        // base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
