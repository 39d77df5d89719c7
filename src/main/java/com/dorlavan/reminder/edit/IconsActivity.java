/*
 * Lets the user pick a reminder icon from the images in the assets "icons" folder, shown in a
 * grid. Names containing "#" are locked until a purchase removes ads. Tapping a locked icon starts
 * the purchase flow, tapping an unlocked one returns its file name under returnFilenameKey and
 * closes the activity, and a long press stores it as the default icon preference. A billing helper
 * is connected in onCreate and disposed in onDestroy, and purchase updates refresh adsRemoved and
 * redraw the lock marks. Each grid icon carries its file name as a view tag and its position as
 * its id, which the click handlers use to find the chosen file.
 */
package com.dorlavan.reminder.edit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.common.Analytics;
import app.common.MessageUtil;
import app.common.ViewUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.MainActivity;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.old.AdBillingActivity;
import com.dorlavan.reminder.old.BillingHelper;
import com.dorlavan.shared_lib.billing.BillingPurchase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IconsActivity extends AppCompatActivity implements BillingHelper.BillingListener {
    static int requestCode = 11;
    static String returnFilenameKey = "return_filename";
    private BillingHelper billing;
    private boolean adsRemoved = false;
    private static String assetsDir = "icons";
    private IconsAdapter adapter = null;

    /**
     * Falls back to "default.png" when the name is not among the asset files or the listing fails;
     * the thrown Throwable only jumps to that fallback. Icons are drawn at 40dp.
     */
    public static void loadIcon(ImageView imageView, String fileName) {
        try {
            String[] assets = imageView.getContext().getAssets().list(assetsDir);
            List<String> assetsList = Arrays.asList(assets);
            if (!assetsList.contains(fileName)) {
                throw new Throwable("Fail");
            }
        } catch (Throwable e) {
            fileName = "default.png";
        }
        final int size = ViewUtil.dpToPx(40);
        loadIconSized(imageView, size, fileName);
    }

    private static void loadIconSized(final ImageView imageView, final int size, final String fileName) {
        // The grid's click handlers read the file name back from this tag key.
        imageView.setTag(1234567898, fileName);
        final String loadString = "file:///android_asset/" + assetPath(fileName);
        Glide.with(imageView.getContext())
                .load(Uri.parse(loadString))
                .apply(new RequestOptions()
                        .override(size, size))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    @Override
    public String getProductId() {
        return MainActivity.getProductId(this);
    }

    @Override
    public void onPurchasesUpdated(List<BillingPurchase> billingPurchaseList) {
        // A valid purchase removes ads and unlocks the "#" icons, and notifying the adapter
        // redraws the lock marks.
        final boolean newAwalue = AdBillingActivity.hasValidPurchases(billingPurchaseList);
        adsRemoved = newAwalue;
        AdBillingActivity.setAdsAllowed(IconsActivity.this, !newAwalue);
        adapter.notifyDataSetChanged();
    }

    public String getAdsSku() {
        return "remove_ads";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {
            // Results with this request code go to the billing helper, except after it has been
            // disposed.
            if (billing.isDisposed()) {
                return;
            }
            billing.handleActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose);
        billing = new BillingHelper(this, this);
        billing.setSkus(new String[]{getAdsSku()});
        billing.connect();
        // Starts from the stored ad state so the locks are correct before the billing helper
        // reports any purchases.
        adsRemoved = !AdBillingActivity.canShowAds(this);
        GridView gridView = new GridView(this);
        try {
            String[] assets = getAssets().list(assetsDir);
            final List<String> assetsList = new ArrayList<>(Arrays.asList(assets));
            if (!adsRemoved) {
                // Locked icons (marked with "#") go to the end of the list
                Collections.sort(assetsList, new Comparator<String>() {
                    @Override
                    public int compare(String s, String s2) {
                        if (s.contains("#") && !s2.contains("#"))
                            return 1;
                        else if (s2.contains("#") && !s.contains("#"))
                            return -1;

                        return s.compareTo(s2);
                    }
                });
            }
            final int padding = ViewUtil.dpToPx(5);
            final int padding10 = ViewUtil.dpToPx(10);
            gridView.setColumnWidth(ViewUtil.dpToPx(60));
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setPadding(padding, padding10, padding, padding10);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setHorizontalSpacing(padding);
            gridView.setVerticalSpacing(padding);
            adapter = new IconsAdapter(this, assetsList);
        } catch (IOException e) {
            Crashlytics.logException(e);
            // If the asset folder cannot be listed, the error is logged and no content view is
            // set.
            return;
        }

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getView sets each icon's id to its position, so this lookup finds the icon
                // inside the tapped cell, and its tag gives the file name.
                View icon = view.findViewById(position);
                final String file = icon.getTag(1234567898).toString();

                // A locked icon opens the purchase flow instead of being chosen.
                if (!adsRemoved && file.contains("#")) {
                    billing.launchPurchaseFlow("remove_ads");
                } else {
                    Analytics.logSelectContent(IconsActivity.this, "Иконка", file);
                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra(IconsActivity.returnFilenameKey, file);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                View icon = view.findViewById(position);
                final String file = icon.getTag(1234567898).toString();

                // Only unlocked icons can become the default. Returning true consumes the long
                // press so no tap follows it.
                if (adsRemoved || !file.contains("#")) {
                    PreferenceManager.getDefaultSharedPreferences(IconsActivity.this).edit()
                            .putString("default_iconfile_reminder", file).apply();
                    MessageUtil.toast(IconsActivity.this,
                            getString(R.string.m_default_icon_is_set));
                }
                return true;
            }

        });
        setContentView(gridView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released here because the helper was connected in onCreate.
        billing.dispose();
    }

    public static String assetPath(final String name) {
        // For example, "default.png" becomes "icons/default.png".
        return assetsDir + File.separator + name;
    }

    // Классы
    private static class IconHolder {
        /**
         * Holds a cell's two views and is stored as the layout's tag, so recycled cells skip
         * rebuilding them.
         */
        ImageView icon, lockIcon;
    }

    private class IconsAdapter extends BaseAdapter {
        Context context;
        List<String> items;

        IconsAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            IconHolder holder;

            RelativeLayout layout = (RelativeLayout) convertView;
            // A null convertView means there is no cell to recycle, so the icon and lock views are
            // created once and kept in the holder.
            if (layout == null) {
                holder = new IconHolder();
                layout = new RelativeLayout(context);

                holder.icon = new ImageView(context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                holder.icon.setLayoutParams(params);
                layout.addView(holder.icon);

                final int lockSize = ViewUtil.dpToPx(16);
                holder.lockIcon = new ImageView(context);
                holder.lockIcon.setLayoutParams(
                        new AbsListView.LayoutParams(lockSize, lockSize)
                );
                layout.addView(holder.lockIcon);
                layout.setTag(holder);
            } else {
                holder = (IconHolder) layout.getTag();
            }
            // Reset on every bind because recycled cells move to new positions and the click
            // handlers look icons up by this id.
            holder.icon.setId(position);
            String file = items.get(position);
            loadIconSized(holder.icon, ViewUtil.dpToPx(40), file);

            if (!adsRemoved && items.get(position).contains("#")) {
                holder.lockIcon.setImageResource(R.drawable.ic_menu_lock);
            } else {
                // Cleared explicitly because a recycled cell may still show a lock from its
                // previous item.
                holder.lockIcon.setImageDrawable(null);
            }
            return layout;
        }
    }
}
