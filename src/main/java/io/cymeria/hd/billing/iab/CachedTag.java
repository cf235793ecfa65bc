package io.cymeria.hd.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the store's signed purchase data.
 */
public class CachedTag {
    String sku;
    String orderId;
    String token;
    String signedData;
    String signature;

    CachedTag(String signedData, String signature) throws JSONException {
        JSONObject o = new JSONObject(signedData);
        sku = o.optString("productId");
        orderId = o.optString("orderId");
        token = o.optString("purchaseToken");
        this.signedData = signedData;
        this.signature = signature;
    }

    public String getSku() { return sku; }
    public String getOrderId() { return orderId; }
    public String getSignedData() { return signedData; }
    public String getSignature() { return signature; }
    // Keyed by SKU in VideoTagStore.
    public String getKey() { return sku; }
    // Only in-app items are sold.
    public String getCategory() { return "inapp"; }
    String getToken() { return token; }
}
