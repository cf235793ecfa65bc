/*
 * Turns one JSON config entry into a configured ad-network adapter and holds the fields all
 * adapters share. The static create reads adtype, place, order, cpc and ids, and lowercases the
 * type and place. It asks the optional factory first, then falls back to a built-in subclass
 * chosen by the adtype string. It fills the base fields before calling configure, so subclasses
 * can use context, place, cpc and ids there. Callers then pick adapters by type, place or id and
 * poll isReady.
 */
package com.briviria.admgr.network;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AdAdapter {


    public interface AdAdapterFactory {
        AdAdapter create(String adType, String place);
    }


    /**
     * When set, the factory is asked for every entry; if it returns null, the built-in switch
     * below decides instead.
     */
    public static AdAdapterFactory factory = null;


    protected Context context = null;
    private   String  adType  = null;
    protected String  place   = null;
    protected int     order   = 0;
    /**
     * Value passed to AdEventHub.logValue on each click; it stays 0.02 unless the entry gives
     * "cpc".
     */
    protected double  cpc     = 0.02;
    protected ArrayList<String> ids = new ArrayList<>();


    public static AdAdapter create(Context ctx, JSONObject json) {

        // Lowercased here, so matchesAdType and matchesPlace need lowercase arguments to match.
        String adType   = json.optString("adtype").toLowerCase();
        String place    = json.optString("place").toLowerCase();
        int    order    = json.optInt("order");
        double cpc      = json.optDouble("cpc", 0.02);

        AdAdapter adapter = null;

        if (factory != null) {
            adapter = factory.create(adType, place);
        }

        if (adapter == null) {
            switch (adType) {
                case "fb":
                    adapter = new FacebookNativeAdapter();
                    break;
                case "fb_video":
                    adapter = new FacebookVideoAdapter();
                    break;
                case "admob":
                    adapter = new AdmobNativeAdapter();
                    break;
                case "admob_ne":
                    adapter = new AdmobNativeExpressAdapter();
                    break;
                case "admob_fullscr":
                    adapter = new AdmobInterstitialAdapter();
                    break;
                case "vungle":
                    adapter = new VungleAdapter();
                    break;
                case "heyzap_video":
                    adapter = new HeyzapVideoAdapter();
                    break;
                default:
                    // An unknown type returns null before any field is set or configure is called,
                    // so callers must check for null.
                    return null;
            }
        }

        adapter.context = ctx;
        adapter.adType  = adType;
        adapter.place   = place;
        adapter.order   = order;
        adapter.cpc     = cpc;

        {
            // optJSONArray gives null when "ids" is missing or is not an array; then ids stays
            // empty.
            JSONArray ids = json.optJSONArray("ids");
            if (ids != null) {
                for (int i = 0; i < ids.length(); ++i) {
                    adapter.ids.add(ids.optString(i));
                }
            }
        }

        // configure runs last, so a subclass can start loads at once using every field set above.
        adapter.configure(json);

        return adapter;
    }


    // ----- properties ------------------------------------------------------------------------ //

    public int getOrder() {
        return order;
    }

    public boolean matchesAdType(String adType) {
        return this.adType != null && this.adType.equals(adType);
    }


    public String[] getIds() {
            // An empty id list returns null rather than an empty array.
            if (ids.isEmpty()) {
                return null;
            }
            return ids.toArray(new String[ids.size()]);
    }


    public boolean matchesPlace(String place) {
        return this.place != null && this.place.equals(place);
    }

    public boolean hasId(String id) {
        return ids.contains(id);
    }

    // ----- overrides ------------------------------------------------------------------------- //

    abstract protected void configure(JSONObject json);


    abstract public boolean isReady();

}
