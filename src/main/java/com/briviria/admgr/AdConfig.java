/*
 * Plain settings holder read by AdManager.init: appId goes to MobileAds and resClass goes to
 * AdResId.loadResIds.
 */
package com.briviria.admgr;

import java.util.ArrayList;

public class AdConfig {
    public Class resClass = null;
    public String appId = "";
    public String appKey = "";
    public ArrayList<String> testDeviceIds = new ArrayList<String>();
    public String appName = "";

    public AdConfig() {}
}
