// Stand-in for the Facebook SDK's app events logger (com.facebook.appevents.g as the code names
// it): app activation, events and purchases are only written to the log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class g {
    private static final String TAG = "fb-appevents";

    public static void a(Context context) {
        Log.d(TAG, "activate app " + context.getPackageName());
    }

    public static g b(Context context) {
        return new g();
    }

    public void a(String event) {
        Log.d(TAG, event);
    }

    public void a(String event, Bundle params) {
        Log.d(TAG, event + " " + params);
    }

    public void a(BigDecimal amount, Currency currency, Bundle params) {
        Log.d(TAG, "purchase " + amount + " " + currency.getCurrencyCode() + " " + params);
    }
}
