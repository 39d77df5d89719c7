package com.dorlavan.shared_lib.billing;

/**
 * One product the store reports for this app, and whether it is paid for.
 */
public class BillingPurchase {
    private final String sku;
    private final boolean purchased;

    public BillingPurchase(String sku, boolean purchased) {
        this.sku = sku;
        this.purchased = purchased;
    }

    public String getSku() {
        return sku;
    }

    public boolean isPurchased() {
        return purchased;
    }
}
