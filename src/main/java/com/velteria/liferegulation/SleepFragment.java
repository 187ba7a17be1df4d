/*
 * Settings screen for a sleep alarm. On each resume it reads the "sleep" SharedPreferences file
 * into switches, text fields and a brightness seek bar, and listeners or dialog handlers write
 * each change back to that file. Changing the interval, the observation span or the sleep time, or
 * switching the alarm on, sends a "set" broadcast to SleepReceiver. A light-sensor listener is
 * registered from onResume until onPause and keeps the latest reading in a field that the seek bar
 * shows while it is dragged. Views are looked up on the hosting activity, not on the inflated
 * fragment view, so the layout must already be attached when onResume runs.
 */
package com.velteria.liferegulation;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class SleepFragment extends Fragment {
    //data preference
    public static final String SLEEP = "sleep";
    public static final String SET_SOUND = "set_sound";
    public static final String SET_VIBRATION = "set_vibration";
    public static final String SET_ONOFF = "set_onoff";
    public static final String SET_SLEEPTIME = "set_sleeptime";
    public static final String SET_INTERVAL = "set_interval";
    public static final String SET_OBSERVATION = "set_observation";
    public static final String SET_BRIGHTNESS = "set_brightness";
    /**
     * Set up in onCreateView and registered only between onResume and onPause, so sensor events
     * arrive only while the fragment is resumed.
     */
    private SensorManager mSensorManager  ;
    private Sensor mBright ;
    private Switch ui_sound;
    private Switch ui_vibration;
    private Switch ui_onoff;
    private TextView ui_sleeptime;
    private TextView ui_interval;
    private TextView ui_observation;
    private SeekBar ui_brightness;
    private TextView dialogview;
    /**
     * Latest light reading, reset to 0 on each resume, so the seek bar text shows 0 until the
     * first sensor event arrives.
     */
    private float lux;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSensorManager  = (SensorManager) getActivity().getSystemService(getActivity().SENSOR_SERVICE);
        // On a device without a light sensor this is null, no events arrive, and lux stays 0.
        mBright = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        return inflater.inflate(R.layout.fragment_sleep, container, false);
    }
    @Override
    public void onResume(){
        super.onResume();
        //xml
        Activity view = getActivity();
        SharedPreferences pref = getActivity().getSharedPreferences(SLEEP, Context.MODE_PRIVATE);
        ui_sound = (Switch)view.findViewById(R.id.sound);
        ui_vibration = (Switch)view.findViewById(R.id.vibration);
        ui_onoff = (Switch)view.findViewById(R.id.onoff);
        ui_sleeptime = (TextView)view.findViewById(R.id.sleeptime);
        ui_interval = (TextView)view.findViewById(R.id.interval);
        ui_observation = (TextView)view.findViewById(R.id.observation);
        ui_brightness = (SeekBar)view.findViewById(R.id.brightness);
        dialogview = (TextView)view.findViewById(R.id.dialog);
        //info
        int set_sleeptime = pref.getInt(SET_SLEEPTIME, 0);
        //set display
        ui_sound.setChecked(pref.getBoolean(SET_SOUND, false));
        ui_vibration.setChecked(pref.getBoolean(SET_VIBRATION, false));
        ui_onoff.setChecked(pref.getBoolean(SET_ONOFF, false));
        ui_sleeptime.setText(String.format("%02d:%02d", set_sleeptime / 60, set_sleeptime % 60));
        // Missing keys fall back to 10 minutes, 1 hour and a brightness of 50.
        ui_interval.setText(String.format("%d %s", pref.getInt(SET_INTERVAL, 10), getResources().getString(R.string.minute)));
        ui_observation.setText(String.format("%d %s", pref.getInt(SET_OBSERVATION, 1), getResources().getString(R.string.hour)));
        ui_brightness.setProgress(pref.getInt(SET_BRIGHTNESS, 50));

        //set listener
        ui_sound.setOnCheckedChangeListener(soundlistener);
        ui_vibration.setOnCheckedChangeListener(vibrationlistener);
        ui_onoff.setOnCheckedChangeListener(onofflistener);
        ui_brightness.setOnSeekBarChangeListener(brightseekbarlistener);
        // At the fastest rate every event just overwrites lux; nothing else is done per event.
        mSensorManager.registerListener(brightlistener, mBright, SensorManager.SENSOR_DELAY_FASTEST);
        dialogview.setText(getResources().getString(R.string.sleep_hello));
        lux = 0;
    }
    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume; without it sensor events would keep arriving
        // after the fragment leaves the foreground.
        mSensorManager.unregisterListener(brightlistener);
    }
    //セットアラーム
    public void onClick_sleeptime(View view){
        dialogview.setText(getResources().getString(R.string.sleep_zzz));

        // The picker always opens at 00:00 in 24-hour mode, not at the stored time; the chosen
        // time is handled by timePickerDlgOnTimeSet.
        TimePickerDialog dlg = new TimePickerDialog(getActivity(), timePickerDlgOnTimeSet, 0 , 0, true);
        dlg.show();
    }
    /**
     * Reuses the dialog_water layout with a new title, prompt and unit. OK checks the text with
     * onClick_interval_check, and invalid text closes the dialog without saving; valid text is
     * saved, shown and announced to SleepReceiver.
     */
    public void onClick_interval(View view){
        final Dialog dialog = new Dialog(getActivity());
        final Activity mainview = getActivity();
        final TextView textview = (TextView)mainview.findViewById(R.id.interval);

        dialog.setContentView(R.layout.dialog_water);
        final EditText et = (EditText)dialog.findViewById(R.id.input);
        ((TextView)dialog.findViewById(R.id.title)).setText(getResources().getString(R.string.sleep_dialogtitle));
        ((TextView)dialog.findViewById(R.id.content)).setText(getResources().getString(R.string.sleep_setinterval));
        ((TextView)dialog.findViewById(R.id.unit)).setText(getResources().getString(R.string.minute));
        (dialog.findViewById(R.id.ok_button))
                .setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        // For an out-of-range number the check has already put a message in
                        // dialogview; for non-numeric text the dialog just closes with no message.
                        if(!onClick_interval_check(et.getText().toString())){
                            dialog.dismiss();
                            return;
                        }
                        //set data
                        SharedPreferences pref = getActivity().getSharedPreferences(SLEEP, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // The check has just parsed this same text without error, so this parse
                        // succeeds.
                        editor.putInt(SET_INTERVAL, Integer.parseInt(et.getText().toString()));
                        editor.apply();
                        //set send graph
                        textview.setText(String.format("%s %s", et.getText(), getResources().getString(R.string.minute)));
                        dialog.dismiss();
                        //notice
                        Intent intent = new Intent(getContext(), SleepReceiver.class);
                        // Sent whether or not the on/off switch is on.
                        intent.setAction("set");
                        getActivity().sendBroadcast(intent);
                    }
                });
        (dialog.findViewById(R.id.cancel_button))
                .setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
        // dialog.show returns at once, so this text appears while the dialog is still open, before
        // any input.
        dialogview.setText(getResources().getString(R.string.sleep_zzz));
    }
    /**
     * Accepts 1 to 59: "0" and "60" set the range message and return false, while "abc" or an
     * empty field fails the parse and returns false with no message.
     */
    private boolean onClick_interval_check(String string){
        int x;
        try{
            x = Integer.parseInt(string);
        }
        catch(NumberFormatException nFE)
        {return false;
        }
        if(x <= 0 || x >= 60){
            dialogview.setText(getResources().getString(R.string.sleep_checkinterval));
            return false;
        }
        return true;
    }
    /**
     * Same flow as onClick_interval, but in hours and saved under SET_OBSERVATION.
     */
    public void onClick_observation(View view){
        final Dialog dialog = new Dialog(getActivity());
        final Activity mainview = getActivity();
        final TextView textview = (TextView)mainview.findViewById(R.id.observation);

        dialog.setContentView(R.layout.dialog_water);
        final EditText et = (EditText)dialog.findViewById(R.id.input);
        ((TextView)dialog.findViewById(R.id.title)).setText(getResources().getString(R.string.sleep_dialogtitle));
        ((TextView)dialog.findViewById(R.id.content)).setText(getResources().getString(R.string.sleep_setobservation));
        ((TextView)dialog.findViewById(R.id.unit)).setText(getResources().getString(R.string.hour));
        (dialog.findViewById(R.id.ok_button))
                .setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        if(!onClick_observation_check(et.getText().toString())){
                            dialog.dismiss();
                            return;
                        }
                        //set data
                        SharedPreferences pref = getActivity().getSharedPreferences(SLEEP, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt(SET_OBSERVATION, Integer.parseInt(et.getText().toString()));
                        editor.apply();
                        //set send graph
                        textview.setText(String.format("%s %s", et.getText(), getResources().getString(R.string.hour)));
                        dialog.dismiss();
                        //notice
                        Intent intent = new Intent(getContext(), SleepReceiver.class);
                        intent.setAction("set");
                        getActivity().sendBroadcast(intent);
                    }
                });
        (dialog.findViewById(R.id.cancel_button))
                .setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
        dialogview.setText(getResources().getString(R.string.sleep_zzz));
    }
    /**
     * Accepts 1 to 11 hours: "12" sets the range message and returns false.
     */
    private boolean onClick_observation_check(String string){
        int x;
        try{
            x = Integer.parseInt(string);
        }
        catch(NumberFormatException nFE)
        {return false;
        }
        if(x <= 0 ||  x >= 12){
            dialogview.setText(getResources().getString(R.string.sleep_checkobservation));
            return false;
        }
        return true;
    }

    /**
     * Shows the stored "sleeptime" and "ringtime" epoch-millisecond values as dates, and does
     * nothing while the on/off flag is false. A missing key defaults to -1, which formats as one
     * millisecond before the epoch in local time.
     */
    public void onClick_image(View view){
        SharedPreferences pref = getActivity().getSharedPreferences(SLEEP, Context.MODE_PRIVATE);
        long sleeptime = pref.getLong("sleeptime", -1);
        long ringtime = pref.getLong("ringtime", -1);
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        // Uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        boolean onoff = pref.getBoolean(SET_ONOFF, false);
        if(onoff == false){return;}
        calendar1.setTimeInMillis(sleeptime);
        calendar2.setTimeInMillis(ringtime);
        String sleeptime_string = String.format(getResources().getString(R.string.sleep_sleeptime), sdf.format(calendar1.getTime())) + "\n\n" + String.format(getResources().getString(R.string.sleep_nextalarm), sdf.format(calendar2.getTime()));
        dialogview.setText(sleeptime_string);
    }
    //--listener--------------------------------------------------
    private SeekBar.OnSeekBarChangeListener brightseekbarlistener = new SeekBar.OnSeekBarChangeListener() {
        // Called on every step of a drag, so the text follows the thumb alongside the most recent
        // lux value.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            dialogview.setText(String.format(getResources().getString(R.string.sleep_slidebrightness), progress, lux));
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        // The threshold is saved only when the drag ends, not on each step. The value written
        // comes from the callback's seekBar argument, while the text shown reads the bar found
        // again through the activity.
        public void onStopTrackingTouch(SeekBar seekBar) {
            SeekBar sBar = ((SeekBar) getActivity().findViewById(R.id.brightness));
            dialogview.setText(String.format(getResources().getString(R.string.sleep_setbrightthreshold), sBar.getProgress()));
            //set data
            SharedPreferences pref = getActivity().getSharedPreferences(SLEEP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(SET_BRIGHTNESS, seekBar.getProgress());
            editor.apply();
        }
    };
    private SensorEventListener brightlistener = new SensorEventListener(){
        public void onSensorChanged(SensorEvent e) {
            // For a light sensor, values[0] is ambient illuminance in lux.
            lux = e.values[0];
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Each switch writes its own flag at once; apply updates the in-memory preferences right away
     * and writes to disk in the background.
     */
    private CompoundButton.OnCheckedChangeListener soundlistener = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            //set data
            SharedPreferences pref = getActivity().getSharedPreferences(SLEEP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(SET_SOUND, isChecked);
            editor.apply();
        }
    };
    private CompoundButton.OnCheckedChangeListener vibrationlistener = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            //set data
            SharedPreferences pref = getActivity().getSharedPreferences(SLEEP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(SET_VIBRATION, isChecked);
            editor.apply();
        }
    };
    /**
     * Only switching on sends the "set" broadcast; switching off just saves the flag and changes
     * the text.
     */
    private CompoundButton.OnCheckedChangeListener onofflistener = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            //set data
            SharedPreferences pref = getActivity().getSharedPreferences(SLEEP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(SET_ONOFF, isChecked);
            editor.apply();
            //notice
            if(isChecked){
                dialogview.setText(getResources().getString(R.string.sleep_on));
                Intent intent = new Intent(getContext(), SleepReceiver.class);
                intent.setAction("set");
                getActivity().sendBroadcast(intent);
            }else{
                dialogview.setText(getResources().getString(R.string.sleep_off));
            }
        }
    };
    private TimePickerDialog.OnTimeSetListener timePickerDlgOnTimeSet = new TimePickerDialog.OnTimeSetListener(){
        public void onTimeSet(TimePicker view, int hour, int minute) {
            //set data
            SharedPreferences pref = getActivity().getSharedPreferences(SLEEP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // For example, 23:30 becomes 23 * 60 + 30 = 1410, the form onResume reads back.
            int set_sleeptime = hour * 60 + minute;
            editor.putInt(SET_SLEEPTIME, set_sleeptime);
            editor.apply();

            // Formatted straight from hour and minute, which gives the same text that onResume
            // builds from the stored minute count.
            ui_sleeptime.setText(String.format("%02d:%02d", hour , minute));
            //send
            Intent intent = new Intent(getContext(), SleepReceiver.class);
            intent.setAction("set");
            getActivity().sendBroadcast(intent);
        }
    };
    /**
     * Each entry in the named file adds the file name and the current time as two lines, not the
     * entry's key or value, so the text only counts the entries; an empty file gives "".
     */
    private String onClick_say_preferencedata(String FILENAME){
        //アラームデータの表示
        SharedPreferences pref = getActivity().getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        Map<String, ?> pref_map = pref.getAll();
        String output = "";

        //xml内の全データ処理
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (Map.Entry<String, ?> entry : pref_map.entrySet()) {
            output = output + FILENAME + "\n";
            output = output + "  " + sdf.format(calendar.getTime()) + "\n";
        }
        return output;
    }
}
