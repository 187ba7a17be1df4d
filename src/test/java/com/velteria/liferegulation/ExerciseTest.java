/*
 * Robolectric tests for the exercise tab and ExerciseReceiver. Each test pins the local time of
 * day with the Clock rule and seeds the ExerciseFragment.RECORD preferences with a START time, a
 * NOTIFICATION time in minutes and checked days keyed by date. It then opens the tab or sends a
 * broadcast, and checks the 4-by-7 grid, the progress bar, the bubble text, the stored record and
 * the alarm armed for the receiver. clock.at must run before key or Clock.today, because both read
 * the default zone that at() shifts.
 */
package com.velteria.liferegulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {
    /**
     * Restores the default time zone after each test, so one test's clock.at cannot shift the next
     * test's dates.
     */
    @Rule
    public final Clock clock = new Clock();

    private MainActivity a;

    /**
     * Holds START, NOTIFICATION and one boolean per checked day, which the tests both seed and
     * read back.
     */
    private SharedPreferences record() {
        return App.application().getSharedPreferences(ExerciseFragment.RECORD, Context.MODE_PRIVATE);
    }

    /**
     * Record key for a day relative to today, for example key(-1) for yesterday. It is formatted
     * in the shifted default zone, so it names the same date the app sees under the same clock.
     */
    private static String key(int days) {
        return new SimpleDateFormat("yy/M/d").format(new Date(Clock.today(days, 12, 0)));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Cells run row-major from 0 to 27 and map to ids "img" + row + column, so cell 23 is img32
     * (23 / 7 = 3, 23 % 7 = 2).
     */
    private ImageView img(int cell) {
        return a.findViewById(a.getResources().getIdentifier("img" + cell / 7 + cell % 7, "id", a.getPackageName()));
    }

    /**
     * Resource id the cell's drawable was inflated from, which tells a star from an empty cell.
     */
    private int star(int cell) {
        return shadowOf(img(cell).getDrawable()).getCreatedFromResId();
    }

    /**
     * Background colour of a cell; this expects the fragment to set a ColorDrawable background.
     */
    private int shade(int cell) {
        return ((ColorDrawable) img(cell).getBackground()).getColor();
    }

    private int progress() {
        return ((ProgressBar) a.findViewById(R.id.percentagebar)).getProgress();
    }

    /**
     * Picks a spinner entry and taps say. In these tests 0 toggles today, 1 yesterday, 2 two days
     * ago, 3 restarts the count and 4 sets or cancels the notification.
     */
    private void say(int choice) {
        ((Spinner) a.findViewById(R.id.say_spinner)).setSelection(choice);
        App.tap(a.findViewById(R.id.say));
    }

    /**
     * Passes when ExerciseReceiver's alarm lies within a minute of expected, and fails when no
     * alarm is armed.
     */
    private static void assertAlarmAt(long expected) {
        Clock.assertNear(expected, App.nextAlarm(ExerciseReceiver.class));
    }

    /**
     * Explicit broadcast to ExerciseReceiver; idling the main looper lets its work finish before
     * anything is asserted.
     */
    private void receive(String action) {
        App.application().sendBroadcast(new Intent(App.application(), ExerciseReceiver.class).setAction(action));
        App.idle();
    }

    @Test
    public void gridEndsOnSaturdayWithTodayMarkedAndStartsCounting() {
        // Noon keeps the shifted clock well inside the day. The returned weekday (Sunday = 1)
        // places today in the grid's last row.
        int weekday = clock.at(12, 0);
        // One key far in the past and one 39 days back; afterwards only the first is expected to
        // be gone.
        record().edit().putBoolean("20/1/1", true).putBoolean(key(-39), true).commit();
        a = App.open(R.id.navigation_exercise);
        // Days until Saturday, the last column. For a Wednesday (4) this is 3, so label00 falls 3
        // - 27 = -24 days away, a Sunday.
        int toSaturday = Calendar.SATURDAY - weekday;
        assertEquals(new SimpleDateFormat("M/d").format(new Date(Clock.today(toSaturday, 12, 0))), text(R.id.label36));
        assertEquals(new SimpleDateFormat("M/d").format(new Date(Clock.today(toSaturday - 27, 12, 0))), text(R.id.label00));
        TextView today = a.findViewById(a.getResources().getIdentifier("label3" + (weekday - 1), "id", a.getPackageName()));
        assertEquals(a.getResources().getColor(R.color.today), ((ColorDrawable) today.getBackground()).getColor());
        // Opening with no START stored is expected to set it to today's midnight.
        assertEquals(Clock.today(0, 0, 0), record().getLong(ExerciseFragment.START, 0));
        assertEquals(R.drawable.nostar, star(21 + weekday - 1));
        assertEquals(0, progress());
        assertEquals(a.getString(R.string.exercise_hello), text(R.id.dialog));
        assertEquals(View.VISIBLE, a.findViewById(R.id.notification).getVisibility());
        assertFalse(record().contains("20/1/1"));
        assertTrue(record().contains(key(-39)));
    }

    @Test
    public void sayChecksAndUnchecksDaysAndRestarts() {
        int weekday = clock.at(12, 0);
        // START three days back makes the counted span days -3 to 0, which is four days.
        record().edit().putLong(ExerciseFragment.START, Clock.today(-3, 0, 0)).commit();
        a = App.open(R.id.navigation_exercise);
        // Today sits in row 3 at column weekday - 1, so a Wednesday is cell 24.
        int today = 21 + weekday - 1;
        // The start day gets the background colour, and the day before it stays white.
        assertEquals(a.getResources().getColor(R.color.background), shade(today - 3));
        assertEquals(a.getResources().getColor(R.color.white), shade(today - 4));
        say(0);
        assertTrue(record().getBoolean(key(0), false));
        assertEquals(a.getString(R.string.exercise_checktoday), text(R.id.dialog));
        assertEquals(android.R.drawable.btn_star_big_on, star(today));
        // One checked day out of the four-day span gives 25 percent; the second check at 278 gives
        // 2 / 4 = 50.
        assertEquals(25, progress());
        say(2);
        assertTrue(record().getBoolean(key(-2), false));
        assertEquals(a.getString(R.string.exercise_check2dayago), text(R.id.dialog));
        assertEquals(50, progress());
        say(0);
        assertFalse(record().contains(key(0)));
        assertEquals(a.getString(R.string.exercise_unchecktoday), text(R.id.dialog));
        assertEquals(R.drawable.nostar, star(today));
        say(1);
        assertEquals(a.getString(R.string.exercise_checkyesterday), text(R.id.dialog));
        say(3);
        // Restarting moves START to today's midnight and resets the bar to 0.
        assertEquals(Clock.today(0, 0, 0), record().getLong(ExerciseFragment.START, 0));
        assertEquals(a.getString(R.string.exercise_starttoday), text(R.id.dialog));
        assertEquals(0, progress());
    }

    @Test
    public void notificationIsSetWithAPickerAndTurnedOff() {
        clock.at(12, 0);
        a = App.open(R.id.navigation_exercise);
        // Tapping the character with no notification set yields the not-available text.
        App.tap(a.findViewById(R.id.image));
        assertEquals(a.getString(R.string.exercise_notifyna), text(R.id.dialog));
        say(4);
        App.pickTime(7, 30);
        // 7:30 is stored as minutes since midnight, 7 * 60 + 30 = 450.
        assertEquals(450, record().getInt(ExerciseFragment.NOTIFICATION, -1));
        assertEquals(String.format(a.getString(R.string.exercise_notification), "07:30"), text(R.id.dialog));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.notification).getVisibility());
        // At noon today's 7:30 has already passed, so the alarm goes to tomorrow.
        assertAlarmAt(Clock.today(1, 7, 30));
        App.tap(a.findViewById(R.id.image));
        assertEquals(String.format(a.getString(R.string.exercise_notifytime), 7, 30), text(R.id.dialog));

        say(4);
        // Choosing 4 again cancels; NOTIFICATION becomes -1 and the notification view shows again.
        assertEquals(-1, record().getInt(ExerciseFragment.NOTIFICATION, 0));
        assertEquals(a.getString(R.string.exercise_cancel), text(R.id.dialog));
        assertEquals(View.VISIBLE, a.findViewById(R.id.notification).getVisibility());
    }

    @Test
    public void dailyAlarmRemindsUnderThreeDaysAWeekAndArmsTheNextDay() {
        clock.at(7, 31);
        // START six days back gives a seven-day span, with two days checked (today and three days
        // ago).
        record().edit().putInt(ExerciseFragment.NOTIFICATION, 450).putLong(ExerciseFragment.START, Clock.today(-6, 0, 0))
                .putBoolean(key(0), true).putBoolean(key(-3), true).commit();
        receive(ExerciseReceiver.EXERCISE);
        NotificationManager nm = App.notifications();
        // Two days in seven is 2 * 7 / 7 = 2.0 a week, which is below three, so a reminder is
        // expected.
        String expected = String.format(App.application().getString(R.string.exercise_remind), "2.0");
        assertEquals(expected, shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText().toString());
        assertAlarmAt(Clock.today(1, 7, 30));

        nm.cancelAll();
        // A third checked day brings the week to 3.0, and the receiver then posts nothing.
        record().edit().putBoolean(key(-1), true).commit();
        receive(ExerciseReceiver.EXERCISE);
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void alarmIsTodayUntilItsTimePassesAndNoneWhenOff() {
        // At 6:00 with no NOTIFICATION stored, boot arms nothing.
        clock.at(6, 0);
        receive(Intent.ACTION_BOOT_COMPLETED);
        assertNull(App.nextAlarm(ExerciseReceiver.class));
        record().edit().putInt(ExerciseFragment.NOTIFICATION, 450).commit();
        receive(MainActivity.UPDATE_SOFTWARE);
        // 7:30 is still ahead at 6:00, so the alarm stays on today.
        assertAlarmAt(Clock.today(0, 7, 30));
        clock.at(7, 31);
        receive(ExerciseReceiver.SET);
        assertAlarmAt(Clock.today(1, 7, 30));
    }

    @Test
    public void barAndAverageCountOnlyTheirWindowSinceTheStart() {
        clock.at(12, 0);
        SharedPreferences.Editor e = record().edit().putLong(ExerciseFragment.START, Clock.today(-30, 0, 0));
        // Marks days -5 to 0 (six days) plus day -21; every other day in that range is stored as
        // false.
        for (int d = -21; d <= 0; d++) {
            e.putBoolean(key(d), d > -6 || d == -21);
        }
        e.putInt(ExerciseFragment.NOTIFICATION, 450).commit();
        a = App.open(R.id.navigation_exercise);
        // 6 of the last 21 days: day -21 is outside the bar's window.
        assertEquals(600 / 21, progress());
        // 7 of the last 22 days: 2.2 a week, so the reminder shows.
        receive(ExerciseReceiver.EXERCISE);
        NotificationManager nm = App.notifications();
        assertEquals(String.format(a.getString(R.string.exercise_remind), "2.2"),
                shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText().toString());
    }
}
