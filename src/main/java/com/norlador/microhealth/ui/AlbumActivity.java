/*
 * Lets the user pick photos from the device's image store, grouped into albums, or take a new one
 * with the camera, and hands back the picked content URIs as the "selectedItem" string list.
 * initView first seeds the selection from the incoming intent. It then scans MediaStore into
 * albumMap, and only after that builds the action-bar album spinner and the grid. The grid adapter
 * reads albumMap under the current albumKey, with a camera tile at position 0 and the photos
 * shifted by one. A camera shot is compressed, registered with the media scanner and added to the
 * selection, and the activity finishes with it at once; the confirm item returns the selection as
 * it stands.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.PhotoAlbum;
import com.norlador.microhealth.entity.PhotoItem;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.FileUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumActivity extends BaseActivity {
    /**
     * Request codes told apart in onActivityResult, which acts only on the capture code.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 101;
    private static final int REQUEST_PHOTOVIEW = 100;
    private PhotoAdapter mAdapter;
    /**
     * Selected photos as content URI strings of the form EXTERNAL_CONTENT_URI/<id>; getView and
     * the checkbox listener build the same string, so contains and remove match entries by exact
     * text.
     */
    private ArrayList<String> mSelectedUriStringList = new ArrayList<String>();
    @ViewInject(R.id.photo_gridview)
    private GridView mGridView;
    private ProgressDialog mProgressDialog;
    /**
     * Target of the current camera capture; photoPath is set as a side effect of
     * getOutputMediaFileUri and read back in onActivityResult to compress the shot or delete it on
     * cancel.
     */
    private Uri photoUri;
    private String photoPath;

    /**
     * Projection read by column index in scanImages and searchUriByName: 3 is _ID, 4 BUCKET_ID, 5
     * BUCKET_DISPLAY_NAME, 6 ORIENTATION and 7 DISPLAY_NAME, so reordering entries changes what
     * both readers get.
     */
    private static final String[] STORE_IMAGES = {
            MediaStore.Images.Media.DISPLAY_NAME, // 显示的名字
            MediaStore.Images.Media.LATITUDE,
            MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // 获取目录名
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.DISPLAY_NAME // 图片的显示名称 aaa.jpg
    };
    /**
     * Albums keyed by bucket id, filled once by scanImages; as a HashMap its iteration order sets
     * the spinner order.
     */
    Map<String, PhotoAlbum> albumMap = new HashMap<String, PhotoAlbum>();
    /**
     * Bucket id of the album the grid shows; it stays empty when no image was found, so
     * albumMap.get returns null and the grid holds only the camera tile.
     */
    private String albumKey = "";
    @Override
    public void doOnClick(View v) {

    }

    private DisplayImageOptions options;

    @Override
    public void initView() {

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        // RGB_565 takes 2 bytes a pixel against 4 for ARGB_8888, halving thumbnail memory; EXIF
        // parameters are honoured and each thumbnail fades in over 100 ms.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(100))
                .build();

        // A caller can pass its earlier selection so those photos open already checked.
        List<String> previousSelection = getIntent().getStringArrayListExtra("selectedItem");
        if(previousSelection != null){
            mSelectedUriStringList.addAll(previousSelection);
        }

        // Albums must be scanned before initSpinner, which builds the spinner and picks the first
        // album from albumMap.
        scanImages();
        initSpinner();

        // Shown only while a captured photo is compressed and scanned; not cancelable, so back
        // does not dismiss it before the scan callback does.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage("正在处理图片...");
        mProgressDialog.setCancelable(false);
    }



    /**
     * keyList and albumLabels are filled in the same loop, so spinner position i maps to
     * keyList.get(i); a label reads name(count), e.g. an album named Camera with 12 images shows
     * Camera(12). The first key becomes albumKey so the grid opens on that album.
     */
    private void initSpinner() {
        ActionBar actionBar = getActionBar();
        ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item);

        final List<String> keyList = new ArrayList<String>();
        List<String> albumLabels = new ArrayList<String>();
        for(String key : albumMap.keySet()){
            keyList.add(key);
            albumLabels.add(albumMap.get(key).getName() + "(" + albumMap.get(key).getCount() + ")");
        }
        if(!keyList.isEmpty()){
            albumKey = keyList.get(0);
        }

        mSpinnerAdapter.addAll(albumLabels);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(mSpinnerAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // Switching albums only changes the key; notifyDataSetChanged makes the adapter
                // re-read count and items for the new album.
                albumKey = keyList.get(itemPosition);
                mAdapter.notifyDataSetChanged();
                return true;
            }
        });

        mAdapter = new PhotoAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the camera tile; any other position p maps to photo p - 1 of the
                // current album, e.g. a tap on cell 3 opens bitList index 2.
                if(position == 0){
                    // The target file is created first so the camera app writes the full-size
                    // image there and photoPath points at it when the result comes back.
                    photoUri = getOutputMediaFileUri();
                    Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //图片存放路径
                    in.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(in, REQUEST_CAPTURE_IMAGE);
                }else{
                    Intent intent = new Intent(getContext(), ShowPhotoViewActivity.class);
                    PhotoItem item = albumMap.get(albumKey).getBitList().get(position - 1);
                    // The viewer receives the photo as a content URI built from its MediaStore id.
                    Uri newUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "" + item.getPhotoID());
                    intent.putExtra("uri", newUri.toString());
                    startActivityForResult(intent, REQUEST_PHOTOVIEW);
                }
            }
        });
    }

    /**
     * Groups every external image by bucket id: the first image of a bucket creates its PhotoAlbum
     * with count 1 and passes its id to setBitmap, later ones raise the count and append a
     * PhotoItem, so count equals the item list size. E.g. three images in one folder give one
     * album with count 3 and three items.
     */
    private void scanImages() {
        Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES);
        while (cursor.moveToNext()){
            String id = cursor.getString(3);
            String dir_id = cursor.getString(4);
            String dir = cursor.getString(5);
            int orientation = cursor.getInt(6);
            String displayName = cursor.getString(7);
            logger.i(dir + "===------=====" + orientation + "===" + displayName);
            if(!albumMap.containsKey(dir_id)){
                PhotoAlbum pa = new PhotoAlbum();
                pa.setName(dir);
                pa.setBitmap(Integer.parseInt(id));
                pa.setCount(1);
                pa.getBitList().add(new PhotoItem(Integer.valueOf(id), orientation, displayName));
                albumMap.put(dir_id, pa);
            }else{
                PhotoAlbum pa = albumMap.get(dir_id);
                pa.setCount(pa.getCount() + 1);
                pa.getBitList().add(new PhotoItem(Integer.valueOf(id), orientation, displayName));
            }
        }
        cursor.close();
    }

    /**
     * Returns a file URI for a fresh capture target under microhealth/images, named by the current
     * millisecond time, and records its path in photoPath.
     */
    private Uri getOutputMediaFileUri() {
        /** Create a file Uri for saving an image */
        File file = getOutputMediaFile();
        photoPath = file.getPath();
        return Uri.fromFile(file);
    }

    /** Create a File for saving an image */
    private File getOutputMediaFile() {

        String fileName = CommonUtils.getCurrentMilliTimeString() + ".jpg";

        return FileUtils.createFile("microhealth" + File.separator + "images", fileName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves without setting a result; confirm returns the current selection with
        // RESULT_OK; other items go to the superclass.
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.confirm) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("selectedItem", mSelectedUriStringList);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the shot at photoPath is compressed into a second timestamped file, which is
        // handed to the media scanner; the scan callback then adds the new content URI to the
        // selection and finishes with RESULT_OK, so one shot ends the picking. On any other result
        // code the capture file is deleted.
        if(requestCode == REQUEST_CAPTURE_IMAGE){
            if(resultCode == RESULT_OK){
                mProgressDialog.show();
                logger.i(photoPath + "压缩图片====" + photoUri.toString());
                String fileName = CommonUtils.getCurrentMilliTimeString() + ".jpg";
                logger.i("filename: " + fileName);
                File file = FileUtils.createFile("microhealth" + File.separator + "images", fileName);
                boolean result = ImageUtils.compressBitmap(photoPath, file.getPath(), true);

                logger.i("result: " + result);

                // Scanning registers the compressed file in MediaStore and yields the content URI
                // that the selection uses; the dialog is dismissed only here, and a null uri
                // leaves the activity open with nothing added.
                MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                        logger.i("==onScanCompleted==" + uri);
                        mProgressDialog.dismiss();
                        if(uri != null){
                            mSelectedUriStringList.add(uri.toString());

                            Intent intent = new Intent();
                            intent.putStringArrayListExtra("selectedItem", mSelectedUriStringList);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }else{
                FileUtils.deleteFile(photoPath);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this screen; its target file and the selection come back with it.
        outState.putParcelable("photoUri", photoUri);
        outState.putString("photoPath", photoPath);
        outState.putStringArrayList("selectedItem", mSelectedUriStringList);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the capture target, so a result delivered after the activity was recreated
        // still finds photoPath and photoUri.
        photoUri = savedInstanceState.getParcelable("photoUri");
        photoPath = savedInstanceState.getString("photoPath");
        mSelectedUriStringList = savedInstanceState.getStringArrayList("selectedItem");
    }

    /**
     * Queries images whose display name equals searchName, sorted by DATE_MODIFIED, and returns
     * the content URI of the first row, or null when nothing matches.
     */
    private Uri searchUriByName(String searchName){
        Uri uri = null;
        Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, MediaStore.Images.Media.DISPLAY_NAME
                + "=?", new String[] { searchName }, MediaStore.Images.Media.DATE_MODIFIED);
        if(cursor.moveToFirst()){
            String id = cursor.getString(3);
            String dir_id = cursor.getString(4);
            String dir = cursor.getString(5);
            int orientation = cursor.getInt(6);
            String displayName = cursor.getString(7);
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "" + id);
            cursor.close();
        }

        return uri;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_album;
    }

    /**
     * Grid adapter over the album under albumKey, with one extra leading cell for the camera.
     */
    private class PhotoAdapter extends BaseAdapter {

        private class ViewHolder {
            ImageView mImg;
            CheckBox mSelectCB;
        }

        @Override
        public int getCount() {
            // One more than the album count to make room for the camera tile, e.g. an album of 5
            // gives 6 cells and a missing album gives 1.
            PhotoAlbum album = albumMap.get(albumKey);
            int count = 0;
            if (album != null) {
                count = album.getCount();
            }
            return count + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 returns a new empty PhotoItem for the camera tile; other positions map to
            // bitList index position - 1.
            return position == 0 ? new PhotoItem() : albumMap.get(albumKey).getBitList().get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                ViewHolder mHolderTmp = new ViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.item_gridview_photo, parent, false);
                mHolderTmp.mImg = (ImageView) convertView.findViewById(R.id.img);
                mHolderTmp.mSelectCB = (CheckBox) convertView.findViewById(R.id.select);

                convertView.setTag(mHolderTmp);
            }

            final ViewHolder mHolder = (ViewHolder) convertView.getTag();

            // The camera cell hides the checkbox and clears the image tag, so a pending thumbnail
            // load started while this view showed a photo fails the tag check and leaves the icon
            // alone.
            if(position == 0){
                mHolder.mSelectCB.setVisibility(View.GONE);
                mHolder.mImg.setTag(null);
                mHolder.mImg.setImageResource(R.drawable.icon_camera_album);
            }else{
                mHolder.mSelectCB.setVisibility(View.VISIBLE);

                final PhotoItem item = albumMap.get(albumKey).getBitList().get(position - 1);
                Uri newUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "" + item.getPhotoID());
                logger.i("new uri: " + newUri.getPath() + "==" + newUri.toString());
                // Thumbnails are decoded for an 80x80 target and, on arrival, rotated by the
                // item's MediaStore orientation through ImageUtils.rotateBitmap.
                ImageSize size = new ImageSize(80,80);
                // A recycled cell is cleared and tagged with its photo, so a late load of the photo
                // it showed before does not land in it.
                mHolder.mImg.setImageDrawable(null);
                mHolder.mImg.setTag(newUri.toString());
                ImageLoader.getInstance().loadImage(newUri.toString(), size, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (imageUri.equals(mHolder.mImg.getTag())) {
                            mHolder.mImg.setImageBitmap(ImageUtils.rotateBitmap(item.getOrientation(), loadedImage));
                        }
                    }
                });
                // detach the listener of a recycled view before restoring the checked state
                mHolder.mSelectCB.setOnCheckedChangeListener(null);
                // Checked state comes from the selection list, not from the view, so a recycled
                // cell shows the right state for its new photo.
                if(mSelectedUriStringList.contains(newUri.toString())){
                    mHolder.mSelectCB.setChecked(true);
                }else{
                    mHolder.mSelectCB.setChecked(false);
                }
            }
            // Attached after the state is restored so setChecked above leaves the selection alone;
            // it captures this call's position, so a toggle adds or removes the URI of the photo
            // the cell now shows.
            mHolder.mSelectCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PhotoItem item = albumMap.get(albumKey).getBitList().get(position - 1);
                    Uri newUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "" + item.getPhotoID());
                    if(isChecked){
                        mSelectedUriStringList.add(newUri.toString());
                    }else{
                        mSelectedUriStringList.remove(newUri.toString());
                    }

                }
            });
            return convertView;
        }
    }
}
