/*
 * Binds a list of SchemaModel items into swipeable list rows. Each row shows label chips, the
 * name, the collection count, the author, a cover and a rounded avatar, with a delete action
 * behind the swipe and an optional focus button. generateView inflates a row and wires its
 * gestures, and fillValues rebinds every field each time the row is shown. The focus button calls
 * collectionSchema, which adds or cancels a collection through HttpManager depending on the item's
 * collection_id, writes the result back into the shared list and calls notifyDataSetChanged so the
 * rows redraw. A single LoadingDialog, shown on click and dismissed on every outcome, serves all
 * rows.
 */
package com.norlador.microhealth.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.LabelModel;
import com.norlador.microhealth.entity.SchemaModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.HealthApplication;
import com.norlador.microhealth.ui.dialog.LoadingDialog;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class SchemaAdapter extends BaseSwipeAdapter {
    /**
     * Read only in generateView, so a change takes effect on rows as they are inflated.
     */
    private boolean isSwipeEnable = true;
    private boolean isSelectSchema = false;
    private List<SchemaModel> mSchemaList;
    public DisplayImageOptions options;
    public DisplayImageOptions mAvatarOptions;
    private Context mContext;
    private int labelBgColor;
    private OnDeleteCallback mCallback;
    /**
     * Read on each fillValues. Because the holder hides the button first, clearing this flag and
     * rebinding hides the button again.
     */
    private boolean mShowFocusBtn = false;
    /**
     * One dialog is shared by every row. A touch outside does not close it, so it stays up until
     * dismissDialog runs from the login check or a request callback.
     */
    private LoadingDialog mDialog;
    /**
     * Receives the adapter position of the row whose delete button was tapped. The adapter itself
     * does not remove the item from mSchemaList.
     */
    public static interface OnDeleteCallback {
        void onDelete(int position);
    }
    public void setFocusBtnVisible(boolean visible) {
        mShowFocusBtn = visible;
    }
    @Override
    public int getCount() {
        return mSchemaList.size();
    }

    @Override
    public Object getItem(int i) {
        return mSchemaList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an id does not stay with its item when the list changes.
        return i;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every row uses the same swipe layout id, which both generateView and fillValues look up.
        return R.id.swipe;
    }

    public void setSwipeEnable(boolean isSwipeEnable) {
        this.isSwipeEnable = isSwipeEnable;
    }

    public void setSelectSchema(boolean isSelectSchema) {
        this.isSelectSchema = isSelectSchema;
    }
    public void setOnDeleteCallback(OnDeleteCallback callback) {
        mCallback = callback;
    }
    public SchemaAdapter(Context mContext, List<SchemaModel> mSchemaList, DisplayImageOptions options,
                         DisplayImageOptions avatarOptions, RequestQueue queue, HttpManager httpManager) {
        this.mSchemaList = mSchemaList;
        this.options = options;
        this.mContext = mContext;
        this.mGson = new Gson();
        this.mAvatarOptions = avatarOptions;
        this.mQueue = queue;
        this.mHttpManager = httpManager;
        // The label background color is resolved once here and reused for every chip in every row.
        labelBgColor = mContext.getResources().getColor(R.color.gray_d5_light);
        mDialog = new LoadingDialog(mContext);
        mDialog.setText(R.string.please_wait);
        mDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public View generateView(final int position, ViewGroup viewGroup) {
        // Inflated with a null parent, so the root's layout params from XML are not resolved
        // against the list.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_schema_manager, null);
        final SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.setSwipeEnabled(isSwipeEnable);
        // A long press opens the swipe with animation as an alternative to dragging, but only when
        // swiping is enabled. Returning true consumes the press, so no ordinary click follows it.
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (swipeLayout.isSwipeEnabled()) {
                    swipeLayout.open(true);
                }
                return true;
            }
        });

        swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
            @Override
            public void onDoubleClick(SwipeLayout swipeLayout, boolean b) {

            }
        });

        return v;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        // Both the model and the position are captured for the focus click. collectionSchema later
        // uses the position to write the result back into the list.
        final SchemaModel model = mSchemaList.get(position);
        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete does nothing until a callback is registered. The row is closed before the
                // callback receives the position of the item it shows now.
                if (mCallback != null) {
                    swipeLayout.close();
                    mCallback.onDelete(position);
                }
            }
        });
        // A new holder is built on every bind, and its constructor resets the focus button to
        // INVISIBLE before the visibility check below.
        final SchemaItemPlaceHolder holder = new SchemaItemPlaceHolder(convertView);
        if (mShowFocusBtn) {
            holder.focusBtn.setVisibility(View.VISIBLE);
        }
        holder.focusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.show();
                collectionSchema(model, position);
            }
        });
        // A null or zero collection_id means the schema is not collected: the button is unselected
        // and offers add_focus. Any other value shows it selected with already_focus.
        // collectionSchema uses the same test to choose between adding and cancelling.
        if (model.collection_id == null || model.collection_id == 0)
        {
            holder.focusBtn.setSelected(false);
            holder.focusBtn.setText(R.string.add_focus);
        } else {
            holder.focusBtn.setSelected(true);
            holder.focusBtn.setText(R.string.already_focus);
        }
        // The title is cleared first because the labels are appended to it; without this, a reused
        // row would keep its earlier chips.
        holder.schemaTitle.setText("");
        if (!TextUtils.isEmpty(model.labels)) {
            // labels holds a JSON array that Gson parses into LabelModel entries. A null or empty
            // result leaves the title blank.
            List<LabelModel> result = mGson.fromJson(model.labels, new TypeToken<List<LabelModel>>(){}.getType());
            if (result != null && !result.isEmpty()) {
                for(LabelModel lm: result) {
                    // Each name is padded with two spaces on each side, and the whole padded
                    // string gets the background. For example, the name "diet" gives "  diet  "
                    // with a span from 0 to 8. The single space appended after each chip stays
                    // uncolored and separates the chips.
                    SpannableString spannableString = new SpannableString("  " + lm.name + "  ");
                    BackgroundColorSpan span = new BackgroundColorSpan(labelBgColor);
                    spannableString.setSpan(span , 0, 2 + lm.name.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                    holder.schemaTitle.append(spannableString);
                    holder.schemaTitle.append(" ");
                }
            }
        } else {
            holder.schemaTitle.setText("");
        }

        holder.schemaDetail.setText(model.name);
        // Concatenated with an empty string so that setText receives a CharSequence; an int would
        // be taken as a string resource id.
        holder.schemaCollection.setText("" + model.collectionNum);
        holder.schemaUsername.setText(model.userName);

        // This fixed query suffix is appended to the cover path before CommonUtils.getQiniuUrl
        // builds the request URL, so every cover request carries the same parameters.
        String SCHEMA_PIC_FORMAT = "?imageView2/1/w/133/h/100";
        String url = CommonUtils.getQiniuUrl(model.cover + SCHEMA_PIC_FORMAT);

        // When the image loads, the listener switches the view to FIT_XY so the cover fills the
        // image view, then sets the bitmap directly.
        ImageLoader.getInstance().displayImage(url, holder.schemaLogo, options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        ((ImageView) view).setImageBitmap(loadedImage);
                    }
                });
        final String urlAvatar = model.userAvatar;
        // Reset first, so a recycled row shows no other user's avatar; the tag names the avatar
        // this row waits for. With no avatar URL the default stays.
        holder.avatarImg.setImageResource(R.drawable.icon_default_avatar);
        holder.avatarImg.setTag(urlAvatar);
        if (!TextUtils.isEmpty(urlAvatar)) {
            String avatarUrl = CommonUtils.getQiniuUrl(urlAvatar);
            ImageSize imageSize = new ImageSize(50, 50);
            // The avatar is loaded at a 50 by 50 target size without a target view. Once loaded,
            // it is clipped by getRoundedRectBitmap and then set on the holder's avatar view, unless
            // the row has been filled for another avatar since.
            ImageLoader.getInstance().loadImage(avatarUrl, imageSize, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if (!urlAvatar.equals(holder.avatarImg.getTag())) {
                                return;
                            }
                            BitmapDrawable bmpDraw = new BitmapDrawable(mContext.getResources(), ImageUtils.getRoundedRectBitmap(loadedImage));
                            holder.avatarImg.setImageDrawable(bmpDraw);
                        }
                    });
        }
    }

    private Gson mGson;
    private HttpManager mHttpManager;
    private RequestQueue mQueue;

    /**
     * Runs after the click has shown mDialog, so every path ends by dismissing it. Without a
     * logged-in profile it only shows the login_first toast. Otherwise, a null or zero
     * collection_id sends a collection request for schemaId with type "schema", and any other id
     * cancels that collection. On success, the returned id (or null after a cancel) is stored on
     * the list item at position, and notifyDataSetChanged rebinds the button. On error, a toast
     * appears and collection_id is left unchanged.
     */
    private void collectionSchema(final SchemaModel model, final int position) {
        if (HealthApplication.PROFILE == null) {
            toast(R.string.login_first);
            dismissDialog();
            return;
        }
        boolean like = model.collection_id == null || model.collection_id == 0;
        if (like) {
            mHttpManager.collection(mQueue, model.schemaId, "schema",
                    new IResponse<Integer>() {
                        @Override
                        public void onSuccess(Integer collection_id) {
                            mSchemaList.get(position).collection_id = collection_id;
                            dismissDialog();
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(ResponseError responseError) {
                            toast(R.string.connection_failure);
                            dismissDialog();
                        }
                    });
        } else {
            mHttpManager.collectionCancel(mQueue, model.collection_id,
                    new IResponse<String>() {
                        @Override
                        public void onSuccess(String s) {
                            mSchemaList.get(position).collection_id = null;
                            dismissDialog();
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(ResponseError responseError) {
                            toast(R.string.delete_collection_fail);
                            dismissDialog();
                        }
                    });
        }
    }

    /**
     * Checks isShowing first, so calling this when the dialog is already hidden does nothing.
     */
    private void dismissDialog() {
        if (mDialog.isShowing())
            mDialog.dismiss();
    }

    private void toast(int res) {
        Toast.makeText(mContext, res, Toast.LENGTH_SHORT).show();
    }
    /**
     * Looks up one row's views from the inflated item. The focus button starts INVISIBLE, and
     * fillValues shows it only when mShowFocusBtn is set.
     */
    class SchemaItemPlaceHolder {

        ImageView schemaLogo;
        TextView schemaTitle;
        TextView schemaDetail;
        TextView schemaCollection;
        TextView schemaUsername;
        ImageView newImg;
        TextView schemaRemove;
        ImageView avatarImg;
        Button focusBtn;
        SchemaItemPlaceHolder(View view) {
            schemaLogo = (ImageView) view.findViewById(R.id.schema_logo);
            schemaTitle = (TextView) view.findViewById(R.id.schema_title);
            schemaDetail = (TextView) view.findViewById(R.id.schema_detail);
            schemaCollection = (TextView) view.findViewById(R.id.schema_collection);
            schemaUsername = (TextView) view.findViewById(R.id.schema_username);
            newImg = (ImageView) view.findViewById(R.id.new_img);
            avatarImg = (ImageView) view.findViewById(R.id.creator_avatar);
            focusBtn = (Button) view.findViewById(R.id.focus_btn);
            focusBtn.setVisibility(View.INVISIBLE);
        }
    }
}
