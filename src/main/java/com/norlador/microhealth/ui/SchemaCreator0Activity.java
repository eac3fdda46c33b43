/*
 * Runs the first step of creating a schema: the user picks a cover image through
 * SchemaCoverActivity, types a name and chooses up to two labels, which show as removable chips in
 * a container. Label ids and names live in two parallel lists, and fillLabelContainer redraws the
 * chips from them after every change. The next-step menu item checks network, cover, name and
 * labels in that order, then passes them to SchemaCreator1Activity; when that screen returns
 * RESULT_OK this one finishes too. A separate checkbox opens a list dialog of labels fetched from
 * the server and cached in the local database, once that dialog has been built.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.db.LabelDAO;
import com.norlador.microhealth.entity.LabelModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.dialog.LabelChooseDialog;
import com.norlador.microhealth.ui.fragment.LabelMenuItemFragment;
import com.norlador.microhealth.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class SchemaCreator0Activity extends BaseFragmentActivity implements LabelMenuItemFragment.OnLabelSelected {
    /**
     * Request codes that tell onActivityResult which started screen is answering; they only need
     * to differ from each other.
     */
    private static final int REQUEST_COVER = 256;
    private static final int REQUEST_NEXT = 272;

    @ViewInject(R.id.cover_layout)
    private FrameLayout mCoverLayout;

    @ViewInject(R.id.label_container)
    private LinearLayout mLabelContainer;

    @ViewInject(R.id.schema_name)
    private EditText mSchemaNameET;

    @ViewInject(R.id.schema_type_cb)
    private CheckBox mLabelsCB;

    /**
     * Label picker shown when the label container is tapped; it is created in initView, so taps
     * must come after that, and OnSelected dismisses it.
     */
    private LabelChooseDialog dialog;

    /**
     * Local path of the chosen cover; empty means no cover yet, which blocks the next step. It is
     * passed to SchemaCoverActivity again when the user picks anew.
     */
    private String coverURL = "";
    /**
     * Name of the cover as already stored on the server, or null when only a local file exists;
     * the next screen uploads the file in the null case.
     */
    private String serverImageName = null;

    public RequestQueue mQueue;
    public HttpManager mHttpManager = new HttpManager();
    /**
     * Labels fetched from the server; positions match mLabelNameArray, so a dialog row index maps
     * straight back to a model.
     */
    private List<LabelModel> mLabelList = new ArrayList<>();
    private LabelModel mSelectedLabel = null;
    /**
     * Ids and names of the chosen labels, kept index-aligned: entry i of one belongs to entry i of
     * the other. The id list is an ArrayList because it is passed whole through
     * putIntegerArrayListExtra.
     */
    private ArrayList<Integer> mLabelIdList = new ArrayList<>();
    private List<String> mLabelNameList = new ArrayList<>();

    @Override
    public void doOnClick(View v) {
        switch (v.getId()) {
            case R.id.select_cover:
                Intent intent = new Intent(getContext(), SchemaCoverActivity.class);
                intent.putExtra("cover", coverURL);
                startActivityForResult(intent, REQUEST_COVER);
                break;
            case R.id.label_container:
                dialog.show(getSupportFragmentManager(), "");
                break;
        }
    }

    @Override
    public void OnSelected(int id, String name) {
        // The picker closes before any check, so it also closes when the choice is rejected.
        dialog.dismiss();
        //最多支持两哥标签
        if (mLabelIdList.size() >= 2) {
            toastS("最多只能设置两个标签，可删除后再添加");
        } else if (!mLabelIdList.contains(new Integer(id))) {
            mLabelIdList.add(new Integer(id));
            mLabelNameList.add(name);
            fillLabelContainer();
        }
    }

    private void fillLabelContainer() {
        // Rebuilds from scratch instead of patching, so the views always match the two lists.
        mLabelContainer.removeAllViews();
        if (mLabelNameList.isEmpty()) {
            // With no labels, a hint text stands in for the chips, so the container still shows
            // what to tap.
            TextView tv = new TextView(getContext());
            tv.setHint(R.string.schema_type);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mLabelContainer.addView(tv);
        } else {
            int index =0;
            for (String name : mLabelNameList) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = dp2px(5);
                View layout = getLayoutInflater().inflate(R.layout.item_schema_label_selected, null);
                // The chip's view id is set to the label id, so the click handler can find which
                // label to remove without holding an index, which would shift after removals.
                layout.setId(mLabelIdList.get(index));
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        // The name is removed by the index of the id, and the id by value: new
                        // Integer forces List.remove(Object), whereas an int would call
                        // remove(int) and treat the label id as a position. For ids [4, 9] and a
                        // tap on 9, p is 1 and both lists drop entry 1.
                        int p = mLabelIdList.indexOf(new Integer(id));
                        mLabelIdList.remove(new Integer(id));
                        mLabelNameList.remove(p);
                        fillLabelContainer();
                    }
                });
                TextView tv = (TextView)layout.findViewById(R.id.tip);
                tv.setText(name);
                layout.setLayoutParams(lp);
                mLabelContainer.addView(layout);
                index ++;
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels with the screen's metrics, truncating the
     * result; at density 2.0, 5 dp gives 10 px.
     */
    private int dp2px(int dp) {
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    @Override
    public void initView() {
        // Requests go through SslHttpStack; getLabel uses this queue.
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // The width is only known after the first layout pass, so the height is set then, which
        // makes the cover area square. The listener removes itself, so it runs once, and changing
        // the height cannot trigger it again.
        mCoverLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resetCoverLayoutHeight(mCoverLayout.getWidth());
                mCoverLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        mLabelsCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox acts as a button: checking it opens the label list. It unchecks
                // itself while the list does not exist yet, and again whenever the list is
                // dismissed or cancelled.
                if (isChecked) {
                    if (mSpinnerDialog == null) {
                        mLabelsCB.setChecked(false);
                    } else {
                        mSpinnerDialog.show();
                    }
                }
            }
        });
        dialog = new LabelChooseDialog();
    }

    private void getLabel() {
        // Labels are fetched only when a network is available; offline, nothing happens here.
        final LabelDAO labelDAO = new LabelDAO(getDBHelper());
        if (NetworkUtils.checkNetworkConnectivity(getContext())) {
            mHttpManager.getNewsLabel(mQueue, new IResponse<List<LabelModel>>() {
                @Override
                public void onSuccess(List<LabelModel> response) {
                    // A null or empty response leaves the cached labels and the dialog untouched.
                    if (response != null && !response.isEmpty()) {
                        mLabelList.addAll(response);
                        // The name array is sized from the whole mLabelList after appending, so it
                        // holds every stored model in the same order.
                        mLabelNameArray = new CharSequence[mLabelList.size()];
                        // The local table is cleared before the new batch is written, so it holds
                        // only the latest server list.
                        labelDAO.deleteAllData();
                        labelDAO.addBatch(response);
                        int index = 0;
                        for (LabelModel model : mLabelList) {
                            mLabelNameArray[index ++] = model.name;
                        }
                        createDialog();
                    }
                }

                @Override
                public void onError(ResponseError error) {
                    logger.i("error: " + error);
                }
            });
        }
    }

    private AlertDialog mSpinnerDialog;
    private CharSequence[] mLabelNameArray;
    private void createDialog() {
        // Built only once; later calls keep the first dialog and its item list.
        if (mSpinnerDialog == null) {
            mSpinnerDialog = new AlertDialog.Builder(getContext())
                    .setItems(mLabelNameArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedLabel = mLabelList.get(which);
                            mLabelsCB.setText(mSelectedLabel.name);
                        }
                    }).create();
            // Both dismiss and cancel uncheck the box, so it returns to unchecked however the list
            // closes and can be checked again to reopen it.
            mSpinnerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mLabelsCB.setChecked(false);
                }
            });
            mSpinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLabelsCB.setChecked(false);
                }
            });
        }
    }
    /**
     * Assumes the cover layout's parent is a LinearLayout, because the params are cast to that
     * type.
     */
    private void resetCoverLayoutHeight(int width) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mCoverLayout.getLayoutParams();
        lp.height = width;
        mCoverLayout.setLayoutParams(lp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as backing out, keep the current state.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_COVER) {
                // The returned path replaces the previous cover. An empty or missing imageName
                // resets serverImageName to null, so a newly chosen local file is uploaded instead
                // of an older server image being reused.
                coverURL = data.getStringExtra("cover");
                logger.i("===coverurl" + coverURL);
                String imageName = data.getStringExtra("imageName");
                if (!TextUtils.isEmpty(imageName)) {
                    serverImageName = imageName;
                } else {
                    serverImageName = null;
                }
                // The drawable is decoded from the file path; setBackground exists from API 16,
                // and older versions use setBackgroundDrawable.
                BitmapDrawable drawable = new BitmapDrawable(getResources(), coverURL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mCoverLayout.setBackground(drawable);
                } else {
                    mCoverLayout.setBackgroundDrawable(drawable);
                }
            }
            // SchemaCreator1Activity returns RESULT_OK after the schema is created, so this step
            // closes as well and the user does not come back to a filled form.
            if (requestCode == REQUEST_NEXT) {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_schema1, menu);
        menu.findItem(R.id.nextStep);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; anything else gets the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.nextStep:
                checkNextStep();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: network, cover,
     * name, then at least one label.
     */
    private void checkNextStep () {
        if (!NetworkUtils.checkNetworkConnectivity(this)) {
            toastS(R.string.network_unavailable);
            return;
        }
        if (TextUtils.isEmpty(coverURL)) {
            toastS(R.string.select_cover);
            return;
        }

        if (TextUtils.isEmpty(mSchemaNameET.getText().toString())) {
            toastS(R.string.schema_name_empty);
            return;
        }

        if (mLabelIdList.isEmpty()) {
            toastS(R.string.schema_label_emtpy);
            return;
        }

        Intent intent = new Intent(this, SchemaCreator1Activity.class);
        intent.putExtra("cover", coverURL);
        intent.putExtra("schemaName", mSchemaNameET.getText().toString());
        intent.putIntegerArrayListExtra("label", mLabelIdList);
        // serverImageName is only sent when known; its absence tells the next screen to upload the
        // cover file.
        if (!TextUtils.isEmpty(serverImageName)) {
            intent.putExtra("serverImageName", serverImageName);
        }
        // Started for a result, so success in the next step can close this one in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_NEXT);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_schema_creator0;
    }
}
