/*
 * Wraps a PurchaseHelper to run in-app billing for two fixed SKUs and reports the results through
 * a BillingListener. The constructor starts helper setup. On success, it queries inventory, and
 * inventoryListener sends the SKU details as JSON to onInventory and consumes any owned tags.
 * startPurchase launches a purchase flow. On success, purchaseListener consumes the item, and
 * consumeAndReport then reports success or failure. Consumes that run after the inventory query
 * end in the same consumeAndReport. The helper, skus, context and callback are shared by all
 * listeners.
 */
package io.cymeria.hd.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.cymeria.app.R;
import io.cymeria.hd.billing.iab.PurchaseHelper;
import io.cymeria.hd.billing.iab.BillingResult;
import io.cymeria.hd.billing.iab.VideoTagStore;
import io.cymeria.hd.billing.iab.CachedTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BillingManager {
    /**
     * Set to null when setup fails, which turns handleActivityResult and startPurchase into
     * no-ops.
     */
    PurchaseHelper helper;
    ArrayList<String> skus = new ArrayList<String>();
    Context context;

    public BillingManager(Context context, String publicKey, BillingListener listener) {
        this.context = context;
        helper = new PurchaseHelper(context, publicKey);
        helper.enableDebugLogging(true);
        // The same list is used for the inventory query and for the loop that reads its results.
        skus.add("io.cymeria.lwp.p1");
        skus.add("io.cymeria.lwp.p2");
        // Assigned before setup starts, so any listener that setup triggers finds it set.
        callback = listener;

        Log.d("chc_iab", "Setting up In-app Billing...");
        helper.startSetup(new PurchaseHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    Log.d("chc_iab", "Problem setting up In-app Billing: " + result);
                    // From here on, handleActivityResult returns false and startPurchase does
                    // nothing.
                    helper = null;
                } else {
                    Log.d("chc_iab", "Setup successful. Querying inventory.");
                    try {
                        helper.queryInventoryAsync(true, skus, null, inventoryListener);
                    } catch (PurchaseHelper.PurchaseException ex) {
                        // When the query throws, onInventory is never called for this setup.
                        Log.d("chc_iab", "Error querying inventory. Another async operation in progress.");
                    }
                }
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    PurchaseHelper.QueryInventoryListener inventoryListener = new PurchaseHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, VideoTagStore inventory) {

            // Is it a failure?
            if (result.isFailure()) {
                // A failed query returns before onInventory, so the callback receives nothing.
                return;
            }

            JSONObject json = new JSONObject();
            ArrayList<CachedTag> consumedSkus = new ArrayList<CachedTag>();

            // Each SKU has its own try, so if p1 throws, p2 is still added to the JSON and the
            // consume list.
            for (final String sku : skus) {
                try {
                    if (inventory.hasVideo(sku))
                        json.put(sku, inventory.getVideo(sku).getDetails());
                    if (inventory.hasTag(sku))
                        consumedSkus.add(inventory.getTag(sku));
                } catch (Exception e) {
                    Log.e("chc_iab", "handle sku details failed! err: " + e);
                }
            }
            Log.d("chc_iab", json.toString());

            try {
                // consumeAsync is only called when at least one owned tag was found.
                if (!consumedSkus.isEmpty())
                    helper.consumeAsync(consumedSkus, new PurchaseHelper.ConsumeListener() {
                        @Override
                        public void onConsumeMultiFinished(List<CachedTag> purchases, List<BillingResult> results) {
                            for (CachedTag purchase : purchases) {
                                // Results are paired with purchases by position: each remove(0)
                                // takes the next result, so the lists must be in the same order.
                                consumeAndReport(purchase, results.remove(0));
                            }
                        }
                    });
            } catch (PurchaseHelper.PurchaseException ex) {
                Log.e("chc_iab", "consume purchased item failed! err: " + ex);
            }

            // Called whether or not a consume was started or threw.
            callback.onInventory(json.toString());
        }
    };

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper == null) return false;
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    PurchaseHelper.PurchaseListener purchaseListener = new PurchaseHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, CachedTag info) {
            if (result.isFailure()) {
                Log.d("chc_iab", "Error purchasing: " + result);
                // Response -1005 goes to onCancel, and any other failure goes to onFailure.
                if (result.getResponse() == -1005)
                    callback.onCancel(context.getString(R.string.cancel_play));
                else
                    callback.onFailure(context.getString(R.string.play_error));
                return;
            } else {
                try {
                    // Success is reported only after the consume finishes, through
                    // purchaseFinishedListener. If this call throws, the callback is never
                    // invoked.
                    helper.consumeAsync(info, purchaseFinishedListener);
                } catch (PurchaseHelper.PurchaseException ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    PurchaseHelper.PurchaseFinishedListener purchaseFinishedListener = new PurchaseHelper.PurchaseFinishedListener() {
        @Override
        public void onConsumeFinished(CachedTag purchase, BillingResult result) {
            consumeAndReport(purchase, result);
        }
    };

    /**
     * Both the single and multi consume paths end here. The map keys are passed to onSuccess as
     * written, so a receiver must use the same spellings.
     */
    private void consumeAndReport(CachedTag purchase, BillingResult result) {
        if (callback == null) return;
        if (result.isSuccess()) {
            Log.i("chc_iab", "consume item: " + purchase.getSku());
            Map<String, Object> map = new HashMap<String, Object>();
            try {
                map.put("gameType", 6);
                map.put("orderId", purchase.getOrderId());
                map.put("signelData", purchase.getSignedData());
                map.put("signature", purchase.getSignature());
                callback.onSuccess(context.getString(R.string.play_success), map);
            } catch (Exception e) {
                Log.e("chc_iab", "get purchase result data failed! err: " + e);
                callback.onFailure(context.getString(R.string.play_error));
            }
        } else {
            callback.onFailure(context.getString(R.string.play_error));
        }
    }

    public void startPurchase(String sku, String phoneNumber) {
        if (helper != null) {
            try {
                // context must be an Activity or this cast throws. The request code 1001 is what
                // handleActivityResult later passes to the helper.
                helper.launchPurchaseFlow((Activity) context, sku, 1001, purchaseListener, phoneNumber);
            } catch (PurchaseHelper.PurchaseException ex) {
                ex.printStackTrace();
            }
        }
    }

    public interface BillingListener {
        void onSuccess(String msg, Map<String, Object> data);

        void onCancel(String msg);

        void onFailure(String msg);

        void onInventory(String json);
    }

    private BillingListener callback;
}
