/*
 * Feeds a list widget with one row per reminder. getView inflates the row layout once, caches its
 * child views in a ViewHolder kept as the view's tag, and on every call fills those views from the
 * reminder at that position: start and end times, enabled state, interval, snooze, alert
 * checkboxes, the optional detail rows and one circle per weekday. The adapter keeps the caller's
 * list object itself, so rows show its current contents whenever they are redrawn.
 */
package com.velteria.liferegulation;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WaterTimeAdapter extends BaseAdapter {
    /**
     * The same list instance the caller passed in; its size and order define getCount and the
     * positions used by getItem and getView.
     */
    private ArrayList<WaterTime> watertimeList;
    private LayoutInflater myInflater;
    Context context;

    public WaterTimeAdapter(Context context, ArrayList<WaterTime> watertimeList) {

        myInflater = LayoutInflater.from(context);
        this.watertimeList = watertimeList;
        this.context=context;
    }

    @Override
    public int getCount() {
        return watertimeList.size();
    }

    @Override
    public Object getItem(int i) {
        return watertimeList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an item's id changes when items before it are inserted
        // or removed.
        return i;
    }

    /**
     * Caches the findViewById results for one row so a recycled row skips the lookups.
     */
    static class ViewHolder {
        TextView fromdateview;
        TextView todateview;
        ToggleButton enabletoggle;
        TextView intervaltimeview;
        TextView snoozeview;
        TextView on_monview;
        TextView on_tueview;
        TextView on_wedview;
        TextView on_thuview;
        TextView on_friview;
        TextView on_satview;
        TextView on_sunview;
        TableRow showdetailrow0;
        TableRow showdetailrow1;
        ImageView showdetailimage;
        CheckBox vibrationbox ;
        CheckBox soundbox ;

    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder holder=null;
        if(view==null){
            // Inflated without a parent, so layout params declared on the root of the row layout
            // are not applied.
            view=myInflater.inflate(R.layout.watertimelist_item,null);
            holder=new ViewHolder();
            holder.fromdateview=(TextView)view.findViewById(R.id.fromdate);
            holder.todateview=(TextView)view.findViewById(R.id.todate);
            holder.enabletoggle=(ToggleButton)view.findViewById(R.id.enable);

            holder.showdetailrow0=(TableRow)view.findViewById(R.id.showdetailrow0);
            holder.showdetailrow1=(TableRow)view.findViewById(R.id.showdetailrow1);

            holder.intervaltimeview=(TextView)view.findViewById(R.id.intervaltime);
            holder.snoozeview=(TextView)view.findViewById(R.id.snooze);
            holder.showdetailimage=(ImageView)view.findViewById(R.id.showdetailimage);

            holder.on_monview=(TextView)view.findViewById(R.id.on_mon);
            holder.on_tueview=(TextView)view.findViewById(R.id.on_tue);
            holder.on_wedview=(TextView)view.findViewById(R.id.on_wed);
            holder.on_thuview=(TextView)view.findViewById(R.id.on_thu);
            holder.on_friview=(TextView)view.findViewById(R.id.on_fri);
            holder.on_satview=(TextView)view.findViewById(R.id.on_sat);
            holder.on_sunview=(TextView)view.findViewById(R.id.on_sun);

            holder.soundbox=(CheckBox)view.findViewById(R.id.sound);
            holder.vibrationbox=(CheckBox)view.findViewById(R.id.vibration);


            // The tag carries the holder so the else branch can recover it when the row is
            // recycled.
            view.setTag(holder);
        }else{
            holder=(ViewHolder)view.getTag();
        }

        // A recycled row still shows the previous item's data, so every field below is set on each
        // call, in both the true and false cases.
        WaterTime wt=watertimeList.get( position);

        // Only the time of day is shown, e.g. a start of 08:00 appears as "08:00" and the end as
        // the to-label followed by "20:00".
        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
        holder.fromdateview.setText(""+sDateFormat.format(wt.getFromdate().getTime()));
        holder.todateview.setText(context.getResources().getString( R.string.water_to )+" "+sDateFormat.format(wt.getTodate().getTime()));
        holder.enabletoggle.setChecked(wt.getEnable());
        // The toggle's text is replaced by the 1-based row number, e.g. position 0 shows "1".
        holder.enabletoggle.setText(Integer.toString(position+1));
        holder.intervaltimeview.setText(context.getResources().getString( R.string.water_interval )+" : "+wt.getIntervaltime());
        holder.snoozeview.setText(context.getResources().getString( R.string.water_snooze )+" : "+wt.getSnooze() );

        // Both detail rows follow the one showdetail flag; GONE removes them from layout so the
        // row shrinks.
        holder.showdetailrow0.setVisibility( wt.getShowdetail()? View.VISIBLE:View.GONE );
        holder.showdetailrow1.setVisibility( wt.getShowdetail()? View.VISIBLE:View.GONE );

        holder.vibrationbox.setChecked(wt.getVibration());
        holder.soundbox.setChecked(wt.getSound());

        // setBackground exists from Jelly Bean on, and older versions take setBackgroundDrawable;
        // gradient0 marks an active weekday and gradient an inactive one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            holder.on_monview.setBackgroundDrawable( ContextCompat.getDrawable(context,wt.getOn_mon()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_tueview.setBackgroundDrawable( ContextCompat.getDrawable(context,wt.getOn_tue()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_wedview.setBackgroundDrawable( ContextCompat.getDrawable(context,wt.getOn_wed()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_thuview.setBackgroundDrawable( ContextCompat.getDrawable(context,wt.getOn_thu()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_friview.setBackgroundDrawable( ContextCompat.getDrawable(context,wt.getOn_fri()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_satview.setBackgroundDrawable( ContextCompat.getDrawable(context,wt.getOn_sat()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_sunview.setBackgroundDrawable( ContextCompat.getDrawable(context,wt.getOn_sun()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );

        } else {
            holder.on_monview.setBackground( ContextCompat.getDrawable(context,wt.getOn_mon()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_tueview.setBackground( ContextCompat.getDrawable(context,wt.getOn_tue()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_wedview.setBackground( ContextCompat.getDrawable(context,wt.getOn_wed()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_thuview.setBackground( ContextCompat.getDrawable(context,wt.getOn_thu()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_friview.setBackground( ContextCompat.getDrawable(context,wt.getOn_fri()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_satview.setBackground( ContextCompat.getDrawable(context,wt.getOn_sat()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );
            holder.on_sunview.setBackground( ContextCompat.getDrawable(context,wt.getOn_sun()? R.drawable.bg_oval_with_gradient0:R.drawable.bg_oval_with_gradient) );

        }

        return view;
    }
}
