package com.norlador.microhealth.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * A server cover shown big: the cached file of the "uri" extra, or the picture at "remotepath"
 * while that file is still empty. Choosing it answers RESULT_OK with the cover's "position".
 */
public class ShowBigImage2Activity extends BaseActivity {
	@ViewInject(R.id.image)
	private ImageView mImageView;

	@Override
	public int getLayoutId() {
		return R.layout.activity_show_big_image2;
	}

	@Override
	public void initView() {
		Uri uri = getIntent().getParcelableExtra("uri");
		boolean cached = uri != null && new File(uri.getPath()).length() > 0;
		ImageLoader.getInstance().displayImage(cached ? uri.toString() : getIntent().getStringExtra("remotepath"), mImageView);
	}

	@Override
	public void doOnClick(View view) {
		if (view.getId() == R.id.select_btn) {
			Intent intent = new Intent();
			intent.putExtra("position", getIntent().getIntExtra("position", -1));
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
