/*
 * Loads one collected material by the id passed in its intent and lists its prescription items
 * under the material's name. Tapping the name opens the linked schema detail screen. If that
 * screen reports the collection was cancelled, this screen hands its list position back to its
 * caller and closes, so the caller can drop the entry.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.MaterialDetailModel;
import com.norlador.microhealth.entity.PrescriptionItemModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.adapter.DrugItemAdapter;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class MaterialDetailActivity extends BaseActivity {
    @ViewInject(R.id.list)
    private ListView mDrugListView;
    @ViewInject(R.id.title)
    private TextView mTitleTV;

    public RequestQueue mQueue;

    public HttpManager mHttpManager = new HttpManager();
    private List<PrescriptionItemModel> mDataList = new ArrayList<>();
    private DrugItemAdapter drugItemAdapter;
    private LoadingDialog mDialog;
    private int schemaId;
    /**
     * Index of this material in the caller's list. initData copies it from the intent, and it is
     * echoed back unchanged. It is -1 when the caller supplied none.
     */
    private int position = -1;


    private boolean isCancelCollection = false;//标记当前方案是否进行了取消收藏操作


    @Override
    public int getLayoutId() {
        return R.layout.activity_material_detail;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rs;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                rs = true;
                break;
            default:
                rs = super.onOptionsItemSelected(item);
        }
        return rs;
    }


    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
            case R.id.title:
                // schemaId is filled only when the detail response succeeds, so a tap before then
                // sends its default of 0.
                Intent intent = new Intent(getContext(), SchemaDetailActivity.class);
                intent.putExtra("schemaId", schemaId);
                intent.putExtra("position", position);
                startActivityForResult(intent, 1000);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is handled here, whatever the request code. When the material_id extra is
        // absent, getIntExtra returns the -1 default, which takes the same branch.
        if (resultCode == RESULT_OK) {
            int materialId = data.getIntExtra("material_id", -1);
            if (materialId == -1) {//说明取消收藏了
                // The returned position lets MaterialListActivity remove the matching row without
                // reloading.
                Intent intent = new Intent();
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void initView() {
        // This screen builds its own Volley queue over SslHttpStack, and it carries the detail
        // request made in initData.
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        drugItemAdapter = new DrugItemAdapter(mDataList, getContext());
        mDrugListView.setAdapter(drugItemAdapter);
        mDialog = new LoadingDialog(getContext());
        // This dialog can be dismissed by touching outside it, while the request keeps running.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setText(R.string.please_wait);
        initData();
    }


    private void initData() {
        mDialog.show();
        // A missing id falls through as -1 and is still sent to materialDetail.
        int id = getIntent().getIntExtra("id", -1);
        position = getIntent().getIntExtra("position", -1);
        logger.i("=====" + id);
        mHttpManager.materialDetail(mQueue, id, new IResponse<MaterialDetailModel>() {
            @Override
            public void onSuccess(MaterialDetailModel model) {
                mDialog.dismiss();
                // The title and schemaId are set even when the item list is empty, so the name
                // stays tappable with nothing listed below it.
                schemaId = model.schemaId;
                mTitleTV.setText(model.name);
                if (model.items == null || model.items.isEmpty()) {
                    return;
                } else {
                    mDataList.addAll(model.items);
                    drugItemAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(ResponseError error) {
                mDialog.dismiss();
                // A null error gets a generic toast. Otherwise the error's shortDetail is shown.
                if (error == null) {
                    toastS("出错了");
                    return;
                } else {
                    toastS(error.shortDetail);
                }
            }
        });
    }

}
