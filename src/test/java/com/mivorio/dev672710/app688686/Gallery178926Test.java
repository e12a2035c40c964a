/*
 * Robolectric tests that drive the gallery from its manifest launcher: the grid's layout and
 * thumbnails, opening a photo, the context menu's share and wallpaper items, and the wallpaper
 * path through permission, export to the public Pictures folder, MediaStore lookup and direct
 * setting. Menu items are read by building the context menu from a laid-out cell. Results are
 * checked through the intents, toasts, dialogs and wallpaper recorded by Robolectric's shadows.
 * Tests that switch on the static wallpaperEnabled flag rely on restoreLicence to switch it off
 * afterwards.
 */
package com.mivorio.dev672710.app688686;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Gallery178926Test {

	/**
	 * Asset folder holding the gallery photos, used to compare exported and shared bytes with the
	 * originals.
	 */
	private static final String PHOTOS = "Gallery178926/gallery_688686_672710_178926/";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * wallpaperEnabled is static, so a value set by one test would otherwise carry into the tests
	 * that run after it.
	 */
	@After
	public void restoreLicence() {
		ReflectionHelpers.setStaticField(Gallery178926.class, "wallpaperEnabled", false);
	}

	// starts the app as its launcher does, from the manifest
	private Gallery178926 launch() {
		// Also proves the manifest's launcher entry is the grid activity itself.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Gallery178926.class.getName(), launcher.getComponent().getClassName());
		// setup() runs the activity through create, start and resume and makes it visible, so the
		// grid is laid out before any cell is read.
		return Robolectric.buildActivity(Gallery178926.class, launcher).setup().get();
	}

	private static View cell(Gallery178926 activity, int position) {
		// findViewHolderForAdapterPosition gives null for a cell that is not laid out; all three
		// cells fit on the default display.
		return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
	}

	private static List<MenuItem> menu(Gallery178926 activity, int position) {
		// Filling a menu from the cell's own context-menu callback reads the items without a long
		// press.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		cell(activity, position).createContextMenu(menu);
		List<MenuItem> items = new ArrayList<MenuItem>();
		for(int i = 0; i < menu.size(); i++) items.add(menu.getItem(i));
		return items;
	}

	/**
	 * Samples the middle pixel of the shown bitmap, which tells the test photos apart by colour.
	 */
	private static int centreColour(ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private byte[] asset(String path) throws IOException {
		InputStream in = app.getAssets().open(path);
		try { return readAll(in); } finally { in.close(); }
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at end of stream; each pass copies only the n bytes actually read.
		for(int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static File exportDir() {
		// Public Pictures subfolder the wallpaper export is expected to write into.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Black Hole Wallpaper");
	}

	@Test
	public void launchShowsTitledGridWithOneCellPerIndexEntry() {
		Gallery178926 activity = launch();
		assertEquals(app.getString(R.string.Gallery178926_activity_title), activity.getTitle());
		// the default 320x470 px display: 320 / min(106, 156) = 3.02 columns, rounded up
		assertEquals(4, ((GridLayoutManager) activity.recyclerView.getLayoutManager()).getSpanCount());
		assertEquals(3, activity.recyclerView.getChildCount());
		// The first cell's left edge equals the item decoration's margin, with no padding added by
		// the grid itself.
		assertEquals(4, cell(activity, 0).getLeft()); // 4 dp of spacing at mdpi
		// The grid screen is expected to hide its ad area entirely.
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
	}

	@Test
	public void thumbnailIsSetWhenItsTaskHasRunAndAtOnceFromCache() {
		// The loader is a process-wide singleton, so drawables cached by earlier tests would skip
		// the tasks this test counts.
		ImageLoader.getInstance(app).cache.evictAll();
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Tasks are collected rather than run, so thumbnails stay empty until the test runs them
		// itself.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Gallery178926 activity = launch();
		ImageView thumbnail = cell(activity, 1).findViewById(R.id.thumbnail);
		ImageView recycled = cell(activity, 0).findViewById(R.id.thumbnail);
		// Mimics a recycled cell: its task finishes with a tag that no longer matches, so
		// onPostExecute must not set the drawable.
		recycled.setTag("another asset");
		assertNull(thumbnail.getDrawable());
		// One load task per visible cell.
		assertEquals(3, tasks.size());
		for(Runnable task : tasks) task.run();
		// Runs the queued onPostExecute calls, which are posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		// Cell 1's photo is expected to be mostly red in the middle.
		assertTrue(Color.red(centreColour(thumbnail)) > 150);
		assertNull(recycled.getDrawable());

		tasks.clear();
		// A second launch finds all three drawables cached, so the expectation is an immediate
		// drawable, no tag on the view and no new task.
		ImageView cached = cell(launch(), 1).findViewById(R.id.thumbnail);
		assertEquals(thumbnail.getDrawable(), cached.getDrawable());
		assertNull(cached.getTag());
		assertTrue(tasks.isEmpty());
	}

	@Test
	public void tapOpensThatPhoto() {
		Gallery178926 activity = launch();
		// A tap is expected to start the photo screen with the cell's position in index_position.
		cell(activity, 2).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(2, started.getIntExtra("index_position", -1));
		Gallery178926_Content content = Robolectric.buildActivity(Gallery178926_Content.class, started).setup().get();
		// Cell 2's photo is expected to be green in the middle, so the photo screen decoded the
		// right array entry.
		assertTrue(Color.green(centreColour(content.findViewById(R.id.photo))) > 100);
	}

	@Test
	public void menuHoldsWallpaperOnlyWhileLicensed() {
		// Unlicensed, the menu holds only the group 3 item.
		List<MenuItem> items = menu(launch(), 1);
		assertEquals(1, items.size());
		assertEquals(3, items.get(0).getGroupId());

		// Once enabled, the wallpaper item in group 1 comes first and the group 3 item follows;
		// both carry id 1 for cell 1.
		ReflectionHelpers.setStaticField(Gallery178926.class, "wallpaperEnabled", true);
		items = menu(launch(), 1);
		assertEquals(2, items.size());
		assertEquals(1, items.get(0).getGroupId());
		assertEquals(1, items.get(0).getItemId());
		assertEquals(3, items.get(1).getGroupId());
		assertEquals(1, items.get(1).getItemId());
	}

	@Test
	public void sharedPhotoIsReadBackThroughItsContentUri() throws IOException {
		Gallery178926 activity = launch();
		// Unlicensed, the first item is the group 3 item, which shares the photo.
		activity.onContextItemSelected(menu(activity, 0).get(0));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI is resolved through the app's registered provider, which must report the
		// type and serve the bytes of photo_1.jpg for cell 0.
		assertEquals("image/jpeg", app.getContentResolver().getType(stream));
		InputStream in = app.getContentResolver().openInputStream(stream);
		assertArrayEquals(asset(PHOTOS + "photo_1.jpg"), readAll(in));
		in.close();
	}

	@Test
	public void grantedWallpaperExportsThePhotoAndOffersIt() throws IOException {
		ReflectionHelpers.setStaticField(Gallery178926.class, "wallpaperEnabled", true);
		// With the permission already granted, choosing the item goes straight to the export.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Gallery178926 activity = launch();
		MenuItem wallpaper = menu(activity, 1).get(0);
		exportDir().getParentFile().mkdirs();
		// A plain file where the export folder belongs makes the copy fail: the test expects a
		// failure toast and no started activity.
		assertTrue(exportDir().createNewFile()); // a file where the folder should be: the copy fails
		activity.onContextItemSelected(wallpaper);
		assertEquals(app.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Removing the blocker lets the next try create the folder.
		exportDir().delete();

		activity.onContextItemSelected(wallpaper);
		// The chooser's inner intent is expected to be ATTACH_DATA with a MediaStore image URI,
		// and the exported file to equal photo_2.jpg for cell 1.
		Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		assertArrayEquals(asset(PHOTOS + "photo_2.jpg"), readAll(new java.io.FileInputStream(new File(exportDir(), "wallpaper.jpg"))));

		// With wallpaper.jpg already present, the next export is expected as wallpaper1.jpg.
		RoboCursor row = new RoboCursor(); // the media scanner has indexed the file already
		row.setColumnNames(Arrays.asList(MediaStore.Images.Media._ID));
		row.setResults(new Object[][] { { 7 } });
		// A MediaStore row with _ID 7 makes the lookup succeed, so the attached URI is built from
		// that id.
		shadowOf(app.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		activity.onContextItemSelected(wallpaper);
		assertTrue(new File(exportDir(), "wallpaper1.jpg").exists());
		attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), attach.getData());
		// The lookup cursor must be closed once its id is read.
		assertTrue(row.isClosed());
	}

	@Test
	public void permissionIsAskedAndOnlyAGrantSetsTheWallpaper() {
		ReflectionHelpers.setStaticField(Gallery178926.class, "wallpaperEnabled", true);
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		Gallery178926 activity = launch();
		MenuItem wallpaper = menu(activity, 0).get(0);
		activity.onContextItemSelected(wallpaper);
		// Without the permission, choosing the item requests it with request code 2.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

		// When a rationale is due, a dialog appears first and its positive button requests the
		// permission again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		activity.onContextItemSelected(wallpaper);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity).clearNextStartedActivities();

		// A denial, and an empty result array from a cancelled request, must both start nothing.
		activity.onRequestPermissionsResult(2, new String[] { permission }, new int[] { PackageManager.PERMISSION_DENIED });
		activity.onRequestPermissionsResult(2, new String[] { permission }, new int[0]);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Only a granted result goes on to open the chooser.
		activity.onRequestPermissionsResult(2, new String[] { permission }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutAnAppForTheChooserTheWallpaperIsSetDirectly() {
		ReflectionHelpers.setStaticField(Gallery178926.class, "wallpaperEnabled", true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With activity checking on, starting the chooser fails because nothing resolves it, and
		// the test expects the wallpaper to be set directly instead.
		shadowOf(app).checkActivities(true);
		Gallery178926 activity = launch();
		activity.onContextItemSelected(menu(activity, 0).get(0));
		WallpaperManager manager = WallpaperManager.getInstance(app);
		assertTrue(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);

		// The success toast is expected only after the wallpaper-changed broadcast arrives; idling
		// the looper delivers it.
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}
}
