/*
 * Lists article search results, with each row showing the article name and the author's nickname.
 * setData only replaces the list reference, so the caller has to call notifyDataSetChanged before
 * the list redraws. Until a list is set, getCount reports zero rows.
 */
package com.norlador.microhealth.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.SearchArticleModel;

import java.util.List;

public class SearchArticleAdapter extends BaseAdapter {
    private Context context;
    private List<SearchArticleModel> articleModelList;

    public SearchArticleAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<SearchArticleModel> articleModelList) {
        this.articleModelList = articleModelList;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both yield zero, so the view can be attached before
        // setData is called.
        if (articleModelList != null && !articleModelList.isEmpty())
            return articleModelList.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Expects setData to have supplied a list, since getCount reports rows only in that case.
        return articleModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Views are looked up once per inflated row and kept in the tag, and recycled rows reuse
        // them.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated against the parent without attaching, so the row keeps its XML layout
            // params.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_article_result, parent, false);
            viewHolder.mTitleTV = (TextView) convertView.findViewById(R.id.title);
            viewHolder.mDescTV = (TextView) convertView.findViewById(R.id.desc);
            viewHolder.mFocusCountTV = (TextView) convertView.findViewById(R.id.focus_num);
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        SearchArticleModel model = articleModelList.get(position);
        viewHolder.mTitleTV.setText(model.name);
        viewHolder.mDescTV.setText(model.user.nickName);
        return convertView;
    }

    private class ViewHolder {
        TextView mTitleTV, mDescTV, mFocusCountTV;
    }
}
