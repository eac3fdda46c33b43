/*
 * Loads a local image into a PhotoView on a background thread, scaled toward the given width and
 * height. onPreExecute picks what is visible while loading from the file's rotation degree, and
 * doInBackground decodes the bitmap with a sampled fallback. onPostExecute then reveals the view,
 * caching a decoded bitmap under its path or showing a placeholder drawable when decoding gave
 * null.
 */
package com.easemob.applib.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.norlador.microhealth.R;
import com.easemob.applib.utils.ImageCache;
import com.easemob.util.ImageUtils;

import uk.co.senab.photoview.PhotoView;

public class LoadLocalBigImgTask extends AsyncTask<Void, Void, Bitmap> {
    private String path;
    private PhotoView photoView;
    private ProgressBar pb;
    private Context context;
    private int width;
    private int height;

    public LoadLocalBigImgTask(Context context, String path, PhotoView photoView, ProgressBar pb, int width, int height) {
        this.context = context;
        this.path = path;
        this.photoView = photoView;
        this.pb = pb;
        this.width = width;
        this.height = height;
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	    // A nonzero degree keeps the view hidden behind the progress bar until the bitmap arrives;
	    // zero shows the view at once.
	    int degree = ImageUtils.readPictureDegree(path);
	    
	    if(degree != 0){//degree为0的是原图，degree不为0的是非原图，即拍过的图片，有旋转了角度的图片
	    	pb.setVisibility(View.VISIBLE);
	    	photoView.setVisibility(View.INVISIBLE);
	    }else{
	    	pb.setVisibility(View.INVISIBLE);
		    photoView.setVisibility(View.VISIBLE);
	    }
	}
	
    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = ImageUtils.decodeScaleImage(path, width, height);
        // When the scaled decode returns null, a bounds-only pass reads the image size, a sample
        // size is computed from it and the target width and height, and a second real decode runs;
        // its result is returned even if null.
        if(bitmap == null) {
        	// 获取这个图片的宽和高
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = true;
    		Bitmap bm = BitmapFactory.decodeFile(path, options); // 此时返回bm为空
    		// 计算缩放比
    		options.inSampleSize = com.norlador.microhealth.utils.ImageUtils.calculateInSampleSize(options, width, height);
    		options.inJustDecodeBounds = false;
    		// 重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false哦
    		bm = BitmapFactory.decodeFile(path, options);
    		return bm;
        }else{
        	System.out.println("========111========"+bitmap +"==="+path  +","+width+",height,"+height);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        pb.setVisibility(View.INVISIBLE);
        photoView.setVisibility(View.VISIBLE);
        // Only a successful decode is cached; the placeholder is never stored under the path, so a
        // failed file is decoded again next time.
        if(bitmap != null) {
        	ImageCache.getInstance().put(path, bitmap);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.signin_local_gallry);
        }
        photoView.setImageBitmap(bitmap);
    }
}
