/*
 * Shows one full-size gallery photo on a screen without ads. The intent's index_position extra, 0
 * when absent, picks a file name from the photo_files array, and that asset is decoded into the
 * photo view.
 */
package com.mivorio.dev672710.app688686;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class Gallery178926_Content extends MivorioActivity {

	protected final boolean usesAds() { return false; }
	protected final String getActivityTitle() { return getString(R.string.Gallery178926_activity_title); }
	protected final void inflateLayout() { setContentView(R.layout.photo_content); }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLayout();
		int position = getIntent().getIntExtra("index_position", 0);
		// An index outside the array throws ArrayIndexOutOfBoundsException here, before any asset
		// is opened.
		String photoFile = getResources().getStringArray(R.array.Gallery178926_photo_files)[position];
		try {
			InputStream in = getAssets().open("Gallery178926/gallery_688686_672710_178926/" + photoFile);
			try {
				((ImageView)findViewById(R.id.photo)).setImageDrawable(Drawable.createFromStream(in, photoFile));
			} finally {
				// Closed even when decoding throws, so the asset stream is not held open.
				in.close();
			}
		} catch(IOException e) {
			// A missing or unreadable asset is only logged, and the photo view stays empty.
			e.printStackTrace();
		}
	}
}
