/*
 * Static helpers for the tests. They drain the background scheduling threads and close
 * ReminderDatabase's shared instance, and reset does these in that order. Tests also call
 * awaitBackground on its own, so that alarms set by those threads exist before they assert.
 */
package com.dorlavan.reminder;

/**
 * Tests share ReminderDatabase's static helper across Robolectric apps: reset() after each test
 * waits for ReminderManager's background threads, then closes it.
 */
public final class TestDb {
    private TestDb() {
    }

    /** Joins the threads that AlarmScheduler.runInBackground started and that still run. */
    public static void awaitBackground() {
        // Scans every live thread's stack for a frame whose class name starts with
        // app.common.AlarmScheduler, so inner classes of it match too.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith("app.common.AlarmScheduler")) {
                    try {
                        // Waits at most 5 s per thread; a thread still running after that is left
                        // running.
                        t.join(5000);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    // One matching frame is enough to join a thread, so the rest of its stack is
                    // skipped.
                    break;
                }
            }
        }
    }

    public static void reset() {
        awaitBackground();
        ReminderDatabase.closeInstance();
    }
}
