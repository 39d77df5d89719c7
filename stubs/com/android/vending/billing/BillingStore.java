// Stand-in for the app store's billing service, which can't be had here. It answers unpaid: an
// app has no purchases and a purchase flow ends without buying. Only a test's own call to
// setPurchased records a purchase (kept in memory for this process).
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BillingStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static final Set<String> purchases = new HashSet<>();

    private BillingStore() {
    }

    /** The given products of the app that are bought. */
    public static synchronized List<String> getPurchases(String appId, String[] skus) {
        List<String> result = new ArrayList<>();
        for (String sku : skus) {
            if (purchases.contains(appId + "/" + sku)) result.add(sku);
        }
        return result;
    }

    /** The purchase flow of this stand-in buys nothing: the user leaves it unpaid. */
    public static int launchPurchaseFlow(String appId, String sku) {
        return RESULT_USER_CANCELED;
    }

    public static synchronized void setPurchased(String appId, String sku, boolean bought) {
        if (bought) purchases.add(appId + "/" + sku);
        else purchases.remove(appId + "/" + sku);
    }
}
