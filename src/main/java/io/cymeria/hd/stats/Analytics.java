/*
 * Sends each analytics event to Facebook app events, to Firebase Analytics and to the app's own
 * ApiClient.logEvent. init must run first to create the two SDK loggers and set Firebase user
 * properties from device, memory and storage figures. Before init, the SDK branches are skipped,
 * but ApiClient still receives every event. logEventWithParams turns a parameter map into a Bundle
 * for each SDK, and the download helpers build that map from a Video through buildVideoParams.
 */
package io.cymeria.hd.stats;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.cymeria.app.AppUtils;
import io.cymeria.app.SystemInfo;
import io.cymeria.hd.model.Category;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.net.ApiClient;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public final class Analytics {
    private static Context appContext = null;
    private static AppEventsLogger facebookLogger = null;
    private static FirebaseAnalytics firebaseAnalytics = null;

    public static void init(Context context) {
        appContext = context;

        FacebookSdk.sdkInitialize(context);
        AppEventsLogger.activateApp(context);
        facebookLogger = AppEventsLogger.newLogger(context);

        // Firebase
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Every event below also sends this same AppUtils.deviceId under "deviceId", so the user
        // ID and deviceId always match.
        firebaseAnalytics.setUserId(AppUtils.deviceId);
        // deviceId is also stored as a user property next to the user ID, and the memory and
        // storage figures are stored as strings.
        firebaseAnalytics.setUserProperty("deviceId", AppUtils.deviceId);
        firebaseAnalytics.setUserProperty("available_mem", String.valueOf(SystemInfo.availableMemory));
        firebaseAnalytics.setUserProperty("available_size", String.valueOf(SystemInfo.availableStorage));
        firebaseAnalytics.setUserProperty("total_size", String.valueOf(SystemInfo.totalStorage));
    }

    /**
     * Facebook gets the bare event name and Firebase an empty bundle; only the ApiClient call
     * carries deviceId.
     */
    public static void logEvent(String event) {

        // Facebook
        if ( facebookLogger != null ) {
            facebookLogger.logEvent(event);
        }

        // Firebase
        if ( firebaseAnalytics != null ) {
            Bundle params = new Bundle();
            firebaseAnalytics.logEvent(event, params);
        }

        HashMap<String, Object> extraParams = new HashMap<String, Object>();
        extraParams.put("deviceId", AppUtils.deviceId);
        ApiClient.logEvent(event, extraParams);
    }

    public static void logEventWithLabel(String event, String label) {

        // Facebook
        if ( facebookLogger != null ) {
            Bundle params = new Bundle();
            params.putString("deviceId", AppUtils.deviceId);

            if ( label != null && label.length() > 0 ) {
                // A non-empty label is appended to the Facebook event name, e.g. download_start
                // with label abc becomes download_start#abc.
                facebookLogger.logEvent(event + "#" + label, params);
            }
            else {
                facebookLogger.logEvent(event, params);
            }
        }

        // Firebase
        if ( firebaseAnalytics != null ) {
            Bundle params = new Bundle();
            // Firebase receives the label even when it is null or empty, unlike the Facebook
            // branch.
            params.putString("label", label);
            firebaseAnalytics.logEvent(event, params);
        }

        HashMap<String, Object> extraParams = new HashMap<String, Object>();
        extraParams.put("label", label);
        extraParams.put("deviceId", AppUtils.deviceId);

        ApiClient.logEvent(event, extraParams);
    }

    public static void logEventWithParams(String event, String label, Map<String, Object> params) {

        // Facebook
        if ( facebookLogger != null ) {
            Bundle fbparams = new Bundle();
            fbparams.putString("deviceId", AppUtils.deviceId);
            if ( params != null ) {
                // Integers and Longs keep their numeric type; everything else, such as the Boolean
                // preview flag, is sent as its toString text.
                for (String key : params.keySet()) {
                    try {
                        Object value = params.get(key);

                        if ( value instanceof Integer ) {
                            fbparams.putInt(key, ((Integer)value) );
                        }
                        else if ( value instanceof Long ) {
                            fbparams.putLong(key, ((Long)value) );
                        }
                        else {
                            // A null value makes toString throw, and the catch below swallows it,
                            // so only that key is left out.
                            fbparams.putString(key, params.get(key).toString());
                        }
                    }
                    catch (Exception e) {
                        // ignore
                    }
                }
            }

            if ( label != null && label.length() > 0 ) {
                facebookLogger.logEvent(event + "#" + label, fbparams);
            }
            else {
                facebookLogger.logEvent(event, fbparams);
            }
        }

        // Firebase
        if ( firebaseAnalytics != null ) {
            Bundle fbparams = new Bundle();
            fbparams.putString("label", label);
            if ( params != null ) {
                for (String key : params.keySet()) {

                    try {
                        Object value = params.get(key);

                        if ( value instanceof Integer ) {
                            fbparams.putInt(key, ((Integer)value) );
                        }
                        else if ( value instanceof Long ) {
                            fbparams.putLong(key, ((Long)value) );
                        }
                        else {
                            fbparams.putString(key, params.get(key).toString());
                        }
                    }
                    catch (Exception e) {
                        // ignore
                    }
                }
            }
            firebaseAnalytics.logEvent(event, fbparams);
        }

        // A null map is replaced by a new one; otherwise the label is written into the caller's
        // map, which keeps that extra entry afterwards.
        if ( params == null ) {
            params = new HashMap<String, Object>();
        }

        params.put("label", label);
        ApiClient.logEvent(event, params);
    }

    public static void logDownloadStart(Video video, boolean preview) {
        // A null video makes buildVideoParams return null, so put throws and the catch drops the
        // whole event.
        try {
            Map<String, Object> params = buildVideoParams(video);
            params.put("preview", preview);
            logEventWithParams("download_start", video.key, params);
        }
        catch (Exception e) {

        }
    }

    public static void logDownloadFinish(Video video, boolean preview, long elapse) {
        try {
            Map<String, Object> params = buildVideoParams(video);
            params.put("preview", preview);
            // elapse is boxed as a Long, so it keeps its numeric type in both SDK bundles.
            params.put("elapseMS", elapse );
            logEventWithParams("download_finish", video.key, params );
        }
        catch (Exception e) {

        }
    }

    public static void logStub(String method, String param) {
    }

    public static Map<String, Object> buildVideoParams(Video video) {
        if ( video == null ) {
            return null;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // Only id is left out when null; the other fields go in as they are, and the SDK branches
        // later skip any null among them.
        if ( video.id != null ) {
            params.put("id", video.id);
        }
        params.put("title", video.title);
        params.put("category", video.category);
        params.put("local", video.local);
        return params;
    }

    public static Map<String, Object> buildCategoryParams(Category cate) {
        if ( cate == null ) {
            return null;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", cate.name);
        return params;
    }

    public static void logRevenue(double price, String place) {
        // Revenue goes to Facebook only, as a USD purchase tagged with the place.
        if ( facebookLogger != null ) {
            Bundle extraData = new Bundle();
            extraData.putString("place", place);

            // new BigDecimal(double) keeps the exact binary value of price, so 0.1 becomes
            // 0.1000000000000000055511151231257827...
            facebookLogger.logPurchase(new BigDecimal(price), Currency.getInstance("USD"), extraData);
        }
    }
}
