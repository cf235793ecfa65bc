/*
 * A process-wide singleton forwards analytics calls to one optional AnalyticsListener. Until
 * setListener supplies a listener, or after it is set to null, every log call is silently dropped.
 */
package com.briviria.admgr;

import java.util.Map;

public class AdEventHub {
    private static final AdEventHub instance = new AdEventHub();
    private AnalyticsListener listener = null;

    public static AdEventHub getInstance() {
        return instance;
    }

    private AdEventHub() {}

    /**
     * Replaces any earlier listener, so only one receives events at a time.
     */
    public void setListener(AnalyticsListener listener) {
        this.listener = listener;
    }

    public void logEventWithParams(String eventName, String paramName, Map<String, Object> paramsMap) {
        if (listener != null)
            listener.logEventWithParams(eventName, paramName, paramsMap);
    }

    public void logEvent(String name, String paramValue) {
        if (listener != null)
            listener.logEvent(name, paramValue);
    }

    public void logValue(double value, String place) {
        if (listener != null)
            listener.logValue(value, place);
    }
}
