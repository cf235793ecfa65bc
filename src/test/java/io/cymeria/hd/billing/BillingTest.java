/*
 * Tests for BillingManager talking to the StoreBillingService store, whose StorePurchaseActivity
 * answers a purchase request with a result. The listener writes each callback as a prefixed string
 * into heard, so tests can assert the order and count of callbacks. unpaidStore resets the store
 * before and after each test, so a prepared answer or stored purchase does not carry across tests.
 * open() builds a host activity and a manager and idles until setup reports inventory. buy()
 * starts a purchase, builds the store screen from the recorded intent, and passes its result back
 * with request code 1001.
 */
package io.cymeria.hd.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.StoreBillingService;
import com.android.vending.billing.StorePurchaseActivity;

import io.cymeria.app.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends TestHost {
    /**
     * One entry per listener callback, prefixed with its kind.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity host;
    private BillingManager billing;

    @Before
    @After
    public void unpaidStore() {
        StoreBillingService.reset();
    }

    /** A screen opens billing as GetScoreActivity does, with the app's (placeholder) key. */
    private void open() {
        // Cleared so that each open() counts only its own callbacks.
        heard.clear();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        billing = new BillingManager(host, "YOUR_LICENSE_PUBLIC_KEY", new BillingManager.BillingListener() {
            public void onSuccess(String msg, Map<String, Object> data) { heard.add("success " + msg); }
            public void onCancel(String msg) { heard.add("cancel " + msg); }
            public void onFailure(String msg) { heard.add("failure " + msg); }
            public void onInventory(String json) { heard.add("inventory " + json); }
        });
        // Setup reports inventory through the main looper, so the idle is needed before heard is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a purchase, lets the store screen answer and hands its result back as the host does. */
    private Intent buy(String sku, String order) {
        billing.startPurchase(sku, order);
        Intent buy = shadowOf(host).getNextStartedActivity();
        Activity store = Robolectric.buildActivity(StorePurchaseActivity.class, buy).setup().get();
        // true means the manager took the result as its own purchase request 1001.
        assertTrue(billing.handleActivityResult(1001, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent()));
        shadowOf(Looper.getMainLooper()).idle();
        return buy;
    }

    @Test
    public void setupReportsPricesAndUnpaidPurchaseIsCancelled() throws Exception {
        open();
        assertEquals(1, heard.size());
        // The inventory text after the prefix is a JSON object mapping each sku to its price.
        JSONObject prices = new JSONObject(heard.get(0).substring("inventory ".length()));
        assertEquals("$0.99", prices.getString("io.cymeria.lwp.p1"));
        assertEquals("$0.99", prices.getString("io.cymeria.lwp.p2"));

        Intent buy = buy("io.cymeria.lwp.p2", "ORD000042");
        // The store screen's intent carries the sku and the order string as ITEM_ID and
        // DEVELOPER_PAYLOAD.
        assertEquals("io.cymeria.lwp.p2", buy.getStringExtra(InAppBillingService.ITEM_ID));
        assertEquals("ORD000042", buy.getStringExtra(InAppBillingService.DEVELOPER_PAYLOAD));
        // With no answer prepared, the store's result is reported as a cancel.
        assertEquals("cancel Purchase cancelled", heard.get(1));
        assertEquals(2, heard.size());
    }

    @Test
    public void purchaseThatDoesNotVerifyFailsAndBlocksInventory() throws Exception {
        open();
        billing.startPurchase("io.cymeria.lwp.p1", "ORD1");
        Intent first = shadowOf(host).getNextStartedActivity();
        billing.startPurchase("io.cymeria.lwp.p1", "ORD2"); // one purchase at a time
        // The second start launched no store screen.
        assertNull(shadowOf(host).getNextStartedActivity());
        // A result for a request code other than 1001 is not claimed.
        assertFalse(billing.handleActivityResult(0xFB00, Activity.RESULT_OK, new Intent()));
        assertNotNull(first);

        // The prepared purchase matches the pending sku and payload ORD1 but comes with a
        // signature that does not verify against the manager's key.
        StoreBillingService.answerNextPurchase(new JSONObject().put("orderId", "GPA.1").put("productId", "io.cymeria.lwp.p1")
                .put("developerPayload", "ORD1").put("purchaseState", 0).put("purchaseToken", "tok-1").toString(), "c2lnbmF0dXJl");
        Activity store = Robolectric.buildActivity(StorePurchaseActivity.class, first).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        assertTrue(billing.handleActivityResult(1001, Activity.RESULT_OK, shadowOf(store).getResultIntent()));
        shadowOf(Looper.getMainLooper()).idle();
        // Failure is the last callback, and success is never reported.
        assertEquals("failure Purchase failed", heard.get(heard.size() - 1));
        assertFalse(heard.toString().contains("success"));

        // A new manager gets no inventory callback because the store still holds the unverified
        // purchase; heard.toString() is the assertion message.
        open(); // the screen again: the store still holds the unverified purchase
        assertTrue(heard.toString(), heard.isEmpty());
    }
}
