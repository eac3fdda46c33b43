package com.norlador.microhealth.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norlador.microhealth.entity.PrescriptionItemModel;
import com.norlador.microhealth.ui.widget.DrugItemView;

import java.util.List;

/**
 * The drugs of a schema or of a collected prescription, a DrugItemView a row: the name, then the
 * weight and unit, e.g. "10 克". A null list shows no row.
 */
public class DrugItemAdapter extends BaseAdapter {
    private List<PrescriptionItemModel> mDrugList;
    private Context mContext;

    public DrugItemAdapter(List<PrescriptionItemModel> drugList, Context context) {
        this.mDrugList = drugList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mDrugList == null ? 0 : mDrugList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDrugList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrugItemView itemView = convertView == null ? new DrugItemView(mContext) : (DrugItemView) convertView;
        PrescriptionItemModel drug = mDrugList.get(position);
        itemView.setDrugName(drug.name);
        itemView.setDrugUnit(drug.weight + " " + drug.unit);
        return itemView;
    }
}
