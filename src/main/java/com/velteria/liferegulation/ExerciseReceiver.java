/*
 * Schedules a daily exercise reminder and, when it fires, posts a notification if the user has
 * exercised too little lately. onReceive dispatches on the intent action. For the reminder action
 * it computes averagetimes from the "ExerciseRecord" preferences and notifies through
 * showNotification when the average is under 3 days a week; showNotification makes sure the
 * "silence" channel exists first. It then rearms. Boot, the "set" action and the software-update
 * broadcast only rearm. setalarm reads the reminder time from the same preferences, so the alarm
 * chains itself one day at a time.
 */
package com.velteria.liferegulation;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ExerciseReceiver extends BroadcastReceiver {

    public static final String EXERCISE="exercise";
    public static final String SET = "set";
    public static final String INSTALL = "install";
    public static final String HOUR = "hour";
    public static final String MINUTE = "minute";

    private Context mcontext;

    public static final int notification_number = 1;

    public ExerciseReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mcontext = context;
        String action = intent.getAction();

        // Actions not listed here are ignored.
        switch(action){
            case EXERCISE:
                float avg = averagetimes(context);
                // The message shows the average to one decimal place. For example, 5 marked days
                // over the last 22 gives 7*5/22 ≈ 1.59, shown as "1.6".
                if( avg < 3) {
                    String runtips = context.getResources().getString(R.string.exercise_remind);
                    String s = String.format(runtips, String.format("%.1f", avg));
                    showNotification(context, s, false, false);
                }
                // Both alarm calls in setalarm are one-shot, so the next day's alarm has to be set
                // again after every firing.
                setalarm(context);
                break;

            case Intent.ACTION_BOOT_COMPLETED:
            case SET:
            case MainActivity.UPDATE_SOFTWARE:
                setalarm(context);
                break;

        }
    }

    private void setalarm(Context context){

        SharedPreferences pref = context.getSharedPreferences("ExerciseRecord", Context.MODE_PRIVATE);

        // The value is the reminder time in minutes after midnight, so 1110 means 18:30. A missing
        // entry reads as -1, which means no reminder, and nothing is scheduled.
        int start = pref.getInt("notification", -1);
        if (start == -1) return;


        Intent intent = new Intent(context, ExerciseReceiver.class);
        intent.setAction(EXERCISE);
        // The same request code, action and FLAG_UPDATE_CURRENT resolve to the same PendingIntent
        // on every call. AlarmManager therefore replaces the earlier alarm instead of adding a
        // second one.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                100,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, start/60);
        cal.set(Calendar.MINUTE, start%60);
        cal.set(Calendar.SECOND, 0);

        // If today's time has already passed, the alarm moves to tomorrow; with start 18:30 and
        // now 19:00 it goes to 18:30 the next day. Without this the alarm would be in the past and
        // fire at once.
        if (Calendar.getInstance().getTimeInMillis() > cal.getTimeInMillis()){
            cal.add(Calendar.DATE, 1);
        }

        // From M on, setExactAndAllowWhileIdle lets the alarm fire on time even in Doze; older
        // versions use plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }
    }

    /**
     * Tapping the notification opens MainActivity in a fresh task. The sound and vibration flags
     * apply only below O; from O on, the "silence" channel decides.
     */
    private void showNotification(Context context, String msg, boolean noticesound, boolean vibration)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "silence");
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.exercise_notification))
                .setSmallIcon(R.drawable.smallicon)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getResources().getString(R.string.exercise_notifytitle))
                .setContentText(msg)
                .setLights(Color.RED, 3000, 3000)
                .setContentIntent(pintent)
                .setAutoCancel(true);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            long dur[] = {1000,1000,1000,1000,1000};
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate((vibration ? dur : null))
                    .setSound(noticesound ?  Settings.System.DEFAULT_NOTIFICATION_URI : null)
                    .setDefaults(Notification.DEFAULT_LIGHTS);
        }

        android.app.NotificationManager nmg = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        createchannel(nmg);

        // The fixed id makes each new reminder replace the previous one instead of stacking.
        nmg.notify(notification_number, builder.build());

    }

    /**
     * This runs before every notify. Creating a channel whose id already exists does not reset
     * settings the user has changed. The channel has no sound and no vibration.
     */
    private void createchannel(android.app.NotificationManager nmg){

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String id = "silence";
            String name = "CH_Silence";

            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setVibrationPattern(null);
            mChannel.setSound(null, null);
            nmg.createNotificationChannel(mChannel);
        }
    }

    // Exercise days per week, averaged over at most the last 22 days since the start date
    private float averagetimes(Context context){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat yymd = new SimpleDateFormat("yy/M/d");

        SharedPreferences pref = context.getSharedPreferences("ExerciseRecord", Context.MODE_PRIVATE);
        long from = pref.getLong("startdate",0);
        int total = 0, times = 0;
        // The loop walks back from now one day at a time. It stops after 22 days (total 0 to 21)
        // or at "startdate", whichever comes first. A missing startdate reads as 0, so the full 22
        // days are checked. Each day counts when its "yy/M/d" key is stored as true. If startdate
        // is in the future, total stays 0 and the float division gives NaN. NaN < 3 is false, so
        // no notification is posted.
        while(total<=21 && cal.getTimeInMillis() > from) {
            times += (pref.getBoolean(yymd.format(cal.getTime()), false)?1:0);
            total++;
            cal.add(Calendar.DATE, -1);
        }
        return (7f*times)/total;
    }
}
