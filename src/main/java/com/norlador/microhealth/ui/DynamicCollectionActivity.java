/*
 * Hosts CollectionDynamicFragment in R.id.container and holds resources for it: a Volley queue
 * over SslHttpStack, an HttpManager, image options, and a lazily built DynamicDAO over the base
 * class's database helper.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.db.DynamicDAO;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.fragment.CollectionDynamicFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class DynamicCollectionActivity extends BaseActivity {
	public RequestQueue mQueue;
	public HttpManager mHttpManager = new HttpManager();
	public DisplayImageOptions options;
	private DynamicDAO mDynamicDao;

	private CollectionDynamicFragment mFragment;

	@Override
	public void initView() {
		// The queue exists only once initView has run from baseInit.
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		mFragment = new CollectionDynamicFragment();
		// Uses the framework fragment manager, since the base class extends Activity rather than
		// FragmentActivity.
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.container, mFragment);
		transaction.commit();
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_dynamc_collection;
	}

	@Override
	public void doOnClick(View view) {

	}

	/**
	 * Built once on first call; that call acquires the database helper, which the base class
	 * releases in onDestroy.
	 */
	public DynamicDAO getDynamicDao() {
		if (mDynamicDao == null) {
			mDynamicDao = new DynamicDAO(getDBHelper());
		}
		return mDynamicDao;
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
