/*
 * Shows an about screen whose buttons share a store link to the app, open the review dialog, open
 * a translation link from resources and search the publisher's apps in the market. The options
 * menu adds up navigation and a privacy-policy link. Buttons are looked up through findViewCached,
 * which stores findViewById results in a lazily created map. The share text gets its package part
 * from the nested AppLinkBuilder.
 */
package com.dorlavan.shared_lib.preference;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.common.ActivityBars;

import com.dorlavan.reminder.R;

import java.util.HashMap;

public final class AboutActivity extends AppCompatActivity
{
    /**
     * Builds a plain-text ACTION_SEND with the app name as subject and title, then wraps it in a
     * chooser so the user picks the target each time.
     */
    private void shareApp()
    {
        Intent mIntent = new Intent(Intent.ACTION_SEND);

        mIntent.setType("text/plain");
        mIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        mIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));

        // buildStoreLink yields "details?id=<package>", so for package "a.b" the body ends in
        // "details?id=a.b".
        mIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/" + linkBuilder.buildStoreLink(this));
        startActivity(Intent.createChooser(mIntent, getResources().getText(R.string.share_app)));
    }

    /**
     * Shared stateless instance; the private constructor makes it the only AppLinkBuilder.
     */
    public static final AppLinkBuilder linkBuilder = new AppLinkBuilder();

    public static final class AppLinkBuilder
    {
        private AppLinkBuilder()
        {
        }

        /**
         * Reads this package's own record from the package manager; the checked
         * NameNotFoundException is rethrown unchecked through sneakyThrow instead of being
         * declared.
         */
        public final String buildStoreLink(Context ctx)
        {
            try
            {
                return "details?id=" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).packageName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.menu_about);
        ActivityBars.setContentWithBar(this, R.layout.act_about);

        Button shareButton = (Button) findViewCached(R.id.btn_share);
        shareButton.setOnClickListener(view -> shareApp());

        Button rateButton = (Button) findViewCached(R.id.btn_play_market);
        rateButton.setOnClickListener(view ->
        {
            ReviewDialog.ReviewHelper.showReviewDialog(AboutActivity.this);
        });

        ImageButton translateButton = (ImageButton) findViewCached(R.id.btn_translate);
        translateButton.setOnClickListener(view ->
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_translate_sheets)));
            startActivity(intent);
        });

        Button ourAppsButton = (Button) findViewCached(R.id.btn_our_app);
        // The chooser is given an empty title.
        ourAppsButton.setOnClickListener(v -> startActivity(Intent.createChooser(new Intent(
                Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Publisher")), "")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // The up arrow behaves like the back button.
        if (itemId == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        if (itemId == R.id.menu_privacyPolicy)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_privacy_policy))));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private HashMap viewCache;

    /**
     * Calls findViewById only when the id has no cached view. A null result is stored but treated
     * as a miss, so it is looked up again on the next call. Keys are boxed Integer ids.
     */
    public View findViewCached(int i)
    {
        if (this.viewCache == null)
            this.viewCache = new HashMap();

        View view = (View) this.viewCache.get(i);
        if (view == null)
        {
            view = findViewById(i);
            this.viewCache.put(i, view);
        }

        return view;
    }
}
