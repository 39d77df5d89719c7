package com.dorlavan.reminder.old;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.dorlavan.shared_lib.billing.BillingPurchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the app store for one activity: reports the bought products of its skus to the
 * listener after connecting, after a purchase flow and after a billing activity result.
 */
public class BillingHelper {
    public interface BillingListener {
        String getProductId();

        void onPurchasesUpdated(List<BillingPurchase> billingPurchaseList);
    }

    private final Activity activity;
    private BillingListener listener;
    private String[] skus = new String[0];
    private boolean disposed = false;

    public BillingHelper(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setSkus(String[] skus) {
        this.skus = skus;
    }

    /** The store answers once connected, after the caller's onCreate has finished. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(this::queryPurchases);
    }

    public void launchPurchaseFlow(String sku) {
        if (disposed) return;
        BillingStore.launchPurchaseFlow(listener.getProductId(), sku);
        queryPurchases();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        queryPurchases();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
        listener = null;
    }

    private void queryPurchases() {
        if (disposed || activity.isFinishing()) return;
        List<BillingPurchase> result = new ArrayList<>();
        for (String sku : BillingStore.getPurchases(listener.getProductId(), skus)) {
            result.add(new BillingPurchase(sku, true));
        }
        listener.onPurchasesUpdated(result);
    }
}
