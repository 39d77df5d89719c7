package app.common;

import com.dorlavan.reminder.R;

/**
 * View and menu item ids used by the shared code, mapped onto the app's R.
 */
public final class Ids {
    public static final int btn_our_app = R.id.btn_our_app;
    public static final int btn_play_market = R.id.btn_play_market;
    public static final int btn_share = R.id.btn_share;
    public static final int btn_translate = R.id.btn_translate;
    public static final int edit_text = R.id.edit_text;
    public static final int menu_privacyPolicy = R.id.menu_privacyPolicy;
    public static final int preference_theme_view = R.id.preference_theme_view;
    public static final int rating_bar = R.id.rating_bar;
    public static final int toolbar = R.id.toolbar;

    private Ids() {
    }
}
