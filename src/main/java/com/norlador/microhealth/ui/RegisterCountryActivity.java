package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.smssdk.SMSSDK;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * Country picker of RegisterActivity. It takes "currentId" and "countryRules", lists the countries
 * SMSSDK knows with the current one checked, and returns the picked "id" with the "rules".
 */
public class RegisterCountryActivity extends BaseActivity {

	@ViewInject(R.id.country_list)
	private ListView mCountryListView;

	private List<String> mIds = new ArrayList<>();

	@Override
	public void initView() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		List<String> names = new ArrayList<>();
		// SMSSDK's country ids are small numbers; every id it has a country for is listed.
		for (int i = 1; i < 300; i++) {
			String[] country = SMSSDK.getCountry(String.valueOf(i));
			if (country != null) {
				mIds.add(String.valueOf(i));
				names.add(country[0] + " +" + country[1]);
			}
		}
		mCountryListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
		mCountryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mCountryListView.setItemChecked(mIds.indexOf(getIntent().getStringExtra("currentId")), true);
		mCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("id", mIds.get(position));
				data.putExtra("rules", getIntent().getSerializableExtra("countryRules"));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_register_country;
	}

	@Override
	public void doOnClick(View view) {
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
