package app.common;

import com.dorlavan.reminder.R;

/**
 * String resource ids used by the shared code, mapped onto the app's R.
 */
public final class Strings {
    public static final int app_name = R.string.app_name;
    public static final int choose = R.string.choose;
    public static final int data_restore_not_success = R.string.data_restore_not_success;
    public static final int data_restore_success = R.string.data_restore_success;
    public static final int data_save_success = R.string.data_save_success;
    public static final int developer_mail = R.string.developer_mail;
    public static final int error = R.string.error;
    public static final int error_you_deny_access = R.string.error_you_deny_access;
    public static final int link_privacy_policy = R.string.link_privacy_policy;
    public static final int link_translate_sheets = R.string.link_translate_sheets;
    public static final int menu_about = R.string.menu_about;
    public static final int menu_settings = R.string.menu_settings;
    public static final int please_rate_here = R.string.please_rate_here;
    public static final int pref_theme_dark = R.string.pref_theme_dark;
    public static final int share_app = R.string.share_app;
    public static final int today = R.string.today;
    public static final int tomorrow = R.string.tomorrow;
    public static final int write_please_review = R.string.write_please_review;
    public static final int write_to_developer = R.string.write_to_developer;

    private Strings() {
    }
}
