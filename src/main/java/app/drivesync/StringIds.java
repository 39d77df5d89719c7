package app.drivesync;

/**
 * Holds the ids of the sync screen's strings.
 */
public final class StringIds {

    public static final int sync = com.dorlavan.reminder.R.string.sync;
    public static final int sign_out = com.dorlavan.reminder.R.string.sign_out;
    public static final int pref_sync_description = com.dorlavan.reminder.R.string.pref_sync_description;
}
