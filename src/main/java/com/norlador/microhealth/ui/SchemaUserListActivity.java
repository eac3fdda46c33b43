/*
 * Shows a single SchemaListUserFragment in R.id.container for the user id passed in the "userId"
 * extra; the up arrow finishes the activity.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.fragment.SchemaListUserFragment;

public class SchemaUserListActivity extends BaseActivity {

	private SchemaListUserFragment mSchemaFragment;

	@Override
	public void doOnClick(View v) {

	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_schema_list;
	}

	@Override
	public void initView() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		// A missing extra gives -1, which is passed on to the fragment unchanged.
		int userId = getIntent().getIntExtra("userId", -1);
		// The flags (false, false, true, false) are fixed here; only userId comes from the intent.
		mSchemaFragment = SchemaListUserFragment.newInstance(false, false, true,
				false, userId);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.container, mSchemaFragment);
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The up arrow closes the activity; every other item goes to the superclass.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
