// Stand-in for the store's in-app billing service: an in-process store that answers unpaid. Billing is
// supported and every SKU asked for has a price, but nothing is owned and the purchase screen answers
// "user cancelled" -- unless a test calls answerNextPurchase. It holds no key and signs nothing.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreBillingService implements InAppBillingService {
    /** Price text of every product in this store. */
    public static final String PRICE = "$0.99";

    private static final StoreBillingService INSTANCE = new StoreBillingService();

    private static String nextPurchaseData, nextSignature;
    // Owned purchases by purchase token: {purchase data, signature}.
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /** The store's billing service, as an app connects to it. */
    public static InAppBillingService bind(Context context) {
        return INSTANCE;
    }

    /**
     * For tests: the next purchase screen answers RESULT_OK with this purchase data (JSON with
     * productId, orderId, purchaseToken, ...) and signature, and the purchase is then owned until
     * consumed.
     */
    public static synchronized void answerNextPurchase(String purchaseData, String signature) {
        nextPurchaseData = purchaseData;
        nextSignature = signature;
    }

    /** For tests: back to unpaid, nothing owned. */
    public static synchronized void reset() {
        nextPurchaseData = nextSignature = null;
        owned.clear();
    }

    @Override
    public int isBillingSupported() {
        return 0;
    }

    @Override
    public Map<String, String> getSkuPrices(List<String> skus) {
        Map<String, String> prices = new LinkedHashMap<String, String>();
        for (String sku : skus) {
            prices.put(sku, PRICE);
        }
        return prices;
    }

    @Override
    public synchronized List<String[]> getPurchases() {
        return new ArrayList<String[]>(owned.values());
    }

    @Override
    public Intent getBuyIntent(Context context, String sku, String developerPayload) {
        return new Intent(context, StorePurchaseActivity.class)
                .putExtra(ITEM_ID, sku)
                .putExtra(DEVELOPER_PAYLOAD, developerPayload);
    }

    @Override
    public synchronized int consumePurchase(String purchaseToken) {
        // 8: the item is not owned.
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** The purchase screen's answer: fills result and returns the activity result code. */
    static synchronized int purchase(Intent result) {
        if (nextPurchaseData == null) {
            // 1: the user cancelled.
            result.putExtra(RESPONSE_CODE, 1);
            return Activity.RESULT_CANCELED;
        }
        String token = "";
        try {
            token = new JSONObject(nextPurchaseData).optString("purchaseToken");
        } catch (Exception e) {
            // Not JSON: owned under an empty token; the app will not read it either.
        }
        owned.put(token, new String[]{nextPurchaseData, nextSignature});
        result.putExtra(RESPONSE_CODE, 0)
                .putExtra(INAPP_PURCHASE_DATA, nextPurchaseData)
                .putExtra(INAPP_DATA_SIGNATURE, nextSignature);
        nextPurchaseData = nextSignature = null;
        return Activity.RESULT_OK;
    }
}
