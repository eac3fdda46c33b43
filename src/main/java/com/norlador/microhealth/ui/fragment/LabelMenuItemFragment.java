/*
 * Shows a single-choice list of labels built from two parallel arrays, content and ids, passed in
 * through the fragment arguments. The host can set a list of selected ids and call notifyAdapter
 * so matching rows show a tick. Clicking a row reports that row's id and text to the
 * OnLabelSelected listener, if one is set.
 */
package com.norlador.microhealth.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlador.microhealth.R;

import java.util.ArrayList;
import java.util.List;

public class LabelMenuItemFragment extends ListFragment {
	
	/**
	 * Stores the caller's list reference. A null or empty list hides every tick.
	 */
	public void setSelectedKeyList(List<Integer> selectedKeyList) {
		this.mSelectedKeyList = selectedKeyList;
	}

	private List<Integer> mSelectedKeyList = new ArrayList<Integer>();
	
	/**
	 * content[i] and ids[i] describe the same row, so ids needs at least as many entries as
	 * content.
	 */
	String[] content;
	int[] ids;
	MenuAdapter adapter;
	private OnLabelSelected mSelected;
	
	public void setOnLabelSelected(OnLabelSelected selected){
		this.mSelected = selected;
	}
	
	/**
	 * Putting the arrays in the arguments lets them survive when the fragment is recreated.
	 */
	public static LabelMenuItemFragment newInstance(String[] content, int[] ids) {
		LabelMenuItemFragment fragment = new LabelMenuItemFragment();
		Bundle args = new Bundle();
		args.putStringArray("content", content);
		args.putIntArray("ids", ids);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The arrays and adapter exist only from onActivityCreated on, which is why notifyAdapter
		// checks for null.
		content = getArguments().getStringArray("content");
		ids = getArguments().getIntArray("ids");
		adapter = new MenuAdapter();
		setListAdapter(adapter);
	}
	
	public void notifyAdapter(){
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	private class MenuAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return content.length;
		}

		@Override
		public Object getItem(int position) {
			return content[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call instead of reusing convertView.
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_label_menu2, parent, false);
			TextView tv = (TextView) convertView.findViewById(R.id.text1);
			tv.setText(content[position]);
			ImageView tip = (ImageView) convertView.findViewById(R.id.select_tip);
			// GONE leaves no gap when nothing is selected. INVISIBLE below keeps the icon's space,
			// so rows stay aligned while any tick is showing.
			if(mSelectedKeyList == null || mSelectedKeyList.isEmpty()){
				tip.setVisibility(View.GONE);
				return convertView;
			}
			if(mSelectedKeyList.contains(new Integer(ids[position]))){
				tip.setVisibility(View.VISIBLE);
			}
			else{
				tip.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(mSelected != null){
			mSelected.OnSelected(ids[position], content[position]);
		}
	}
	
	public interface OnLabelSelected{
		public void OnSelected(int classificationId, String keyWord);
	}

}
