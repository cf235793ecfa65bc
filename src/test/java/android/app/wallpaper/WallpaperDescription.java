// Stand-in for android.app.wallpaper.WallpaperDescription (Android 16): Robolectric's WallpaperManager
// shadow names this type, which the SDK 35 framework jar lacks, so WallpaperManager cannot load
// without it. Nothing here creates or reads one.
package android.app.wallpaper;

public final class WallpaperDescription {
}
