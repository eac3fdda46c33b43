package com.norlador.microhealth.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid of a dynamic's images: each entry is an uploaded image key, shown as an 80×80 thumbnail.
 */
public class DynamicPhotoAdapter extends BaseAdapter {
	private List<String> mPicList;
	private Context mContext;
	private String picFormat = "?imageView2/2/w/80/h/80";

	public DynamicPhotoAdapter(List<String> picList, Context context) {
		mPicList = picList;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mPicList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview_photo_normal, parent, false);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		ImageLoader.getInstance().displayImage(CommonUtils.getQiniuUrl(mPicList.get(position) + picFormat), img);
		return convertView;
	}
}
