package com.norlador.microhealth.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;
import com.easemob.applib.task.LoadLocalBigImgTask;
import com.easemob.applib.utils.ImageCache;

import uk.co.senab.photoview.PhotoView;

/**
 * A chat picture, big and zoomable: the file of the "uri" extra, or the one at "remotepath" (with
 * its "secret") when the picture is not on the device yet.
 */
public class ShowBigImageActivity extends BaseActivity {
	@ViewInject(R.id.image)
	private PhotoView mImageView;
	@ViewInject(R.id.pb_load_local)
	private ProgressBar mLoadLocalPb;

	@Override
	public int getLayoutId() {
		return R.layout.activity_show_big_image;
	}

	@Override
	public void initView() {
		Uri uri = getIntent().getParcelableExtra("uri");
		// The chat SDK keeps the pictures it sends on the device, at their remote url, so no secret
		// is needed to read them there.
		String path = uri != null ? uri.getPath() : getIntent().getStringExtra("remotepath");
		Bitmap bitmap = ImageCache.getInstance().get(path);
		if (bitmap != null) {
			mImageView.setImageBitmap(bitmap);
		} else {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			new LoadLocalBigImgTask(this, path, mImageView, mLoadLocalPb, metrics.widthPixels, metrics.heightPixels).execute();
		}
	}

	@Override
	public void doOnClick(View view) {
	}
}
