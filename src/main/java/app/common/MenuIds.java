package app.common;

import com.dorlavan.reminder.R;

/**
 * Holds the id of the about menu item.
 * */

public final class MenuIds {

    public static final int menu_about = R.menu.menu_about;
}
