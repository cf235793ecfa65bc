/*
 * Keeps the ids of downloaded items as a JSON array of integers, stored as a string under the
 * downloadHistory preference key. contains parses the array and scans it, add appends one id, and
 * save replaces the whole array.
 */
package io.cymeria.hd.model;

import android.text.TextUtils;

import io.cymeria.app.Prefs;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadHistory {

    /**
     * Returns false for an empty id or a stored value that is not a JSON array. The id must be
     * numeric, because parseInt runs before the scan.
     */
    public static boolean contains(String id) {
        boolean ret = false;

        try {
            if (!TextUtils.isEmpty(id)) {
                String downloadHistoryStr = Prefs.getString("downloadHistory");
                int iid = Integer.parseInt(id);
                JSONArray downloadHistoryJson = new JSONArray(downloadHistoryStr);

                for (int i = 0; i < downloadHistoryJson.length(); i++) {
                    if (iid == downloadHistoryJson.getInt(i)) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void add(String id) {
        try {
            String downloadHistoryStr = Prefs.getString("downloadHistory");
            int iid = Integer.parseInt(id);

            JSONArray downloadHistoryJson = new JSONArray(downloadHistoryStr);
            // Appends without checking contains first, so an id added twice appears twice in the
            // stored array.
            downloadHistoryJson.put(iid);

            Prefs.setString("downloadHistory", downloadHistoryJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void save(JSONArray downloadHistoryJson) {
        Prefs.setString("downloadHistory", downloadHistoryJson.toString());
    }
}
