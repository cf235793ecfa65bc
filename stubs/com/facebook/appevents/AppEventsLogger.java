// Stand-in for the Facebook SDK's AppEventsLogger: app activation, events and purchases are only
// written to the log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "fb-appevents";

    public static void activateApp(Context context) {
        Log.d(TAG, "activate app " + context.getPackageName());
    }

    /**
     * The context is ignored here, and each call returns a new logger that holds no state.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String event) {
        Log.d(TAG, event);
    }

    public void logEvent(String event, Bundle params) {
        Log.d(TAG, event + " " + params);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle params) {
        Log.d(TAG, "purchase " + amount + " " + currency.getCurrencyCode() + " " + params);
    }
}
