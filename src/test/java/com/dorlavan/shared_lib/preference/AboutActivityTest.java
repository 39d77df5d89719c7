/*
 * Drives the About screen the way a user reaches it: MainActivity is built under Robolectric, its
 * about menu item is selected, and the intent that starts is used to build AboutActivity. Each
 * test then clicks buttons or menu items and reads the started intents in order through the
 * activity's shadow. Ratings go through the review dialog fragment, and the rating tests also
 * check the review-dismissed flag in the default shared preferences.
 */
package com.dorlavan.shared_lib.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import app.common.RatingHelper;

import com.dorlavan.reminder.MainActivity;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.TestDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The About screen and its review dialog, opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private static final String STORE_ID = "details?id=com.dorlavan.reminder";
    private final Context context = RuntimeEnvironment.getApplication();
    private AboutActivity about;

    @After
    public void tearDown() {
        TestDb.reset();
    }

    private static void idle() {
        // Robolectric runs main-looper tasks only when the looper is idled, so without this,
        // posted work such as the dialog fragment's commit would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        Intent started = shadowOf(main).getNextStartedActivity();
        // Building from the started intent gives AboutActivity the same extras MainActivity sent.
        about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
    }

    /** Rates in the review dialog and presses OK; returns what that started, if anything. */
    private Intent rate(float stars, String feedback) {
        about.findViewById(R.id.btn_play_market).performClick();
        idle();
        // The fragment can be found by tag only after the idle above, because it is added
        // asynchronously; a wrong tag gives null, and the next line then throws
        // NullPointerException.
        DialogFragment review = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag("review_dialog");
        AlertDialog dialog = (AlertDialog) review.getDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(feedback);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Each call pops the next started intent, so successive rate calls see only their own;
        // null means that OK started nothing, which the two-star case expects.
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void aboutSharesTheStoreLinkAndOpensTranslateAndPrivacyLinks() {
        openAbout();
        about.findViewById(R.id.btn_share).performClick();
        // The started intent wraps the share intent under EXTRA_INTENT, so the assertions read the
        // inner one.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Reminder", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/" + STORE_ID, share.getStringExtra(Intent.EXTRA_TEXT));

        about.findViewById(R.id.btn_translate).performClick();
        assertEquals(context.getString(R.string.link_translate_sheets), shadowOf(about).getNextStartedActivity().getDataString());

        shadowOf(about).clickMenuItem(R.id.menu_privacyPolicy);
        assertEquals(context.getString(R.string.link_privacy_policy), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void fourStarsOrMoreOpenTheStoreAndTheDismissalIsRecorded() {
        openAbout();
        assertEquals("market://" + STORE_ID, rate(5, "").getDataString());
        // Four is the lowest rating that still opens the store.
        assertEquals("market://" + STORE_ID, rate(4, "").getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RatingHelper.PREF_REVIEW_DISMISSED, false));
    }

    @Test
    public void belowFourStarsMailsTheFeedbackOnlyWhenWritten() {
        openAbout();
        Intent mail = rate(3, "Needs a snooze button").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(context.getString(R.string.developer_mail), mail.getData().getSchemeSpecificPart());
        assertEquals("Needs a snooze button", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // The dismissed flag is checked only after both low ratings, so either of them may have
        // set it.
        assertNull(rate(2, ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RatingHelper.PREF_REVIEW_DISMISSED, false));
    }
}
