/*
 * Tests editor rules that need no running list screen. These cover the weekday mask's slot order
 * and its day counting, and the next-time step for each repeat type. They also cover advance
 * notices that are still ahead or already past, picker reads, the paid-icon lock tied to
 * BillingStore, and how birthdays store their year. scheduleReminder and normalizeReminder are
 * called directly on Reminder objects. The birthday and icon tests build real activities, so
 * tearDown closes the database after each one.
 */
package com.dorlavan.reminder.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.vending.billing.BillingStore;
import com.dorlavan.reminder.MainActivity;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.TestDb;
import com.dorlavan.reminder.old.AdBillingActivity;
import com.dorlavan.reminder.smallclass.DateTimePickerView;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The rules the editor's jobs rest on: next times, advance, weekday masks, pickers, the lock. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestDb.reset();
    }

    @Test
    public void weekdayMaskCountsDaysFromMondaySlotZero() {
        WeekdayMask mask = new WeekdayMask();
        Calendar wednesday = Calendar.getInstance();
        // The calendar is set to a Wednesday; only its weekday matters here.
        wednesday.set(2026, Calendar.DECEMBER, 16);
        // With no day set, the mask reports 0 days.
        assertEquals(0, mask.daysUntilNext(wednesday));       // no day set
        mask.setDay(0, true);                                  // Monday
        mask.setDay(4, true);                                  // Friday
        // From Wednesday, Friday is two days away, and it comes before Monday.
        assertEquals(2, mask.daysUntilNext(wednesday));
        wednesday.add(Calendar.DAY_OF_YEAR, 3);                // Saturday
        // From Saturday, the next set day wraps to Monday, again two days away.
        assertEquals(2, mask.daysUntilNext(wednesday));
        mask.setDay(4, false);
        assertFalse(mask.isDaySet(4));
        assertEquals("Mon", mask.getDescription(context));
        // Bit 0 is Monday and bit 6 is Sunday, so this mask sets exactly those two days.
        mask.setMask(0b1000001);
        assertEquals("Mon, Sun", mask.getDescription(context));
    }

    @Test
    public void scheduleMovesRepeatsOneStepPastNowAndRingsAtTheAdvance() {
        String[] types = {"every_day", "every_week", "every_month", "every_quarterly", "every_year", "other"};
        // Each type's expected step lines up with types by index; "other" uses the interval of 90,
        // read as minutes.
        int[][] steps = {{Calendar.DAY_OF_YEAR, 1}, {Calendar.DAY_OF_YEAR, 7}, {Calendar.MONTH, 1},
                {Calendar.MONTH, 3}, {Calendar.YEAR, 1}, {Calendar.MINUTE, 90}};
        // A minute in the past: one step must bring each repeat past now, and no more than one.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        for (int i = 0; i < types.length; i++) {
            Reminder r = new Reminder();
            r.repeat.setType(types[i]);
            r.repeat.setInterval(90);
            r.setNextTime(past);
            ReminderEditActivity.scheduleReminder(r);
            Calendar expected = (Calendar) past.clone();
            expected.add(steps[i][0], steps[i][1]);
            assertEquals(types[i], expected.getTimeInMillis(), r.getNextTimeInMillis());
            assertEquals(types[i], expected.getTimeInMillis(), r.ringTime);
        }

        Reminder once = new Reminder();
        once.setNextTime(past);
        ReminderEditActivity.scheduleReminder(once);
        // A one-off reminder is not moved, even when it is in the past; it rings at its stored
        // time.
        assertEquals(past.getTimeInMillis(), once.ringTime);

        Reminder advance = new Reminder();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR, 2);
        advance.setNextTime(later);
        advance.advanceValue = 60;
        ReminderEditActivity.normalizeReminder(advance);
        // Example: next in 2 h with a 60-minute advance gives a notice 3,600,000 ms earlier, still
        // in the future, so the ring time is the notice.
        assertEquals(later.getTimeInMillis() - 3_600_000L, advance.advanceTime);
        assertEquals(advance.advanceTime, advance.ringTime);
        advance.advanceValue = 180;                            // the notice is already past
        ReminderEditActivity.normalizeReminder(advance);
        // A 180-minute advance would fall an hour in the past, so the reminder rings at its own
        // time instead.
        assertEquals(later.getTimeInMillis(), advance.ringTime);
    }

    @Test
    public void pickerReadsTheSameDateTwice() {
        ReminderEditActivity editor = Robolectric.buildActivity(ReminderEditActivity.class).setup().get();
        DateTimePickerView picker = editor.findViewById(R.id.dateTimePicker);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 3);
        picker.setCalendar(c, false);
        Calendar first = picker.getCurCalendar();
        // Reading the picker must not change it, so two reads give equal calendars.
        assertEquals(first, picker.getCurCalendar());
        assertEquals(c.get(Calendar.DAY_OF_YEAR), first.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void paidIconsStayLockedUntilATestSetsThePurchase() {
        IconsActivity icons = Robolectric.buildActivity(IconsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ReminderEditActivityTest.tapIcon(icons, "#star.png");
        GridView grid = (GridView) ReminderEditActivityTest.iconCell(icons, "#star.png").getParent();
        // Locked icons sort after the free ones, so the free default icon comes first.
        assertEquals("default.png", grid.getItemAtPosition(0));   // locked icons sort last
        // While locked, the cell's second child carries a drawable; once the purchase is set, it
        // has none.
        assertNotNull(((ImageView) ReminderEditActivityTest.iconCell(icons, "#star.png").getChildAt(1)).getDrawable());
        // Tapping a locked icon returns no result.
        assertNull(shadowOf(icons).getResultIntent());
        assertTrue(AdBillingActivity.canShowAds(context));

        String app = MainActivity.getProductId(context);
        BillingStore.setPurchased(app, "remove_ads", true);
        // The purchase flag is cleared in finally so the following tests start unpurchased even if
        // an assertion fails.
        try {
            // A new IconsActivity is built because the lock state is read when the screen is set
            // up.
            icons = Robolectric.buildActivity(IconsActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AdBillingActivity.canShowAds(context));
            assertNull(((ImageView) ReminderEditActivityTest.iconCell(icons, "#star.png").getChildAt(1)).getDrawable());
            ReminderEditActivityTest.tapIcon(icons, "#star.png");
            assertEquals("#star.png", shadowOf(icons).getResultIntent().getStringExtra("return_filename"));
        } finally {
            BillingStore.setPurchased(app, "remove_ads", false);
        }
    }

    @Test
    public void birthdayKeepsItsYearOrNoneAndRingsOnItsNextDate() {
        Calendar born = Calendar.getInstance();
        born.set(1990, Calendar.MARCH, 10, 9, 0, 0);
        born.set(Calendar.MILLISECOND, 0);
        Reminder r = new Reminder();
        r.title = "Ann";
        r.repeat.setType("every_year");
        r.birthday = born.getTimeInMillis();
        r.setNextTime(born);
        for (boolean withYear : new boolean[]{true, false}) {
            Intent intent = new Intent(context, ReminderEditActivity.class).putExtra("reminder", r);
            ReminderEditActivity editor = Robolectric.buildActivity(ReminderEditActivity.class, intent).setup().get();
            ((CompoundButton) editor.findViewById(R.id.switch_year)).setChecked(withYear);
            shadowOf(editor).clickMenuItem(R.id.menu_save);
            ReminderList saved = new ReminderList();
            saved.loadWhere(context, "name = 'Ann'");
            Calendar birthday = Calendar.getInstance();
            birthday.setTimeInMillis(saved.get(0).birthday);
            // With the year kept, the stored birthday keeps 1990; without it, the year stored is
            // 1.
            assertEquals(withYear ? 1990 : 1, birthday.get(Calendar.YEAR));
            Calendar next = saved.get(0).getNextTime();
            assertEquals(10, next.get(Calendar.DAY_OF_MONTH));
            // The next ring is on the 10th, after now but less than a year ahead, so a past birth
            // date rolls forward to its next date.
            assertTrue(next.after(Calendar.getInstance()));
            next.add(Calendar.YEAR, -1);
            assertTrue(next.before(Calendar.getInstance()));
            // The saved copy feeds the next pass, so the second pass edits the same stored
            // reminder.
            r = saved.get(0);
        }
    }
}
