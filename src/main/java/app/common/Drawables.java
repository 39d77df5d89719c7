package app.common;

import com.dorlavan.reminder.R;

/**
 * Drawable resource ids used by the shared code, mapped onto the app's R.
 */
public final class Drawables {
    public static final int ic_checked = R.drawable.ic_checked;

    private Drawables() {
    }
}
