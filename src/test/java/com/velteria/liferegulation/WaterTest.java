/*
 * Robolectric tests for the water tab and WaterReceiver. Reminder windows are WaterTime rows in
 * DbHelper, and the next ring time of each row is a long in the "WaterRingtime" preferences under
 * the row's id. Tests change rows through the list UI or saveRow, send MODIFY_WATERTIME, TIMESUP,
 * boot or update broadcasts, and check the stored ring time, the alarm armed for WaterReceiver,
 * the notification or AlarmActivity, and the bubble text. The seeded row has id "1", runs 09:00 to
 * 12:00 and starts disabled, with interval 40 and snooze 5. At 10:00 its next ring is 10:00 + 40
 * minutes = 10:40.
 */
package com.velteria.liferegulation;

import static com.velteria.liferegulation.Clock.assertNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WaterTest {
    @Rule
    public final Clock clock = new Clock();

    private MainActivity a;

    private MainActivity open() {
        a = App.open(R.id.navigation_water);
        return a;
    }

    /**
     * Robolectric gives the list no size, so it is measured and laid out at 1080 by 4000 to create
     * row views. getChildAt(pos) matches the adapter position only while every row fits.
     */
    private View row(int pos, int id) {
        ListView list = a.findViewById(R.id.watertimelistview);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(pos).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the row from the database on each call, so it shows what the UI last wrote.
     */
    private WaterTime stored(int pos) {
        return new DbHelper(App.application()).getWaterTimeList().get(pos);
    }

    private SharedPreferences ring() {
        return App.application().getSharedPreferences("WaterRingtime", Context.MODE_PRIVATE);
    }

    /** Saves row pos with every weekday on (or only the given one) and enabled, as the UI would. */
    private void saveRow(int pos, int fromHour, int toHour, int onlyDay) {
        // Writes the row straight to the database without a broadcast; tests send MODIFY_WATERTIME
        // afterwards when the receiver must react.
        DbHelper db = new DbHelper(App.application());
        WaterTime wt = db.getWaterTimeList().get(pos);
        // From and to share today's date in the shifted zone, with minute and second at zero.
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, fromHour);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        Calendar to = (Calendar) from.clone();
        to.set(Calendar.HOUR_OF_DAY, toHour);
        wt.setFromdate(from);
        wt.setTodate(to);
        wt.setEnable(true);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            // onlyDay 0 turns every day on; otherwise only that Calendar weekday (Sunday = 1 to
            // Saturday = 7) is on.
            boolean on = onlyDay == 0 || onlyDay == day;
            switch (day) {
                case Calendar.SUNDAY: wt.setOn_sun(on); break;
                case Calendar.MONDAY: wt.setOn_mon(on); break;
                case Calendar.TUESDAY: wt.setOn_tue(on); break;
                case Calendar.WEDNESDAY: wt.setOn_wed(on); break;
                case Calendar.THURSDAY: wt.setOn_thu(on); break;
                case Calendar.FRIDAY: wt.setOn_fri(on); break;
                default: wt.setOn_sat(on); break;
            }
        }
        db.update(pos, wt);
    }

    /**
     * Explicit broadcast carrying the row position as "position"; TIMESUP uses -1.
     */
    private void send(String action, int position) {
        App.application().sendBroadcast(new Intent(App.application(), WaterReceiver.class)
                .setAction(action).putExtra("position", position));
        App.idle();
    }

    private static Long nextAlarm() {
        return App.nextAlarm(WaterReceiver.class);
    }

    /** Taps a row's time and picks hour:minute in the time picker it opens. */
    private void pickTime(int id, int hour, int minute) {
        App.tap(row(0, id));
        App.pickTime(hour, minute);
    }

    @Test
    public void listShowsTheSeededRowAndGreets() {
        open();
        assertEquals(1, ((ListView) a.findViewById(R.id.watertimelistview)).getAdapter().getCount());
        assertEquals("09:00", ((TextView) row(0, R.id.fromdate)).getText().toString());
        assertEquals(a.getString(R.string.water_to) + " 12:00", ((TextView) row(0, R.id.todate)).getText().toString());
        // The enable toggle's label reads "1" and starts unchecked.
        assertEquals("1", ((ToggleButton) row(0, R.id.enable)).getText().toString());
        assertFalse(((ToggleButton) row(0, R.id.enable)).isChecked());
        assertEquals(View.GONE, row(0, R.id.showdetailrow0).getVisibility());
        assertEquals(a.getString(R.string.water_hello), text(R.id.dialog));
    }

    @Test
    public void bubbleTellsOfAnUpdate() {
        // A stored version of "0.9", older than 1.0, makes the bubble announce the update with
        // both versions.
        App.application().getSharedPreferences(MainActivity.MAIN, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.SW_VERSION, "0.9").commit();
        open();
        assertEquals(String.format(a.getString(R.string.update), "0.9", "1.0"), text(R.id.dialog));
    }

    @Test
    public void fabAddsARowAndDeleteRemovesItWithItsRingTime() {
        clock.at(10, 0);
        open();
        // The new row is position 1, and the button broadcasts MODIFY_WATERTIME for that position.
        App.tap(a.findViewById(R.id.fab));
        assertEquals(2, ((ListView) a.findViewById(R.id.watertimelistview)).getAdapter().getCount());
        assertEquals(2, new DbHelper(a).getWaterTimeList().size());
        java.util.List<Intent> sent = shadowOf(App.application()).getBroadcastIntents();
        assertEquals(WaterReceiver.MODIFY_WATERTIME, sent.get(sent.size() - 1).getAction());
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("position", -1));

        // Enabling row 1 for 9 to 12 at 10:00 gives it a ring time under its own id.
        saveRow(1, 9, 12, 0);
        send(WaterReceiver.MODIFY_WATERTIME, 1);
        String id = stored(1).getId();
        assertTrue(ring().contains(id));

        App.tap(row(1, R.id.delete));
        assertEquals(1, ((ListView) a.findViewById(R.id.watertimelistview)).getAdapter().getCount());
        assertEquals(1, new DbHelper(a).getWaterTimeList().size());
        // Deleting the row also drops its ring time.
        assertFalse(ring().contains(id));
    }

    @Test
    public void upgradeStartsOverFromTheDefaultRow() {
        DbHelper db = new DbHelper(App.application());
        // A second row exists before the upgrade; afterwards only the default row remains.
        db.newWatertime();
        db.onUpgrade(db.getWritableDatabase(), DbHelper.DATABASE_VERSION, DbHelper.DATABASE_VERSION + 1);
        assertEquals(1, db.getWaterTimeList().size());
    }

    @Test
    public void enableStoresTheNextRingTimeAndArmsTheAlarm() {
        clock.at(10, 0);
        saveRow(0, 9, 12, 0);
        // Stores the row as disabled so the tap below enables it.
        new DbHelper(App.application()).update(0, disabled(stored(0)));
        open();
        App.tap(row(0, R.id.enable));
        assertTrue(stored(0).getEnable());
        // Enabling at 10:00 stores 10:40, which is now plus the 40-minute interval, and arms the
        // alarm for it.
        assertNear(Clock.today(0, 10, 40), ring().getLong("1", 0));
        assertNear(Clock.today(0, 10, 40), nextAlarm());

        App.tap(row(0, R.id.enable));
        assertFalse(stored(0).getEnable());
        // Disabling removes the stored ring time.
        assertFalse(ring().contains("1"));
    }

    private static WaterTime disabled(WaterTime wt) {
        wt.setEnable(false);
        return wt;
    }

    @Test
    public void timePickersKeepTheWindowLongerThanTheInterval() {
        open();
        // 12:30 is after the 12:00 end, so it is refused.
        pickTime(R.id.fromdate, 12, 30);
        assertEquals(a.getString(R.string.water_errorstart), text(R.id.dialog));
        // 11:20 to 12:00 is 40 minutes, no longer than the 40-minute interval, so it is refused
        // too.
        pickTime(R.id.fromdate, 11, 20);
        assertEquals(a.getString(R.string.water_checkperiod), text(R.id.dialog));
        pickTime(R.id.fromdate, 8, 15);
        assertEquals(8, stored(0).getFromdate().get(Calendar.HOUR_OF_DAY));
        assertEquals(15, stored(0).getFromdate().get(Calendar.MINUTE));

        // The end must follow the 08:15 start, and 8:55 leaves just 40 minutes, so both are
        // refused before 18:00 is kept.
        pickTime(R.id.todate, 8, 0);
        assertEquals(a.getString(R.string.water_errorend), text(R.id.dialog));
        pickTime(R.id.todate, 8, 55);
        assertEquals(a.getString(R.string.water_checkperiod), text(R.id.dialog));
        pickTime(R.id.todate, 18, 0);
        assertEquals(18, stored(0).getTodate().get(Calendar.HOUR_OF_DAY));
        // The end label reads "<to text> 18:00", and the time is its second word.
        assertEquals("18:00", ((TextView) row(0, R.id.todate)).getText().toString().split(" ")[1]);
    }

    @Test
    public void intervalAndSnoozeDialogsSaveValidNumbers() {
        open();
        App.tap(row(0, R.id.intervaltime));
        // 180 is out of range and "x" is not a number; both leave 40 unchanged, while 179 is
        // stored.
        App.answerDialog("180");
        assertEquals(a.getString(R.string.water_checkinterval), text(R.id.dialog));
        assertEquals(40, stored(0).getIntervaltime());
        App.tap(row(0, R.id.intervaltime));
        App.answerDialog("x");
        assertEquals(40, stored(0).getIntervaltime());
        App.tap(row(0, R.id.intervaltime));
        App.answerDialog("179");
        assertEquals(179, stored(0).getIntervaltime());
        assertEquals(a.getString(R.string.water_interval) + " : 179", ((TextView) row(0, R.id.intervaltime)).getText().toString());

        App.tap(row(0, R.id.snooze));
        // A snooze of 0 is refused and 5 kept, while 12 is saved.
        App.answerDialog("0");
        assertEquals(5, stored(0).getSnooze());
        App.tap(row(0, R.id.snooze));
        App.answerDialog("12");
        assertEquals(12, stored(0).getSnooze());
    }

    @Test
    public void daysSoundVibrationAndDetailsAreToggled() {
        open();
        App.tap(row(0, R.id.showdetailimage));
        assertEquals(View.VISIBLE, row(0, R.id.showdetailrow0).getVisibility());
        assertEquals(View.VISIBLE, row(0, R.id.showdetailrow1).getVisibility());
        // Saturday starts off and Monday on, so one tap each flips them.
        App.tap(row(0, R.id.on_sat));
        App.tap(row(0, R.id.on_mon));
        assertTrue(stored(0).getOn_sat());
        assertFalse(stored(0).getOn_mon());
        // Sound starts off and vibration on, the seeded values.
        App.tap(row(0, R.id.sound));
        App.tap(row(0, R.id.vibration));
        assertTrue(stored(0).getSound());
        assertFalse(stored(0).getVibration());
        assertTrue(((CheckBox) row(0, R.id.sound)).isChecked());
        App.tap(row(0, R.id.showdetailimage));
        assertEquals(View.GONE, row(0, R.id.showdetailrow1).getVisibility());
    }

    private void say(int choice) {
        ((Spinner) a.findViewById(R.id.say_spinner)).setSelection(choice);
        App.tap(a.findViewById(R.id.say));
    }

    @Test
    public void sayShowsRingTimesAndDrinkingRestartsThem() {
        clock.at(10, 0);
        open();
        // Entries 1 and 2 both report no alarm while no ring time is stored.
        say(1);
        assertEquals(a.getString(R.string.water_noalarm), text(R.id.dialog));
        say(2);
        assertEquals(a.getString(R.string.water_noalarm), text(R.id.dialog));

        saveRow(0, 9, 12, 0);
        send(WaterReceiver.MODIFY_WATERTIME, 0);
        // Overrides the computed ring time with 10:05 so the shown text is known.
        ring().edit().putLong("1", Clock.today(0, 10, 5)).commit();
        say(1);
        assertEquals(a.getString(R.string.water_nextalarm) + day(0) + " 10:05", text(R.id.dialog));
        say(2);
        // Entry 2 shows the row id, "__", then the date and time.
        assertEquals("1__" + day(0) + " 10:05", text(R.id.dialog));

        // Entry 0 records a drink and restarts the row from now: 10:00 + 40 = 10:40, which the
        // notification text also ends with.
        say(0);
        assertEquals(a.getString(R.string.water_drink), text(R.id.dialog));
        assertNear(Clock.today(0, 10, 40), ring().getLong("1", 0));
        Notification n = shadowOf(App.notifications()).getNotification(WaterReceiver.notification_number);
        assertEquals(a.getString(R.string.water_answertitle), shadowOf(n).getContentTitle().toString());
        assertTrue(shadowOf(n).getContentText().toString().endsWith("10:40"));
    }

    /**
     * Date of the given day relative to today, as yyyy-MM-dd in the shifted zone.
     */
    private static String day(int days) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(Clock.today(days, 0, 0)));
    }

    @Test
    public void dueReminderNotifiesOnItsChannelAndSnoozes() {
        clock.at(10, 0);
        saveRow(0, 9, 12, 0);
        send(WaterReceiver.MODIFY_WATERTIME, 0);
        // A ring time of 9:40, already past at 10:00, makes the row due.
        ring().edit().putLong("1", Clock.today(0, 9, 40)).commit();
        send(WaterReceiver.TIMESUP, -1);
        Notification n = shadowOf(App.notifications()).getNotification(WaterReceiver.notification_number);
        // The row has vibration on and sound off, so it posts on the vibration channel.
        assertEquals(WaterReceiver.CH_VIBRATION, n.getChannelId());
        // The snooze of 5 minutes moves the ring to 10:00 + 5 = 10:05.
        assertNear(Clock.today(0, 10, 5), ring().getLong("1", 0));
        assertNear(Clock.today(0, 10, 5), nextAlarm());

        // Below Android 8 the builder's own sound choice, here off, holds.
        ring().edit().putLong("1", Clock.today(0, 9, 40)).commit();
        App.notifications().cancelAll();
        App.onApi(25, () -> { send(WaterReceiver.TIMESUP, -1); return null; });
        n = shadowOf(App.notifications()).getNotification(WaterReceiver.notification_number);
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void dueReminderWithTheScreenOffOpensTheAlarmScreen() {
        clock.at(10, 0);
        saveRow(0, 9, 12, 0);
        send(WaterReceiver.MODIFY_WATERTIME, 0);
        ring().edit().putLong("1", Clock.today(0, 9, 40)).commit();
        PowerManager pm = (PowerManager) App.application().getSystemService(Context.POWER_SERVICE);
        // With the screen off, a due reminder starts AlarmActivity instead of notifying.
        shadowOf(pm).turnScreenOn(false);
        send(WaterReceiver.TIMESUP, -1);
        assertTrue(shadowOf(App.notifications()).getAllNotifications().isEmpty());
        assertTrue(shadowOf((Vibrator) App.application().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Intent started = shadowOf(App.application()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());

        // Below Android M the overlay needs no grant, so the dialog shows at once.
        AlarmActivity alarm = App.onApi(22, () -> Robolectric.buildActivity(AlarmActivity.class, started).setup().get());
        // OK counts as drinking, so the ring restarts at 10:00 + 40 = 10:40.
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        assertTrue(alarm.isFinishing());
        assertNear(Clock.today(0, 10, 40), ring().getLong("1", 0));

        // From here the overlay is granted for the newer-API path.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        AlarmActivity other = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button));
        assertTrue(other.isFinishing());
    }

    @Test
    public void ringTimeFollowsTheWindowWeekdaysAndSnooze() {
        int today = clock.at(10, 0);
        saveRow(0, 11, 14, 0);
        send(WaterReceiver.MODIFY_WATERTIME, 0);
        // At 10:00 a window from 11:00 has not opened, so its first ring is 11:00 + 40 = 11:40.
        assertNear(Clock.today(0, 11, 40), ring().getLong("1", 0));

        saveRow(0, 8, 10, 0);
        send(WaterReceiver.MODIFY_WATERTIME, 0);
        // An 8 to 10 window has ended at 10:00, so the ring moves to tomorrow's 8:40.
        assertNear(Clock.today(1, 8, 40), ring().getLong("1", 0));

        // today % 7 + 1 is tomorrow's weekday, so Saturday (7) wraps to Sunday (1). With only that
        // day on, the ring is tomorrow's 9:40.
        saveRow(0, 9, 12, today % 7 + 1);
        send(WaterReceiver.MODIFY_WATERTIME, 0);
        assertNear(Clock.today(1, 9, 40), ring().getLong("1", 0));

        // With only today on, the ring is now + 40 = 10:40.
        saveRow(0, 9, 12, today);
        send(WaterReceiver.MODIFY_WATERTIME, 0);
        assertNear(Clock.today(0, 10, 40), ring().getLong("1", 0));
        // The zone shift can move the date, so the row takes the weekday of the new now.
        saveRow(0, 9, 12, clock.at(11, 50));
        send(WaterReceiver.MODIFY_WATERTIME, 0);
        // At 11:50, now + 40 is 12:30, past the 12:00 end, so the ring waits a week for 9:40 on
        // the same weekday.
        assertNear(Clock.today(7, 9, 40), ring().getLong("1", 0));
    }

    @Test
    public void bootRecomputesEveryRingTimeAndRearms() {
        clock.at(10, 0);
        saveRow(0, 9, 12, 0);
        // Yesterday's 9:40 is a stale ring time for the boot to replace.
        ring().edit().putLong("1", Clock.today(-1, 9, 40)).commit();
        // Implicit boot broadcast, with no component named.
        App.application().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.idle();
        assertNear(Clock.today(0, 10, 40), ring().getLong("1", 0));
        assertNear(Clock.today(0, 10, 40), nextAlarm());

        new DbHelper(App.application()).update(0, disabled(stored(0)));
        // Once the row is disabled, the update broadcast removes its ring time.
        App.application().sendBroadcast(new Intent(App.application(), WaterReceiver.class).setAction(MainActivity.UPDATE_SOFTWARE));
        App.idle();
        assertFalse(ring().contains("1"));
    }
}
