/*
 * Decodes one asset into a drawable off the main thread and stores it in the shared ImageLoader
 * cache under its path. It then shows the drawable only if the view's tag still names that path,
 * so a recycled view now waiting for another asset is left alone.
 */
package com.mivorio.dev672710.app688686;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

	private final ImageView view;
	private final String path;

	public ImageLoadTask(ImageView view, String path) {
		this.view = view;
		this.path = path;
	}

	protected BitmapDrawable doInBackground(Void... params) {
		Resources resources = view.getResources();
		try {
			InputStream in = resources.getAssets().open(path);
			try {
				BitmapDrawable drawable = new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
				// Written from the worker thread; LruCache is synchronized, so a later getDrawable
				// for this path gets the drawable without starting a task.
				ImageLoader.getInstance(view.getContext()).cache.put(path, drawable);
				return drawable;
			} finally {
				in.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// set only if the view still waits for this asset
	protected void onPostExecute(BitmapDrawable drawable) {
		if(drawable != null && path.equals(view.getTag())) view.setImageDrawable(drawable);
	}
}
