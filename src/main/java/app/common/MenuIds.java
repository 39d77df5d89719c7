package app.common;

/**
 * Holds the id of the about menu item.
 * */

public final class MenuIds {

    public static final int menu_about = R.id.menu_about;
}
