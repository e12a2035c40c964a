package com.mivorio.dev672710.app688686;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

public final class ImageLoader {

	private static ImageLoader instance;
	// decoded thumbnails, keyed by asset path
	final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(64);

	public static synchronized ImageLoader getInstance(Context context) {
		if(instance == null) instance = new ImageLoader();
		return instance;
	}

	// the cached drawable, or null after starting the task that loads it
	public BitmapDrawable getDrawable(String path, ImageLoadTask task) {
		BitmapDrawable drawable = cache.get(path);
		if(drawable == null) task.execute();
		return drawable;
	}
}
