/*
 * Shows a grid of cover images and returns the one the user settles on to the caller. Cell 0 is a
 * custom slot that offers to take a photo or pick one from the album; either image is then cropped
 * to a square, and the cropped file path becomes the result. The other cells are cover names
 * fetched from the server through HttpManager and downloaded with Volley. Each download is cached
 * as a PNG named from MD5Utils.generatePassword and decoded downsampled. Tapping a cover opens
 * ShowBigImage2Activity, and its OK result makes this activity return that cover's cache path and
 * name. mCoverList is shared by the click handler, the adapter and onActivityResult, so adapter
 * positions are list indices.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.FileUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.norlador.microhealth.utils.MD5Utils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description:  封皮设置界面
 */
public class SchemaCoverActivity extends BaseActivity {

    /**
     * Request code for the big-image viewer, kept apart from REQUEST_ALBUM (0x101) and
     * REQUEST_CAPTURE_IMAGE (0x102) so onActivityResult can tell the three results apart.
     */
    private static final int REQUEST_BIG = 0x100;

    @ViewInject(R.id.cover_sc)
    private GridView mCoverGridView;

    private CoverAdapter mAdapter;


    /**
     * Index 0 holds the empty placeholder for the custom cell, and later entries are server cover
     * names. Each name is used both to build the remote URL through CommonUtils.getQiniuUrl and to
     * derive the local cache file name.
     */
    private List<String> mCoverList = new ArrayList<>();

    /**
     * Built the first time cell 0 is tapped and reused for every later tap.
     */
    private AlertDialog mChooseDialog;


    //拍照保存的URI
    private Uri photoUri;

    //拍照请求
    private final static int REQUEST_CAPTURE_IMAGE = 0x102;

    //选择照片请求
    private final static int REQUEST_ALBUM = 0x101;


    /**
     * Created in initView with an SslHttpStack, carries the cover-list request and every image
     * download, and is stopped in onDestroy.
     */
    public RequestQueue mQueue;

    public HttpManager mHttpManager = new HttpManager();

    /**
     * Filled from the "cover" extra of the launching intent.
     */
    private String coverUrl;


    @Override
    public void initView() {

        // The Up arrow shown here reaches the android.R.id.home case of onOptionsItemSelected,
        // which finishes without setting a result.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // Must be added before getCover appends server names, so the placeholder stays at index 0,
        // which both onItemClick and getView treat as the custom cell.
        mCoverList.add("");//增加自定义的封皮

        coverUrl = getIntent().getStringExtra("cover");

        // The queue has to exist before getCover runs below and before the adapter's getView
        // enqueues any image download.
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());

        mAdapter = new CoverAdapter();
        mCoverGridView.setAdapter(mAdapter);
        mCoverGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        mCoverGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    //点击选择拍照或相册
                    if (mChooseDialog == null) {
                        mChooseDialog = new AlertDialog.Builder(getContext()).setItems(new CharSequence[]{"拍照", "选择照片"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // The URI is made once and reused, so every later capture
                                        // in this activity writes to the same timestamped file,
                                        // which onActivityResult then crops.
                                        if (photoUri == null) {
                                            photoUri = getOutputMediaFileUri();
                                        }
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                        startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                                        break;
                                    case 1:
                                        // Crop starts the picker with Crop.REQUEST_PICK, and
                                        // onActivityResult sends the chosen image on to beginCrop.
                                        Crop.pickImage(SchemaCoverActivity.this);
                                        break;
                                }
                            }
                        }).create();
                    }
                    mChooseDialog.show();
                } else {
                    // Any other cell opens the viewer with the local cache file (the same
                    // MD5-derived name the adapter writes), the position and the remote URL. The
                    // viewer is expected to hand the position back under REQUEST_BIG.
                    Intent intent = new Intent(getContext(), ShowBigImage2Activity.class);
                    Uri uri = Uri.fromFile(FileUtils.getCacheImageFile(getImageName(mCoverList.get(position))));
                    intent.putExtra("uri", uri);
                    intent.putExtra("position", position);
                    intent.putExtra("remotepath", CommonUtils.getQiniuUrl(mCoverList.get(position)));
                    startActivityForResult(intent, REQUEST_BIG);
                }
            }
        });

        //get cover list
        getCover();
    }

    @Override
    public void doOnClick(View view) {

    }

    /*
   * 获取封皮列表
   * */
    private void getCover() {
        // Runs asynchronously. On success the server names are appended after the placeholder. On
        // error nothing happens, so the grid keeps only the custom cell.
        mHttpManager.getCover(mQueue, new IResponse<List<String>>() {
            @Override
            public void onSuccess(List<String> data) {
                if (!data.isEmpty()) {
                    for (String coverName : data) {
                        mCoverList.add(coverName);
                    }
                }

                // Called even when the list came back empty, which only redraws the custom cell.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ResponseError error) {

            }
        });
    }


    /**
     * Fire an intent to pick an image from the album
     */
    private void startAlbumIntent() {
        // Results with REQUEST_ALBUM are not matched by any branch of onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished capture goes straight to cropping from the file the camera wrote to photoUri.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CAPTURE_IMAGE) {
            beginCrop(photoUri);
        }

        // Crop results reach handleCrop whatever their result code, so a crop failure can still
        // show its error message.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            beginCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }

        // The viewer's OK result selects that cover. A missing "position" extra reads as -1 and is
        // ignored, so the activity stays open.
        if (resultCode == RESULT_OK && requestCode == REQUEST_BIG) {
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                String path = FileUtils.getCacheImageFile(getImageName(mCoverList.get(position))).getPath();

                Intent intent = new Intent();
                intent.putExtra("cover", path);
                intent.putExtra("imageName", mCoverList.get(position));

                // Returns the cache file path under "cover" and the raw cover name under
                // "imageName", which lets the caller tell a stock cover from a cropped one.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /*开始裁剪*/
    private void beginCrop(Uri source) {
        // The crop is written to a fresh timestamped file, forced square and limited to 400 by 400
        // pixels.
        Crop.of(source, getOutputMediaFileUri()).withMaxSize(400, 400).asSquare().start(this);
    }

    /*处理裁剪后结果*/
    private void handleCrop(int resultCode, Intent result) {
        // A successful crop returns only the cropped file path under "cover", with no "imageName".
        // Crop.RESULT_ERROR shows a toast, and any other code leaves the screen open.
        if (resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(result);
            logger.i("=============" + uri.getPath() + "===" + uri.toString());
            Intent intent = new Intent();
            intent.putExtra("cover", uri.getPath());

            setResult(RESULT_OK, intent);
            finish();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Create a file Uri for saving an image */
    private Uri getOutputMediaFileUri() {
        File file = getOutputMediaFile();
        logger.i("file path: " + file.getAbsolutePath());
        return Uri.fromFile(file);
    }

    /** Create a File for saving an image */
    private File getOutputMediaFile() {
        // The name is the current millisecond time plus ".jpg", so two calls within the same
        // millisecond would get the same file.
        String filename = CommonUtils.getCurrentMilliTimeString() + ".jpg";
        return FileUtils.createFile("microhealth" + File.separator + "heads", filename);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle item selection
        switch (item.getItemId()) {
            // Finishing here sets no result, so the caller receives the default cancelled result.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_schema_cover;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so pending cover downloads no longer run once
        // the activity is gone.
        mQueue.stop();
    }

    /**
     * Returns the screen density relative to DENSITY_XHIGH (320 dpi). For example, a 480 dpi
     * screen gives 480 / 320 = 1.5.
     */
    private float getScaleRatio() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        //当前密度和基准密度的比例
        return ((float) densityDpi) / DisplayMetrics.DENSITY_XHIGH;
    }

    //将图片url转换成md5后的本地名称
    private String getImageName(String cover) {
        // The same call is made in the click handler, the adapter and onActivityResult, so all
        // three point at one cache file for a given cover name.
        return MD5Utils.generatePassword(cover) + ".png";
    }


    /**
     * 封皮适配器
     */
    private class CoverAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The count includes the placeholder, so an empty server list still yields one cell.
            return mCoverList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCoverList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private int calItemWidth() {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // Fits two square cells per row after 40dp of spacing. For example, on a 1080px-wide
            // screen where dp2px(40) gives 120, the width is (1080 - 120) / 2 = 480px.
            return (int) ((screenWidth - CommonUtils.dp2px(40, getResources())) / 2F);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are inflated only when there is no recycled view to reuse, and the holder
            // stored in the tag saves repeated findViewById calls.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_schema_cover, parent, false);
                holder.mCoverImg = (ImageView) convertView.findViewById(R.id.cover);
                holder.mSelectImg = (ImageView) convertView.findViewById(R.id.select_tip_img);
                holder.mCustomLayout = (LinearLayout) convertView.findViewById(R.id.custom_layout);
                holder.mLoadingLayout = (LinearLayout) convertView.findViewById(R.id.loading_layout);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // The cell remembers the position it shows, so a download that finishes after the cell
            // was reused for another position leaves it alone.
            holder.mCoverImg.setTag(position);

            // Width and height both come from calItemWidth, so every cell is square.
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
            int width = calItemWidth();
            param.width = width;
            param.height = width;
            convertView.setLayoutParams(param);

            // The custom cell shows only its custom layout, and every other view is hidden because
            // recycled views may carry an earlier state.
            if (position == 0) {//自拍
                holder.mSelectImg.setVisibility(View.GONE);
                holder.mCustomLayout.setVisibility(View.VISIBLE);
                holder.mLoadingLayout.setVisibility(View.GONE);
                holder.mCoverImg.setVisibility(View.GONE);
            } else {
                // Cover cells start in the loading state. If storage is unavailable the check
                // below fails, and the cell stays that way with nothing requested.
                holder.mSelectImg.setVisibility(View.GONE);
                holder.mCustomLayout.setVisibility(View.GONE);
                holder.mLoadingLayout.setVisibility(View.VISIBLE);
                holder.mCoverImg.setVisibility(View.GONE);

                String cover = mCoverList.get(position);
                if (FileUtils.checkStorage()) {//存储设备可用
                    if (TextUtils.isEmpty(cover)) {
                        logger.i("default ==========");
                        //显示默认加载图片
                        holder.mLoadingLayout.setVisibility(View.VISIBLE);
                        holder.mCoverImg.setVisibility(View.GONE);
                    } else {//读取缓存或下载封皮到本地
                        final String url = CommonUtils.getQiniuUrl(cover);

                        final String imageName = getImageName(cover);
                        // Cached files are decoded in two passes. The first reads only the
                        // dimensions, and the second decodes with a sample size aimed at 200 by
                        // 200.
                        if (FileUtils.isCacheImageFileExists(getImageName(cover))) {//已经缓存了
                            logger.i("cached ==========");
                            BitmapFactory.Options options = new BitmapFactory.Options();

                            // With inJustDecodeBounds set, decodeFile returns null and only fills
                            // outWidth and outHeight, which calculateInSampleSize reads.
                            options.inJustDecodeBounds = true;
                            Bitmap bmp = BitmapFactory.decodeFile(FileUtils.getCacheImageFile(imageName).getPath(), options);

                            options.inSampleSize = ImageUtils.calculateInSampleSize(options, 200, 200);
                            options.inJustDecodeBounds = false;

                            bmp = BitmapFactory.decodeFile(FileUtils.getCacheImageFile(imageName).getPath(), options);
                            holder.mCoverImg.setImageBitmap(bmp);

                            holder.mLoadingLayout.setVisibility(View.GONE);
                            holder.mCoverImg.setVisibility(View.VISIBLE);
                        } else {
                            logger.i("network request ==========");
                            // Max width and height of 0 ask Volley for the full-size image.
                            // RGB_565 uses two bytes per pixel.
                            ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {

                                    logger.i("response ==========" + response.getWidth() + ",," + response.getHeight());

                                    try {
                                        // The download is saved as a PNG, where the quality of 100
                                        // has no effect because PNG is lossless. A write failure
                                        // only prints a stack trace before the decode below reads
                                        // the file.
                                        FileOutputStream out = new FileOutputStream(FileUtils.getCacheImageFile(imageName));
                                        response.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                        out.close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // The network bitmap is released once saved, and the cell
                                    // shows a fresh decode of the cache file instead.
                                    response.recycle();
                                    // The check runs after the file is written, so the cover is
                                    // cached even when the cell has since been rebound to another
                                    // position.
                                    if ((Integer) holder.mCoverImg.getTag() != position) {
                                        return;
                                    }

                                    BitmapFactory.Options options = new BitmapFactory.Options();

                                    options.inJustDecodeBounds = true;
                                    Bitmap bmp = BitmapFactory.decodeFile(FileUtils.getCacheImageFile(imageName).getPath(), options);

                                    // This first-download path aims at 150 by 150, while the
                                    // cached path above aims at 200 by 200.
                                    options.inSampleSize = ImageUtils.calculateInSampleSize(options, 150, 150);
                                    options.inJustDecodeBounds = false;

                                    bmp = BitmapFactory.decodeFile(FileUtils.getCacheImageFile(imageName).getPath(), options);
                                    holder.mCoverImg.setImageBitmap(bmp);

                                    holder.mLoadingLayout.setVisibility(View.GONE);
                                    holder.mCoverImg.setVisibility(View.VISIBLE);
                                }
                            }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failure only resets the cell to the loading state if the
                                    // cell still shows this position.
                                    if ((Integer) holder.mCoverImg.getTag() != position) {
                                        return;
                                    }
                                    //显示默认加载图片
                                    holder.mLoadingLayout.setVisibility(View.VISIBLE);
                                    holder.mCoverImg.setVisibility(View.GONE);
                                }
                            });

                            // Each bind of a cover that is not yet cached adds a new request, so
                            // scrolling back over such a cell before its file exists requests it
                            // again.
                            mQueue.add(request);
                        }
                    }
                }

            }


            return convertView;
        }

        /**
         * One holder per inflated cell, reached through the cell's tag.
         */
        private class ViewHolder {
            //显示图片的控件
            ImageView mCoverImg;
            //是否选中指示
            ImageView mSelectImg;
            /**
             * Shown only on the custom cell at position 0.
             */
            LinearLayout mCustomLayout;
            //图片加载进度控件
            LinearLayout mLoadingLayout;
        }
    }

}
