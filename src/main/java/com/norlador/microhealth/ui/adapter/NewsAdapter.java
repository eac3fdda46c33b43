package com.norlador.microhealth.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.NewsItemModel;
import com.norlador.microhealth.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Article list adapter: cover, title, author, time and comment count of each article. Keeps the
 * caller's list itself, so changes to it show up after notifyDataSetChanged.
 */
public class NewsAdapter extends BaseAdapter {

    private List<NewsItemModel> mNewsList;
    private Context mContext;
    public DisplayImageOptions options;

    public NewsAdapter(List<NewsItemModel> newsList, Context context, DisplayImageOptions options) {
        mNewsList = newsList;
        mContext = context;
        this.options = options;
    }

    @Override
    public int getCount() {
        return mNewsList.size();
    }

    @Override
    public Object getItem(int position) {
        return mNewsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_news, parent, false);
            holder.mCoverImg = (ImageView) convertView.findViewById(R.id.cover);
            holder.mTitleTV = (TextView) convertView.findViewById(R.id.title);
            holder.mUsernameTV = (TextView) convertView.findViewById(R.id.username);
            holder.mTimeTV = (TextView) convertView.findViewById(R.id.time);
            holder.mCommentTV = (TextView) convertView.findViewById(R.id.comment);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NewsItemModel model = mNewsList.get(position);
        ImageLoader.getInstance().displayImage(CommonUtils.getQiniuUrl(model.cover), holder.mCoverImg, options);
        holder.mTitleTV.setText(model.title);
        holder.mUsernameTV.setText(model.userNickName);
        holder.mTimeTV.setText(CommonUtils.getCurrentFormatTimeString(model.updateTime));
        holder.mCommentTV.setText(mContext.getString(R.string.news_comment, model.commentNum));
        return convertView;
    }

    private class ViewHolder {
        ImageView mCoverImg;
        TextView mTitleTV, mUsernameTV, mTimeTV, mCommentTV;
    }
}
