package app.common;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

/**
 * Review dialog reactions: a low rating moves the user to the feedback field, a high one leaves
 * it, and a dismissal is recorded in the preferences.
 */
public final class RatingHelper {
    public static final String PREF_REVIEW_DISMISSED = "pref_review_dismissed";

    public static void onLowRating(Context ctx, EditText feedback) {
        feedback.requestFocus();
    }

    public static void onHighRating(Context ctx, EditText feedback) {
        feedback.clearFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(feedback.getWindowToken(), 0);
    }

    public static void markDismissed(Context ctx) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(PREF_REVIEW_DISMISSED, true).apply();
    }

    private RatingHelper() {
    }
}
