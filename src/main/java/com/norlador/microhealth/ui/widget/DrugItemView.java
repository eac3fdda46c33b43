/*
 * Wraps one inflated row layout that holds two text views, one for a drug name and one for a unit.
 * The row is built once by whichever constructor runs, and after that the getters and setters read
 * and write those two views directly, without keeping any copy of their text.
 */
package com.norlador.microhealth.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlador.microhealth.R;

public class DrugItemView extends FrameLayout{
    private TextView mDrugNameET;
    private TextView mDrugUnitET;

    public DrugItemView(Context context) {
        super(context);
        initView();
    }

    public DrugItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DrugItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflating against this frame with attachToRoot false gives the row layout params that suit a
     * FrameLayout, and addView then attaches it. The two fields are set here, before any getter or
     * setter can run. Calling this again would add a second row and point both fields at the new
     * one.
     */
    public void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_schema_drug_add,this,false);
        mDrugNameET= (TextView) view.findViewById(R.id.drug_name_et);
        mDrugUnitET= (TextView) view.findViewById(R.id.drug_unit_et);
        addView(view);
    }

    public String getDrugName(){
        // toString turns any styled text in the view into a plain string.
        return mDrugNameET.getText().toString();
    }

    public String getDrugUnit(){
        return mDrugUnitET.getText().toString();
    }
    public void setDrugName(String name){
        mDrugNameET.setText(name);
    }
    public void setDrugUnit(String dose){
        mDrugUnitET.setText(dose);
    }
}
