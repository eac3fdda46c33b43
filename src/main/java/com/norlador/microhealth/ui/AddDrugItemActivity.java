/*
 * Edits one drug entry, a name plus a dose, and hands it back to the caller. The caller may pass
 * an existing AddDrugModel and its list position; the fields are prefilled and the position is
 * echoed back, so an edit can be told from a new entry. Two suggestion lists sit under the fields.
 * The name list is a CursorAdapter over ChineseMedicineDAO results, queried again on every edit.
 * The dose list joins the typed text with each unit from a string array. Focus, click and text
 * handlers keep only one list visible, and save splits the dose text into value and unit before
 * returning it with RESULT_OK.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.db.ChineseMedicineDAO;
import com.norlador.microhealth.db.CommonDatabaseHelper;
import com.norlador.microhealth.entity.AddDrugModel;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.CommonUtils;

public class AddDrugItemActivity extends BaseActivity {


    @ViewInject(R.id.drug_name_et)
    private EditText mDrugNameET;
    @ViewInject(R.id.drug_unit_et)
    private EditText mDrugDoseET;
    @ViewInject(R.id.tip_unit_listview)
    private ListView mDoseTipListView;
    @ViewInject(R.id.tip_drug_listview)
    private ListView mDrugTipListView;

    /**
     * Created in initDrugAdapter and closed in onDestroy; it stays null until then, which
     * onDestroy checks.
     */
    private CommonDatabaseHelper commonDatabaseHelper;
    private ChineseMedicineDAO dao;

    private DoseAdapter mDoseAdapter;
    private DrugAdapter mDrugAdapter;

    /**
     * List index of the entry being edited, taken from the "position" extra; -1 means a new entry,
     * and the index is then left out of the result intent.
     */
    private int position = -1;

    /**
     * Drug passed in by the caller; it is only read to prefill the fields, and save builds a fresh
     * AddDrugModel.
     */
    private AddDrugModel mDrug;


    @Override
    public void doOnClick(View v) {
        // Mirrors the focus-gain logic set up in initView: hide the other field's list, and show
        // this field's list only when this field has text.
        switch (v.getId()) {
            case R.id.drug_name_et:   // 药品名称

                mDoseTipListView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(mDrugNameET.getText().toString())) {
                    mDrugTipListView.setVisibility(View.VISIBLE);
                } else {
                    mDrugTipListView.setVisibility(View.GONE);
                }

                break;

            case R.id.drug_unit_et:     // 剂量

                mDrugTipListView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(mDrugDoseET.getText().toString())) {
                    mDoseTipListView.setVisibility(View.VISIBLE);
                } else {
                    mDoseTipListView.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void initView() {
        ActionBar action = getActionBar();
        action.setDisplayShowHomeEnabled(false);
        action.setDisplayHomeAsUpEnabled(true);
        action.setDisplayShowTitleEnabled(true);

        /**
         * The Adapter for tip listview
         */
        mDoseAdapter = new DoseAdapter();
        mDoseTipListView.setAdapter(mDoseAdapter);

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are optional: without "drug" the fields stay empty, and a missing
            // "position" yields -1.
            mDrug = (AddDrugModel) intent.getSerializableExtra("drug");
            position = intent.getIntExtra("position", -1);

            if (mDrug != null) {
                if (!TextUtils.isEmpty(mDrug.name)) {
                    mDrugNameET.setText(mDrug.name);
                }
                // Rebuilds the dose in the "value unit" form that save splits apart, e.g. value 5
                // and unit g give "5 g", while an empty value with unit g gives " g".
                String valueUnit = "";

                if (!TextUtils.isEmpty(mDrug.value)) {
                    valueUnit = mDrug.value;
                }

                if (!TextUtils.isEmpty(mDrug.unit)) {
                    valueUnit = valueUnit + " " + mDrug.unit;
                }
                // These setText calls run before the text watchers below are attached, so
                // prefilling does not trigger them; the name list's first visibility is set later
                // in initDrugAdapter.
                mDrugDoseET.setText(valueUnit);
            }
        }

        // Gaining focus hides the dose list and shows name suggestions only if the name has text;
        // losing focus hides the name list.
        mDrugNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // 获得焦点
                    mDoseTipListView.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(mDrugNameET.getText().toString())) {
                        mDrugTipListView.setVisibility(View.VISIBLE);
                    } else {
                        mDrugTipListView.setVisibility(View.GONE);
                    }

                } else { // 失去焦点
                    mDrugTipListView.setVisibility(View.GONE);
                }
            }
        });

        // Same rule as the name field, with the two lists swapped.
        mDrugDoseET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // 获得焦点
                    mDrugTipListView.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(mDrugDoseET.getText().toString())) {
                        mDoseTipListView.setVisibility(View.VISIBLE);
                    } else {
                        mDoseTipListView.setVisibility(View.GONE);
                    }

                } else { // 失去焦点
                    mDoseTipListView.setVisibility(View.GONE);
                }
            }
        });

        mDrugDoseET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every dose row is built from the current text, so the adapter is refreshed on
                // each change even though its unit array is fixed; empty text hides the list.
                if (!TextUtils.isEmpty(mDrugDoseET.getText().toString())) {
                    mDoseAdapter.notifyDataSetChanged();
                    mDoseTipListView.setVisibility(View.VISIBLE);
                } else {
                    mDoseTipListView.setVisibility(View.GONE);
                }
            }
        });

        mDoseTipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // getItem returns the typed text plus the chosen unit, e.g. "5" and unit mg give
                // "5 mg". Setting the text fires the watcher above, which shows the list again, so
                // the hide must come after it.
                mDrugDoseET.setText((String) mDoseAdapter.getItem(position));
                mDoseTipListView.setVisibility(View.GONE);
            }
        });

        mDrugTipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row position maps straight to the cursor row. bindView puts the name only in
                // the row's hint, so it is read back from the cursor's chnMedicineName column.
                Cursor cursor = mDrugAdapter.getCursor();
                cursor.moveToPosition(position);
                String result = cursor.getString(cursor
                        .getColumnIndex("chnMedicineName"));

                // This fires the name watcher, which queries again and shows the list, so the next
                // line hides it afterwards.
                mDrugNameET.setText(result);
                mDrugTipListView.setVisibility(View.GONE);
            }
        });

        mDrugNameET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mDrugNameET.getText().toString().length() > 0) {
                    // A new DAO query runs on every edit; changeCursor swaps it in and closes the
                    // previous cursor. This listener uses dao and mDrugAdapter, which
                    // initDrugAdapter creates at the end of initView.
                    Cursor cursor = dao.getAndroidCursor(mDrugNameET.getText()
                            .toString());
                    mDrugAdapter.changeCursor(cursor);
                    mDrugAdapter.notifyDataSetChanged();
                    mDrugTipListView.setVisibility(View.VISIBLE);

                } else {
                    mDrugTipListView.setVisibility(View.GONE);
                }
            }
        });

        // Runs after the prefill, so the first query and the list's first visibility both use the
        // prefilled name.
        initDrugAdapter();

    }

    private void initDrugAdapter() {
        commonDatabaseHelper = new CommonDatabaseHelper(getContext());
        dao = new ChineseMedicineDAO(commonDatabaseHelper);

        Cursor cursor = dao.getAndroidCursor(mDrugNameET.getText().toString());
        mDrugAdapter = new DrugAdapter(getContext(), cursor);
        mDrugTipListView.setAdapter(mDrugAdapter);
        // Matches the watcher's rule: the name list shows only for non-empty text.
        if (mDrugNameET.getText().toString().length() > 0) {
            mDrugTipListView.setVisibility(View.VISIBLE);
        } else {
            mDrugTipListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save reads both fields as typed; the dose field holds value and unit in one string.
        if (item.getItemId() == R.id.save) {
            String name = mDrugNameET.getText().toString();
            String dose = mDrugDoseET.getText().toString();
            Intent intent = new Intent();

            if (position != -1) {
                intent.putExtra("position", position);
            }

            // Rejects the entry only when exactly one field is filled. Both filled, or both empty,
            // pass; the second case returns a drug with empty name and value and the unit left
            // unset.
            if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(dose) || (!TextUtils.isEmpty(name) && TextUtils.isEmpty(dose))) {
                toastL("请将药品和剂量填写完整");
            } else {
                AddDrugModel drug = new AddDrugModel();
                drug.name = name;
                drug.value = dose;
                if (!TextUtils.isEmpty(dose)) {
                    // Splits on single spaces: "5 mg" gives value 5 and unit mg, and "5" gives
                    // value 5 and an empty unit. Any other count of parts keeps only the first as
                    // the value; a prefilled " g" splits to an empty value and unit g.
                    String[] array = drug.value.split(" ");
                    if (array.length == 2) {
                        drug.value = array[0];
                        drug.unit = array[1];
                    } else {
                        drug.value = array[0];
                        drug.unit = "";
                    }
                }

                intent.putExtra("drug", drug);
                // The caller gets the drug and, when editing, its position, under the same extra
                // keys this screen read them from.
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult leaves the default RESULT_CANCELED, so the caller
            // receives no drug.
            finish();
        }

        // Returns true for every item, so no item reaches the superclass handler.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commonDatabaseHelper != null)
            commonDatabaseHelper.close();
    }

    /**
     * Offers one row per entry of R.array.unit, each the current dose text followed by that unit;
     * the text is read live, so rows change as the user types.
     */
    private class DoseAdapter extends BaseAdapter {

        public String[] unitArray = getResources()
                .getStringArray(R.array.unit);

        public DoseAdapter() {

        }

        @Override
        public int getCount() {
            return unitArray.length;
        }

        @Override
        public Object getItem(int position) {
            return mDrugDoseET.getText().toString() + " " + unitArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for every row, with convertView ignored, using 10dp padding
            // and 16sp text.
            TextView textView = new TextView(getContext());
            int padding = (int) CommonUtils.getDipValue(10, getResources());
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setText(mDrugDoseET.getText().toString() + " " + unitArray[position]);
            return textView;
        }
    }

    /**
     * List of matching medicine names backed by the DAO cursor; the third constructor argument
     * turns on autoRequery.
     */
    private class DrugAdapter extends CursorAdapter {

        private Context context;
        private Cursor cur;

        public DrugAdapter(Context context, Cursor c) {
            super(context, c, true);
            this.context = context;
            this.cur = c;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            TextView textView = new TextView(getContext());
            int padding = (int) CommonUtils.getDipValue(10, getResources());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setPadding(padding, padding, padding, padding);
            return textView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = (TextView) view;
            // The name is set as the row's hint, not its text.
            tv.setHint(cursor.getString(cursor
                    .getColumnIndex("chnMedicineName")));
        }

    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_add_drug;
    }

}
