/*
 * Stores the signed-in user's profile fields in the app's default SharedPreferences and refreshes
 * them from the server. refreshUser reads the stored userKey, fetches user info through ApiClient,
 * saves the returned userInfo object with saveUser, and reports to a RefreshCallback, optionally
 * behind a loading dialog. When no userInfo object is obtained, onError runs and then a failure
 * toast is shown. When saving fails, onSuccess still runs and the same toast follows.
 */
package io.cymeria.hd.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import io.cymeria.app.APPApplication;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.ui.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPrefs {
    /**
     * Built when the class loads, from the application instance, so that instance must exist
     * before UserPrefs is first touched.
     */
    private static final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(APPApplication.getInstance());

    /**
     * Every listed key must be present with a convertible type. The first missing key throws,
     * nothing is committed, and false is returned. The result is true only when commit succeeds.
     */
    public static boolean saveUser(JSONObject userInfo) {
        boolean ret = false;
        SharedPreferences.Editor prefEditor = prefs.edit();

        try {
            prefEditor.putInt("id", userInfo.getInt("id"));
            prefEditor.putInt("score", userInfo.getInt("score"));
            prefEditor.putString("userId", userInfo.getString("userId"));
            prefEditor.putString("type", userInfo.getString("type"));
            prefEditor.putLong("refreshAt", userInfo.getLong("refreshAt"));
            prefEditor.putInt("restShare", userInfo.getInt("restShare"));
            prefEditor.putInt("restAds", userInfo.getInt("restAds"));
            prefEditor.putInt("restLike", userInfo.getInt("restLike"));
            prefEditor.putString("deviceId", userInfo.getString("deviceId"));
            prefEditor.putInt("userKey", userInfo.getInt("userKey"));
            prefEditor.putString("shareCode", userInfo.getString("shareCode"));
            prefEditor.putInt("payed", userInfo.getInt("payed"));
            prefEditor.putString("socialType", userInfo.getString("socialType"));
            prefEditor.putString("socialName", userInfo.getString("socialName"));

            ret = prefEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public interface RefreshCallback {
        public void onSuccess(JSONObject userInfo);
        public void onError();
    }

    public static void refreshUser(final Context context, final boolean showDialog, final RefreshCallback callback) {
        final LoadingDialog dialog = new LoadingDialog(context);
        if (showDialog) {
            dialog.show();
        }
        // Defaults to 0 when no user has been saved; that value is sent as is.
        int userKey = prefs.getInt("userKey", 0);
        ApiClient.getUserInfo(userKey, new ApiClient.ResponseCallback() {
            @Override
            public void onRawData(byte[] data) {

            }

            @Override
            public void onSuccess(Object data) {
                if (showDialog) {
                    dialog.dismiss();
                }

                try {
                    // With null data, onError runs before the toast.
                    if (data == null) {
                        callback.onError();
                        Toast.makeText(context, "刷新用户信息失败，请重新登录", Toast.LENGTH_SHORT).show();
                    } else {
                        // The response must carry the profile under a userInfo key. A missing key
                        // throws, and control moves to the catch.
                        JSONObject userInfo = ((JSONObject) data).getJSONObject("userInfo");
                        boolean ok = saveUser(userInfo);
                        // Runs even when saveUser returned false, so the callback can receive data
                        // that was not stored.
                        callback.onSuccess(userInfo);
                        if (!ok) {
                            Toast.makeText(context, "刷新用户信息失败，请重新登录", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    // On a JSON error, onError runs before the toast.
                    if (showDialog) {
                        dialog.dismiss();
                    }
                    e.printStackTrace();
                    callback.onError();
                    Toast.makeText(context, "刷新用户信息失败，请重新登录", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int returnCode) {
                // Server or transport failures arrive here; returnCode is not used.
                if (showDialog) {
                    dialog.dismiss();
                }
                callback.onError();
                Toast.makeText(context, "刷新用户信息失败，请重新登录", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
