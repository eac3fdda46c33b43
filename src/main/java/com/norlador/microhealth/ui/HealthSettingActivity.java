package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.KeyValue;
import com.norlador.microhealth.entity.LabelModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Health labels: lists the article labels with the user's own checked, and saves the checked ones.
 */
public class HealthSettingActivity extends BaseActivity {

	@ViewInject(R.id.label_list)
	private ListView mLabelListView;

	private List<LabelModel> mLabels;
	private RequestQueue mQueue;
	private HttpManager mHttpManager = new HttpManager();

	@Override
	public void initView() {
		mQueue = Volley.newRequestQueue(this, new SslHttpStack());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		mLabelListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mHttpManager.getNewsLabel(mQueue, new IResponse<List<LabelModel>>() {
			@Override
			public void onSuccess(List<LabelModel> response) {
				mLabels = response;
				List<String> names = new ArrayList<>();
				for (LabelModel label : mLabels) {
					names.add(label.name);
				}
				mLabelListView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
				getUserLabels();
			}

			@Override
			public void onError(ResponseError error) {
				toastS(R.string.load_error);
			}
		});
	}

	private void getUserLabels() {
		mHttpManager.getHealthSettingLabel(mQueue, new IResponse<List<KeyValue>>() {
			@Override
			public void onSuccess(List<KeyValue> response) {
				for (KeyValue keyValue : response) {
					for (int i = 0; i < mLabels.size(); i++) {
						if (keyValue.key.equals(String.valueOf(mLabels.get(i).labelId))) {
							mLabelListView.setItemChecked(i, true);
						}
					}
				}
			}

			@Override
			public void onError(ResponseError error) {
				toastS(R.string.load_error);
			}
		});
	}

	@Override
	public void doOnClick(View view) {
		if (view.getId() != R.id.save_btn) {
			return;
		}
		List<BasicNameValuePair> params = new ArrayList<>();
		SparseBooleanArray checked = mLabelListView.getCheckedItemPositions();
		for (int i = 0; i < mLabels.size(); i++) {
			if (checked.get(i)) {
				params.add(new BasicNameValuePair("labels", String.valueOf(mLabels.get(i).labelId)));
			}
		}
		mHttpManager.updateHealthSettingLabel(mQueue, params, new IResponse<Void>() {
			@Override
			public void onSuccess(Void response) {
				toastS("保存成功");
				finish();
			}

			@Override
			public void onError(ResponseError error) {
				toastS(error == null ? "出错了，请稍后再试" : error.shortDetail);
			}
		});
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_health_setting;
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
