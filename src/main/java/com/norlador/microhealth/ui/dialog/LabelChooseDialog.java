/*
 * Dialog that lets the user pick a schema label in two panes: label groups in container1 and the
 * chosen group's labels in container2. On the first start it fetches the groups through
 * HttpManager on a Volley queue owned by the current view. It then lists their names in a
 * LabelMenuFragment that reports clicks back here. Later starts rebuild the panes from the cached
 * list without a network call. Each group click replaces container2 with a LabelMenuItemFragment
 * whose selection goes straight to the hosting SchemaCreator0Activity.
 */
package com.norlador.microhealth.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.SchemaLabel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.SchemaCreator0Activity;
import com.norlador.microhealth.ui.fragment.LabelMenuFragment;
import com.norlador.microhealth.ui.fragment.LabelMenuItemFragment;

import java.util.ArrayList;
import java.util.List;

public class LabelChooseDialog extends DialogFragment implements LabelMenuFragment.OnListItemClick {
	public HttpManager mHttpManager = new HttpManager();
	public RequestQueue mQueue;
	private ProgressBar mLoadBar;
	private LinearLayout mDataLayout;
	/**
	 * Cached groups, kept across view rebuilds. It stays empty until a non-empty response arrives,
	 * so an empty or failed response makes the next onStart request again.
	 */
	private List<SchemaLabel> mSchemaLabelList = new ArrayList<SchemaLabel>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created here, before onStart, because requestLabel needs the queue on the first start.
		mQueue = Volley.newRequestQueue(getActivity(), new SslHttpStack());
		View view = inflater.inflate(R.layout.dialog_choose_label, container, false);
		mDataLayout = (LinearLayout) view.findViewById(R.id.data_layout);
		mLoadBar = (ProgressBar) view.findViewById(R.id.load_bar);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The queue built with this view stops with it; the next view builds its own.
		mQueue.stop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setTitle("选择方案标签");
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mSchemaLabelList.isEmpty()) {
			requestLabel();
		} else {
			mDataLayout.setVisibility(View.VISIBLE);
			mLoadBar.setVisibility(View.GONE);
			String[] content = new String[mSchemaLabelList.size()];
			int i = 0;
			for (SchemaLabel schemaLabel :
					mSchemaLabelList) {
				content[i++] = schemaLabel.name;
			}
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			LabelMenuFragment labelMenuFragment = LabelMenuFragment.newInstance(content);
			labelMenuFragment.setOnListItemClick(this);
			transaction.replace(R.id.container1, labelMenuFragment);
			transaction.commit();
			// The list is non-empty on this branch, so index 0 exists, and the first group's
			// labels show by default.
			showMenuItem(0);
		}
	}

	private void requestLabel() {
		mHttpManager.getSchemaLabel(mQueue, new IResponse<List<SchemaLabel>>() {
			@Override
			public void onSuccess(List<SchemaLabel> response) {
				mDataLayout.setVisibility(View.VISIBLE);
				mLoadBar.setVisibility(View.GONE);
				// On an empty result the panes get no fragments and the list stays empty.
				if (response != null && !response.isEmpty()) {
					mSchemaLabelList.addAll(response);
					String[] content = new String[mSchemaLabelList.size()];
					int i = 0;
					for (SchemaLabel schemaLabel :
							mSchemaLabelList) {
						content[i++] = schemaLabel.name;
					}
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					LabelMenuFragment labelMenuFragment = LabelMenuFragment.newInstance(content);
					labelMenuFragment.setOnListItemClick(LabelChooseDialog.this);
					transaction.replace(R.id.container1, labelMenuFragment);
					transaction.commit();
					showMenuItem(0);
				}
			}

			@Override
			public void onError(ResponseError error) {
				// Only the spinner is hidden on failure; no new request happens until the next
				// onStart.
				mLoadBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onMenuItemClick(int position) {
		showMenuItem(position);
	}

	private void showMenuItem(int position) {
		// position comes from the group list built from mSchemaLabelList, so it indexes the same
		// order.
		SchemaLabel schemaLabel = mSchemaLabelList.get(position);
		List<SchemaLabel.SchemaLabelItem> labels = schemaLabel.labels;
		// A group with no labels leaves container2 as it was, still showing the previous group's
		// labels.
		if (labels != null && !labels.isEmpty()) {
			String[] content = new String[labels.size()];
			int[] ids = new int[labels.size()];
			int i = 0;
			for (SchemaLabel.SchemaLabelItem labelItem :
					labels) {
				content[i] = labelItem.name;
				// content and ids stay parallel: entry i of each belongs to the same label.
				ids[i++] = labelItem.id;
			}
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			LabelMenuItemFragment labelMenuItemFragment = LabelMenuItemFragment.newInstance(content, ids);
			// The cast requires the host activity to be a SchemaCreator0Activity; any other host
			// throws ClassCastException here.
			SchemaCreator0Activity schemaCreator0Activity = (SchemaCreator0Activity) getActivity();
			labelMenuItemFragment.setOnLabelSelected(schemaCreator0Activity);
			transaction.replace(R.id.container2, labelMenuItemFragment);
			transaction.commit();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}
}
