/*
 * Shows two SchemaListFragment lists, one for R.id.my_schema and one for R.id.collection_schema,
 * and swaps them into R.id.container as the radio group selection changes. initView builds the
 * Volley queue and the image display options. It reads the "selectSchema", "whichOne" and
 * "isSwipeEnable" extras, installs the radio listener, creates both fragments and commits the one
 * that "whichOne" asks for. These fields are public, so code holding the activity can read them.
 * The up arrow finishes the activity.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.fragment.SchemaListFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class SchemaManagerActivity extends BaseActivity {

	@ViewInject(R.id.schema_radio_group)
	private RadioGroup mRadioGroup;
	/**
	 * Both fragments are built once in initView and reused on every tab switch, so each keeps its
	 * own arguments; they are null until then.
	 */
	private SchemaListFragment mMySchemaFragment, mCollectionFragment;
	/**
	 * These are the values of the "whichOne" extra; any value other than SHOW_COLLECTIONS falls
	 * back to the mine tab.
	 */
	public static final int SHOW_MINE = 0, SHOW_COLLECTIONS = 1;
	/**
	 * Read from the "selectSchema" extra; when true it changes the title and is passed on to both
	 * fragments.
	 */
	private boolean isSelectSchema=false;
	/**
	 * options uses the gray placeholder and avatarOptions the default avatar for loading, empty
	 * URI and failure; both cache in memory and on disk.
	 */
	public DisplayImageOptions options,avatarOptions;
	public RequestQueue mQueue;
	public HttpManager mHttpManager = new HttpManager();

	@Override
	public void doOnClick(View v) {

	}

	@Override
	public void initView() {
		// The queue sends requests through SslHttpStack instead of Volley's default stack.
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		if(getIntent()!=null){
			// A missing extra leaves the flag false, so the default action bar title stays.
			isSelectSchema=getIntent().getBooleanExtra("selectSchema", false);
		}
		if(isSelectSchema){
			setActionBarTitle(getString(R.string.select_schema));
		}
	       options = new DisplayImageOptions.Builder()
	    		.showImageOnLoading(R.drawable.icon_gray_yss)
	    		.showImageForEmptyUri(R.drawable.icon_gray_yss)
	    		.showImageOnFail(R.drawable.icon_gray_yss)
	    		.cacheInMemory(true)
	    		.cacheOnDisk(true)
	    		.considerExifParams(true)
	    		.build();
	       avatarOptions = new DisplayImageOptions.Builder()
	    		.showImageOnLoading(R.drawable.icon_default_avatar)
	    		.showImageForEmptyUri(R.drawable.icon_default_avatar)
	    		.showImageOnFail(R.drawable.icon_default_avatar)
	    		.cacheInMemory(true)
	    		.cacheOnDisk(true)
	    		.considerExifParams(true)
	    		.build();
		// The listener is installed before the fragments exist, but it only runs when the checked
		// id changes. The check() calls below come after both fragments are built, so replace
		// never receives null.
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						// Any other checked id leaves the transaction empty, but it is still
						// committed.
						if (checkedId == R.id.my_schema) {
							transaction.replace(R.id.container, mMySchemaFragment);
						} else if (checkedId == R.id.collection_schema) {
							transaction.replace(R.id.container,
									mCollectionFragment);
						}
						transaction.commit();
					}
				});
		Intent intent = getIntent();
		int whichOne=SHOW_MINE;
		boolean isSwipeEnable=true;
		if(intent!=null){
			whichOne = intent.getIntExtra("whichOne", SHOW_MINE);
			isSwipeEnable=intent.getBooleanExtra("isSwipeEnable", true);
		}
		// The two lists differ in their first three flags, (true, isSwipeEnable, false) against
		// (false, false, true), so the "isSwipeEnable" extra only reaches the mine list.
		mMySchemaFragment = SchemaListFragment.newInstance(true, isSwipeEnable, false,isSelectSchema);
		mCollectionFragment = SchemaListFragment.newInstance(false, false, true,isSelectSchema);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// A "whichOne" of 1 shows collections; 0, a missing extra or any other number shows the
		// mine list. check() may also run the listener, which commits its own replace of the same
		// fragment.
		if(whichOne==SHOW_COLLECTIONS){
			mRadioGroup.check(R.id.collection_schema);
			transaction.replace(R.id.container, mCollectionFragment);
		}else{
			mRadioGroup.check(R.id.my_schema);
			transaction.replace(R.id.container, mMySchemaFragment);
		}
		transaction.commit();
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_schema_mamager;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The up arrow closes the activity without a result; every other item goes to the
		// superclass.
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
