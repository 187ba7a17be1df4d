/*
 * Shows the water-reminder rows (WaterTime objects) loaded from DbHelper in a ListView. Each
 * public onClick_* handler edits one row: it finds the row's list position from the tapped view,
 * changes that WaterTime in watertimelist and refreshes the adapter. Most handlers then save the
 * row with dbhelper.update(pos, …) and broadcast an intent to WaterReceiver with the position or
 * id. The list index is also the database row position, so watertimelist must keep the same order
 * as the stored rows. onResume sets up the list, the adapter and the ListView reference, and every
 * handler needs them. The start and end time pickers share one listener, which reads clickview to
 * know the row and field. The "say" handler reads the WaterRingtime preferences and writes alarm
 * times into the shared dialog TextView.
 */
package com.velteria.liferegulation;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Map.Entry;

public class WaterFragment extends Fragment {
  ListView watertimelistview;
  /**
   * Rows in display order. Index i is passed straight to dbhelper.update and dbhelper.remove, so
   * any insert or removal here must match the stored order.
   */
  ArrayList<WaterTime> watertimelist;
  DbHelper dbhelper;
  BaseAdapter watertimeadapter;
  /**
   * Last view tapped to open a time picker. timePickerDlgOnTimeSet reads it later for the row
   * position and to tell the start field from the end field, so it must be set before the dialog
   * is shown.
   */
  View clickview;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
      // The helper is created here, so it already exists when onResume queries it.
      dbhelper = new DbHelper(getActivity());
      View rootview = inflater.inflate(R.layout.fragment_water, container, false);
      return rootview;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Reloads from the database on every resume and builds a new adapter over the same list, so
    // the handlers below edit exactly the objects the adapter shows.
    watertimelist = dbhelper.getWaterTimeList();
    watertimeadapter = new WaterTimeAdapter(getActivity() , watertimelist);
    // Looked up through the activity rather than rootview. This only works once the fragment view
    // is attached, which is true by onResume.
    watertimelistview = (ListView)getActivity().findViewById(R.id.watertimelistview);
    watertimelistview.setAdapter(watertimeadapter);
    ((TextView)(getActivity().findViewById(R.id.dialog))).setText(getResources().getString(R.string.water_hello));
    // May replace the greeting just set with an update message.
    checkversion();  
  }
  
  
  public void onClick_fromdate(View view){
    clickview=view;
    // Opens at 00:00 in 24-hour mode. Both the start and end handlers use this one listener; only
    // clickview tells them apart.
    TimePickerDialog dialog = new TimePickerDialog( getActivity() ,timePickerDlgOnTimeSet,0,0,true);//24小時制
    dialog.show();
  }
  
  public void onClick_todate(View view){
    clickview=view;
    TimePickerDialog dialog = new TimePickerDialog( getActivity() ,timePickerDlgOnTimeSet,0,0,true);//24小時制
    dialog.show();
  }
  
  public void onClick_enable(View view){
    // getPositionForView walks up from the tapped child to its list row. The result is used
    // directly as the watertimelist index and the database position.
    int pos=watertimelistview.getPositionForView(view);
    watertimelist.get(pos).setEnable(((ToggleButton)view).isChecked());
    watertimeadapter.notifyDataSetChanged();
    dbhelper.update(pos, watertimelist.get(pos));
    Intent intent = new Intent( getContext(), WaterReceiver.class);
    // Tells WaterReceiver which row changed by its position.
    intent.setAction("modify_watertime");
    intent.putExtra("position", pos);
    getActivity().sendBroadcast(intent);
  }
  
  public void onClick_intervaltime(final View view){
    // Final locals so the anonymous OK listener below can capture them.
    final Dialog dialog = new Dialog( getActivity() );
    final Context context = getActivity();
    final BaseAdapter adapter = watertimeadapter;
    final ArrayList<WaterTime> datalist = watertimelist;
    final DbHelper databasehelper = dbhelper;
    dialog.setContentView(R.layout.dialog_water);
    final EditText et=(EditText)dialog.findViewById(R.id.input);
    // The row position is stored as the EditText tag. The listener reads it back with an (int)
    // cast that unboxes the Integer.
    et.setTag(watertimelistview.getPositionForView(view));
    
    ((TextView)dialog.findViewById(R.id.title)).setText(getResources().getString(R.string.water_settingtitle));
    ((TextView)dialog.findViewById(R.id.content)).setText(getResources().getString(R.string.water_inputinterval));
    dialog.findViewById(R.id.ok_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Toast.makeText(context , et.getText(), Toast.LENGTH_SHORT).show();
        try{
          int settingintervaltime = Integer.parseInt(et.getText().toString());
          // The new interval is applied only if it fits inside the row's time window; otherwise
          // checkinterval shows a message.
          if(checkinterval((int)et.getTag() , settingintervaltime))
            datalist.get((int)et.getTag()).setIntervaltime(settingintervaltime);
        }catch(NumberFormatException nfe){
          ;
        }       
        adapter.notifyDataSetChanged();
        databasehelper.update((int)et.getTag(), datalist.get((int)et.getTag()));
        dialog.dismiss();
        Intent intent = new Intent( getContext(), WaterReceiver.class);
        intent.setAction("modify_watertime");
        intent.putExtra("position", (int)et.getTag());
        getActivity().sendBroadcast(intent);
      }
    });
    dialog.findViewById(R.id.cancel_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }
  
  /**
   * Converts both ends of the window to minutes since midnight and rejects any interval that is
   * not shorter than the window. Example: from 08:00 (480) to 10:00 (600) gives maxinterval 120.
   * An interval of 120 is rejected and the water_checkinterval text is shown; 119 is accepted.
   */
  private boolean checkinterval(int pos , int settingintervaltime){
    WaterTime watertime =  watertimelist.get(pos);
    int minute = watertime.getFromdate().get(Calendar.HOUR_OF_DAY)*60+watertime.getFromdate().get(Calendar.MINUTE);
    int maxinterval = watertime.getTodate().get(Calendar.HOUR_OF_DAY)*60+watertime.getTodate().get(Calendar.MINUTE)-minute;
    if(settingintervaltime>=maxinterval){
      ((TextView)(getActivity().findViewById(R.id.dialog))).setText(getResources().getString(R.string.water_checkinterval));
      return false;
    }
    else
      return true;
  }
  
  public void onClick_snooze0(final View view){
    final Dialog dialog = new Dialog( getActivity() );
    final Context context = getActivity();
    final BaseAdapter adapter = watertimeadapter;
    final ArrayList<WaterTime> datalist = watertimelist;
    final DbHelper databasehelper = dbhelper;
    dialog.setContentView(R.layout.dialog_water);
    final EditText et=(EditText)dialog.findViewById(R.id.input);
    et.setTag(watertimelistview.getPositionForView(view));
    
    ((TextView)dialog.findViewById(R.id.title)).setText(getResources().getString(R.string.water_settingtitle));
    ((TextView)dialog.findViewById(R.id.content)).setText(getResources().getString(R.string.water_inputsnooze));
    dialog.findViewById(R.id.ok_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Toast.makeText(context , et.getText(), Toast.LENGTH_SHORT).show();
        try{
          // Any parsed integer is accepted as the snooze, with no range check. Parse failures
          // leave the snooze unchanged, and the row is still saved and broadcast.
          datalist.get((int)et.getTag()).setSnooze(Integer.parseInt(et.getText().toString()));
        }catch(NumberFormatException nfe){
        }       
        adapter.notifyDataSetChanged();
        databasehelper.update((int)et.getTag(), datalist.get((int)et.getTag()));
        dialog.dismiss();
        Intent intent = new Intent( getContext(), WaterReceiver.class);
        intent.setAction("modify_watertime");
        intent.putExtra("position", (int)et.getTag());
        getActivity().sendBroadcast(intent);
      }
    });
    dialog.findViewById(R.id.cancel_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }
  
  public void onClick_showdetailimage(View view){
    int pos=watertimelistview.getPositionForView(view);
    // Flips the detail flag and swaps the icon to match. The flag lives only in memory; nothing
    // here writes it to the database or broadcasts.
    if(watertimelist.get(pos).getShowdetail()==false){
      watertimelist.get(pos).setShowdetail(true);
      ((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.compact));
    }
    else{
      watertimelist.get(pos).setShowdetail(false);
      ((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.expand));
    }
     watertimeadapter.notifyDataSetChanged();
  }
  
  public void onClick_day(View view){
    int pos=watertimelistview.getPositionForView(view);
    WaterTime watertime =  watertimelist.get(pos);
    // Toggles exactly one weekday flag, chosen by the tapped view's id. An unmatched id changes
    // nothing, but the row is still saved and broadcast below.
    switch(view.getId()){
    case R.id.on_sun:
      watertime.setOn_sun(!watertime.getOn_sun());
      break;
    case R.id.on_mon:
      watertime.setOn_mon(!watertime.getOn_mon());
      break;
    case R.id.on_tue:
      watertime.setOn_tue(!watertime.getOn_tue());
      break;
    case R.id.on_wed:
      watertime.setOn_wed(!watertime.getOn_wed());
      break;
    case R.id.on_thu:
      watertime.setOn_thu(!watertime.getOn_thu());
      break;
    case R.id.on_fri:
      watertime.setOn_fri(!watertime.getOn_fri());
      break;
    case R.id.on_sat:
      watertime.setOn_sat(!watertime.getOn_sat());
      break;
    
    }
    
    watertimeadapter.notifyDataSetChanged();
    dbhelper.update(pos, watertime);
    Intent intent = new Intent( getContext(), WaterReceiver.class);
    intent.setAction("modify_watertime");
    intent.putExtra("position", pos);
    getActivity().sendBroadcast(intent);
  }
  
  public void onClick_sound(View view){
    int pos=watertimelistview.getPositionForView(view);
    // Stores the checkbox state and saves it. Unlike the other handlers, this neither refreshes
    // the adapter nor broadcasts.
    watertimelist.get(pos).setSound(((CheckBox)view).isChecked());
    dbhelper.update(pos, watertimelist.get(pos));
  }
  
  public void onClick_vibration(View view){
    int pos=watertimelistview.getPositionForView(view);
    watertimelist.get(pos).setVibration(((CheckBox)view).isChecked());
    dbhelper.update(pos, watertimelist.get(pos));
  }
  
  public void onClick_delete(View view){
    int pos = watertimelistview.getPositionForView(view);
    // The id is read before removal, because the position no longer names this row afterwards. For
    // that reason the delete broadcast carries the id instead of the position.
    String id = watertimelist.get(pos).getId();
    watertimelist.remove(pos);
    watertimeadapter.notifyDataSetChanged();
    // Removes by position, matching the list removal just done, so later indices shift down in
    // both places.
    dbhelper.remove(pos);
    Intent intent = new Intent( getContext(), WaterReceiver.class);
    intent.setAction("delete_watertime");
    intent.putExtra("id", id);
    getActivity().sendBroadcast(intent);
  }
  
  public void onClick_fab(View view){
    // Adds a stored row, then reloads the list and builds a new adapter. The broadcast gives
    // getCount()-1 as the new row's position.
    dbhelper.newWatertime();
    watertimelist = dbhelper.getWaterTimeList();
    watertimeadapter = new WaterTimeAdapter(getActivity() , watertimelist);
    watertimelistview.setAdapter(watertimeadapter);
    Intent intent = new Intent( getContext(), WaterReceiver.class);
    intent.setAction("modify_watertime");
    intent.putExtra("position", watertimeadapter.getCount()-1);
    getActivity().sendBroadcast(intent);
    // post defers the scroll until the ListView has handled the new adapter; setSelection then
    // scrolls to the last row.
    watertimelistview.post(new Runnable() {  
        @Override  
        public void run() {  
            watertimelistview.setSelection(watertimeadapter.getCount()-1);  
        }  
    });  
  }
  
  public void onClick_say(View view){
    TextView dialogtextview = ((TextView)(getActivity().findViewById(R.id.dialog)));
    Spinner spinner = (Spinner)getActivity().findViewById(R.id.say_spinner);
    int pos = spinner.getSelectedItemPosition();
    
    // Spinner position 2 lists the stored ring times, 1 shows the earliest one, and 0 shows the
    // drink text and broadcasts "answer". Case 0 falls through to default, which only breaks.
    switch (pos){
      case 2:
        String text = onClick_say_preferencedata("WaterRingtime");
        dialogtextview.setText(text);
        break;
      case 1:
        String text2 = onClick_say_nextringtime();
        dialogtextview.setText(text2);
        break;
      case 0:
        dialogtextview.setText(getResources().getString(R.string.water_drink));
        Intent intent = new Intent( getContext(), WaterReceiver.class);
        intent.setAction("answer");
        getActivity().sendBroadcast(intent);
      default:
        break;
    }
  }
  /**
   * Each preference entry is read as a WaterTime id mapped to an epoch-millisecond value. Keys
   * that match a row id print as "row__time", with the row numbered from 1, e.g. "3__yyyy-MM-dd
   * HH:mm". Unmatched keys print the file name followed by the indented time. If no entries exist,
   * the water_noalarm text is returned.
   */
  private String onClick_say_preferencedata( String filename){
    SharedPreferences settings = getActivity().getSharedPreferences(filename, getActivity().MODE_PRIVATE);
    Map<String, ?> m=settings.getAll();
    String text="";  
    Calendar c=Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
    for(Entry<String, ?> entry : m.entrySet()){
      // The value must parse as a long; any other stored value throws NumberFormatException out of
      // this method.
      c.setTimeInMillis(Long.parseLong(entry.getValue().toString()));
      int alarmtimepos = -1;
      for(int i=0;i<watertimelist.size();i++){
        if(watertimelist.get(i).getId().equals(entry.getKey())){
          // Adds one so the first row shows as 1. If several rows share the id, the last match
          // wins.
          alarmtimepos = i+1;
        }
      }
      if(alarmtimepos!=-1)
        text+=(text.equals("")?"":"\n")+alarmtimepos+"__"+sdf.format(c.getTime());
      else
        text+=filename+"\n  "+sdf.format(c.getTime())+"\n";
    }
    if(text.equals(""))
      text=getResources().getString(R.string.water_noalarm);
    
    return text;
  }
  /**
   * Scans all stored ring times for the smallest, using -1 to mean none found yet. Example: values
   * 500 and 300 leave nextringtime at 300. c is set only when a new minimum is found, so it ends
   * up holding the earliest time.
   */
  private String onClick_say_nextringtime(){
    SharedPreferences settings = getActivity().getSharedPreferences("WaterRingtime", getActivity().MODE_PRIVATE);
    Map<String, ?> m=settings.getAll();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
    Calendar c = Calendar.getInstance();
    long nextringtime = -1;
    for(Entry<String, ?> entry : m.entrySet()){
      long time = Long.parseLong(entry.getValue().toString());
      if(time<nextringtime||nextringtime==-1){
        c.setTimeInMillis(time);
        nextringtime = time;
      }
    }
    if(nextringtime != -1)
      return (getResources().getString(R.string.water_nextalarm)+sdf.format(c.getTime()));
    return getResources().getString(R.string.water_noalarm);
  }

  /**
   * Compares the version saved under "sw_version" with the installed versionName. The update text
   * is shown only when they differ and a saved value exists; "NA" is the default when none is
   * stored.
   */
  private void checkversion(){
    SharedPreferences sharedPrefs = getActivity().getSharedPreferences("main", getActivity().MODE_PRIVATE);
    String lastversionname = sharedPrefs.getString("sw_version", "NA");
    PackageManager packageManager = getActivity().getPackageManager();
    String packageName = getActivity().getPackageName();
    String        versionName = "NA";
    try {
      // If the package lookup fails, versionName stays "NA".
      versionName = packageManager.getPackageInfo(packageName, 0).versionName;
    }catch (NameNotFoundException e) {
    }
    if(!lastversionname.equals(versionName)){
      if(!lastversionname.equals("NA")){
        ((TextView)getActivity().findViewById(R.id.dialog)).setText(String.format(getResources().getString(R.string.update), lastversionname, versionName));
      }
    }  
  } 
  private TimePickerDialog.OnTimeSetListener timePickerDlgOnTimeSet = new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        int listviewposition = watertimelistview.getPositionForView(clickview);
        WaterTime watertime = watertimelist.get(listviewposition);
        Calendar c;
        // All three values are minutes since midnight, so the comparisons below ignore the date.
        int selectmin = hourOfDay*60+minute;
        int fromdatemin= watertime.getFromdate().get(Calendar.HOUR_OF_DAY)*60+watertime.getFromdate().get(Calendar.MINUTE);
        int todatemin = watertime.getTodate().get(Calendar.HOUR_OF_DAY)*60+watertime.getTodate().get(Calendar.MINUTE);
        // The new Calendar keeps today's date with the picked hour and minute, and seconds are
        // zeroed.
        c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        // A new start time must come before the end time, and the gap must be larger than the
        // interval. Example: end 10:00 (600), interval 30. Picking 09:40 (580) leaves a gap of 20,
        // so water_checkperiod is shown; picking 09:00 (540) leaves 60, so it is saved and
        // broadcast.
        if(clickview.getId()==R.id.fromdate){
          if(selectmin<todatemin){
            if((todatemin-selectmin)>watertime.getIntervaltime()){
              watertimelist.get(listviewposition).setFromdate(c);
              dbhelper.update(listviewposition, watertimelist.get(listviewposition));
              Intent intent = new Intent( getContext(), WaterReceiver.class);
              intent.setAction("modify_watertime");
              intent.putExtra("position", listviewposition);
              getActivity().sendBroadcast(intent);
            }
            else{
              ((TextView)(getActivity().findViewById(R.id.dialog))).setText(getResources().getString(R.string.water_checkperiod));
            }
          }
          else{
            ((TextView)(getActivity().findViewById(R.id.dialog))).setText(getResources().getString(R.string.water_errorstart));     
          }      
        }
        
        // Same check in the other direction: the end must be after the start by more than the
        // interval. Otherwise water_checkperiod or water_errorend is shown and the row is left
        // unchanged.
        if(clickview.getId()==R.id.todate){
          if(selectmin>fromdatemin){
             if((selectmin-fromdatemin)>watertime.getIntervaltime()){
               watertimelist.get(listviewposition).setTodate(c);
               dbhelper.update(listviewposition, watertimelist.get(listviewposition));
               Intent intent = new Intent( getContext(), WaterReceiver.class);
               intent.setAction("modify_watertime");
               intent.putExtra("position", listviewposition);
               getActivity().sendBroadcast(intent);
            }
            else{
              ((TextView)(getActivity().findViewById(R.id.dialog))).setText(getResources().getString(R.string.water_checkperiod));
            }         
          }
          else{
            ((TextView)(getActivity().findViewById(R.id.dialog))).setText(getResources().getString(R.string.water_errorend));
          }
        }
        // Runs on every path, whether or not a time was accepted.
        watertimeadapter.notifyDataSetChanged();
      }
  };  
}
