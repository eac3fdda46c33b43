/*
 * Lists the cities of the province named in the "province" extra and hands the picked one back to
 * the caller. initView reads the extra, generateCity fills mCityList from the bundled location
 * XML, and ProvinceAdapter shows that list. A tap returns RESULT_OK with a "location" extra of
 * province and city joined by a comma, then finishes.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CityActivity extends BaseActivity {
	/**
	 * Filled by the base class's field injection before initView runs.
	 */
	@ViewInject(R.id.list)
	private ListView mListView;

	private String province;
	private List<String> mCityList = new ArrayList<String>();

	@Override
	public void initView() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);

		province = getIntent().getStringExtra("province");
		generateCity();
		mListView.setAdapter(new ProvinceAdapter());
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The province is read from the intent again; for province "P" and city "C" the
				// result is "P,C".
				intent.putExtra("location", getIntent().getStringExtra(
						"province") + "," + mCityList.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * The XML is scanned as a stream: isStart turns on at the State tag whose first attribute
	 * equals province, then every City tag is collected until that State closes, where the method
	 * returns.
	 */
	private void generateCity() {
		try {
			XmlResourceParser parser = getResources().getXml(
					R.xml.location_list);
			int eventType = parser.getEventType();
			boolean isStart = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String startTagName = parser.getName();
					// Only attribute index 0 is compared, so the province name must be the first
					// attribute of State, and City names likewise.
					if ("State".equals(startTagName)
							&& province.equals(parser.getAttributeValue(0))) {
						isStart = true;
					}
					if (isStart && "City".equals(startTagName)) {
						String areaName = parser.getAttributeValue(0);
						mCityList.add(areaName);
					}
					break;
				case XmlPullParser.END_TAG:
					String endTagName = parser.getName();
					// Other end tags fall through to the START_DOCUMENT case, whose break just
					// moves the parser on.
					if (isStart && "State".equals(endTagName)) {
						return;
					}
				case XmlPullParser.START_DOCUMENT:
					// Nothing to do
					break;
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			// On a parse or read error the list keeps any cities gathered so far.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.list;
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

	/**
	 * Reads mCityList directly; getView inflates a fresh row each call without reusing
	 * convertView.
	 */
	private class ProvinceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCityList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.item_city, parent,
					false);
			TextView tv = (TextView) view.findViewById(R.id.txt);
			tv.setText(mCityList.get(position));
			return view;
		}
	}
}
