/*
 * Hosts the water, exercise and sleep screens in one container and sends layout click handlers to
 * the fragment on display. The bottom navigation puts a new fragment into contentlayout under a
 * fixed tag. The onClick_*_xxx methods look that fragment up by its tag and forward the click by
 * view id. On creation, checkversion compares the app's versionName with the one stored in the
 * "main" preferences. On a mismatch it broadcasts UPDATE_SOFTWARE to the three receivers;
 * ExerciseReceiver answers by rescheduling its alarm. onStop then stores the current version, so
 * later launches skip the broadcast.
 */
package com.velteria.liferegulation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    public static final String MAIN = "main";
    public static final String SW_VERSION = "sw_version";
    public static final String UPDATE_SOFTWARE = "update_software";


    private final String WATER_FRAGMENT = "WATER";
    private final String EXERCISE_FRAGMENT = "EXERCISE";
    private final String SLEEP_FRAGMENT = "SLEEP";


    /**
     * Each tab builds a new fragment instance. The tag it is stored under is what the click
     * routers below use to find it.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            switch (item.getItemId()) {
                case R.id.navigation_water:

                    ft.replace(R.id.contentlayout, new WaterFragment(), WATER_FRAGMENT);
                    ft.commit();
                    return true;

                case R.id.navigation_exercise:

                    ft.replace(R.id.contentlayout, new ExerciseFragment(), EXERCISE_FRAGMENT);
                    ft.commit();
                    return true;

                case R.id.navigation_sleep:

                    ft.replace(R.id.contentlayout, new SleepFragment(), SLEEP_FRAGMENT);
                    ft.commit();
                    return true;
            }

            // Unknown item ids return false, so the item is not shown as selected.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // A non-null savedInstanceState means the fragment manager restores the previous fragment,
        // so adding another one would stack a duplicate. This early return also skips checkversion
        // on recreation.
        if (findViewById(R.id.contentlayout) != null) {
            if (savedInstanceState != null) {
                return;
            }

            WaterFragment firstFragment = new WaterFragment();

            // The launch intent's extras become the first fragment's arguments.
            firstFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.contentlayout, firstFragment, WATER_FRAGMENT).commit();
        }

        checkversion();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop(){
        // checkversion has already compared versions in onCreate, so storing the version here
        // limits the update broadcast to the first launch after a version change. If the package
        // lookup fails, "NA" is stored.
        SharedPreferences sp = getSharedPreferences(MAIN, Context.MODE_PRIVATE);
        String sv = sp.getString(SW_VERSION, "NA");

        PackageInfo pInfo = null;
        String version = "NA";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if(!sv.equals(version)){
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(SW_VERSION, version);
            ed.apply();
        }
        super.onStop();
    }





    public void onClickExercise(View v){

        Toast.makeText(this, "click exercise", Toast.LENGTH_SHORT).show();
    }

    public void onClickSleep(View v){
        Toast.makeText(this, "click sleep", Toast.LENGTH_SHORT).show();
    }


    /**
     * Every water control needs overlay permission first. Without it, the settings screen opens,
     * the click is dropped and must be repeated after the permission is granted.
     */
    public void onClick_Water_xxx(View v) {

        if(!checkDrawOverlayPermission()) return;

        // The fragment is found by the tag set in the navigation listener and onCreate.
        WaterFragment wf = (WaterFragment) getSupportFragmentManager().findFragmentByTag(WATER_FRAGMENT);

        switch(v.getId()) {
            case R.id.delete:
                wf.onClick_delete(v);
                break;

            case R.id.enable:
                wf.onClick_enable(v);
                break;

            case R.id.sound:
                wf.onClick_sound(v);
                break;

            case R.id.vibration:
                wf.onClick_vibration(v);
                break;

            case R.id.intervaltime:
                wf.onClick_intervaltime(v);
                break;

            case R.id.snooze:
                wf.onClick_snooze0(v);
                break;

            case R.id.say:
                wf.onClick_say(v);
                break;

            case R.id.showdetailimage:
                wf.onClick_showdetailimage(v);
                break;

            case R.id.fromdate:
                wf.onClick_fromdate(v);
                break;

            case R.id.todate:
                wf.onClick_todate(v);
                break;

            // All seven weekday toggles share one handler; the fragment tells them apart by the
            // view it receives.
            case R.id.on_sun:
            case R.id.on_mon:
            case R.id.on_tue:
            case R.id.on_wed:
            case R.id.on_thu:
            case R.id.on_fri:
            case R.id.on_sat:
                wf.onClick_day(v);
                break;

            case R.id.fab:
                wf.onClick_fab(v);
                break;
            }
    }


    /**
     * Unlike the water and sleep handlers, exercise clicks do not check overlay permission.
     */
    public void onClick_Exercise_xxx(View v) {
        ExerciseFragment ef = (ExerciseFragment) getSupportFragmentManager().findFragmentByTag(EXERCISE_FRAGMENT);

        switch (v.getId()) {
            case R.id.say:
                ef.onClick_say(v);
                break;

            case R.id.image:
                ef.onClick_image(v);
                break;
        }
    }


    public void onClick_Sleep_xxx(View v) {

        if(!checkDrawOverlayPermission()) return;

        SleepFragment sf = (SleepFragment) getSupportFragmentManager().findFragmentByTag(SLEEP_FRAGMENT);

        switch (v.getId()){

            case R.id.image:
                sf.onClick_image(v);
                break;

            case R.id.observation:
                sf.onClick_observation(v);
                break;

            case R.id.interval:
                sf.onClick_interval(v);
                break;

            case R.id.sleeptime:
                sf.onClick_sleeptime(v);
                break;
        }
    }





    /**
     * Lists every entry of "WaterRingtime" in a toast, one "key__yyyy-MM-dd HH:mm:ss" line per
     * entry. Each value is parsed as epoch milliseconds, so a non-numeric value would throw
     * NumberFormatException.
     */
    public void onClick(View v){
        SharedPreferences sp = getSharedPreferences("WaterRingtime", MODE_PRIVATE);
        Map<String, ?> allEntries = sp.getAll();
        String t = "";
        Calendar c = Calendar.getInstance();
        SimpleDateFormat ywdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            c.setTimeInMillis(Long.parseLong(entry.getValue().toString()));
            t = t + entry.getKey() + "__" + ywdhms.format(c.getTime()) + "\n";
        }
        Toast.makeText(this, t, Toast.LENGTH_SHORT).show();
    }



    /**
     * Both sides fall back to "NA". After a first install the stored value is "NA" while
     * versionName is real, so the receivers are notified. If the lookup also fails, both are "NA"
     * and nothing is sent.
     */
    private void checkversion() {

        SharedPreferences sp = getSharedPreferences(MAIN, Context.MODE_PRIVATE);
        String sv = sp.getString(SW_VERSION, "NA");

        PackageInfo pInfo = null;
        String version = "NA";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if(!version.equals(sv)) {

            Intent iw = new Intent(this, WaterReceiver.class);
            Intent ie = new Intent(this, ExerciseReceiver.class);
            Intent is = new Intent(this, SleepReceiver.class);

            iw.setAction(UPDATE_SOFTWARE);
            ie.setAction(UPDATE_SOFTWARE);
            is.setAction(UPDATE_SOFTWARE);

            sendBroadcast(iw);
            sendBroadcast(ie);
            sendBroadcast(is);

        }
    }

    /**
     * Returns true below M, or when overlay permission is already held. Otherwise it opens this
     * app's overlay settings page and returns false so the caller stops.
     */
    public boolean checkDrawOverlayPermission(){

        boolean ret = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 0);

                ret = false;
            }
        }
        return ret;
    }
}
