/*
 * Fetches a JSON description of the component's current release and compares its version code and
 * name with those of the installed owner package. On a mismatch, or when the package is absent, it
 * downloads the APK on a background thread to the path ComponentInstaller reads. It then returns
 * to the UI thread and calls ComponentInstaller.install, which closes the loop between the two
 * classes. One static LoadingDialog is dismissed on the failure paths and after the download.
 */
package io.cymeria.hd.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import io.cymeria.app.AppUtils;
import io.cymeria.app.Prefs;
import io.cymeria.app.R;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.ui.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    /**
     * Held statically so the network callback and the download thread can reach it; each
     * checkUpdate call replaces it.
     */
    private static LoadingDialog dialog;

    public static void checkUpdate(final Context context, final boolean showDialog) {
        dialog = new LoadingDialog(context);
        // The dialog is created on every call but shown only when asked.
        if (showDialog) {
            dialog.show();
        }
        ApiClient.fetchComponentConfig(new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(int statusCode) {
                if (dialog != null) dialog.dismiss();
            }

            @Override
            public void onRawData(byte[] data) {
                try {
                    // The body is decoded with the platform default charset and must hold
                    // versionCode, versionName and updateUrl; a missing key throws JSONException,
                    // which dismisses the dialog and stops there.
                    String json = new String(data);
                    JSONObject jsonObject = new JSONObject(json);
                    int versionCode = jsonObject.getInt("versionCode");
                    String versionName = jsonObject.getString("versionName");
                    String updateUrl = jsonObject.getString("updateUrl");
                    PackageInfo packageInfo = AppUtils.getOwnerPackageInfo(context);
                    if (packageInfo != null) {
                        int ownerVersionCode = packageInfo.versionCode;
                        String ownerVersionName = packageInfo.versionName;
                        // Any difference triggers a download, not only a newer server release;
                        // e.g. server 12/"1.2" against installed 12/"1.2.1" still downloads.
                        if (versionCode != ownerVersionCode || !versionName.equals(ownerVersionName)) {
                            // Suppresses the install prompt, so after this automatic download
                            // install runs only when showDialog is true.
                            Prefs.setBoolean("no_installation", true);
                            // The caller must pass an Activity here, because the download needs
                            // runOnUiThread.
                            downloadAndInstall(updateUrl, (Activity) context, showDialog);
                        }
                    } else {
                        downloadAndInstall(updateUrl, (Activity) context, showDialog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (dialog != null) dialog.dismiss();
                }
            }
        });
    }

    public static void downloadAndInstall(final String url, final Activity activity, final boolean showDialog) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL u = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(3 * 1000);
                    conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
                    InputStream is = conn.getInputStream();
                    byte[] data;
                    try {
                        // The whole body is held in memory before the file is opened, so a failed
                        // read leaves any earlier file untouched.
                        data = readAll(is);
                    } finally {
                        is.close();
                    }
                    File dir = new File(ComponentInstaller.APK_DIR);
                    if (!dir.exists()) {
                        // mkdir creates only the last directory level; if the parent is missing,
                        // the write below throws and ends in the catch.
                        dir.mkdir();
                    }
                    File otherApp = new File(dir + File.separator + ComponentInstaller.APK_NAME);
                    FileOutputStream os = new FileOutputStream(otherApp);
                    try {
                        os.write(data);
                    } finally {
                        os.close();
                    }
                    if (dialog != null) dialog.dismiss();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Install runs when the user has not declined, or when this download
                            // came from an explicit request.
                            if (!Prefs.getBoolean("no_installation") || showDialog) {
                                ComponentInstaller.install(activity);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure, from URL parsing to writing the file, ends here and shows the
                    // toast.
                    e.printStackTrace();
                    if (dialog != null) dialog.dismiss();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.gain_component), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1; e.g. a 2500-byte body
     * read as 1024, 1024 and 452 bytes. The caller closes the input stream.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        byte[] data = new byte[1024];
        int len = 0;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        while ((len = is.read(data)) != -1) {
            os.write(data, 0, len);
        }
        os.close();
        return os.toByteArray();
    }
}
