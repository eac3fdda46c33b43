/*
 * Shows a list of names; the fragment is built through newInstance, which stores the names in its
 * arguments. onActivityCreated reads them back into a single-choice adapter, so the tapped row
 * stays highlighted. Taps reach the listener set with setOnListItemClick, if there is one.
 */
package com.norlador.microhealth.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The label groups of LabelChooseDialog, one name a row. A tap hands the row's position to the
 * listener, which shows that group's labels.
 */
public class LabelMenuFragment extends ListFragment {

	private OnListItemClick mListItemClick;

	public void setOnListItemClick(OnListItemClick listItemClick) {
		this.mListItemClick = listItemClick;
	}

	public static LabelMenuFragment newInstance(String[] content) {
		LabelMenuFragment fragment = new LabelMenuFragment();
		Bundle args = new Bundle();
		// Kept in the arguments rather than in a field, so the names are still there when the
		// fragment is recreated.
		args.putStringArray("content", content);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
				getArguments().getStringArray("content")));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Until a listener is set, a tap only highlights the row and reports nothing.
		if (mListItemClick != null) {
			mListItemClick.onMenuItemClick(position);
		}
	}

	public interface OnListItemClick {
		public void onMenuItemClick(int position);
	}
}
