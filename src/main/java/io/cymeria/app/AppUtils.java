/*
 * Holds process-wide static settings and small helpers shared across the app: locale selection,
 * storage paths, manifest metadata, bitmap decoding, wallpaper and navigation-bar checks, and a
 * settings broadcast. appContext is never assigned in this class, so a caller must set it before
 * broadcastSetting. initStorageRoot must run before getStoragePath so that paths resolve under the
 * chosen root. Apart from that shared root, the methods do not depend on one another.
 */
package io.cymeria.app;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class AppUtils {

    /**
     * Application context that broadcastSetting sends through; it stays null until something else
     * assigns it.
     */
    public static Context appContext = null;
    public static String deviceId = "";

    public static int appRaterDays = 2;
    public static int appRaterLaunchTimes = 10;

    /**
     * BaseActivity.onCreate fills this in place; it reads (0,0) before then.
     */
    public static Point screenSize = new Point();
    /**
     * Holds zh-CN until setLanguage runs; afterwards it is either the non-empty code passed in or
     * one of zh-CN, zh-Hant or en.
     */
    public static String language = "zh-CN";
    /**
     * Absolute directory chosen by initStorageRoot; getStoragePath resolves every sub-path against
     * it.
     */
    private static String storageRoot = "";

    /**
     * Storage read and write permission names, visible only within the package.
     */
    static final String[] permissions = new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };

    static WallpaperListener listener = null;

    public static int threadCount = 4;

    /**
     * Package looked up by getOwnerPackageInfo.
     */
    public static String ownerPackage = "io.cymeria.com";

    /**
     * Returns true only when a live wallpaper is active and its package is either this app or the
     * fixed owner package; getWallpaperInfo yields null while a static image is set, which gives
     * false.
     */
    public static boolean isWallpaperSetByApp(Context context) {
        boolean result = false;
        WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(context).getWallpaperInfo();
        if (wallpaperInfo != null) {
            String packageName = wallpaperInfo.getPackageName();
            if (packageName.equals(context.getPackageName()) || packageName.equals("io.cymeria.com")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * defValue is returned when the name is absent, there is no metadata or the package lookup
     * fails.
     */
    public static String getMetaDataString(Context context, String name, String defValue) {
        String packageName = context.getPackageName();
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                defValue = applicationInfo.metaData.getString(name, defValue);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return defValue;
    }

    /**
     * As with the string variant, an absent name yields defValue.
     */
    public static int getMetaDataInt(Context context, String name, int defValue) {
        String packageName = context.getPackageName();
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                // A value stored under name with another type, such as a string, also yields
                // defValue, because Bundle.getInt returns the default on a type mismatch.
                defValue = applicationInfo.metaData.getInt(name, defValue);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return defValue;
    }

    /**
     * A non-empty code is stored as given; otherwise the device locale picks the tag, e.g. zh with
     * TW gives zh-Hant, zh with CN gives zh-CN, and fr with any country gives en.
     */
    public static void setLanguage(String languageCode) {
        if (languageCode != null && languageCode.length() > 0) {
            Log.i("lwp-utils", "language code: " + languageCode);
            language = languageCode;
        } else {
            String lang = Locale.getDefault().getLanguage();
            Log.i("lwp-utils", "current language: " + lang);
            String country = Locale.getDefault().getCountry();
            Log.i("lwp-utils", "current country: " + country);
            if (lang.equals("zh")) {
                if (country.equals("CN")) {
                    language = "zh-CN";
                } else {
                    language = "zh-Hant";
                }
            } else {
                language = "en";
            }
        }
    }

    /**
     * With external storage mounted, the root is a folder named after this package inside the
     * external storage directory; otherwise it is the app's internal files directory. The folder
     * is not created here.
     */
    public static void initStorageRoot(Context context) {
        boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isExternalStorageAvailable) {
            String packageName = context.getPackageName();
            storageRoot = new File(Environment.getExternalStorageDirectory(), packageName).getAbsolutePath();
        } else {
            storageRoot = context.getFilesDir().getAbsolutePath();
        }
    }

    /**
     * A null subPath maps to the root itself; the result is always an absolute path.
     */
    public static String getStoragePath(String subPath) {
        if (subPath == null) {
            subPath = "";
        }
        File file = new File(storageRoot, subPath);
        return file.getAbsolutePath();
    }

    /**
     * arr needs at least one element, since arr[0] seeds the result; e.g. {3, 9, 4} gives 9.
     */
    public static int max(int[] arr) {
        int max = arr[0];
        for (int i : arr) {
            if (i > max) {
                max = i;
            }
        }

        return max;
    }

    /**
     * Has the same contract as max, needing a non-empty array; e.g. {3, 9, 4} gives 3.
     */
    public static int min(int[] arr) {
        int min = arr[0];
        for (int i : arr) {
            if (i < min) {
                min = i;
            }
        }

        return min;
    }

    /**
     * Returns null when the file cannot be decoded. On OutOfMemoryError it requests a garbage
     * collection and tries once more; a second OutOfMemoryError also yields null.
     */
    public static Bitmap decodeBitmap(String pathName) {
        Bitmap result = null;

        try {
            result = BitmapFactory.decodeFile(pathName);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                result = BitmapFactory.decodeFile(pathName);
            } catch (OutOfMemoryError e1) {

            }
        } catch (Exception e) {
            Log.e("lwp-utils", "decode bitmap failed:" + e.getMessage());
        }
        return result;
    }

    /**
     * Sends the key, the uri as a string and the title in an implicit broadcast; uri must not be
     * null and appContext must already be set.
     */
    public static void broadcastSetting(String key, Uri uri, String title) {
        Intent intent = new Intent("io.cymeria.lwp.wallpapersetting");
        intent.putExtra("lwp_key", key);
        intent.putExtra("lwp_uri", uri.toString());
        intent.putExtra("lwp_title", title);
        appContext.sendBroadcast(intent);
    }

    /**
     * Returns null when the owner package is not installed or the lookup throws.
     */
    public static PackageInfo getOwnerPackageInfo(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(ownerPackage, 0);
        } catch (Exception e) {

        }
        return info;
    }

    /**
     * Starts from the framework's config_showNavigationBar boolean, which stays false when the
     * resource id comes back 0 (not found).
     */
    public static boolean hasNavigationBar(Context context) {

        boolean result = false;
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0) {
            result = res.getBoolean(resourceId);
        }

        // the qemu.hw.mainkeys system property overrides the resource value
        try {
            // Any failure to reach SystemProperties through reflection is swallowed, leaving the
            // resource value as the answer.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                result = false;
            } else if ("0".equals(navBarOverride)) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public interface WallpaperListener {
    }
}
