/*
 * Runs a nightly sleep check driven by a self-rescheduling exact alarm. A boot, "set" or
 * "update_software" broadcast makes setalarm store the night's start time and arm the first SLEEP
 * alarm. Each SLEEP broadcast registers a light-sensor listener, keeps the broadcast alive with
 * goAsync, and after 5 s runs sleep(), which compares the last lux reading with a stored
 * threshold. If the room is bright it posts a notification when the screen is on, or opens
 * SleepActivity with optional vibration and sound when it is off; if dark it cancels that
 * notification. sleep_nextalarm then arms the next check, or calls setalarm for the next night
 * once the observation window has passed.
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
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

public class SleepReceiver extends BroadcastReceiver {

    //Intentアクション
    public static final String SET = "set";
    /**
     * SLEEP is both the action of the repeating alarm and the name of the SharedPreferences file
     * that every method here reads and writes.
     */
    public static final String SLEEP = "sleep";

    //sleepfragmentと数値を統一すること
    public static final String SLEEPTIME = "sleeptime";
    /**
     * SLEEPTIME stores the start of the current night's window and RINGTIME the time the next
     * SLEEP alarm is set for, both as epoch milliseconds.
     */
    public static final String RINGTIME = "ringtime";

    //設定
    private Sensor mBright;//変数宣言
    /**
     * Filled by check() on each SLEEP broadcast and read again in sleep() to unregister
     * brightlistener.
     */
    private SensorManager mSensorManager;

    private Context mcontext;
    // Keeps the SLEEP broadcast alive until the delayed check has run.
    private PendingResult pendingResult;

    //各種値
    float lux;

    //通知を出す場合
    public static final int notification_number = 2;

    /**
     * Dispatches on the action; any other action falls through the switch and does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Sleep.onReceive()", intent.getAction());

        Handler handler = new Handler();


        //初期設定
        mcontext = context;
        switch (intent.getAction()) {
            //初回起動時およびアプリ更新時
            case Intent.ACTION_BOOT_COMPLETED:
            case SET:
            case "update_software":

                Log.d("SleepReceiver","set");
                setalarm(context);
                break;

            //指定された就寝時間以後に定期的に実行
            case SLEEP:
                // The listener is registered first so light readings can reach lux during the 5 s
                // delay; goAsync keeps the broadcast alive until run_sleep calls finish().
                check();
                pendingResult = goAsync();
                handler.postDelayed(run_sleep,5000L);
                break;
        }
    }

    /**
     * 各種値のセットとアラームセット
     *
     * @param context
     */
    private void setalarm(Context context) {

        //各種値のリセット
        lux = -1;

        SharedPreferences pref = context.getSharedPreferences(SLEEP, Context.MODE_PRIVATE);
        // set_sleeptime is minutes after midnight, so 1410 gives hour 23 and minute 30.
        int s_hour = pref.getInt("set_sleeptime", 0) / 60;
        int s_minute = pref.getInt("set_sleeptime", 0) % 60;

        // set_interval is in minutes and set_observation in hours; the defaults give 600000 ms and
        // 3600000 ms.
        int ring_interval=pref.getInt("set_interval",10)*60*1000;
        int ring_time=pref.getInt("set_observation",1)*60*60*1000;

        //開始と終了のセット
        Calendar calendar = Calendar.getInstance();
        long current_time = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, s_hour);
        calendar.set(Calendar.MINUTE, s_minute);
        calendar.set(Calendar.SECOND, 0);

        SharedPreferences.Editor pref_disposable = pref.edit();

        //初回のアラーム時間をセット
        pref_disposable.putLong(SLEEPTIME, calendar.getTimeInMillis());

        // The earliest time a follow-up check could run if one were scheduled now.
        long _current =current_time+ring_interval;

        //経過時間が指定時間より多い場合翌日に設定
        if(_current>=(calendar.getTimeInMillis()+ring_time)){
            calendar.add(Calendar.DATE, 1);
            pref_disposable.putLong(SLEEPTIME, calendar.getTimeInMillis());
        }
        //更新した日付がアラームよりも前の場合
        else if(current_time>calendar.getTimeInMillis()){
            calendar.setTimeInMillis(_current);
        }
        pref_disposable.putLong(RINGTIME,calendar.getTimeInMillis());
        pref_disposable.apply();

        Intent sleep_intent = new Intent(context, SleepReceiver.class);
        sleep_intent.setAction(SLEEP);
        // Request code 100 with the same action is also used in sleep_nextalarm, so every
        // scheduling call replaces the one pending SLEEP alarm instead of adding another.
        PendingIntent sleep_pending = PendingIntent.getBroadcast(context, 100, sleep_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager sleep_alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the exact, idle-allowed variant lets the check fire while the
            // device is dozing; older devices use plain set.
            sleep_alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sleep_pending);
        } else {
            sleep_alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sleep_pending);
        }
    }

    /**
     * 入眠確認部分
     */
    private void check() {
        // Must run before sleep(), which unregisters brightlistener through mSensorManager.
        mSensorManager = (SensorManager) this.mcontext.getSystemService(Context.SENSOR_SERVICE);
        mBright = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);//センサー取得
        mSensorManager.registerListener(brightlistener, mBright, SensorManager.SENSOR_DELAY_UI);//Listenerを登録
    }

    /**
     * Runs on the handler 5 s after the SLEEP broadcast; finish() ends the async broadcast after
     * sleep() has rescheduled.
     */
    private Runnable run_sleep = new Runnable() {
        @Override
        public void run() {
            sleep();
            pendingResult.finish();
        }
    };
    /**
     * 入眠確認    lightからの値をとりluxがofsetより大きい場合（明るい場合）非アクティブでなければ通知を出す。
     *               非アクティブであればアプリ画面を開く。
     *             luxがofsetより小さい場合は通知を消す。
     */
    private void sleep() {
        Context context = this.mcontext;
        SharedPreferences pref = context.getSharedPreferences(SLEEP, Context.MODE_PRIVATE);

        // When the feature is off the listener is dropped and no further alarm is armed, so the
        // chain stops until a new set broadcast.
        if (!pref.getBoolean("set_onoff", false)) {
            mSensorManager.unregisterListener(brightlistener);//取得をやめる
            return;
        }

        boolean ch_sound = pref.getBoolean("set_sound", false);
        boolean ch_vibration = pref.getBoolean("set_vibration", false);

        final PowerManager pm = ((PowerManager) mcontext.getSystemService(Context.POWER_SERVICE));//Activeチェック
        // true when the screen is on; this chooses between a notification and opening
        // SleepActivity.
        boolean am = pm.isScreenOn();//Active:True Non-Active:False

        int brightness_offset = pref.getInt("set_brightness", 50);

        // lux holds the last light reading received; if no sensor event arrived during the delay
        // it keeps its earlier value. With the default threshold 50, a reading of 120 counts as
        // bright.
        if (lux > brightness_offset) {
            if (am) {
                showNotification(mcontext, String.format(mcontext.getResources().getString(R.string.sleep_notificationtitle), lux), mcontext.getResources().getString(R.string.sleep_notification), ch_sound, ch_vibration);
            } else {
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                // context.
                Intent notification_intent = new Intent(mcontext, SleepActivity.class);
                notification_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mcontext.startActivity(notification_intent);

                if (ch_vibration) {
                    vibrate(mcontext);
                }
                if (ch_sound) {
                    sound(mcontext);
                }
            }
        } else {
            // A dark reading clears any notification posted by an earlier bright check, using the
            // same id 2.
            NotificationManager notificationManager = (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notification_number);
        }
        mSensorManager.unregisterListener(brightlistener);//取得をやめる
        // Both set_observation and set_interval are read with the same defaults as setalarm so
        // both windows match.
        sleep_nextalarm(mcontext, pref.getLong(SLEEPTIME, 0), pref.getInt("set_observation", 1), pref.getInt("set_interval", 10));
    }


    /**
     * 再指定
     *
     * @param context
     */
    private void sleep_nextalarm(Context context, long sleeptime, int observationtime, int intervaltime) {
        //開始と終了のセット
        Calendar calendar = Calendar.getInstance();
        // calendar becomes the next check time, now plus the interval in minutes.
        calendar.add(Calendar.MINUTE, intervaltime);

        Calendar sleep = Calendar.getInstance();
        sleep.setTimeInMillis(sleeptime);
        // sleep becomes the window end, SLEEPTIME plus the observation hours; with the default
        // SLEEPTIME of 0 this is one hour after the epoch, so the check below fires and setalarm
        // runs.
        sleep.add(Calendar.HOUR_OF_DAY, observationtime);

        // Example: SLEEPTIME 23:30, 1 h window, 10 min interval. At 00:25 the next check would be
        // 00:35, after 00:30, so the notification is cleared and setalarm arms the next night.
        if (calendar.after(sleep)) {
            NotificationManager notificationManager = (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notification_number);
            setalarm(context);
            return;
        }

        SharedPreferences.Editor pref = context.getSharedPreferences(SLEEP, Context.MODE_PRIVATE).edit();

        // RINGTIME is updated only on the in-window path; setalarm writes it itself otherwise.
        pref.putLong(RINGTIME, calendar.getTimeInMillis());
        pref.apply();

        Intent sleep_intent = new Intent(context, SleepReceiver.class);
        sleep_intent.setAction(SLEEP);
        PendingIntent sleep_pending = PendingIntent.getBroadcast(context, 100, sleep_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager sleep_alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sleep_alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sleep_pending);
        } else {
            sleep_alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sleep_pending);
        }
    }

    /**
     * notifyの表示
     *
     * @param context
     * @param title
     * @param message
     */
    private void showNotification(Context context, String title, String message, boolean sound, boolean vibration) {
        // Tapping the notification opens MainActivity as a fresh task because of CLEAR_TASK.
        Intent notification_intent = new Intent(context, MainActivity.class);
        notification_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notification_intent, 0);

        NotificationCompat.Builder notification;

        // Each sound/vibration combination maps to one of the four channel ids created in
        // createchannel, which decide sound and vibration on API 26 and later.
        if (!sound && !vibration) {
            //サイレントモード
            notification = new NotificationCompat.Builder(context, "silence");
        } else if (sound && !vibration) {
            //サウンドのみ
            notification = new NotificationCompat.Builder(context, "sound");
        } else if (!sound && vibration) {
            //バイブのみ
            notification = new NotificationCompat.Builder(context, "vibration");
        } else {
            //サウンドバイブ
            notification = new NotificationCompat.Builder(context, "vibration_sound");
        }

        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.sleep_notification))
                .setSmallIcon(R.drawable.smallicon)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setLights(Color.RED, 3000, 3000)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        //Android8未満ではBuilderで直接設定
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 there are no channels, so priority, sound and vibration go on the
            // builder.
            notification.setPriority(Notification.PRIORITY_HIGH);

            // The first value is the delay before vibrating, then on and off times alternate,
            // giving two 1 s pulses after a 1 s wait.
            long[] pattern = {
                    1000, 1000, 1000, 1000, 1000
            };
            notification.setVibrate(vibration ? pattern : null);
            notification.setSound(sound ? Settings.System.DEFAULT_NOTIFICATION_URI : null);

            notification.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        //Android 8.0, API level 26
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Called before each notify so the channel exists on API 26 and later; re-creating an
        // existing channel id does not change its user-set behaviour.
        createchannel(notificationManager);
        notificationManager.notify(notification_number, notification.build());
    }

    /**
     * Android8の場合必要
     * すでに登録されている場合は２回以降無視
     * チャンネル作成
     */
    private void createchannel(NotificationManager notificationManager) {

        //Android 8.0, API level 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //サイレントモード
            NotificationChannel notificationChannel = new NotificationChannel("silence", "CH_Silence", NotificationManager.IMPORTANCE_HIGH);
            // All four channels use high importance and differ only in sound and vibration.
            notificationChannel.setVibrationPattern(null);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

            //Sound
            notificationChannel = new NotificationChannel("sound", "CH_Sound", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setVibrationPattern(null);

            // Shared by the two sound channels; USAGE_ALARM makes the channel sound play as an
            // alarm.
            AudioAttributes audioattributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            notificationChannel.setVibrationPattern(null);
            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioattributes);
            notificationManager.createNotificationChannel(notificationChannel);

            //vibration
            notificationChannel = new NotificationChannel("vibration", "CH_Vibration", NotificationManager.IMPORTANCE_HIGH);
            // Same pattern as the pre-API-26 builder path in showNotification.
            long[] vibrationPattern = {
                    1000, 1000, 1000, 1000, 1000
            };
            notificationChannel.setVibrationPattern(vibrationPattern);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

            //sound & vibration
            notificationChannel = new NotificationChannel("vibration_sound", "CH_Sound&Vibration", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setVibrationPattern(vibrationPattern);
            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioattributes);
            notificationManager.createNotificationChannel(notificationChannel);

        }
    }

    /**
     * バイブレーションを鳴らす
     *
     * @param context
     */

    private void vibrate(Context context) {
        // Used only on the screen-off path, where no notification is posted to vibrate.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This path vibrates for 500 ms, while the older path vibrates for 1000 ms.
            VibrationEffect effect = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(effect);
        } else {
            vibrator.vibrate(1000);
        }
    }

    /**
     * 通知音を鳴らす
     *
     * @param context
     */
    private void sound(Context context) {
        // Plays the default notification sound once; any exception is printed and swallowed so
        // sleep() still reschedules.
        try {
            Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            Ringtone ring = RingtoneManager.getRingtone(context, soundUri);
            ring.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the latest light value in lux; sleep() reads it after the delay rather than
     * reacting to each event.
     */
    private SensorEventListener brightlistener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                lux = event.values[0];
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

}
