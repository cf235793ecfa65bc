/*
 * Gets a separate companion package onto the device. If the package named by AppUtils.ownerPackage
 * is already present, it says so. If the APK file is in the storage directory, it asks the user
 * and hands the file to the system package installer. Otherwise it asks UpdateChecker to download
 * the file, and UpdateChecker calls install again once the file is written. Both classes read and
 * write the same file through the two public static fields.
 */
package io.cymeria.hd.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import io.cymeria.app.AppUtils;
import io.cymeria.app.Prefs;
import io.cymeria.app.R;
import io.cymeria.hd.stats.Analytics;

import java.io.File;

public class ComponentInstaller {
    public static String APK_NAME = "component.apk";
    /**
     * Computed once when the class loads; UpdateChecker writes the downloaded file to this
     * directory under APK_NAME.
     */
    public static String APK_DIR = AppUtils.getStoragePath(null);

    public static void install(final Activity activity) {
        if (isPackageInstalled(AppUtils.ownerPackage, activity)) {
            Toast.makeText(activity, activity.getString(R.string.component_installed), Toast.LENGTH_SHORT).show();
        } else if (fileExists(APK_DIR + "/" + APK_NAME)){
            // The prompt is skipped while the activity is finishing, since a dialog cannot attach
            // to a window that is going away.
            if(!activity.isFinishing()) {
                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.is_installed))
                        .setTitle(activity.getString(R.string.component_installation))
                        .setPositiveButton("yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Analytics.logEventWithLabel("get_component", "component install");
                                openInstaller(activity);
                            }
                        }).setNegativeButton("no", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Declining stores a flag; after a later download, UpdateChecker reopens
                        // this prompt only when it was asked to show its dialog.
                        Prefs.setBoolean("no_installation", true);
                    }
                }).show();
            }
        } else if (!fileExists(APK_DIR + "/" + APK_NAME)){
            // Passing true shows the loading dialog and makes the download end in a call to
            // install even if the user declined before.
            UpdateChecker.checkUpdate(activity, true);
        } else {
            Toast.makeText(activity, activity.getString(R.string.gain_component), Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean fileExists(String path) {
        Log.d("GetModuleAPK", path);
        File f = new File(path);
        return f.exists();
    }

    private static void openInstaller(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri  contentUri = FileProvider.getUriForFile(context, "io.cymeria.hd.fileprovider", new File(APK_DIR + "/" + APK_NAME));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.parse("file://" + APK_DIR + "/" + APK_NAME), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (Exception e) {

        }
        // Any exception from the lookup, such as an unknown package, leaves packageInfo null and
        // gives false.
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }
}
