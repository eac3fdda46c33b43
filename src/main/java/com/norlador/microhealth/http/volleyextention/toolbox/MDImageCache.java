/*
 * Two-level image cache for Volley's ImageLoader. Bitmaps are kept in an in-memory LRU of 1 MB and
 * also written, as bytes from BitmapUtil, to a disk cache of 10 MB in the app's cache directory.
 * Lookups try memory first and then disk, and every write goes to both.
 */
package com.norlador.microhealth.http.volleyextention.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.norlador.microhealth.http.volleyextention.BitmapUtil;

public class  MDImageCache implements ImageLoader.ImageCache {
    private LruCache<String, Bitmap> mMemoryCache;
    private DiskBasedCache mDiskCache;
    
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;
    private static final int MEMORY_CACHE_SIZE = 1024 * 1024;
    
    public MDImageCache(Context ctx) {
        mDiskCache = new DiskBasedCache(ctx.getCacheDir(), DISK_CACHE_SIZE);
        // Reads the entries already on disk, so images of earlier sessions are found and counted
        // against the limit.
        mDiskCache.initialize();
        mMemoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The size is counted in bytes, not entries: a 100 by 100 ARGB_8888 bitmap has 400
                // row bytes, so 40,000 bytes, and about 26 of them fit in 1,048,576.
                return (value.getRowBytes() * value.getHeight());
            }
        };
    }
    
    
    @Override
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap != null) {
            System.out.println("内存中获得图片");
        } else {
            Cache.Entry e = mDiskCache.get(key);
            if (e != null) {
                System.out.println("从disk中获得图片");
                // A disk hit is decoded again on every call and is not copied into memory, so
                // repeated reads of the same key keep paying the decode cost.
                bitmap = BitmapFactory.decodeByteArray(e.data, 0, e.data.length);
            } else {
                System.out.println("没有获得图片");
                bitmap = null;
            }
        }   
        return bitmap;
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        // Writing to memory first makes the bitmap available at once, before the slower byte
        // conversion and disk write.
        mMemoryCache.put(key, bitmap);
        
        Cache.Entry e = new Cache.Entry();
        e.data = BitmapUtil.convertBitmapToBytes(bitmap);
        mDiskCache.put(key, e);
        
        System.out.println("保存图片");
    }
    
}
