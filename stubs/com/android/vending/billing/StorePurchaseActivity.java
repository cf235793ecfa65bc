// Stand-in for the store's purchase screen: answers at once with StoreBillingService's answer
// (RESULT_CANCELED, user cancelled, unless a test set a purchase) and closes.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StorePurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        setResult(StoreBillingService.purchase(result), result);
        finish();
    }
}
