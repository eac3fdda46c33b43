/*
 * Shows the province names from the `location_list` XML resource as a list. Tapping a province
 * opens `CityActivity` for it, and when that screen returns OK, its result is passed back to this
 * screen's caller and this screen closes. `initView` fills `mProvinceList` through
 * `generateProvince` before it attaches `ProvinceAdapter`. The adapter and the click listener both
 * index that same list by position.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ProvinceActivity extends BaseActivity {

	/**
	 * Request code used to start `CityActivity`. It is checked in `onActivityResult`, so only that
	 * screen's OK result is forwarded.
	 */
	private static final int REQUEST_PROVINCE = 100;
	
	/**
	 * Filled once by `generateProvince`. The adapter rows and the click positions map one-to-one
	 * onto its indices.
	 */
	private List<String> mProvinceList;
	
	@ViewInject(R.id.list)
	private ListView mListView;

	
	public ProvinceActivity() {
		mProvinceList = new ArrayList<String>();
	}
	
	@Override
	public void doOnClick(View v) {
		
	}

	@Override
	public void initView() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		// Must run before `setAdapter`, because nothing calls `notifyDataSetChanged` afterwards.
		generateProvince();
		mListView.setAdapter(new ProvinceAdapter());
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getContext(), CityActivity.class);
				intent.putExtra("province", mProvinceList.get(position));
				startActivityForResult(intent, REQUEST_PROVINCE);
			}
		});
	}

	
	/**
	 * Walks the pull-parser events and adds the first attribute of each `State` start tag. On a
	 * parse or IO error the trace is printed, and the list keeps whatever was read before the
	 * error.
	 */
	private void generateProvince() {
		try {
			XmlResourceParser parser = getResources().getXml(R.xml.location_list);
			int event = parser.getEventType();
			while(event != XmlResourceParser.END_DOCUMENT) {
				String nodeName = "";
				switch (event) {
				case XmlResourceParser.START_DOCUMENT:
					break;
				case XmlResourceParser.START_TAG:
					nodeName = parser.getName();
					if ("State".equals(nodeName)) {
						// Reads the attribute by index 0, not by name, so the name must be the
						// first attribute of `State`.
						String name = parser.getAttributeValue(0);
						mProvinceList.add(name);
					}
					break;
				case XmlResourceParser.END_TAG:
					nodeName = parser.getName();
					if ("CountryRegion".equals(nodeName)) {
						// Leaves at the first closing `CountryRegion`, so `State` tags after it
						// are never read.
						return;
					}
					break;
				default:
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PROVINCE && resultCode == RESULT_OK) {
			// Hands `CityActivity`'s data unchanged to whoever started this activity.
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.list;
	}

	private class ProvinceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mProvinceList.size();
		}

		@Override
		public Object getItem(int position) {
			return mProvinceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call; `convertView` is not reused.
			View root = getLayoutInflater().inflate(R.layout.item_province, parent, false);
			TextView tv = (TextView) root.findViewById(R.id.txt);
			tv.setText(mProvinceList.get(position));
			return root;
		}
		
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
}
