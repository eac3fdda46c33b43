/*
 * Lists schema search results, with each row showing the schema name, the author's nickname and a
 * focus count. setData only swaps the list reference, so the caller must call notifyDataSetChanged
 * to redraw the rows. Before any list is set, getCount reports zero.
 */
package com.norlador.microhealth.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.SearchSchemaModel;

import java.util.List;

public class SearchSchemaAdapter extends BaseAdapter {
    private Context context;
    private List<SearchSchemaModel> schemaModelList;

    public SearchSchemaAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<SearchSchemaModel> articleModelList) {
        this.schemaModelList = articleModelList;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero rows, so the adapter can be shown before
        // results arrive.
        if (schemaModelList != null && !schemaModelList.isEmpty())
            return schemaModelList.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Expects a list from setData, since rows exist only once one has been set.
        return schemaModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated against the parent without attaching, so the row keeps its XML layout
            // params. The holder is built only for new rows.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_schema_result, parent, false);
            viewHolder.mTitleTV = (TextView) convertView.findViewById(R.id.title);
            viewHolder.mDescTV = (TextView) convertView.findViewById(R.id.desc);
            viewHolder.mFocusCountTV = (TextView) convertView.findViewById(R.id.focus_num);
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        SearchSchemaModel model = schemaModelList.get(position);
        viewHolder.mTitleTV.setText(model.name);
        viewHolder.mDescTV.setText(model.user.nickName);
        // The count is set as the hint, formatted by the search_schema_focus_num string with
        // collectionNum as its argument. A hint appears only while the view has no text.
        viewHolder.mFocusCountTV.setHint(context.getString(R.string.search_schema_focus_num, model.collectionNum));
        return convertView;
    }

    private class ViewHolder {
        TextView mTitleTV, mDescTV, mFocusCountTV;
    }
}
