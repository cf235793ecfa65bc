// Stand-in for the store's in-app billing service: the calls an app makes to it (see StoreBillingService).
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

public interface InAppBillingService {
    // Extras of the purchase screen's result Intent.
    String RESPONSE_CODE = "RESPONSE_CODE";
    String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    // Extras of the buy Intent.
    String ITEM_ID = "ITEM_ID";
    String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

    /** 0 when in-app billing is supported. */
    int isBillingSupported();

    /** Price text of each of the given SKUs that the store sells. */
    Map<String, String> getSkuPrices(List<String> skus);

    /** Owned, unconsumed purchases: each {purchase data JSON, signature}. */
    List<String[]> getPurchases();

    /** The Intent that opens the store's purchase screen for a SKU; start it for result. */
    Intent getBuyIntent(Context context, String sku, String developerPayload);

    /** 0 when the purchase with this token was owned and is now consumed. */
    int consumePurchase(String purchaseToken);
}
