/*
 * Shows the plate categories passed in as JSON in a grid and opens SchemaPlateActivity for the one
 * tapped. initView parses the "data" extra with Gson, drops the HOT, FAST and MORE entries and
 * binds the rest to the adapter. Each cell takes its image from a disk cache file named after the
 * image key, or else downloads it through a Volley queue that onDestroy stops. A downloaded image
 * is written to that cache and then shown. In both cases the image is scaled to the screen density
 * and set as a selector with a dimmed pressed state.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.Category;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.FileUtils;
import com.norlador.microhealth.utils.MD5Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AllSchemaPlateActivity extends BaseActivity {


    @ViewInject(R.id.recommend_label_gv)
    private GridView mGridView;

    private List<Category> mPlateList = new ArrayList<Category>();

    private PlateAdapter mPlateAdapter;

    @Override
    public void doOnClick(View v) {

    }

    @Override
    public void initView() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        // One queue over SslHttpStack serves every cell's image request until onDestroy stops it.
        mQueue = Volley.newRequestQueue(this, new SslHttpStack());

        String dataJson = getIntent().getStringExtra("data");
        // Gson returns null for a null extra, which the check below handles along with an empty
        // list.
        List<Category> result = new Gson().fromJson(dataJson, new TypeToken<List<Category>>(){}.getType());
        if(result != null && !result.isEmpty()){
            for(Category item : result){
                // These three tags stay out of the grid; the rest keep their incoming order, so a
                // grid position is the mPlateList index the click handler reads.
                if(item.tag.equals("HOT") || item.tag.equals("FAST") || item.tag.equals("MORE")){
                    continue;
                }
                mPlateList.add(item);
            }
        }
        mPlateAdapter = new PlateAdapter();
        mGridView.setAdapter(mPlateAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped plate's tag and name are passed on.
                Intent intent = new Intent(getContext(), SchemaPlateActivity.class);

                Category model = mPlateList.get(position);
                intent.putExtra("tag", model.tag);
                intent.putExtra("name", model.name);
                startActivity(intent);
            }
        });
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        // Up just finishes; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * Wraps bmp in a StateListDrawable whose pressed state shows a copy drawn at alpha 200 of 255,
     * about 78% opaque, so a pressed cell looks dimmed. The pressed entry is added before the
     * empty state set because a StateListDrawable uses the first entry that matches, and the empty
     * set matches every state.
     */
    private void updateImageSelector(ImageView imageView, Bitmap bmp) {
        StateListDrawable selectorDrawable = new StateListDrawable();
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);

        Bitmap pressedBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pressedBmp);
        Paint paint = new Paint();
        paint.setAlpha(200);
        canvas.drawBitmap(bmp, 0, 0, paint);
        BitmapDrawable pressedDrawable = new BitmapDrawable(getResources(), pressedBmp);
        selectorDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        selectorDrawable.addState(new int[] {}, drawable);

        imageView.setImageDrawable(selectorDrawable);
    }
    /**
     * Screen density relative to xhigh (320 dpi): 480 dpi gives 1.5, 320 gives exactly 1, 240
     * gives 0.75; callers compare the result with 1 to skip scaling.
     */
    private float getScaleRatio(){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        return densityDpi * 1f/ DisplayMetrics.DENSITY_XHIGH;
    }

    /**
     * Cache file name for an image key: MD5Utils.generatePassword of the key plus .png, the same
     * name a download is written under.
     */
    private String getImageName(String imageKey){
        return MD5Utils.generatePassword(imageKey) + ".png";
    }

    public RequestQueue mQueue;
   

    @Override
    public int getLayoutId() {
        return R.layout.activity_all_schema_plate;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueue.stop();
    }

    /**
     * Grid adapter over mPlateList; a position serves as both index and id.
     */
    private class PlateAdapter extends BaseAdapter {

        private class ViewHolder {
            ImageView img;
            TextView tip;
        }

        @Override
        public int getCount() {
            return mPlateList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_schema_plate, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.tip = (TextView) convertView.findViewById(R.id.tip);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            final Category item = mPlateList.get(position);
            holder.tip.setText(item.name);
            // The cell remembers the plate it shows, so a download that finishes after the cell
            // was reused for another plate leaves it alone.
            holder.img.setTag(item);

            final String imageName;
            final float ratio;
            // When FileUtils.checkStorage fails, nothing is set on the image and only the label is
            // updated.
            if(FileUtils.checkStorage()){
                if(!TextUtils.isEmpty(item.image)){
                    String url = CommonUtils.getQiniuUrl(item.image);
                    ratio = getScaleRatio();
                    imageName = getImageName(item.image);
                    // A cached copy is decoded from disk instead of being downloaded again; one
                    // that does not decode (a partial write) is downloaded again.
                    Bitmap bmp = FileUtils.isCacheImageFileExists(imageName) ? BitmapFactory.decodeFile(FileUtils.getCacheImageFile(imageName).getPath()) : null;
                    if (bmp != null) {
                        if(ratio == 1){
                            updateImageSelector(holder.img, bmp);
                        }else{
                            // Scaled to a square whose side is the width times ratio, e.g. a 100
                            // px wide image at 1.5 becomes 150x150 whatever its height.
                            int width = (int) (bmp.getWidth() * ratio);
                            Bitmap result = Bitmap.createScaledBitmap(bmp, width, width, true);

                            updateImageSelector(holder.img, result);
                        }
                    } else {
                        // Max width and height of 0 ask Volley for the image without downscaling,
                        // decoded as RGB_565.
                        ImageRequest request = new ImageRequest(url,
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap response) {
                                        try {
                                            // The download is cached as PNG, which ignores the
                                            // quality value, before any view check, so the file is
                                            // written even when the cell has moved on; a failed
                                            // write is only printed.
                                            FileOutputStream fos = new FileOutputStream(FileUtils.getCacheImageFile(imageName));
                                            response.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                            fos.flush();
                                            fos.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // Identity check against the tag set in getView: if the
                                        // cell now shows another plate, this bitmap is not put on
                                        // it.
                                        if (holder.img.getTag() != item) {
                                            return;
                                        }
                                        if(ratio == 1){
                                            updateImageSelector(holder.img, response);
                                        }else{
                                            int width = (int) (response.getWidth() * ratio);
                                            Bitmap result = Bitmap.createScaledBitmap(response, width, width, true);

                                            updateImageSelector(holder.img, result);
                                        }
                                    }
                                }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a network error the default plate icon is shown instead,
                                // unless the cell now shows another plate.
                                if (holder.img.getTag() == item) {
                                    holder.img.setImageResource(R.drawable.icon_plate_default);
                                }
                            }
                        });
                        mQueue.add(request);
                    }
                }else{
                    // A plate without an image key shows the default icon and starts no request.
                    holder.img.setImageResource(R.drawable.icon_plate_default);
                }
            }
            return convertView;
        }
    }
}
