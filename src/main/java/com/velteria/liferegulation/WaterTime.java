/*
 * Holds one reminder's settings: the daily window, the interval and snooze in minutes, the active
 * weekdays, the enabled state, the alert flags, and the id that keys its stored ring time. A new
 * instance is disabled with no active day, interval 40 and snooze 5, and the interval and snooze
 * setters ignore values of zero or below.
 */
package com.velteria.liferegulation;

import java.util.Calendar;

public class WaterTime {
    /**
     * Only hour, minute and second of fromdate and todate are read when ring times are computed;
     * their date part is ignored.
     */
    private Calendar fromdate;
    private Calendar todate;
    int intervaltime;
    int snooze;
    boolean showdetail;
    boolean on_sun;
    boolean on_sat;
    boolean on_fri;
    boolean on_thu;
    boolean on_wed;
    boolean on_tue;
    boolean on_mon;
    /**
     * Default until setId is called; the id is the key under which this reminder's next ring time
     * is stored.
     */
    private String id="na";
    boolean enable;
    boolean vibration;
    boolean sound;
    long remaintime;

    public WaterTime(Calendar fromdate,Calendar todate){
        this.fromdate=fromdate;
        this.todate=todate;
        intervaltime=40;
        snooze=5;
        showdetail=false;
        this.on_sun=false;
        this.on_sat=false;
        this.on_fri=false;
        this.on_thu=false;
        this.on_wed=false;
        this.on_tue=false;
        this.on_mon=false;
        enable=false;
        vibration = false;
        sound = false;
        remaintime=-1;
    }

    public void setId(String id) {
        this.id = id;

    }
    public String getId() {
        return id;
    }
    public void setFromdate(Calendar fromdate){
        this.fromdate=fromdate;
    }
    public Calendar getFromdate(){
        return fromdate;
    }
    public void setTodate(Calendar todate){
        this.todate=todate;

    }
    public Calendar getTodate(){
        return todate;
    }
    public void setIntervaltime(int intervaltime){
        // Example: setIntervaltime(0) or setIntervaltime(-5) keeps the current value, 40 on a new
        // instance, while 30 replaces it.
        this.intervaltime= (intervaltime>0 ? intervaltime: this.intervaltime);

    }
    public int getIntervaltime(){
        return intervaltime;
    }
    public void setSnooze(int snooze){
        // Same rule as the interval: a snooze of zero or below leaves the previous value.
        this.snooze=(snooze>0?snooze:this.snooze);
    }
    public int getSnooze(){
        return snooze;
    }
    public void setEnable(boolean b){
        this.enable=b;
    }
    public boolean getEnable(){
        return this.enable;
    }
    public void setOn_mon(boolean on_mon){
        this.on_mon=on_mon;
    }
    public boolean getOn_mon(){
        return this.on_mon;
    }
    public void setOn_tue(boolean on_tue){
        this.on_tue=on_tue;
    }
    public boolean getOn_tue(){
        return this.on_tue;
    }
    public void setOn_wed(boolean on_wed){
        this.on_wed=on_wed;
    }
    public boolean getOn_wed(){
        return this.on_wed;
    }
    public void setOn_thu(boolean on_thu){
        this.on_thu=on_thu;
    }
    public boolean getOn_thu(){
        return this.on_thu;
    }
    public void setOn_fri(boolean on_fri){
        this.on_fri=on_fri;
    }
    public boolean getOn_fri(){
        return this.on_fri;
    }
    public void setOn_sat(boolean on_sat){
        this.on_sat=on_sat;
    }
    public boolean getOn_sat(){
        return this.on_sat;
    }
    public void setOn_sun(boolean on_sun){
        this.on_sun=on_sun;
    }
    public boolean getOn_sun(){
        return this.on_sun;
    }
    public void setShowdetail(boolean b){
        this.showdetail=b;
    }
    public boolean getShowdetail(){
        return this.showdetail;
    }
    public void setSound(boolean b){
        this.sound=b;
    }
    public boolean getSound(){
        return this.sound;
    }
    public void setVibration(boolean b){
        this.vibration=b;
    }
    public boolean getVibration(){
        return this.vibration;
    }
    public void setRemaintime(long time){
        this.remaintime=time;
    }
    public long getRemaintime(){
        return this.remaintime;
    }
}
