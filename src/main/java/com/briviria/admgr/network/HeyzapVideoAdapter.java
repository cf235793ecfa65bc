/*
 * Accepts a heyzap_video config entry but does no work: configure and show are empty and isReady
 * always returns false, so callers never show it.
 */
package com.briviria.admgr.network;

import android.app.Activity;

import com.briviria.admgr.AdCloseListener;
import com.briviria.admgr.InterstitialAd;

import org.json.JSONObject;

public class HeyzapVideoAdapter extends AdAdapter implements InterstitialAd {

    private AdCloseListener listener = null;


    @Override
    protected void configure(JSONObject json) {
    }


    public boolean isReady() {
        return false;
    }


    @Override
    public void show(AdCloseListener adCloseListener, Activity activity) {
    }

}
