/*
 * Full-screen sleep prompt that stays up until the room is dark, the screen goes off or the user
 * dismisses it. onCreate registers a light-sensor listener and reads the lux threshold from the
 * "sleep" preferences. It shows the overlay dialog dialog0 once overlay permission is held and
 * starts a screen check every 30 seconds. The light listener updates the dialog's lux text and
 * finishes the activity at or below the threshold. Any dismissal of the dialog also finishes it.
 * onDestroy unregisters the listener and removes the pending check, so neither outlives the
 * activity.
 */
package com.velteria.liferegulation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class SleepActivity extends AppCompatActivity {
    private SensorManager mSensorManager;
    private Sensor mBright;

    Dialog dialog0;
    AlertDialog dialog;
    int threshold;
    float lux;

    private Handler handler = new Handler();

    public SleepActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mBright = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        mSensorManager.registerListener(brightlistener, mBright, SensorManager.SENSOR_DELAY_FASTEST);

        dialog = null;

        SharedPreferences pref = getSharedPreferences("sleep", MODE_PRIVATE);
        // The threshold is in lux and defaults to 50.
        threshold = pref.getInt("set_brightness", 50);


        Log.i("INFO", "onCreate() in DismissLock");
        // From Android M on, the dialog needs overlay permission. Without it, the settings screen
        // is opened, and until the user comes back with it granted only the light and screen
        // checks can close this activity. Below M the permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 1);
            } else {
                showdialog0();
            }
        } else {
            showdialog0();
        }

        handler.postDelayed(run_checkscreen, 30000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This covers the return from the permission settings screen; a null dialog0 means the
        // dialog has not been shown yet.
        if (dialog0 == null && Settings.canDrawOverlays(this)) {
            showdialog0();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSensorManager.unregisterListener(brightlistener);
        handler.removeCallbacks(run_checkscreen);
    }


    private SensorEventListener brightlistener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // With threshold 50, a reading of 30 lux dismisses the dialog and finishes; a reading
            // of 120 only updates the text.
            if(event.sensor.getType()==Sensor.TYPE_LIGHT){
                lux = event.values[0];
                if (dialog0 != null) {
                    TextView lu = (TextView) dialog0.findViewById(R.id.dialog);
                    lu.setText(lux + " lux");
                }
                if (lux <= threshold){
                    if (dialog0 != null) {
                        dialog0.dismiss();
                    }
                    finish();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    private void showdialog0(){

        // These flags on the activity's own window let it turn the screen on, keep it on and
        // appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // The dialog is built on the application context, so its window has no activity token and
        // needs an overlay window type. That window type is why overlay permission is required.
        dialog0 = new Dialog(getApplicationContext());
        dialog0.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog0.setContentView(R.layout.dialog_sleepalarm);
        TextView lu = (TextView) dialog0.findViewById(R.id.dialog);
        lu.setText("lux = " + lux);

        dialog0.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog0.dismiss();
                finish();
            }
        });
        // Every dismissal path ends the activity: the cancel button, the light listener and the
        // screen check.
        dialog0.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface arg0) {
                finish();
            }
        });

        dialog0.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        dialog0.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        WindowManager.LayoutParams layoutParams = dialog0.getWindow().getAttributes();
        // A dim amount of 1.0 fully darkens whatever is behind the dialog. The window type that
        // takes effect is the one picked by the version check below.
        layoutParams.dimAmount = 1.0f;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        dialog0.getWindow().setAttributes(layoutParams);

        dialog0.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        dialog0.show();

    }

    private Runnable run_checkscreen = new Runnable() {
        @Override
        public void run() {
            final PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // A screen that is off means the user has gone to sleep or locked the phone, so the
            // prompt closes without waiting for the light level.
            boolean screenOn = powerManager.isScreenOn();

            if(!screenOn){
                if (dialog0 != null) {
                    dialog0.dismiss();
                }
                finish();
            }

            // The check reposts itself every 30 seconds until the activity is destroyed.
            handler.postDelayed(this, 30000);
        }
    };
}
