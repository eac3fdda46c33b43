/*
 * Shows the image at the "uri" extra full screen in a zoomable PhotoView. It asks MediaStore for
 * the image's stored orientation; if that is not zero, the view is sized to the screen with width
 * and height swapped and then rotated by that angle.
 */
package com.norlador.microhealth.ui;

import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.common.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoView;

public class ShowPhotoViewActivity extends BaseActivity
{
	@ViewInject(R.id.photoview)private PhotoView mPhotoView;
	private String uri;
	@Override
	public int getLayoutId()
	{
		return R.layout.activity_photoview_item;
	}

	@Override
	public void doOnClick(View v)
	{
	}

	@Override
	public void initView()
	{
		uri = getIntent().getStringExtra("uri");
		ImageLoader.getInstance().displayImage(uri, mPhotoView);
		// Reads only the ORIENTATION column; getInt(0) is the rotation in degrees. The cursor is
		// closed on both branches.
		Cursor cursor = MediaStore.Images.Media.query(this.getContentResolver(),
				Uri.parse(uri), new String[] {MediaStore.Images.ImageColumns.ORIENTATION });
		if (cursor.moveToFirst())
		{
			int orientation = cursor.getInt(0);
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			cursor.close();
			if(orientation!=0){
				// rotated image: swap width and height to fill the screen
				LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) mPhotoView.getLayoutParams();
				DisplayMetrics metric = getResources().getDisplayMetrics();
			    // At 90 degrees on a 1080x1920 screen the view becomes 1920 wide and 1080 tall,
			    // and after rotating it fills the portrait screen.
			    params.width=metric.heightPixels;
			    params.height=metric.widthPixels;
			    mPhotoView.setLayoutParams(params);
				mPhotoView.setRotation(orientation);
			}
		}
		else
		{
			cursor.close();
		}
	}
}
