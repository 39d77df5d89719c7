package app.common;

import com.dorlavan.reminder.R;

/**
 * Layout resource ids used by the shared code, mapped onto the app's R.
 */
public final class Layouts {
    public static final int act_about = R.layout.act_about;
    public static final int act_custom_bar = R.layout.act_custom_bar;
    public static final int fr_review = R.layout.fr_review;
    public static final int preference_theme = R.layout.preference_theme;

    private Layouts() {
    }
}
