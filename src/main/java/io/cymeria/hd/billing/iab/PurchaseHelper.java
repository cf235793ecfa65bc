/*
 * Operations share one busy flag: flagStartAsync sets it and throws if it is already set, and it
 * is cleared either in the posted runnable that delivers a result or, for a purchase, in
 * handleActivityResult. Service calls run on the calling thread; only the listener call is posted
 * to the main looper. startSetup must run first, since the inventory, purchase and consume calls
 * use the service it binds. A purchase is a pair of signed JSON data and a signature, checked by
 * verifyPurchase before a CachedTag is built from it.
 */
package io.cymeria.hd.billing.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.StoreBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Talks to the store's in-app billing service: setup, inventory, purchase flow and consume. Every
 * purchase must carry a signature that verifies against the public key given here. Results are
 * delivered on the main thread, after the call that started them has returned; one operation at a
 * time (otherwise PurchaseException).
 */
public class PurchaseHelper {
    Context context;
    String publicKey;
    InAppBillingService service;
    Handler handler = new Handler(Looper.getMainLooper());
    boolean debugLog;
    /**
     * True from flagStartAsync until flagEndAsync; asyncOperation names the holder for the
     * exception message.
     */
    boolean asyncInProgress;
    String asyncOperation = "";
    /**
     * requestCode and purchaseListener describe the purchase flow under way, and
     * handleActivityResult matches incoming results against them.
     */
    int requestCode;
    PurchaseListener purchaseListener;

    public PurchaseHelper(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Billing support is checked synchronously here, and this call does not take the busy flag;
     * only the listener call is posted.
     */
    public void startSetup(final SetupListener listener) {
        service = StoreBillingService.bind(context);
        int response = service.isBillingSupported();
        final BillingResult result = response == 0 ? new BillingResult(0, "Setup successful.")
                : new BillingResult(response, "Error checking for billing support.");
        logDebug("Setup: " + result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryListener listener) throws PurchaseException {
        flagStartAsync("refresh inventory");
        final VideoTagStore inventory = new VideoTagStore();
        BillingResult result = new BillingResult(0, "Inventory refresh successful.");
        // Each entry holds the signed data at index 0 and its signature at index 1. The first bad
        // entry stops the loop, so the inventory keeps only the purchases read before it.
        for (String[] purchase : service.getPurchases()) {
            if (!verifyPurchase(purchase[0], purchase[1])) {
                result = new BillingResult(-1003, "Purchase signature verification failed.");
                break;
            }
            try {
                inventory.putTag(new CachedTag(purchase[0], purchase[1]));
            } catch (JSONException e) {
                result = new BillingResult(-1002, "Bad purchase data: " + e);
                break;
            }
        }
        // Prices are asked for only when every purchase was read, details were requested and an
        // item list was given.
        if (result.isSuccess() && querySkuDetails && moreItemSkus != null) {
            for (Map.Entry<String, String> price : service.getSkuPrices(moreItemSkus).entrySet()) {
                inventory.putVideo(new CachedVideo(price.getKey(), price.getValue()));
            }
        }
        final BillingResult finalResult = result;
        logDebug("Inventory: " + result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared just before the listener runs, so a new operation started
                // inside the listener is accepted, while one started before this runnable runs
                // throws.
                flagEndAsync();
                listener.onQueryInventoryFinished(finalResult, inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener,
                                   String extraData) throws PurchaseException {
        flagStartAsync("launchPurchaseFlow");
        logDebug("Buying " + sku);
        this.requestCode = requestCode;
        purchaseListener = listener;
        // The flag stays set until handleActivityResult sees this request code, so the activity
        // must forward its results there.
        act.startActivityForResult(service.getBuyIntent(act, sku, extraData), requestCode);
    }

    /**
     * Reads the purchase screen's result. Returns false if it is not the result of the purchase
     * flow under way.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one arriving when no purchase is under way, is
        // left to the caller and changes nothing.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        PurchaseListener listener = purchaseListener;
        // Cleared before the listener runs, so a second result with the same code returns false.
        purchaseListener = null;
        flagEndAsync();

        BillingResult result;
        CachedTag purchase = null;
        // Order matters: a canceled result is reported as canceled even when data is null, and
        // null data with any other code becomes -1002 before the code itself is checked.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(-1005, "User canceled.");
        } else if (data == null) {
            result = new BillingResult(-1002, "Null data in purchase result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new BillingResult(-1006, "Unknown purchase result code: " + resultCode);
        } else {
            // A missing response code counts as 0.
            int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, 0);
            String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);
            if (response != 0) {
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new BillingResult(-1008, "Purchase data or signature missing.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new BillingResult(-1003, "Signature verification failed.");
            } else {
                try {
                    purchase = new CachedTag(purchaseData, signature);
                    result = new BillingResult(0, "Success");
                } catch (JSONException e) {
                    result = new BillingResult(-1002, "Bad purchase data: " + e);
                }
            }
        }
        logDebug("Purchase: " + result);
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(CachedTag purchase, final PurchaseFinishedListener listener) throws PurchaseException {
        final List<CachedTag> purchases = new ArrayList<CachedTag>();
        purchases.add(purchase);
        flagStartAsync("consume");
        // The consume calls run on the calling thread; only the delivery is posted.
        final List<BillingResult> results = consume(purchases);
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onConsumeFinished(purchases.get(0), results.get(0));
            }
        });
    }

    public void consumeAsync(List<CachedTag> purchases, final ConsumeListener listener) throws PurchaseException {
        // The copy is what consume works on and what the listener receives, so changes to the
        // caller's list after this call are not seen.
        final List<CachedTag> copy = new ArrayList<CachedTag>(purchases);
        flagStartAsync("consume");
        final List<BillingResult> results = consume(copy);
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onConsumeMultiFinished(copy, results);
            }
        });
    }

    // One result per purchase, in the same order.
    List<BillingResult> consume(List<CachedTag> purchases) {
        // Example: two purchases whose consume calls return 0 and then 8 give "Successful consume
        // of sku a" with 0 and "Error consuming sku b" with 8; a failure does not stop the rest.
        List<BillingResult> results = new ArrayList<BillingResult>();
        for (CachedTag purchase : purchases) {
            int response = service.consumePurchase(purchase.getToken());
            results.add(response == 0 ? new BillingResult(0, "Successful consume of sku " + purchase.getSku())
                    : new BillingResult(response, "Error consuming sku " + purchase.getSku()));
            logDebug("Consume: " + results.get(results.size() - 1));
        }
        return results;
    }

    // SHA1withRSA signature of the signed data, checked against the Base64 X.509 public key.
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and parsed again on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A key or signature that cannot be read verifies nothing.
            Log.e("PurchaseHelper", "Signature verification failed: " + e);
            return false;
        }
    }

    void flagStartAsync(String operation) throws PurchaseException {
        if (asyncInProgress) {
            // For example, consuming while an inventory refresh is pending gives "... (consume)
            // because another async operation (refresh inventory) is in progress."
            throw new PurchaseException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncInProgress = true;
        asyncOperation = operation;
    }

    void flagEndAsync() {
        asyncInProgress = false;
        asyncOperation = "";
    }

    void logDebug(String msg) {
        if (debugLog) Log.d("PurchaseHelper", msg);
    }

    /**
     * Thrown only by flagStartAsync, before any service call of the operation has run.
     */
    public static class PurchaseException extends Exception {
        public PurchaseException(String message) {
            super(message);
        }
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, VideoTagStore inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, CachedTag info);
    }

    /**
     * Receives the single-purchase consume result; ConsumeListener gets both lists in matching
     * order.
     */
    public interface PurchaseFinishedListener {
        void onConsumeFinished(CachedTag purchase, BillingResult result);
    }

    public interface ConsumeListener {
        void onConsumeMultiFinished(List<CachedTag> purchases, List<BillingResult> results);
    }
}
