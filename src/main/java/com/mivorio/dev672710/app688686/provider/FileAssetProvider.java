/*
 * Read-only content provider over the APK's assets. openAssetFile maps a URI path such as
 * /dir/a.jpg to asset dir/a.jpg, and getType guesses the MIME type from the file extension. query,
 * insert, delete and update change and return nothing.
 */
package com.mivorio.dev672710.app688686.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

// serves the app's assets, named by the URI's path, to the apps it shares them with
public class FileAssetProvider extends ContentProvider {

	public boolean onCreate() {
		return true;
	}

	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			// substring(1) drops the leading slash. openFd only works on assets stored
			// uncompressed, and any IOException is rethrown as FileNotFoundException, the type
			// this method declares.
			return getContext().getAssets().openFd(uri.getPath().substring(1));
		} catch(IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
	}

	public String getType(Uri uri) {
		// Yields null for an unknown extension; a .jpg path gives image/jpeg.
		return URLConnection.guessContentTypeFromName(uri.getPath());
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
