/*
 * A singleton keeps an ordered list of ad adapters built from JSON and answers queries by
 * placement. init must come first: it stores the Context that addItem passes to AdAdapter.create,
 * initializes MobileAds and fills AdResId from the app's id class. loadConfig then adds one
 * adapter per array entry and sorts the list by getOrder. Every lookup walks the adapters in that
 * order and returns the first one that has the right capability interface, matches the place and,
 * in most lookups, is ready.
 */
package com.briviria.admgr;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import com.briviria.admgr.network.AdAdapter;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
    private static final AdManager instance = new AdManager();
    private final ArrayMap<String, NativeAdSize> adSizes = new ArrayMap<String, NativeAdSize>();
    private Context context = null;
    private Activity activity = null;
    /**
     * Sorted by getOrder only after loadConfig; addItem on its own appends to the end.
     */
    private LinkedList<AdAdapter> adItems = new LinkedList<AdAdapter>();
    private String placement = null;
    private Comparator<AdAdapter> comparator = new Comparator<AdAdapter>() {
        @Override
        public int compare(AdAdapter lhs, AdAdapter rhs) {
            // Sorts ascending, so an adapter with order 1 is tried before one with order 5.
            return lhs.getOrder() - rhs.getOrder();
        }
    };

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * A null config still stores the context but skips SDK initialization and resource id loading.
     */
    public void init(Context context, AdConfig config) {
        this.context = context;
        if (config != null) {

            MobileAds.initialize(context, config.appId);
            AdResId.loadResIds(config.resClass);
        } else
            Log.e("admgr", "init ad manager failed, no config!");
    }

    public void pause() {

    }

    public void resume() {

    }

    /**
     * Malformed entries are logged and skipped. The sort runs even when array is null, which
     * re-sorts items that were added earlier.
     */
    public void loadConfig(JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                try {
                    addItem(array.getJSONObject(i));
                } catch (JSONException e) {
                    Log.e("admgr", "load ad config failed! err: " + e.getMessage());
                }
            }
        }

        Collections.sort(adItems, comparator);
    }

    public void addItem(JSONObject json) {
        if (json != null) {
            AdAdapter ad = AdAdapter.create(this.context, json);
            // A null result from create is dropped without logging.
            if (ad != null) {
                adItems.add(ad);
            }
        }
    }

    public AdBinder findNativeAd(String place) {
        for (AdAdapter item : adItems) {
            if (item instanceof AdBinder && item.matchesPlace(place) && item.isReady()) {
                return (AdBinder)item;
            }
        }

        return null;
    }

    /**
     * When no ready binder exists the layout is hidden. Otherwise the layout is shown, both
     * network panels are hidden, and bind runs with both panels in that state.
     */
    public boolean showNativeAd(String place, ViewGroup layout) {
        AdBinder binder = getInstance().findNativeAd(place);
        boolean ok = false;
        if (binder != null) {
            layout.setVisibility(View.VISIBLE);
            layout.findViewById(AdResId.native_ad_panel_facebook).setVisibility(View.INVISIBLE);
            layout.findViewById(AdResId.native_ad_panel_admob).setVisibility(View.INVISIBLE);
            binder.bind(layout);
            ok = true;
        } else {
            layout.setVisibility(View.INVISIBLE);
        }
        return ok;
    }

    /**
     * Unlike findNativeAd, this ignores readiness and matches with hasId instead of matchesPlace.
     */
    public AdBinder findNativeAdAny(String place) {
        for (AdAdapter item : adItems) {
            if (item instanceof AdBinder && item.hasId(place)) {
                return (AdBinder)item;
            }
        }

        return null;
    }


    public AdProvider findAdProvider(String place) {
        for (AdAdapter item : adItems) {
            if (item instanceof AdProvider && item.matchesPlace(place) && item.isReady()) {
                return (AdProvider)item;
            }
        }

        return null;
    }

    /**
     * Returns the first id of the first provider that matches both place and type, with no
     * readiness check. Returns an empty string when no such provider has ids.
     */
    public String getFirstAdParam(String place, String type) {
        for (AdAdapter item : adItems) {
            if (item instanceof AdProvider && item.matchesPlace(place) && item.matchesAdType(type)) {
                String[] params = item.getIds();
                if (params != null && params.length > 0)
                    return params[0];
            }
        }

        return "";
    }

    public boolean isInterstitialReady(String place) {
        for (AdAdapter item : adItems) {
            if (item instanceof InterstitialAd && item.matchesPlace(place) && item.isReady()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows only the first ready match. Returns false when none is ready, and in that case this
     * method never passes the listener to any ad.
     */
    public boolean showInterstitial(String place, AdCloseListener listener, Activity activity) {
        for (AdAdapter item : adItems) {
            if (item instanceof InterstitialAd && item.matchesPlace(place) && item.isReady()) {
                ((InterstitialAd)item).show(listener, activity);
                return true;
            }
        }

        return false;
    }

    /**
     * Registering the same type again replaces the earlier size.
     */
    public void registerAdSize(String type, int width, int height) {
        this.adSizes.put(type, new NativeAdSize(width, height));
    }

    /**
     * Returns the live map, so changes made by callers affect later reads.
     */
    public ArrayMap<String, NativeAdSize> getAdSizes() {
        return this.adSizes;
    }
}
