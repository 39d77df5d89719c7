package com.dorlavan.reminder.old;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.View;

import com.dorlavan.shared_lib.billing.BillingPurchase;

import java.util.List;

/**
 * The stored purchase state ("ads allowed" until the remove-ads product is bought) and the theme
 * background for screens built in code.
 */
public class AdBillingActivity {
    private static final String KEY_ADS_ALLOWED = "ads_allowed";

    public static boolean hasValidPurchases(List<BillingPurchase> purchases) {
        for (BillingPurchase purchase : purchases) {
            if (purchase.isPurchased()) return true;
        }
        return false;
    }

    public static void setAdsAllowed(Context context, boolean allowed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_ADS_ALLOWED, allowed).apply();
    }

    /** True until a purchase has been stored with setAdsAllowed(context, false). */
    public static boolean canShowAds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADS_ALLOWED, true);
    }

    /** Gives the activity's content the theme's background. */
    public static void applyDefaultTheme(Activity activity) {
        applyThemeToView(activity, activity.findViewById(android.R.id.content));
    }

    public static void applyThemeToView(Activity activity, View view) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        view.setBackgroundColor(a.getColor(0, 0));
        a.recycle();
    }
}
