/*
 * Shows an about screen. initView fills the version label from CommonUtils and sets the action bar
 * to show an up arrow and a title without the home icon or logo. A click on the user-term view
 * opens WebviewActivity at the server's /term page, and the up arrow closes the screen.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.CommonUtils;

public class AboutActivity extends BaseActivity {

    @ViewInject(R.id.app_version)
    private TextView mAppVersionTV;


    @Override
    public void doOnClick(View v) {
        switch (v.getId()) {
            case R.id.user_term:
                Intent intent = new Intent(getContext(), WebviewActivity.class);
                // The page address goes under the "url" extra key, built by appending /term to
                // HttpManager.SERVER.
                intent.putExtra("url", HttpManager.SERVER + "/term");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void initView() {
        ActionBar action = getActionBar();
        action.setDisplayShowHomeEnabled(false);
        action.setDisplayHomeAsUpEnabled(true);
        action.setDisplayUseLogoEnabled(false);
        action.setDisplayShowTitleEnabled(true);

        mAppVersionTV.setText(CommonUtils.getAppVersionName(getContext()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The up arrow enabled in initView arrives as android.R.id.home and closes this screen;
        // any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

}
