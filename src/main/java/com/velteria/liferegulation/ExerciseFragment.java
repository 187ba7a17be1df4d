/*
 * Tracks daily exercise in the "ExerciseRecord" preferences. Each day marked done is a key in
 * yy/M/d form holding true; START holds the midnight, in milliseconds, when tracking began;
 * NOTIFICATION holds a reminder time as minutes after midnight, or -1 for none. onResume seeds
 * START on first use, redraws the notification icon, a four-week calendar ending on the coming
 * Saturday, the day stars and a percentage bar, then prunes old keys. Spinner actions and the time
 * picker write to the same preferences and then redraw only the parts they affect. Messages appear
 * in the speech-bubble TextView.
 */
package com.velteria.liferegulation;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;

public class ExerciseFragment extends Fragment {

    /**
     * The name of the preferences file shared by the methods here.
     */
    public static final String RECORD="ExerciseRecord";
    /**
     * Key of the tracking start; 0 or absent means tracking has not started.
     */
    public static final String START="startdate";
    /**
     * Key of the reminder time in minutes after midnight; -1 means no reminder.
     */
    public static final String NOTIFICATION="notification";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exercise,container,false);
    }

    @Override
    public void onResume(){
        super.onResume();

        SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor;


        // First use: tracking starts from today's midnight, so the stars and the percentage have a
        // start date to compare with.
        if(pref.getLong(START,0)==0)
        {
            editor=pref.edit();
            Calendar c=Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY,0);
            c.set(Calendar.MINUTE,0);
            c.set(Calendar.SECOND,0);
            c.set(Calendar.MILLISECOND,0);
            editor.putLong(START,c.getTimeInMillis());
            editor.apply();
        }

        // Runs after START is seeded, since onResume_star and onResume_percentagebar read it.
        onResume_notification();
        onResume_calendar();
        onResume_star();
        onResume_percentagebar();
        onResume_removeold();
        // Called last, so the greeting replaces any text already in the bubble.
        say(getResources().getString(R.string.exercise_hello));

    }



    public void onClick_say(View view){
        Spinner spinner=getActivity().findViewById(R.id.say_spinner);
        int selected=spinner.getSelectedItemPosition();
        // Positions 0 to 2 are passed on as the number of days back to toggle; 3 restarts tracking
        // today; 4 sets or cancels the reminder.
        switch (selected){
            case 0:
            case 1:
            case 2:
                // Toggling a day changes the stars and the percentage but not the calendar dates,
                // so the calendar is not redrawn.
                onClick_say_record(selected);
                onResume_percentagebar();
                onResume_star();
                break;
            case 3:
                // A new start changes the percentage and which cells are shaded, and the calendar
                // is redrawn as well.
                onClick_say_starttoday();
                onResume_percentagebar();
                onResume_calendar();
                onResume_star();
                break;
            case 4:
                onClick_notification();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the stored reminder time in the bubble, or a not-set message when NOTIFICATION is -1.
     */
    public void onClick_image(View view){
        SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);
        int i=pref.getInt(NOTIFICATION,-1);
        String m;
        if(i!=-1){
            // i/60 and i%60 split the minutes after midnight into hour and minute; 450 gives 7 and
            // 30.
            m=String.format(getResources().getString(R.string.exercise_notifytime),i/60,i%60);
        }
        else{
            m=getResources().getString(R.string.exercise_notifyna);
        }
        say(m);
    }

    private void onClick_say_record(int toggle){
        Calendar c=Calendar.getInstance();
        // Uses the same yy/M/d pattern as the star, percentage and pruning code, so the keys
        // match. With toggle 1 the key is yesterday's date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy/M/d");
        c.add(Calendar.DATE,-1*toggle);
        String key=simpleDateFormat.format(c.getTime());
        SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        // A done day is unmarked by removing its key, since a missing key reads as false, so this
        // method leaves each day key either true or absent.
        if(pref.getBoolean(key,false)==true){
            //演習記録はすでにONだが、OFFにひっくり返す
            editor.remove(key);
            switch (toggle){
                case 0:
                    say(getResources().getString(R.string.exercise_unchecktoday));
                    break;
                case 1:
                    say(getResources().getString(R.string.exercise_uncheckyesterday));
                    break;
                case 2:
                    say(getResources().getString(R.string.exercise_uncheck2dayago));;
                    break;
            }
        }else{
            //演習記録はOFFであることがわかっているのでONにする
            editor.putBoolean(key,true);
            switch (toggle){
                case 0:
                    say(getResources().getString(R.string.exercise_checktoday));
                    break;
                case 1:
                    say(getResources().getString(R.string.exercise_checkyesterday));
                    break;
                case 2:
                    say(getResources().getString(R.string.exercise_check2dayago));;
                    break;
            }
        }
        editor.apply();
    }

    private void onClick_say_starttoday(){
        SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // Resets START to today's midnight without touching the day keys; days before it stop
        // counting toward the percentage and the shading.
        Calendar c=Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        editor.putLong(START,c.getTimeInMillis());
        editor.apply();

        say(getResources().getString(R.string.exercise_starttoday));
    }

    private void onClick_notification(){
        SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);
        // -1 means no reminder is set, so the picker opens to set one; otherwise the reminder is
        // cancelled.
        boolean turnon=pref.getInt(NOTIFICATION,-1)==-1;
        if(turnon){
            // A 24-hour picker starting at 00:00; the chosen time is handled by
            // timePickerDlgOnTimeSet.
            TimePickerDialog timePickerDialog =
                    new TimePickerDialog(getActivity(),
                            timePickerDlgOnTimeSet,
                            0,
                            0,
                            true);
            timePickerDialog.show();
        }else{
               SharedPreferences.Editor editor =  pref.edit();
               // Cancelling writes -1 rather than removing the key; the pruning step keeps
               // NOTIFICATION either way.
               editor.putInt(NOTIFICATION,-1);
               editor.apply();
               onResume_notification();
               say(getResources().getString(R.string.exercise_cancel));
        }

    }

    /**
     * Shows the notification icon while no reminder is set and hides it once one is set.
     */
    private void onResume_notification(){
        View v=getView();
        SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);
        boolean turnon=pref.getInt(NOTIFICATION,-1)==-1;
        if(turnon){
           v.findViewById(R.id.notification).setVisibility(View.VISIBLE);
        }else{
            v.findViewById(R.id.notification).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills 28 labels, four rows of seven, with M/d dates ending on the coming Saturday, and marks
     * today in its own color.
     */
    private void onResume_calendar(){
        int[] tv={R.id.label00,R.id.label01,R.id.label02,R.id.label03,R.id.label04,R.id.label05,R.id.label06,
                R.id.label10,R.id.label11,R.id.label12,R.id.label13,R.id.label14,R.id.label15,R.id.label16,
                R.id.label20,R.id.label21,R.id.label22,R.id.label23,R.id.label24,R.id.label25,R.id.label26,
                R.id.label30,R.id.label31,R.id.label32,R.id.label33,R.id.label34,R.id.label35,R.id.label36};


        Calendar calendar=Calendar.getInstance();
        SimpleDateFormat sdf=new SimpleDateFormat("M/d");
        int today=0;
        // Counts the days from today to Saturday, 0 when today is Saturday and 6 when it is
        // Sunday, leaving the calendar on that Saturday.
        for(int i=1;i<=6;i++) {
            if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY){
                break;
            }
            today++;
            calendar.add(Calendar.DATE, 1);
        }
        View v=getView();
        // Walks the labels from the last cell backwards one day at a time and resets each to the
        // accent color. Today's cell then sits at index 27 minus the count, so a Wednesday gives 3
        // and index 24.
        for(int i=tv.length-1;i>=0;i--){
            ((TextView)v.findViewById(tv[i])).setText(sdf.format(calendar.getTime()));
            ((TextView)v.findViewById(tv[i])).setBackgroundColor(getResources().getColor(R.color.colorAccent));
            calendar.add(Calendar.DATE,-1);
        }

        ((TextView)v.findViewById(tv[tv.length-1-today])).setBackgroundColor(getResources().getColor(R.color.today));
    }

    /**
     * Uses the same 28-cell layout as onResume_calendar and shows a star for each day key that is
     * true. A second pass shades the cells from today back over 21 days whose time is later than
     * START.
     */
    private void onResume_star(){
        View v=getView();
        int[] img_ids={R.id.img00,R.id.img01,R.id.img02,R.id.img03,R.id.img04,R.id.img05,R.id.img06,
                R.id.img10,R.id.img11,R.id.img12,R.id.img13,R.id.img14,R.id.img15,R.id.img16,
                R.id.img20,R.id.img21,R.id.img22,R.id.img23,R.id.img24,R.id.img25,R.id.img26,
                R.id.img30,R.id.img31,R.id.img32,R.id.img33,R.id.img34,R.id.img35,R.id.img36};
        Calendar calendar=Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy/M/d");
        int today=0;
        for(int i=1;i<=6;i++){
            if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY){
                break;
            }
            today++;
            calendar.add(Calendar.DATE,1);
        }
        SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);
        for(int i=img_ids.length-1;i>=0;i--){
            String key=simpleDateFormat.format(calendar.getTime());
            // A missing key reads as false and shows the empty star.
            if(pref.getBoolean(key,false)==false){
                ((ImageView)v.findViewById(img_ids[i])).setImageResource(R.drawable.nostar);
            }else{
                ((ImageView)v.findViewById(img_ids[i])).setImageResource(android.R.drawable.btn_star_big_on);
            }
            ((ImageView)v.findViewById(img_ids[i])).setBackgroundColor(getResources().getColor(R.color.white));
            calendar.add(Calendar.DATE,-1);
        }
        calendar=Calendar.getInstance();
        // Turns the days-to-Saturday count into today's cell index. The 21 shaded cells then reach
        // back at most to index 27 minus 6 minus 20, which is 1 and still inside the array.
        today=img_ids.length-1-today;
        long first=pref.getLong(START,0);
        for(int i=0;i<=20;i++,today--){
            // Compares the current clock time moved back by whole days, so today's cell is shaded
            // whenever START is earlier than now.
            if(calendar.getTimeInMillis()>first){
                ((ImageView)v.findViewById(img_ids[today])).setBackgroundColor(getResources().getColor(R.color.background));
            }
            calendar.add(Calendar.DATE,-1);
        }
    }

    /**
     * The percentage of days marked done since START, counting at most the 21 most recent days.
     */
    private void onResume_percentagebar(){
        Calendar calendar=Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy/M/d");
        SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);

        int total=0,records=0;
        long start=pref.getLong(START,0);
        // Counts today and earlier days while that day's time is later than START. Example: START
        // is five days ago at midnight and the check runs in the afternoon, so total is 6, and 3
        // marked days set the bar to 3*100/6 = 50.
        for(;total<=20;total++){
            if(calendar.getTimeInMillis()<=start){
                break;
            }
            String key=simpleDateFormat.format(calendar.getTime());
            records=records+(pref.getBoolean(key,false)?1:0);
            calendar.add(Calendar.DATE,-1);
        }
        ((ProgressBar) getView().findViewById(R.id.percentagebar)).setProgress(records*100/total);
    }

    /**
     * Keeps the keys for today and the 39 days before it, plus START and NOTIFICATION, and removes
     * every other key in the file.
     */
    private void onResume_removeold(){
        HashSet<String> set=new HashSet<>();
        Calendar calendar=Calendar.getInstance();
        SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yy/M/d");
        for(int i=0;i<40;i++){
            set.add(simpleDateFormat.format(calendar.getTime()));
            calendar.add(Calendar.DATE,-1);
        }
        set.add(START);
        set.add(NOTIFICATION);
        SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        for(Map.Entry<String, ?> entry:pref.getAll().entrySet()){
            if(set.contains(entry.getKey())==false){
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }


    /**
     * Shows in the bubble, and returns, a "head" line followed by "install_" and its value when an
     * "install" key exists.
     */
    private String onClick_say_preferencedata(){

        SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);
        Map<String,?> map=pref.getAll();
        String data="head\n";
        for(Map.Entry<String, ?> entry:map.entrySet()){
            if(entry.getKey().equals("install")){
                data=data+entry.getKey()+"_"+entry.getValue()+"\n";
            }
        }
        ((TextView)getView().findViewById(R.id.dialog)).setText(data);
        return data;
    }



    /**
     * TimePickerDialogの独自クリックリスナー
     */
    private TimePickerDialog.OnTimeSetListener timePickerDlgOnTimeSet =
            new TimePickerDialog.OnTimeSetListener() {
                // Stores the reminder as minutes after midnight, so 7:30 gives 450. This happens
                // before the "set" broadcast to ExerciseReceiver; apply() updates the in-memory
                // preferences at once, so the receiver can read the new value.
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    SharedPreferences pref = getActivity().getSharedPreferences(RECORD, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt(NOTIFICATION,hour*60+minute);
                    editor.apply();
                    Intent intent=new Intent(getContext(),ExerciseReceiver.class);
                    intent.setAction("set");
                    getActivity().sendBroadcast(intent);
                    onResume_notification();

                    // Zero-padded 24-hour text, so 7:30 becomes "07:30".
                    String m=String.format("%02d:%02d",hour,minute);
                    String message=String.format(getResources().getString(R.string.exercise_notification),m);
                    say(message);
                }
            };

    /**
     * テキストを吹き出しに表示させる
     */
    private void say(String text){
        ((TextView)getView().findViewById(R.id.dialog)).setText(text);
    }
}
