package com.velteria.liferegulation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Supplier;

/** Starts the app as the launcher does and drives it as a user would. */
final class App {
    private App() {
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    static NotificationManager notifications() {
        return (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Resolves the manifest's launcher intent and starts the activity it names. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() {
        Intent launch = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            ActivityController<MainActivity> c = (ActivityController<MainActivity>) Robolectric.buildActivity(cls, launch).setup();
            idle();
            return c;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches with the draw-over-other-apps permission granted and opens one tab. */
    static MainActivity open(int tab) {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = launch().get();
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(tab);
        idle();
        return a;
    }

    /** The trigger time of the alarm armed for a receiver, or null when none is. */
    static Long nextAlarm(Class<?> receiver) {
        AlarmManager am = (AlarmManager) application().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm.getTriggerAtMs();
            }
        }
        return null;
    }

    /** Sets the time in the time picker that is showing and presses OK. */
    static void pickTime(int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Types into the input of the dialog_water dialog that is showing and presses OK. */
    static void answerDialog(String input) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input)).setText(input);
        tap(d.findViewById(R.id.ok_button));
    }

    /** Runs a step as a device with the given API level would. */
    static <T> T onApi(int level, Supplier<T> step) {
        int real = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        try {
            return step.get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
