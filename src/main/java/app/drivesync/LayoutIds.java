package app.drivesync;

/**
 * Holds the id of the sync description layout.
 */
public final class LayoutIds {

    public static final int act_sync_descr = com.dorlavan.reminder.R.layout.act_sync_descr;
}
