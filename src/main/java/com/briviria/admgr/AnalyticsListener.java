/*
 * Sink that AdEventHub forwards each of its three log calls to, with the arguments unchanged.
 */
package com.briviria.admgr;

import java.util.Map;

public interface AnalyticsListener {
    void logEventWithParams(String eventId, String paramKey, Map<String, Object> paramValues);

    void logEvent(String eventId, String paramValue);

    void logValue(double value, String place);
}
