/*
 * Shows a grid of photo thumbnails from packaged assets. Tapping a thumbnail opens a detail
 * screen, and a long press offers a context menu to set the photo as wallpaper or share it.
 * onCreate sizes the grid from the display and hands the cell size to the adapter. Each holder
 * builds a menu whose item ID carries the adapter position and whose group ID picks the action,
 * and onContextItemSelected reads both back. Setting a wallpaper may first request storage
 * permission, so the position is parked in pendingPosition until onRequestPermissionsResult
 * resumes. The wallpaperPending flag lets the receiver registered in onCreate report success only
 * for wallpaper changes this screen started.
 */
package com.mivorio.dev672710.app688686;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery178926 extends MivorioActivity implements PhotoClickListener {
	
	private static boolean shareEnabled = true;					// feature settings
	/**
	 * Both flags are static so that the static nested ThumbnailHolder can read them when deciding
	 * which menu entries to add; wallpaperEnabled is fixed once, when the class loads, from
	 * LicenseChecker.
	 */
	private static boolean wallpaperEnabled = !LicenseChecker.isRestricted();
	
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoIndexAdapter adapter;
	
	private static ActivityHelper appHelper = new ActivityHelper();
	protected final boolean usesAds() { return appHelper.isEnabled(this, "none"); }
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
	protected final String getActivityTitle() { return getString(R.string.Gallery178926_activity_title); }
	protected final String getScreenName() { return "Photo Index"; }
	
	protected final boolean usesDrawer() { return false; }
	protected final void inflateLayout() { setContentView(R.layout.photo_index_main); }

	/**
	 * -1 means not yet resolved; onCreate fills it in from DisplayModeResolver only while it still
	 * holds -1.
	 */
	int displayMode = -1;
	/**
	 * Holds the position chosen in the context menu while the permission request or its rationale
	 * dialog is open, so that onRequestPermissionsResult can set the same photo.
	 */
	private int pendingPosition;
	private int lastPosition = -1;
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperResultReceiver();
	
	/**
	 * Set to 2 before each storage request; onRequestPermissionsResult matches that same value to
	 * resume setting the wallpaper.
	 */
	int permissionRequestCode;
	private int itemSize = 0;
	private int spanCount = 0;
	/**
	 * 1 selects a grid with spacing; 0 or any other value selects a plain vertical list.
	 */
	private int layoutType = 1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Registered here and unregistered in onDestroy, so the two calls must stay paired or the
        // receiver leaks or unregistering throws.
        registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
		
		if(displayMode == -1) {
			displayMode = DisplayModeResolver.resolve(this);
		}
		
		setupLayout();
		recyclerView = findViewById(R.id.recycler);
		if(recyclerView != null) {
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			// Worked example: a 1080x1920 screen gives min(360, 640) = 360, so 3 columns of 360. A
			// 1920x1080 screen also gives 360, but 1920/360 is 5.33, so the count rounds up to 6
			// columns of 320. A cell is therefore never wider than a third of the shorter side.
			int smallestDimension = Math.min(width/3, height/3);
			spanCount = width / smallestDimension;
			if(spanCount < ((double) width / smallestDimension)) spanCount++;
			
			// Integer division can leave a few pixels unused at the right edge.
			itemSize = width / spanCount;
			
			recyclerView.setHasFixedSize(true);
			switch(layoutType) {
				case 1: layoutManager = new GridLayoutManager(this, spanCount); break;
				case 0: default: layoutManager = new LinearLayoutManager(this);
			}
			recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoIndexAdapter(this, itemSize, this);
			if(layoutType == 1) recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0f));
			recyclerView.setAdapter(adapter);
		}
		
		// refreshAds repeats this load into the same container.
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	protected void onStart() {
		super.onStart();
	}
	
    protected void onStop() {
		super.onStop();
	}
    
    protected void onPause() {
    	super.onPause();
    	
    }
    
    protected void onResume() {
    	super.onResume();
    }
    
    public void onBackPressed() {
    	super.onBackPressed();
    }

	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID carries the adapter position set in onCreateContextMenu, and the group ID
		// picks the action. RecyclerView.NO_POSITION is what a holder reports when it is not bound.
		int position = item.getItemId();
		if(position == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);
		
		// Group 1 sets the wallpaper and group 3 shares. Group 2 is consumed with no action, and
		// ThumbnailHolder never adds an item in that group. Any other group goes to the
		// superclass.
		switch(item.getGroupId()) {
			case 1:
				if(wallpaperEnabled) {
					permissionRequestCode = 2;
					pendingPosition = position;
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// When the user has already declined once, a dialog explains the request
						// first. Only OK makes the request; Cancel leaves the wallpaper unchanged.
						if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								public final void onClick (DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_POSITIVE) {
										ActivityCompat.requestPermissions(Gallery178926.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									}
								}
							};
							new AlertDialog.Builder(this).setMessage(R.string.file_save_permission_request).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
						}
						else {
							ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
					else {
						// Permission already held, so no callback will follow and the wallpaper is
						// set at once.
						setAsWallpaper(pendingPosition);
					}
				}
			break;
			case 2: break;
			case 3:
				if(shareEnabled) {
					Intent intent = null;
					if(shareEnabled) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						String assetFile = getPhotoPath(position);
						if(assetFile != "") {
							// The asset path is appended to the provider's content URI, and the
							// MIME type is always image/jpeg.
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev672710.app688686.provider.FileAssetProvider/" + assetFile));
							intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
						}
					}
					// If the position has no asset path, nothing is started, yet the menu item
					// still counts as handled.
					if(intent != null) startActivity(intent);
				}
			break;
			default: return super.onContextItemSelected(item);
		}
		return true;
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 2:
				// An empty result means the request was interrupted; a denial or an empty result
				// leaves the wallpaper unchanged.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pendingPosition);
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	// asset path of the photo at the given position
	private String getPhotoPath(int position) {
		// This reads photo_files, while the adapter lists photo_index_files. The adapter position
		// indexes this array, so both arrays must list photos in the same order. A position past
		// its end throws ArrayIndexOutOfBoundsException.
		String[] photoFiles = getResources().getStringArray(R.array.Gallery178926_photo_files);
		if(photoFiles[position] != "") return "Gallery178926/gallery_688686_672710_178926/"+photoFiles[position];
		return "";
	}

	// set bitmap as wallpaper
	private void setAsWallpaper(int position) {
		if(!wallpaperEnabled) return;
		// The direct WallpaperManager path runs only on platforms older than Gingerbread, and only
		// when WallpaperCompat does not block it. Every other case exports the file and hands it
		// to a chooser.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.isDirectSetBlocked()) {
			String assetFile = getPhotoPath(position);
			if(assetFile == "") return;
			try {
				// The flag is raised before setStream so the ACTION_WALLPAPER_CHANGED broadcast it
				// triggers shows the success toast. It is lowered on failure so that a later
				// change from elsewhere is not reported.
				wallpaperPending = true;
				InputStream stream = getResources().getAssets().open(assetFile);
				try {
					WallpaperManager.getInstance(this).setStream(stream);
				} finally {
					stream.close();
				}
			} catch(IOException e) {
				wallpaperPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
		else {
			if(!wallpaperEnabled) return;
			String assetFile = getPhotoPath(position);
			if(assetFile == "") return;

			// copy file to SD card
			Uri fileUri = exportToPictures(position, wallpaperEnabled);
			File file = new File(fileUri.getPath());
			String filePath = file.getAbsolutePath();
			// The exported file is looked up in MediaStore by its absolute path. A matching row is
			// reused; otherwise a row is inserted, but only if the copy left a file on disk.
			Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
			Uri uri = null;
			
			if(c != null && c.moveToFirst()) { // file already in database
				int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
				uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			}
			else if(file.exists()) { // add file to database
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			// The cursor is closed whether or not a row was found.
			if(c != null) c.close();
			if(uri != null) {
				// launch content chooser to set wallpaper
				Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				setAsIntent.setDataAndType(uri, "image/*");
				setAsIntent.putExtra("mimeType", "image/*");
				// Grants the chosen app access to the MediaStore URI it receives.
				setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				setAsIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Intent chooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(chooser);
				}
				catch (ActivityNotFoundException ex) {
					// Reached when no app accepts the chooser. A WallpaperCompat fallback screen
					// is preferred; otherwise the asset is streamed directly, with the same
					// pending-flag handling as the older path.
					if(WallpaperCompat.hasFallback()) {
						WallpaperCompat.openFallback(this);
					}
					else {
						try {
							if(assetFile == "") return;
							try {
								wallpaperPending = true;
								InputStream stream = getResources().getAssets().open(assetFile);
								try {
									WallpaperManager.getInstance(this).setStream(stream);
								} finally {
									stream.close();
								}
							} catch(IOException e) {
								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						}
						catch (NullPointerException noex) {}
					}
				}
			}
		}
	}

	// export wallpaper to Pictures directory on SD card
	private Uri exportToPictures(int position, boolean isWallpaper) {
		String assetFile = getPhotoPath(position);
		if(assetFile == "") return null;
		Uri uri = Uri.parse(assetFile);
		if(uri == null) return null;
		
		String fileName = uri.getLastPathSegment();
		// The type keeps the dot, so "sky.jpg" gives ".jpg". A listed name with no dot makes
		// substring(-1) throw. Wallpaper exports are renamed "wallpaper", keeping that type.
		String fileType = fileName.substring(fileName.lastIndexOf("."));
		if(isWallpaper) {
			if(fileName != null && !"".equals(fileName)) {
				fileType = fileName.substring(fileName.lastIndexOf("."));
				fileName = "wallpaper";
			}
			else {
				fileName = "wallpaper";
				fileType = ".jpg";
			}
		}
		else if(fileName == null || "".equals(fileName)) {
			fileName = "image";
			fileType = ".jpg";
		}
		File destPath = null;
		// create destination directory
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// Both branches resolve to the same named subfolder inside the shared Pictures
			// directory.
			destPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Black Hole Wallpaper");
		}
		else { // API level < 8
			destPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Black Hole Wallpaper");
		}
		// A failed mkdirs is not checked here. The copy below then fails with an IOException that
		// is shown as a failure.
		if(!destPath.exists()) destPath.mkdirs();
		// copy asset to destination directory
		String path = destPath.getAbsolutePath();
		if(path != null) path = uniqueFileUri(path, fileName, fileType);
		if(path != null) {
			uri = Uri.parse(path);
			File exportFile = null;
			if(uri != null) {
				exportFile = new File(uri.getPath());
			}
			if(exportFile != null) {
				try {
					// openFd works only for assets stored uncompressed in the package. A
					// compressed asset throws an IOException, which is logged and shown, and the
					// URI is still returned.
					copyAsset(getResources().getAssets().openFd(assetFile), exportFile);
					// Tells the media scanner about the new file so gallery apps list it.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
				}
				catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
			return uri;
		}
		return null;
	}

	// appends a counter to the name until no file of that name exists
	private static String uniqueFileUri(String path, String name, String type) {
		String fileName = name + type;
		File file = new File(path, fileName);
		int count = 0;
		for(; file.exists(); file = new File(path, fileName)) {
			count++;
			fileName = name + count + type;
		}
		return "file://" + path + File.separator + fileName;
	}

	private static void copyAsset(AssetFileDescriptor input, File dest) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// read returns the count actually filled, so only that many bytes are written; -1
			// marks the end of the asset.
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(input.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dest));
			for(;;) { // io loop
				int bytesRead = in.read(buffer);
				if(bytesRead == -1) break;
				out.write(buffer, 0, bytesRead);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			// Closing the buffered output flushes its last bytes. A failure there is rethrown, so
			// the caller treats an incomplete copy as failed.
			try {
				if(in != null) in.close();
				if(out != null) out.close();
			}
			catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	@Override
	public final void openPhoto(int position) {
		try {
			// The detail screen is looked up by name at run time. If it is absent, the tap
			// silently does nothing.
			Class<?> photoClass = Class.forName("com.mivorio.dev672710.app688686.Gallery178926_Content");
			Intent photoIntent = new Intent(this, photoClass);
			// CLEAR_TOP reuses an existing detail screen in the task rather than stacking another
			// one.
			photoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			photoIntent.putExtra("index_position", position);
			ActivityLauncher.start(this, photoIntent);
		}
		catch(ClassNotFoundException e) {}
	}
	
    private final class WallpaperResultReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            // The system sends this for every wallpaper change, so the toast appears only while
            // this screen's own set is pending.
            if(wallpaperPending) {
	            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
	            wallpaperPending = false;
            }
        }
	}

	public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
		
		private final LayoutInflater inflater;
		Resources resources;
		String[] photoFiles;
		private ImageLoader imageLoader = null;
		private int thumbSize;
		private PhotoClickListener listener;
		int photoArrayId = R.array.Gallery178926_photo_index_files;
		
		public PhotoIndexAdapter(Context context, int thumbSize, PhotoClickListener listener) {
			super();
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoArrayId);
			this.thumbSize = thumbSize;
			this.listener = listener;
		}

		public final int getItemCount() {
			return photoFiles.length;
		}
		
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailHolder(v, thumbSize, listener);
		}
		
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			ThumbnailHolder thumbHolder = (ThumbnailHolder)holder;
			if(thumbHolder == null || thumbHolder.thumbnail == null) return; // prevent NPE
			String assetFile = "Gallery178926/gallery_688686_672710_178926/"+photoFiles[position];
			
			final ImageLoadTask loadTask = new ImageLoadTask(thumbHolder.thumbnail, assetFile);
			// The tag records which asset the view is waiting for. It is cleared when ImageLoader
			// returns a drawable immediately. Otherwise the view is left as it is, and loadTask,
			// holding the view and path, goes to the loader.
			thumbHolder.thumbnail.setTag(assetFile);
			BitmapDrawable thumbnail = imageLoader.getDrawable(assetFile, loadTask);
			if(thumbnail != null) {
				thumbHolder.thumbnail.setImageDrawable(thumbnail);
				thumbHolder.thumbnail.setTag(null);
			}
		}

		public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

			ImageView thumbnail = null;
			private PhotoClickListener listener;

			public ThumbnailHolder(View v, int thumbSize, PhotoClickListener listener) {
				super(v);
				this.listener = listener;
				v.setOnClickListener(this);
				// No context menu is attached when both actions are switched off, so a long press
				// then does nothing here.
				if(wallpaperEnabled || shareEnabled) v.setOnCreateContextMenuListener(this);
				thumbnail = v.findViewById(R.id.thumbnail);
				
				// Each thumbnail is made square at the cell width computed in onCreate.
				if(thumbnail != null) thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
			}
			
			public final void onClick(View v) {
				if(listener != null) {
					// An unbound holder reports NO_POSITION (-1), which is passed on unchanged.
					listener.openPhoto(getAdapterPosition());
				}
			}
			
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The position becomes each item's ID, and the group ID selects the action in
				// onContextItemSelected. NO_POSITION from an unbound holder is filtered out there.
				final int position = getAdapterPosition(); // position is 0-indexed
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if(wallpaperEnabled) menu.add(1, position, 0, R.string.photo_context_menu_wallpaper); // group ID, item ID, order
				if(shareEnabled) menu.add(3, position, 0, R.string.photo_context_menu_share);
			}
		}
	}
}
