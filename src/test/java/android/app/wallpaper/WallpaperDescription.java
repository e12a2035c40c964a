// Robolectric 4.18.1's WallpaperManager shadow names this class, which SDK 35 lacks; without it
// the first use of WallpaperManager fails with NoClassDefFoundError.
package android.app.wallpaper;

public final class WallpaperDescription {
}
