package com.dorlavan.reminder;

/** Tests share ReminderDatabase's static helper across Robolectric apps: close it after each test. */
public final class TestDb {
    private TestDb() {
    }

    public static void reset() {
        ReminderDatabase.closeInstance();
    }
}
