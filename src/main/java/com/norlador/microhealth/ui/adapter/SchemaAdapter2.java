/*
 * Binds SchemaModel items into plain list rows that show label chips, the name, the collection
 * count, the author, a cover, a rounded avatar, a focus button and an optional new marker. getView
 * inflates a row only when there is no view to recycle, stores its views in a holder set as the
 * row's tag, and hands both to fillItem, which rebinds every field. The focus button runs
 * collectionSchema, which adds or cancels a collection through HttpManager based on the item's
 * collection_id, writes the result back into schemas and calls notifyDataSetChanged. A single
 * LoadingDialog, shown on click and dismissed on each outcome, serves all rows.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class SchemaAdapter2 extends BaseAdapter {

	private List<SchemaModel> schemas = null;
	private LayoutInflater mInflater = null;
	public DisplayImageOptions options;
    public DisplayImageOptions mAvatarOptions;
	private ListView listView;
	private Context mContext;
	/**
	 * When true, fillItem makes newImg visible on every row it binds. It never hides the marker,
	 * so when this is false the layout's own visibility stands.
	 */
	private boolean isNew = false;
	private int labelBgColor;

	public SchemaAdapter2(Context context, List<SchemaModel> schemas,
                         ListView listView, DisplayImageOptions options, DisplayImageOptions avatarOptions,
                          RequestQueue queue, HttpManager httpManager) {
		this.schemas = schemas;
		mInflater = LayoutInflater.from(context);
		this.listView = listView;
		this.options = options;
		this.mContext = context;
		this.mGson = new Gson();
        this.mAvatarOptions = avatarOptions;
        this.mQueue = queue;
        this.mHttpManager = httpManager;
        // Resolved once and reused as the background of every label chip.
        labelBgColor = context.getResources().getColor(R.color.gray_d5_light);
        // A touch outside does not close this dialog, so it stays up until a request callback or
        // the login check dismisses it.
        mDialog = new LoadingDialog(context);
        mDialog.setText(R.string.please_wait);
        mDialog.setCanceledOnTouchOutside(false);
	}



	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public int getCount() {
		return schemas.size();
	}

	@Override
	public Object getItem(int position) {
		return schemas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id does not follow its item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SchemaModel schema = (SchemaModel) getItem(position);

		// A row is inflated and its holder attached as the tag only when there is nothing to
		// recycle. fillItem relies on that tag being present on every view it receives.
		if (convertView == null) {
			// Inflated with a null parent, so the root's XML layout params are not resolved
			// against the list.
			convertView = mInflater.inflate(R.layout.item_schema_plate, null);
			SchemaItemPlaceHolder ph = new SchemaItemPlaceHolder(convertView);
			convertView.setTag(ph);
		}

		fillItem(position, convertView, schema);

		return convertView;
	}

	private Gson mGson;
    private LoadingDialog mDialog;
    private HttpManager mHttpManager;
    private RequestQueue mQueue;

    private void fillItem(final int position, View convertView,final SchemaModel schema) {
		// The item is read again by position. It is the same object that getView passed in as
		// schema.
		final SchemaItemPlaceHolder holder = (SchemaItemPlaceHolder) convertView.getTag();
        final SchemaModel model = schemas.get(position);
        holder.focusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.show();
                collectionSchema(model, position);
            }
        });
        // A null or zero collection_id shows the unselected add_focus state; any other value shows
        // selected already_focus. collectionSchema uses the same test to choose between adding and
        // cancelling.
        if (model.collection_id == null || model.collection_id == 0)
        {
            holder.focusBtn.setSelected(false);
            holder.focusBtn.setText(R.string.add_focus);
        } else {
            holder.focusBtn.setSelected(true);
            holder.focusBtn.setText(R.string.already_focus);
        }
        // Cleared before the label chips are appended, so a recycled row does not keep its earlier
        // chips.
        holder.schemaTitle.setText("");
        if (!TextUtils.isEmpty(model.labels)) {
            List<LabelModel> result = mGson.fromJson(model.labels, new TypeToken<List<LabelModel>>(){}.getType());
            if (result != null && !result.isEmpty()) {
                for(LabelModel lm: result) {
                    // Each name is padded with two spaces on each side, and the background covers
                    // the whole padded string. For example, "diet" becomes "  diet  " with a span
                    // from 0 to 8. The appended single space stays uncolored and separates the
                    // chips.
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
        // Concatenated with an empty string so that setText gets a CharSequence instead of an int,
        // which it would treat as a resource id.
        holder.schemaCollection.setText("" + model.collectionNum);
        holder.schemaUsername.setText(model.userName);

        // A fixed query suffix is appended to the cover path before CommonUtils.getQiniuUrl builds
        // the URL.
        String SCHEMA_PIC_FORMAT = "?imageView2/1/w/133/h/100";
        String url = CommonUtils.getQiniuUrl(model.cover + SCHEMA_PIC_FORMAT);

        // When the image loads, the view is switched to FIT_XY so the cover fills it, and the
        // bitmap is set directly.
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

        String urlAvatar = model.userAvatar;
        if (!TextUtils.isEmpty(urlAvatar)) {
            // Avatars get their own size suffix before the URL is built. They are displayed
            // straight into the avatar view with mAvatarOptions, so the loader ties each request
            // to that view. Once loaded, the bitmap is replaced by the clipped version from
            // ImageUtils.getRoundedRectBitmap.
            String SCHEMA_AVATAR_FORMAT = "?imageView2/2/w/50/h/50";
            String avatarUrl = CommonUtils.getQiniuUrl(urlAvatar + SCHEMA_AVATAR_FORMAT);
            System.out.println("===3333===="+avatarUrl);
            ImageLoader.getInstance().displayImage(avatarUrl, holder.avatarImg, mAvatarOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            BitmapDrawable bmpDraw = new BitmapDrawable(mContext.getResources(), ImageUtils.getRoundedRectBitmap(loadedImage));
                            ((ImageView) view).setImageDrawable(bmpDraw);
                        }
                    });
        } else {
            // Resets to the default avatar, and drops a load still pending for this view, so a
            // recycled row neither keeps nor later gets the previous user's picture.
            ImageLoader.getInstance().cancelDisplayTask(holder.avatarImg);
            holder.avatarImg.setImageResource(R.drawable.icon_default_avatar);
        }
		if (isNew) {
			holder.newImg.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Holds one row's views, looked up once when the row is inflated and reused each time the row
	 * is recycled.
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

		}

	}

    /**
     * Runs after the click has shown mDialog, so each path dismisses it. Without a logged-in
     * profile it only shows the login_first toast. A null or zero collection_id sends a collection
     * request for schemaId with type "schema"; any other id is cancelled. On success, the new id
     * (or null after a cancel) is stored on schemas at position, and notifyDataSetChanged redraws
     * the button. On error, a toast appears and collection_id stays as it was.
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
                            schemas.get(position).collection_id = collection_id;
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
                            schemas.get(position).collection_id = null;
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
     * Dismisses only when the dialog is showing, so repeated calls do nothing.
     */
    private void dismissDialog() {
        if (mDialog.isShowing())
            mDialog.dismiss();
    }

    private void toast(int res) {
        Toast.makeText(mContext, res, Toast.LENGTH_SHORT).show();
    }
}
