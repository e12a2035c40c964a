package com.mivorio.dev672710.app688686;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public final class WallpaperCompat {

	// WallpaperManager exists from SDK 5 on
	public static boolean isDirectSetBlocked() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}

	// the app can't set the wallpaper itself
	public static boolean hasFallback() {
		return isDirectSetBlocked();
	}

	// the system's wallpaper picker
	public static void openFallback(Activity activity) {
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), activity.getString(R.string.set_as_chooser_title)));
	}
}
