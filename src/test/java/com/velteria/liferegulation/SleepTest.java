/*
 * Robolectric tests for the sleep tab, SleepReceiver and SleepActivity. A shadow light sensor is
 * registered before each test, and lux() pushes readings to whoever listens. Tests store settings
 * in the SleepFragment.SLEEP preferences, pin the clock, and send SET, SLEEP, boot or update
 * broadcasts. They then check RINGTIME, SLEEPTIME, the armed alarm, notifications, vibration and
 * the started sleep screen. A SLEEP broadcast stays open until a reading arrives, so check() sends
 * the broadcast, delivers one reading and then advances the main looper.
 */
package com.velteria.liferegulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    @Rule
    public final Clock clock = new Clock();

    private MainActivity a;
    private Sensor light;

    /**
     * Without a light sensor on the shadow SensorManager, the app would find nothing to register
     * for.
     */
    @Before
    public void deviceHasALightSensor() {
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // Adds the light sensor to the shadow SensorManager.
        shadowOf(sensors()).addSensor(light);
    }

    private static SensorManager sensors() {
        return (SensorManager) App.application().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Delivers a one-value event to every listener registered at that moment; readings sent before
     * the app registers are lost.
     */
    private void lux(float value) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {value}).build());
    }

    private static SharedPreferences sleep() {
        return App.application().getSharedPreferences(SleepFragment.SLEEP, Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Taps a settings row, whose dialog takes the number that answerDialog types before pressing
     * OK.
     */
    private void dialog(int id, String input) {
        App.tap(a.findViewById(id));
        App.answerDialog(input);
    }

    /**
     * Explicit broadcast to SleepReceiver with the given action, followed by an idle so its
     * main-thread work runs.
     */
    private static void receive(String action) {
        App.application().sendBroadcast(new Intent(App.application(), SleepReceiver.class).setAction(action));
        App.idle();
    }

    /** Sleep at hour:minute, watched for an hour every 10 minutes, threshold 50. */
    private static void settings(boolean on, int hour, int minute) {
        // Sleep time is in minutes since midnight, so 23:00 is stored as 1380. Interval,
        // observation and brightness are left unset, so the receiver uses the values named above.
        sleep().edit().putBoolean(SleepFragment.SET_ONOFF, on).putInt(SleepFragment.SET_SLEEPTIME, hour * 60 + minute)
                .putBoolean(SleepFragment.SET_VIBRATION, true).commit();
    }

    @Test
    public void tabShowsTheSettingsAndGreets() {
        // 1410 minutes is 23 * 60 + 30, shown as "23:30". Vibration is not stored, so its switch
        // is expected off.
        sleep().edit().putBoolean(SleepFragment.SET_SOUND, true).putBoolean(SleepFragment.SET_ONOFF, true)
                .putInt(SleepFragment.SET_SLEEPTIME, 1410).putInt(SleepFragment.SET_INTERVAL, 15)
                .putInt(SleepFragment.SET_OBSERVATION, 3).putInt(SleepFragment.SET_BRIGHTNESS, 30).commit();
        a = App.open(R.id.navigation_sleep);
        assertTrue(((Switch) a.findViewById(R.id.sound)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.vibration)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.onoff)).isChecked());
        assertEquals("23:30", text(R.id.sleeptime));
        assertEquals("15 " + a.getString(R.string.minute), text(R.id.interval));
        assertEquals("3 " + a.getString(R.string.hour), text(R.id.observation));
        assertEquals(30, ((SeekBar) a.findViewById(R.id.brightness)).getProgress());
        assertEquals(a.getString(R.string.sleep_hello), text(R.id.dialog));
    }

    @Test
    public void switchesAndTheSleepTimePickerSaveAndSchedule() {
        // At 20:00 the picked 22:45 still lies ahead today.
        clock.at(20, 0);
        a = App.open(R.id.navigation_sleep);
        App.tap(a.findViewById(R.id.sound));
        App.tap(a.findViewById(R.id.vibration));
        assertTrue(sleep().getBoolean(SleepFragment.SET_SOUND, false));
        assertTrue(sleep().getBoolean(SleepFragment.SET_VIBRATION, false));
        App.tap(a.findViewById(R.id.sleeptime));
        assertEquals(a.getString(R.string.sleep_zzz), text(R.id.dialog));
        App.pickTime(22, 45);
        // 22:45 is saved as 22 * 60 + 45 = 1365.
        assertEquals(1365, sleep().getInt(SleepFragment.SET_SLEEPTIME, 0));
        assertEquals("22:45", text(R.id.sleeptime));

        App.tap(a.findViewById(R.id.onoff));
        assertTrue(sleep().getBoolean(SleepFragment.SET_ONOFF, false));
        assertEquals(a.getString(R.string.sleep_on), text(R.id.dialog));
        // Turning the alarm on arms it for tonight's sleep time, since that is later than now.
        Clock.assertNear(Clock.today(0, 22, 45), App.nextAlarm(SleepReceiver.class));
        App.tap(a.findViewById(R.id.image));
        // The bubble shows the same instant twice, as the sleep time and as the next alarm, in
        // this format.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String at = f.format(new Date(Clock.today(0, 22, 45)));
        assertEquals(String.format(a.getString(R.string.sleep_sleeptime), at) + "\n\n"
                + String.format(a.getString(R.string.sleep_nextalarm), at), text(R.id.dialog));

        App.tap(a.findViewById(R.id.onoff));
        assertFalse(sleep().getBoolean(SleepFragment.SET_ONOFF, true));
        assertEquals(a.getString(R.string.sleep_off), text(R.id.dialog));
        App.tap(a.findViewById(R.id.image));
        // With the alarm off, the character repeats the off text instead of times.
        assertEquals(a.getString(R.string.sleep_off), text(R.id.dialog));
    }

    @Test
    public void dialogsAcceptOnlyTheirRangeAndTheSliderSavesOnRelease() {
        a = App.open(R.id.navigation_sleep);
        // 60 is rejected and nothing is stored, so the interval must be below 60 minutes; 59 is
        // accepted.
        dialog(R.id.interval, "60");
        assertEquals(a.getString(R.string.sleep_checkinterval), text(R.id.dialog));
        assertFalse(sleep().contains(SleepFragment.SET_INTERVAL));
        dialog(R.id.interval, "59");
        assertEquals(59, sleep().getInt(SleepFragment.SET_INTERVAL, 0));
        assertEquals("59 " + a.getString(R.string.minute), text(R.id.interval));
        // An accepted interval is followed by a broadcast to SleepReceiver, the last one sent.
        assertEquals(SleepReceiver.class.getName(), shadowOf(App.application()).getBroadcastIntents()
                .get(shadowOf(App.application()).getBroadcastIntents().size() - 1).getComponent().getClassName());

        // Observation hours outside 1 to 11 are refused, as 0 and 12 show, and 11 is kept.
        dialog(R.id.observation, "0");
        assertEquals(a.getString(R.string.sleep_checkobservation), text(R.id.dialog));
        dialog(R.id.observation, "12");
        assertFalse(sleep().contains(SleepFragment.SET_OBSERVATION));
        dialog(R.id.observation, "11");
        assertEquals(11, sleep().getInt(SleepFragment.SET_OBSERVATION, 0));

        SeekBar bar = a.findViewById(R.id.brightness);
        // Moving the slider alone saves nothing; the value is stored only when the touch ends.
        bar.setProgress(20);
        assertFalse(sleep().contains(SleepFragment.SET_BRIGHTNESS));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(20, sleep().getInt(SleepFragment.SET_BRIGHTNESS, 0));
        assertEquals(String.format(a.getString(R.string.sleep_setbrightthreshold), 20), text(R.id.dialog));
    }

    @Test
    public void setChoosesTonightTheNextCheckOrTomorrow() {
        // Window from 23:00 for one hour, checked every 10 minutes.
        settings(true, 23, 0);
        clock.at(20, 0);
        // At 20:00 the first alarm is tonight's 23:00.
        receive(SleepReceiver.SET);
        Clock.assertNear(Clock.today(0, 23, 0), sleep().getLong(SleepReceiver.RINGTIME, 0));
        Clock.assertNear(Clock.today(0, 23, 0), App.nextAlarm(SleepReceiver.class));
        clock.at(23, 30);
        // At 23:30 the window is open, so the next check is 23:40 and SLEEPTIME keeps tonight's
        // 23:00.
        receive(Intent.ACTION_BOOT_COMPLETED);
        Clock.assertNear(Clock.today(0, 23, 40), sleep().getLong(SleepReceiver.RINGTIME, 0));
        Clock.assertNear(Clock.today(0, 23, 0), sleep().getLong(SleepReceiver.SLEEPTIME, 0));
        clock.at(23, 50);
        // At 23:50 the next step would reach 24:00, the window's end, and both times move to
        // tomorrow's 23:00.
        receive(MainActivity.UPDATE_SOFTWARE);
        Clock.assertNear(Clock.today(1, 23, 0), sleep().getLong(SleepReceiver.RINGTIME, 0));
        Clock.assertNear(Clock.today(1, 23, 0), sleep().getLong(SleepReceiver.SLEEPTIME, 0));
    }

    /**
     * PendingResult of the SleepReceiver found among the application's registered receivers, which
     * shows whether its broadcast has finished; null when none is registered.
     */
    private static BroadcastReceiver.PendingResult sleepBroadcast() {
        for (ShadowApplication.Wrapper w : shadowOf(App.application()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof SleepReceiver) {
                return shadowOf(w.broadcastReceiver).getOriginalPendingResult();
            }
        }
        return null;
    }

    /**
     * Sends a SLEEP check, feeds one reading, then runs five seconds of main-looper time so
     * delayed work completes.
     */
    private void check(float value) {
        receive(SleepReceiver.SLEEP);
        lux(value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void brightRoomIsNotifiedAndTheNextCheckArmed() {
        settings(true, 23, 0);
        clock.at(23, 20);
        receive(SleepReceiver.SET);
        receive(SleepReceiver.SLEEP);
        // The broadcast stays unfinished while no reading has arrived.
        assertFalse(shadowOf(sleepBroadcast()).getFuture().isDone());
        lux(80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(sleepBroadcast()).getFuture().isDone());
        // 80 lux is over the threshold of 50, so one notification is posted, with the reading in
        // its title.
        assertEquals(1, App.notifications().getActiveNotifications().length);
        assertEquals(String.format(App.application().getString(R.string.sleep_notificationtitle), 80f),
                shadowOf(App.notifications().getActiveNotifications()[0].getNotification()).getContentTitle().toString());
        // The next check is 23:20 + 10 minutes = 23:30, stored as RINGTIME too.
        Clock.assertNear(Clock.today(0, 23, 30), App.nextAlarm(SleepReceiver.class));
        Clock.assertNear(Clock.today(0, 23, 30), sleep().getLong(SleepReceiver.RINGTIME, 0));

        // A reading of exactly 50 does not count as bright, so no notification is expected.
        check(50);
        assertEquals(0, App.notifications().getActiveNotifications().length);

        // Below Android 8 the builder's own sound choice, here off, holds.
        App.onApi(25, () -> { check(80); return null; });
        Notification old = App.notifications().getActiveNotifications()[0].getNotification();
        assertEquals(0, old.defaults & Notification.DEFAULT_SOUND);

        // Past the window's end (23:00 plus an hour) the notification goes and tomorrow is armed.
        clock.at(23, 55);
        // clock.at keeps the instant and moves the zone, so the 23:00 stored earlier would now
        // read as 23:35 and leave the window open. Storing today's 23:00 in the new zone makes
        // 23:55 fall near the window's end.
        sleep().edit().putLong(SleepReceiver.SLEEPTIME, Clock.today(0, 23, 0)).commit();
        check(80);
        assertEquals(0, App.notifications().getActiveNotifications().length);
        Clock.assertNear(Clock.today(1, 23, 0), App.nextAlarm(SleepReceiver.class));
    }

    @Test
    public void brightRoomWithTheScreenOffOpensTheSleepScreen() {
        settings(true, 23, 0);
        clock.at(23, 20);
        receive(SleepReceiver.SET);
        // With the screen off, a bright reading starts the sleep screen instead of notifying.
        shadowOf((PowerManager) App.application().getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        check(80);
        assertEquals(0, App.notifications().getActiveNotifications().length);
        assertTrue(shadowOf((Vibrator) App.application().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Intent started = shadowOf(App.application()).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());

        // Below Android M the overlay needs no grant, so the dialog shows at once.
        ActivityController<SleepActivity> old = App.onApi(22, () -> Robolectric.buildActivity(SleepActivity.class, started).setup());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        old.pause().stop().destroy();

        // From here the overlay is granted, so the newer-API path can show the dialog.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<SleepActivity> screen = Robolectric.buildActivity(SleepActivity.class, started).setup();
        // Thirty seconds with the screen still off is expected to close the screen by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        shadowOf((PowerManager) App.application().getSystemService(Context.POWER_SERVICE)).turnScreenOn(true);
        screen = Robolectric.buildActivity(SleepActivity.class, started).setup();
        // With the screen on, the dialog shows the live reading, and a bright one keeps it open.
        lux(120);
        assertEquals("120.0 lux", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog)).getText().toString());
        assertFalse(screen.get().isFinishing());
        // Dropping to the threshold of 50 closes the screen.
        lux(50);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        screen = Robolectric.buildActivity(SleepActivity.class, started).setup();
        // Cancel closes the screen directly.
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Closed screens leave neither the light sensor nor the screen check running.
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        App.idle();
        // An idle main looper reports zero as its next task time, which means no check is left
        // scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void checkWithTheAlarmOffStopsTheChain() {
        // Same window, but with the alarm switched off.
        settings(false, 23, 0);
        clock.at(23, 20);
        // A bright reading now gives no notification, arms no further alarm and leaves no sensor
        // listener.
        check(80);
        assertEquals(0, App.notifications().getActiveNotifications().length);
        assertNull(App.nextAlarm(SleepReceiver.class));
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
    }
}
