/*
 * Runs the second step of creating a schema: it collects a list of drug items plus method, note
 * and introduction texts, then creates the schema on the server with the cover, name and label ids
 * passed in from SchemaCreator0Activity. Drug items are added and edited in AddDrugItemActivity
 * and come back through onActivityResult; mDrugList always keeps at least one entry, an empty
 * placeholder when nothing was added. Saving first uploads the cover file with the Qiniu
 * UploadManager when no server image name was passed, then posts the form. On success the result
 * is stored locally, SchemaDetailActivity opens, and RESULT_OK closes the first step too.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.db.SchemaDAO;
import com.norlador.microhealth.entity.AddDrugModel;
import com.norlador.microhealth.entity.SchemaModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.widget.DrugItemView;
import com.norlador.microhealth.ui.widget.ListViewForScrollView;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.FileUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.utils.UpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SchemaCreator1Activity extends BaseActivity {
    /**
     * Request codes telling onActivityResult whether a drug was added or an existing row was
     * edited.
     */
    private static final int REQUEST_ADD_ITEM = 100;
    private static final int REQUEST_UPDATE_ITEM = 101;

    @ViewInject(R.id.take_method)
    private EditText mTakeMethodET;

    @ViewInject(R.id.take_note)
    private EditText mTakeNoteET;

    @ViewInject(R.id.introduction)
    private EditText mTakeIntroductionET;

    @ViewInject(R.id.drug_list)
    private ListViewForScrollView mDrugListView;

    private DrugAdapter mDrugAdapter;

    /**
     * Backs DrugAdapter; it starts with one empty AddDrugModel and is refilled with one whenever
     * it empties.
     */
    private List<AddDrugModel> mDrugList = new ArrayList<>();
    private RequestQueue mQueue;
    private HttpManager mHttpManager = new HttpManager();
    /**
     * Non-cancelable progress dialog shown through the upload and create sequence; it is dismissed
     * on upload failure and on both create outcomes.
     */
    private ProgressDialog mTipDialog;

    @Override
    public void doOnClick(View v) {
        switch (v.getId()) {
            case R.id.add_drug_btn:
                Intent intent = new Intent(getContext(), AddDrugItemActivity.class);
                startActivityForResult(intent, REQUEST_ADD_ITEM);
                break;
        }
    }

    @Override
    public void initView() {
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        mTipDialog = new ProgressDialog(getContext());
        mTipDialog.setMessage(getString(R.string.creating_schema));
        mTipDialog.setCancelable(false);

        // The empty placeholder row gives the user something to tap; save rejects it because its
        // name is empty.
        mDrugList.add(new AddDrugModel());
        mDrugAdapter = new DrugAdapter();
        mDrugListView.setAdapter(mDrugAdapter);
        mDrugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), AddDrugItemActivity.class);
                // The tapped model and its position are sent along; the result must carry the same
                // position back, so that REQUEST_UPDATE_ITEM replaces or removes the right row.
                intent.putExtra("drug", mDrugList.get(position));
                intent.putExtra("position", position);
                startActivityForResult(intent, REQUEST_UPDATE_ITEM);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.save:
                save();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void save() {
        // Only the first item's name is checked, which is enough to reject the untouched
        // placeholder. The three text fields are then required in order, and each failure shows
        // its own toast and stops.
        if (mDrugList.isEmpty() || TextUtils.isEmpty(mDrugList.get(0).name)) {
            toastS(R.string.drug_list_tip);
            return;
        }
        String takeMethod = mTakeMethodET.getText().toString();
        String takeNote = mTakeNoteET.getText().toString();
        String takeIntroduction = mTakeIntroductionET.getText().toString();
        if (TextUtils.isEmpty(takeMethod)) {
            toastS(R.string.take_method_tip);
            return;
        }
        if (TextUtils.isEmpty(takeNote)) {
            toastS(R.string.take_note_tip);
            return;
        }
        if (TextUtils.isEmpty(takeIntroduction)) {
            toastS(R.string.take_intro_tip);
            return;
        }

        Intent intent = getIntent();
        String cover = intent.getStringExtra("cover");
        String schemaName = intent.getStringExtra("schemaName");
        String serverImageName = intent.getStringExtra("serverImageName");
        // Upload the local cover first unless it already exists on the server
        if (TextUtils.isEmpty(serverImageName)) {
            uploadImage(cover);
        } else {
            createOnServer(serverImageName);
        }
    }

    private void uploadImage(String filePath) {
        // The progress dialog is shown before the file is read, and createOnServer keeps it open
        // instead of showing it twice.
        mTipDialog.show();
        File file = new File(filePath);
        // The whole cover file is read into memory and sent as bytes under a key from
        // CommonUtils.generateSchemaName, with an upload token from UpUtil.getToken.
        byte[] coverData = FileUtils.getBytesFromFile(file);

        String token = UpUtil.getToken(this);

        UploadManager uploadManager = HttpManager.newUploadManager();
        uploadManager.put(coverData, CommonUtils.generateSchemaName(), token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        logger.i("key" + key + "==qiniu===" + info + "==" + response);

                        // Only status 200 counts as success; the key returned by the upload then
                        // becomes the cover name sent to the server. Any other status, or a null
                        // info, shows a toast and closes the progress dialog.
                        if ((info != null) && info.statusCode == 200) {
                            createOnServer(key);
                        } else {
                            toastCS("上传头像失败，请重试！");
                            mTipDialog.dismiss();
                        }

                    }
                }, new UploadOptions(null, null, false,
                new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {

                    }
                }, null));
    }

    private void createOnServer(String serverImageName) {
        // Reached either straight from save or after an upload that already showed the dialog, so
        // it shows the dialog only when it is not yet visible.
        if (!mTipDialog.isShowing()) {
            mTipDialog.show();
        }
        String schemaName = getIntent().getStringExtra("schemaName");
        ArrayList<Integer> label = getIntent().getIntegerArrayListExtra("label");
        String takeMethod = mTakeMethodET.getText().toString();
        String takeNote = mTakeNoteET.getText().toString();
        String takeIntroduction = mTakeIntroductionET.getText().toString();
        // Form fields for the create request. Repeated keys carry lists: labels [3, 7] become two
        // labels pairs, and each drug adds its own spi.name, spi.weight and spi.unit pairs in list
        // order.
        List<BasicNameValuePair> values = new ArrayList<>();
        values.add(new BasicNameValuePair("name", schemaName));
        values.add(new BasicNameValuePair("method", takeMethod));
        values.add(new BasicNameValuePair("attention", takeNote));
        values.add(new BasicNameValuePair("introduction", takeIntroduction));
        values.add(new BasicNameValuePair("cover", serverImageName));
        if (label !=null && !label.isEmpty()) {
            for (Integer id : label) {
                values.add(new BasicNameValuePair("labels", id + ""));
            }
        }
        for (AddDrugModel drug : mDrugList) {
            values.add(new BasicNameValuePair("spi.name", drug.name));
            values.add(new BasicNameValuePair("spi.weight", drug.value));
            values.add(new BasicNameValuePair("spi.unit", drug.unit));
        }
        logger.i("create schema info: " + values.toString());
        mHttpManager.createSchema(mQueue, values, new IResponse<SchemaModel>() {
            @Override
            public void onSuccess(SchemaModel response) {
                mTipDialog.dismiss();
                SchemaDAO schemaDAO = new SchemaDAO(getDBHelper());
                // The new schema is saved locally first. When add returns -1, the flow stops here
                // with the dialog already closed, so no detail screen opens and the first step
                // stays open.
                int id = schemaDAO.add(response);
                if (id != -1) {
                    Intent intent = new Intent(getContext(), SchemaDetailActivity.class);
                    intent.putExtra("schemaId", response.schemaId);
                    startActivity(intent);
                    // RESULT_OK tells SchemaCreator0Activity to finish as well, so going back from
                    // the detail screen skips both creation steps.
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onError(ResponseError error) {
                // On error the form stays filled, so the user can try saving again.
                mTipDialog.dismiss();
                toastS("创建方案出问题了");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Both request codes return the edited model under the drug extra.
            AddDrugModel drug = (AddDrugModel)data.getSerializableExtra("drug");
            switch (requestCode) {
                case REQUEST_ADD_ITEM:
                    // Replace the empty placeholder item instead of appending
                    if (!mDrugList.isEmpty()) {
                        AddDrugModel firstDrug = mDrugList.get(0);
                        // A row counts as the placeholder when both name and value are empty; the
                        // early return skips the code below because the adapter has already been
                        // notified.
                        if (TextUtils.isEmpty(firstDrug.name) && TextUtils.isEmpty(firstDrug.value)) {
                            mDrugList.set(0, drug);
                            mDrugAdapter.notifyDataSetChanged();
                            return;
                        }
                    }

                    mDrugList.add(drug);
                    break;
                case REQUEST_UPDATE_ITEM:
                    // A drug returned with an empty name and value means the row was cleared, so
                    // it is removed instead of kept blank.
                    int position = data.getIntExtra("position", -1);
                    if (TextUtils.isEmpty(drug.name) && TextUtils.isEmpty(drug.value)) {
                        mDrugList.remove(position);
                    } else {
                        mDrugList.set(position, drug);
                    }
                    break;
            }
            // Removing the last row leaves the list empty, so a fresh placeholder is put back to
            // keep at least one row.
            if (mDrugList.isEmpty()) {
                mDrugList.add(new AddDrugModel());
            }
            mDrugAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_schema_creator1;
    }

    /**
     * Renders mDrugList directly, so it must be notified after every change to the list.
     */
    private class DrugAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDrugList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDrugList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids change when rows are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new DrugItemView is built for every row; convertView is ignored.
            DrugItemView itemView = new DrugItemView(getContext());
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(lp);
            AddDrugModel drug = mDrugList.get(position);
            itemView.setDrugName(drug.name);
            // Amount and unit are joined with a space; for example, value 10 and unit g show as 10
            // g.
            itemView.setDrugUnit(drug.value + " " + drug.unit);
            return itemView;
        }
    }
}
