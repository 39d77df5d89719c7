package app.common;

import com.dorlavan.reminder.R;

/**
 * Style ids of the themes the user can pick, mapped onto the app's R.
 */
public final class Themes {
    public static final int AppTheme_NoActionBar_Cyan = R.style.AppTheme_NoActionBar_Cyan;
    public static final int AppTheme_NoActionBar_Blue = R.style.AppTheme_NoActionBar_Blue;
    public static final int AppTheme_NoActionBar_Purple = R.style.AppTheme_NoActionBar_Purple;
    public static final int AppTheme_NoActionBar_Green = R.style.AppTheme_NoActionBar_Green;
    public static final int AppTheme_NoActionBar_Red = R.style.AppTheme_NoActionBar_Red;
    public static final int AppTheme_NoActionBar_Grey = R.style.AppTheme_NoActionBar_Grey;

    private Themes() {
    }
}
