/*
 * Accepts a vungle config entry but never loads or shows anything: configure and show have empty
 * bodies and isReady always returns false, so it is always skipped.
 */
package com.briviria.admgr.network;

import android.app.Activity;

import com.briviria.admgr.AdCloseListener;
import com.briviria.admgr.InterstitialAd;

import org.json.JSONObject;

public class VungleAdapter extends AdAdapter implements InterstitialAd {

    private String placementId = null;
    private AdCloseListener listener = null;


    @Override
    protected void configure(JSONObject json) {
    }


    @Override
    public boolean isReady() {
        return false;
    }


    @Override
    public void show(AdCloseListener listener, Activity activity) {
    }

}
