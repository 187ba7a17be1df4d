/*
 * Schedules and fires recurring drink-water reminders. Each reminder's next ring time is kept in
 * the "WaterRingtime" preferences as its id mapped to epoch millis. Every action handler rewrites
 * those entries through ringtime and then calls setWaterAlarm, which arms one wake-up alarm for
 * the earliest future entry. When that alarm arrives as TIMESUP, overdue entries are pushed
 * forward by their snooze and the user is alerted by a notification or by AlarmActivity. ANSWER,
 * sent by the notification button, restarts every reminder from now by its full interval. Boot and
 * the update action rebuild all entries.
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
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaterReceiver extends BroadcastReceiver {

    /**
     * Broadcast actions handled by onReceive; TIMESUP and ANSWER are also set on the intents this
     * class builds for the alarm and for the notification button.
     */
    public final static String MODIFY_WATERTIME="modify_watertime";
    public final static String DELETE_WATERTIME="delete_watertime";
    public final static String TIMESUP="timesup";
    public final static String ANSWER="answer";

    /**
     * Single notification id, so each new reminder notification replaces the previous one and
     * answer can cancel it by this id.
     */
    public final static int notification_number =0;
    /**
     * Channel ids, one per sound/vibration combination, because on Android O and later the channel
     * rather than the notification decides sound and vibration.
     */
    public final static String CH_VIBRATION="vibration";
    public final static String CH_SILENCE="silence";
    public final static String CH_SOUND="sound";
    public final static String CH_ALL="vibration_sound";



    @Override
    public void onReceive(Context context, Intent intent) {

        switch (intent.getAction()){
            case Intent.ACTION_BOOT_COMPLETED:
            // A boot or the update action recomputes every stored ring time from now and rearms
            // the alarm.
            case "update_software":
                reboot(context);
                break;
            case MODIFY_WATERTIME:
                // position indexes the list returned by DbHelper.getWaterTimeList, so the sender
                // must use that list's order.
                int position= intent.getIntExtra("position",-1);
                modifywatertime(context,position);
                // Rearm after the stored time changed, because the earliest pending time may now
                // belong to another reminder.
                setWaterAlarm(context);
                break;
            case DELETE_WATERTIME:
                // Only the stored ring time is removed and no alarm is rearmed here; an alarm
                // already armed for this id still fires, and timesup then finds no overdue entry
                // for it and only rearms for the rest.
                String id=intent.getStringExtra("id");
                deletewatertime(context,id);
                break;
            case TIMESUP:
                timesup(context);
                break;
            case ANSWER:
            {
                answer(context);
                Log.d("WaterReceiver","answer __ i drink now");
            }
        }

    }

    /**
     * Recomputes one reminder's next ring time from now using its full interval; a disabled
     * reminder or one with no active weekday gets null, and its entry is removed so setWaterAlarm
     * no longer considers it.
     */
    private void modifywatertime( Context context ,int position ){
        DbHelper mydb= new DbHelper(context);
        List<WaterTime> waterTimeList = mydb.getWaterTimeList();
        WaterTime wt=waterTimeList.get(position);

        Calendar nexttime=ringtime(wt,false);

        SharedPreferences settings =
                context.getSharedPreferences("WaterRingtime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=settings.edit();

        if(nexttime!=null)
            editor.putLong(wt.getId(),nexttime.getTimeInMillis());
        else
            editor.remove(wt.getId());
        // apply writes to disk asynchronously but updates the in-memory map at once, so the
        // setWaterAlarm call that follows already sees the new value.
        editor.apply();
    }

    private void deletewatertime( Context context ,String id ){


        SharedPreferences settings =
                context.getSharedPreferences("WaterRingtime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=settings.edit();
        editor.remove(id);
        editor.apply();
    }

    /**
     * Runs when the alarm fires: each entry whose time has passed is moved to now plus its snooze,
     * and the sound and vibration flags of all overdue reminders are ORed so one alert covers
     * them.
     */
    private void timesup( Context context ){

        DbHelper mydb= new DbHelper(context);
        SharedPreferences settings =
                context.getSharedPreferences("WaterRingtime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=settings.edit();
        Map<String,?> watertime= settings.getAll();
        boolean times_up= false ;
        long nowtime= Calendar.getInstance().getTimeInMillis();
        boolean vibratnow=false;
        boolean soundnow=false;
        for( Map.Entry<String,?> set : watertime.entrySet() ){
            // Values were written with putLong, so toString then parseLong recovers the millis;
            // the test is strict, so an entry due exactly now is not yet overdue.
            if( nowtime > Long.parseLong( set.getValue().toString() )  ){
                times_up= true;
                WaterTime wt=mydb.getWaterTime( set.getKey() );
                // Example: one overdue reminder with sound only and another with vibration only
                // make both flags true, which later selects the CH_ALL channel.
                soundnow=(soundnow || wt.getSound());
                vibratnow=(vibratnow || wt.getVibration());

                Calendar cal=ringtime(wt,true);
                long newringtime=cal.getTimeInMillis();
                editor.putLong(set.getKey(), newringtime );

            }
        }
        editor.apply();
        // Rearm before alerting so the next reminder stays scheduled even when nothing was
        // overdue.
        setWaterAlarm(context);

        // An alarm can fire with nothing overdue, for example after its entry was deleted or
        // moved; then no alert is shown.
        if( !times_up )
            return;

        PowerManager pm= (PowerManager) context.getSystemService( Context.POWER_SERVICE);
        // With the screen on a notification is posted; with it off AlarmActivity is started and
        // the device vibrates or rings directly, since no notification is posted in that branch.
        if(pm.isScreenOn()){

            showNotification( context,
                    context.getResources().getString(R.string.water_notifytitle )
                    ,
                    context.getResources().getString(R.string.water_notifyinfo)
                    ,soundnow
                    ,vibratnow);
        }
        else{
            Intent activityintent =new Intent( context, AlarmActivity.class) ;
            // NEW_TASK is needed to start an activity from a receiver's context.
            activityintent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity(activityintent);
            if(vibratnow)
                vibrate(context);
            if(soundnow)
                sound(context);
        }
    }

    /**
     * Handles the drink-now button: every stored reminder restarts from now with its full interval
     * rather than its snooze, the alarm is rearmed, and the reminder notification is replaced by a
     * silent one stating the next ring time.
     */
    private void answer( Context context){

        DbHelper mydb= new DbHelper(context);
        SharedPreferences settings =
                context.getSharedPreferences("WaterRingtime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=settings.edit();
        Map<String,?> watertime= settings.getAll();
        for( Map.Entry<String,?> set : watertime.entrySet() ){
            Log.d("WaterReceiver","answer __ "+set.getKey());


            // ringtime must return non-null here, so every stored id has to belong to an enabled
            // reminder with an active weekday; modifywatertime and reboot remove entries that do
            // not.
            Calendar cal=ringtime(mydb.getWaterTime( set.getKey() ),false);
            long newringtime=cal.getTimeInMillis();
            editor.putLong(set.getKey(), newringtime );

        }
        editor.apply();
        Calendar cal = setWaterAlarm(context);
        // null means no stored time lies in the future, so there is nothing to announce.
        if( cal == null)
            return;
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        NotificationManager manager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notification_number);
        // Both flags false select CH_SILENCE, so the confirmation makes no sound; its text shows
        // the next ring time as yyyy-MM-dd HH:mm.
        showNotification(context
                ,context.getResources().getString(R.string.water_answertitle )
                ,String.format(context.getResources().getString(R.string.water_notifycontent),sDateFormat.format(cal.getTime() ))
                ,false
                ,false
        );

    }

    /**
     * Alarms set through AlarmManager are cleared when the device restarts, so this rebuilds every
     * entry from the current time and arms the alarm again.
     */
    private void reboot(Context context){

        DbHelper mydb= new DbHelper(context);
        SharedPreferences settings =
                context.getSharedPreferences("WaterRingtime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=settings.edit();
        Map<String,?> watertime= settings.getAll();
        for( Map.Entry<String,?> set : watertime.entrySet() ){
            Log.d("WaterReceiver","answer __ "+set.getKey());

            Calendar cal=ringtime(mydb.getWaterTime( set.getKey() ),false);
            // Entries whose reminder is disabled or has no active weekday are dropped rather than
            // kept with a stale time.
            if( cal==null){
                editor.remove(set.getKey() );
                continue;
            }
            editor.putLong(set.getKey(), cal.getTimeInMillis() );

        }
        editor.apply();
        setWaterAlarm(context);

        // The rebuild time goes to a separate "Reboot" file because setWaterAlarm parses every
        // value in "WaterRingtime" as a ring time.
        SharedPreferences sharedPreferences = context.getSharedPreferences("Reboot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor0=sharedPreferences.edit();
        editor0.putLong( "reboot", Calendar.getInstance().getTimeInMillis());
        editor0.apply();
    }

    /**
     * Posts the reminder under notification_number; tapping it opens MainActivity in a fresh task,
     * and its action button broadcasts ANSWER back to this receiver.
     */
    private void showNotification(Context context,String title,String info, boolean soundnow, boolean vibratnow){

        NotificationCompat.Builder builder;
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        // Request code 0 and flags 0: a later call with an equal intent gets back the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Intent intent_action = new Intent(context,WaterReceiver.class);
        intent_action.setAction(ANSWER);
        PendingIntent pb_intent_action = PendingIntent.getBroadcast(context, 0, intent_action, 0);

        // Picks the channel matching the two flags, e.g. sound true and vibration false selects
        // CH_SOUND.
        if(!soundnow && !vibratnow)
            builder = new NotificationCompat.Builder(context,CH_SILENCE);
        else if(soundnow && !vibratnow)
            builder = new NotificationCompat.Builder(context,CH_SOUND);
        else if(!soundnow && vibratnow)
            builder = new NotificationCompat.Builder(context,CH_VIBRATION);
        else
            builder = new NotificationCompat.Builder(context,CH_ALL);

        builder.setLargeIcon( BitmapFactory.decodeResource(context.getResources(), R.drawable.water_notification) )
                .setSmallIcon(R.drawable.smallicon)
                .setWhen( System.currentTimeMillis() )
                .setContentTitle( title )
                .setContentText( info )
                .setLights(Color.RED , 3000, 3000)
                .setContentIntent( pendingIntent )
                .setAutoCancel( true )
                .addAction(android.R.drawable.ic_menu_rotate,context.getResources().getString(R.string.water_notifyaction),pb_intent_action);

        // Before O channels do not exist, so priority, vibration, sound and lights are set on the
        // notification itself, using the same pattern as the channels.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            // The pattern starts with a delay and then alternates on and off: 1 s wait, 1 s on, 1
            // s off, 1 s on, 1 s off.
            builder.setVibrate(vibratnow? new long[]{1000, 1000, 1000, 1000, 1000}:null);
            builder.setSound(soundnow? Settings.System.DEFAULT_NOTIFICATION_URI:null);
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        NotificationManager manager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later the channel must exist before notify; below O createchannel does nothing.
        createchannel(manager);
        manager.notify(notification_number,builder.build());

        Log.d("WaterReceiver","times up __ notification");
    }

    /**
     * Returns the next ring time, or null when the reminder is disabled or no weekday is active.
     * On an active day before the window opens it gives start plus interval; inside the window it
     * gives now plus snooze or interval if that is still before the end; otherwise it takes the
     * first active weekday in the next seven days at start plus interval.
     */
    private Calendar ringtime(WaterTime wt,boolean snooze){
        if(!wt.getEnable())
            return null;

        // All four calendars start at the current date and time, and only hour, minute and second
        // are then replaced, so the milliseconds of now remain.
        Calendar nowTime= Calendar.getInstance();
        Calendar startTime= Calendar.getInstance();//fromdate
        Calendar endTime= Calendar.getInstance();  //todate
        Calendar nexttime= Calendar.getInstance();

        Map<Integer,Boolean> on_day =new HashMap();  //每星期几启动
        {
            on_day.put(Calendar.MONDAY,wt.getOn_mon());
            on_day.put(Calendar.TUESDAY,wt.getOn_tue());
            on_day.put(Calendar.WEDNESDAY,wt.getOn_wed());
            on_day.put(Calendar.THURSDAY,wt.getOn_thu());
            on_day.put(Calendar.FRIDAY,wt.getOn_fri());
            on_day.put(Calendar.SATURDAY,wt.getOn_sat());
            on_day.put(Calendar.SUNDAY,wt.getOn_sun());

        }

        startTime.set(Calendar.HOUR_OF_DAY,   wt.getFromdate().get(Calendar.HOUR_OF_DAY) );
        startTime.set(Calendar.MINUTE,      wt.getFromdate().get(Calendar.MINUTE) );
        startTime.set(Calendar.SECOND,      wt.getFromdate().get(Calendar.SECOND) );
        endTime.set(Calendar.HOUR_OF_DAY,     wt.getTodate().get(Calendar.HOUR_OF_DAY) );
        endTime.set(Calendar.MINUTE,        wt.getTodate().get(Calendar.MINUTE) );
        endTime.set(Calendar.SECOND,        wt.getTodate().get(Calendar.SECOND) );

        // The map holds all seven weekdays, so get never returns null here.
        if(on_day.get( nowTime.get( Calendar.DAY_OF_WEEK ) )  ){

            // Example: window 08:00-20:00, interval 40, now 07:30 on an active day gives 08:40.
            if( nowTime.before(startTime)){
                nexttime.setTime(startTime.getTime());
                nexttime.add(Calendar.MINUTE,wt.getIntervaltime());
                return nexttime;
            }
            else{
                nexttime.add(Calendar.MINUTE,  snooze? wt.getSnooze():wt.getIntervaltime());
                // Example: now 19:50 with interval 40 gives 20:30, which is not before 20:00, so
                // control falls through to the day search.
                if(nexttime.before(endTime) )
                    return nexttime;
            }

        }

        //Next Days
        for( int i =1 ; i <=7 ; i++ ){
            // startTime moves one day per pass; with i up to 7, a reminder active only on today's
            // weekday lands on the same weekday next week.
            startTime.add(Calendar.DAY_OF_MONTH,1);
            if(on_day.get(startTime.get(Calendar.DAY_OF_WEEK) ) ){
                nexttime.setTime(startTime.getTime() );
                nexttime.add(Calendar.MINUTE,wt.getIntervaltime());
                return nexttime;
            }
        }

        // Reached only when no weekday flag is set.
        return null;
    }

    /**
     * Arms one alarm for the earliest stored time in the future and returns it, or returns null
     * without touching any alarm. The fixed action, request code 100 and FLAG_UPDATE_CURRENT make
     * each call replace the earlier alarm rather than add a second one.
     */
    private  Calendar setWaterAlarm( Context context ){
        Intent intent=new Intent(context, WaterReceiver.class);
        intent.setAction(TIMESUP);
        SharedPreferences sharedPreferences = context.getSharedPreferences("WaterRingtime", Context.MODE_PRIVATE);
        Map<String,?> watertime=sharedPreferences.getAll();

        long inittime=-1;
        long nowtime = Calendar.getInstance().getTimeInMillis();
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for(Map.Entry<String, ?>entry:watertime.entrySet()) {
            long time=Long.parseLong(entry.getValue().toString()) ;
            // -1 means none found yet; times at or before now are skipped, so callers move overdue
            // entries forward first. Example: stored 09:00, 10:20 and 08:00 with now 08:30 picks
            // 09:00.
            if(time >nowtime &&(inittime==-1 || inittime>time)){
                inittime=time;
            }
        }

        if( inittime ==-1)
            return null;

        PendingIntent pb_intent=PendingIntent.getBroadcast(context,100,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(inittime);
        // From M on, setExactAndAllowWhileIdle fires on time even while the device idles; older
        // versions use set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pb_intent );
        }
        else
            manager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pb_intent );

        return cal;
    }
    /**
     * Registers the four high-importance channels on O and later. Calling
     * createNotificationChannel again for an existing id does not change its sound or vibration,
     * so those settings take effect only when a channel is first created on a device.
     */
    private void createchannel(NotificationManager manager){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel nchannel = new NotificationChannel(CH_SILENCE, "CH_Silence", NotificationManager.IMPORTANCE_HIGH);
            nchannel.setVibrationPattern(null);
            nchannel.setSound(null,null);
            manager.createNotificationChannel(nchannel);

            nchannel = new NotificationChannel( CH_SOUND, "CH_Sound", NotificationManager.IMPORTANCE_HIGH);
            nchannel.setVibrationPattern(null);

            // The channel sound is tagged as alarm usage with sonification content.
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            nchannel.setVibrationPattern(null);
            nchannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,aa);
            manager.createNotificationChannel(nchannel);

            nchannel = new NotificationChannel(CH_VIBRATION,"CH_Vibration",NotificationManager.IMPORTANCE_HIGH );
            // Same pattern as the one used before O: 1 s wait, then on, off, on, off for 1 s each.
            long [] pattern={1000, 1000, 1000, 1000, 1000};
            nchannel.setVibrationPattern(pattern);
            nchannel.setSound(null,null);
            manager.createNotificationChannel(nchannel);

            nchannel = new NotificationChannel(CH_ALL,"CH_Sound&Vibration",NotificationManager.IMPORTANCE_HIGH );
            nchannel.setVibrationPattern(pattern);

            nchannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,aa);
            manager.createNotificationChannel(nchannel);
        }
    }
    private void vibrate(Context context){
        // Single pulse: 500 ms on O and later, 1000 ms on older versions.
        Vibrator vibrator=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);//获取系统震动服务

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else
            vibrator.vibrate(1000);
    }
    /**
     * Plays the default notification sound once; any exception is printed and swallowed so the
     * receiver still returns normally.
     */
    private void sound(Context context){

        try{
            Uri notification= Settings.System.DEFAULT_NOTIFICATION_URI;
            Ringtone r= RingtoneManager.getRingtone(context,notification);
            r.play();
        }catch (Exception e){e.printStackTrace();}

    }

}
