/*
 * Keeps reminder schedules in one SQLite table, watertimelist, with one row per schedule. Each row
 * holds a time-of-day range, an enable flag, an interval, a snooze, seven weekday flags and sound
 * and vibration flags, with all flags stored as 1 or 0. getWaterTimeList turns the rows into
 * WaterTime objects. update and remove take a list position, which update_Pos2Primarykey turns
 * into the row's _id by walking the same query. The query and write methods open the database
 * themselves and close it before returning.
 */
package com.velteria.liferegulation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Column order matters: getWaterTimeList reads fields by index, 0 for _id through 14 for
     * vibration, in exactly this order.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE watertimelist (_id INTEGER PRIMARY KEY, fromdate TEXT, todate TEXT, enable BOOLEAN, intervaltime NUMERIC, snooze NUMERIC," +
            "on_mon NUMERIC, on_tue NUMERIC, on_wed NUMERIC, on_thu NUMERIC, on_fri NUMERIC, on_sat NUMERIC, on_sun NUMERIC,sound NUMERIC, vibration NUMERIC);";
    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS watertimelist";
    public static final String DATABASE_NAME = "timer.db";
    public static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_TABLE_SQL);
        // Seeds one default schedule: 09:00 to 12:00, disabled, interval 40, snooze 5, Monday to
        // Friday on, weekend off, sound off, vibration on.
        db.execSQL("INSERT INTO watertimelist (fromdate, todate, enable, intervaltime, snooze, on_mon, on_tue, on_wed, on_thu, on_fri, on_sat, on_sun, sound, vibration) VALUES ('09:00:00', '12:00:00', 0, 40, 5, 1, 1, 1, 1, 1, 0, 0, 0, 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates the table, so every stored schedule is lost and only the seeded
        // default remains.
        onDropTable(db);
        onCreate(db);
    }

    public void onDropTable(SQLiteDatabase db) {
        db.execSQL(DROP_TABLE_SQL);
    }

    public void newWatertime(){
        SQLiteDatabase db = getWritableDatabase();
        // The same default row as the seed, with _id left for SQLite to assign.
        db.execSQL("INSERT INTO watertimelist (fromdate, todate, enable, intervaltime, snooze, on_mon, on_tue, on_wed, on_thu, on_fri, on_sat, on_sun, sound, vibration) VALUES ('09:00:00', '12:00:00', 0, 40, 5, 1, 1, 1, 1, 1, 0, 0, 0, 1)");
        db.close();
    }

    /**
     * pos is a position in list order, not an _id. Returns the number of rows changed. That is 0
     * when pos is past the end, because the lookup then yields "0" and SQLite assigns rowids
     * starting from 1.
     */
    public int update(int pos,final WaterTime waterTime){
        String updatetarget_primarykey=update_Pos2Primarykey(pos);
        int rowcount;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the time of day is written, as HH:mm:ss, so any date part of the Calendars is
        // dropped; getWaterTimeList parses the same pattern back.
        SimpleDateFormat fm=new SimpleDateFormat("HH:mm:ss");
        values.put("fromdate",fm.format(waterTime.getFromdate().getTime()));
        values.put("todate",fm.format(waterTime.getTodate().getTime()));
        values.put("enable",waterTime.getEnable()?1:0);
        values.put("intervaltime",waterTime.getIntervaltime());
        values.put("snooze",waterTime.getSnooze());
        values.put("on_mon",waterTime.getOn_mon()?1:0);
        values.put("on_tue",waterTime.getOn_tue()?1:0);
        values.put("on_wed",waterTime.getOn_wed()?1:0);
        values.put("on_thu",waterTime.getOn_thu()?1:0);
        values.put("on_fri",waterTime.getOn_fri()?1:0);
        values.put("on_sat",waterTime.getOn_sat()?1:0);
        values.put("on_sun",waterTime.getOn_sun()?1:0);
        values.put("sound",waterTime.getSound()?1:0);
        values.put("vibration",waterTime.getVibration()?1:0);
        rowcount=db.update("watertimelist",values,"_id="+updatetarget_primarykey,null);
        db.close();
        return rowcount;
    }

    /**
     * Walks the rows in query order, counting from 0, and returns the _id text of the row at pos,
     * or "0" when the table has fewer rows. Example: rows with _id 1, 3 and 4 and pos 2 give "4".
     */
    private String update_Pos2Primarykey(int pos){
        int row=0;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM watertimelist";
        Cursor cursor = db.rawQuery(sql,null);
        boolean result=cursor.moveToFirst();
        String id="0";
        if(result){
            do {
                if(row==pos){
                    // Column 0 is _id, read as text for the WHERE clause.
                    id = cursor.getString(0);
                    break;
                }
                row++;
            }while (cursor .moveToNext());
        }
        cursor.close();
        db.close();
        return id;
    }


    /**
     * Deletes by list position, mapped to _id the same way as in update; afterwards every later
     * row's position shifts down by one.
     */
    public void remove(int pos){

        String updatetarget_primarykey=update_Pos2Primarykey(pos);

        SQLiteDatabase db = getWritableDatabase();
        db.delete("watertimelist","_id="+updatetarget_primarykey,null);
        db.close();
    }

    /**
     * Builds one WaterTime per row. The times are parsed from HH:mm:ss, so each Calendar holds
     * that time on the formatter's default 1970 date, not on today.
     */
    public ArrayList<WaterTime> getWaterTimeList(){
        ArrayList<WaterTime> result=new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM watertimelist";
        Cursor cursor = db.rawQuery(sql,null);
        SimpleDateFormat fm=new SimpleDateFormat("HH:mm:ss");
        boolean r=cursor.moveToFirst();
        if(r){
            do{
                // A row whose time text cannot be parsed throws before result.add and is left out
                // of the list.
                try{
                    // The Calendars passed here are replaced by f and t below.
                    WaterTime wtime=new WaterTime(Calendar.getInstance(),Calendar.getInstance());
                    Calendar f=Calendar.getInstance();
                    Calendar t=Calendar.getInstance();
                    wtime.setId(cursor.getString(0));
                    f.setTime(fm.parse(cursor.getString(1)));
                    t.setTime(fm.parse(cursor.getString(2)));
                    wtime.setFromdate(f);
                    wtime.setTodate(t);
                    // Any stored value other than 1 reads as false.
                    wtime.setEnable(cursor.getInt(3)==1?true:false);
                    wtime.setIntervaltime(cursor.getInt(4));
                    wtime.setSnooze(cursor.getInt(5));
                    wtime.setOn_mon(cursor.getInt(6)==1?true:false);
                    wtime.setOn_tue(cursor.getInt(7)==1?true:false);
                    wtime.setOn_wed(cursor.getInt(8)==1?true:false);
                    wtime.setOn_thu(cursor.getInt(9)==1?true:false);
                    wtime.setOn_fri(cursor.getInt(10)==1?true:false);
                    wtime.setOn_sat(cursor.getInt(11)==1?true:false);
                    wtime.setOn_sun(cursor.getInt(12)==1?true:false);
                    wtime.setSound(cursor.getInt(13)==1?true:false);
                    wtime.setVibration(cursor.getInt(14)==1?true:false);
                    result.add(wtime);
                }catch (ParseException e){

                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Reloads the whole table and compares _id strings one by one; returns null when no row has
     * that id.
     */
    public WaterTime getWaterTime(String primary_id){
        ArrayList<WaterTime> list=getWaterTimeList();
        for(int i=0;i<list.size();i++){
            if(list.get(i).getId().equals(primary_id)){
                return list.get(i);
            }
        }
        return null;
    }

}
