/*
 * Shows a reminder dialog over the lock screen with everything behind it darkened, and closes once
 * the user answers, cancels or the screen goes off. onCreate either opens the overlay permission
 * screen or builds the dialog at once. onResume builds it later, once the permission is granted
 * and no dialog exists yet, so a non-null dialog0 keeps it from appearing twice. Pressing OK sends
 * an "answer" broadcast to WaterReceiver, and each button and any dismissal end in finish(). A
 * Handler checks the screen every 30 seconds from onCreate until the screen is found off or
 * onDestroy removes the check.
 */
package com.velteria.liferegulation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;

public class AlarmActivity extends AppCompatActivity {

    /**
     * Set only by showdialog, which keeps it so that it does not build a second alert while one is
     * showing.
     */
    AlertDialog dialog;
    /**
     * The overlay dialog from showdialog0. It stays null until the dialog is built: onResume uses
     * that to decide whether to build it, and the screen check dismisses it when non-null.
     */
    Dialog dialog0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog=null;

        Log.i("INFO", "onCreate() in DismissLock");
        // From API 23 on, the overlay dialog needs the draw-over-other-apps permission. Without
        // it, the settings screen is opened instead and the dialog waits until the user comes
        // back with it granted. Below API 23 the permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Returning from the settings screen resumes this activity, and onResume then
                // builds the dialog if the grant was made.
                startActivityForResult(intent, 1);
            }
            else{
                showdialog0();
            }
        }
        else{
            showdialog0();
        }

        //画面が消えたら閉じるため、定期的に画面の状態を確認する
        handler.postDelayed(run_checkscreen,30000);

    }

    /**
     * Adds lock-screen and screen-on flags to the activity window, then builds the reminder as a
     * standalone Dialog on the application context. That context carries no activity window token,
     * so the dialog is given an overlay window type, and that type is what the draw-over-apps
     * permission covers.
     */
    private void showdialog0(){
        //showWhenLockedAndTurnScreenOn
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // show dialog
        final Dialog waterDialog = new Dialog(getApplicationContext());
        dialog0=waterDialog;
        // Kept because inside the click listeners "this" refers to the listener, not the activity,
        // and the broadcast Intent needs a Context.
        final Activity activity=this;

        waterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waterDialog.setContentView(R.layout.dialog_wateralarm);

        Button ok_button=waterDialog.findViewById(R.id.ok_button);
        // Removing the transformation method stops the button's all-caps styling from changing the
        // text, so the label shows as written in the layout.
        ok_button.setTransformationMethod(null);
        waterDialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waterDialog.dismiss();
                // An explicit Intent with action "answer", delivered to WaterReceiver; the
                // activity finishes right after sending it.
                Intent intent = new Intent(activity, WaterReceiver.class);
                intent.setAction("answer");
                sendBroadcast(intent);
                finish();

            }
        });

        waterDialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waterDialog.dismiss();
                finish();
            }
        });

        // Covers dismissals that bypass the buttons, such as the back key or the screen check, so
        // the activity does not stay open behind a closed dialog.
        waterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });

        // The type set here is replaced when the attributes are written back below. The window
        // ends up as an application overlay from Android O on, and as a system alert window before
        // it.
        waterDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);

        waterDialog.getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager.LayoutParams layoutParams = waterDialog.getWindow().getAttributes();
        // Fully darkens everything behind the dialog.
        layoutParams.dimAmount = 1.0f;
        layoutParams.type =WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            layoutParams.type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        waterDialog.getWindow().setAttributes(layoutParams);
        waterDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        waterDialog.show();
    }

    /**
     * An AlertDialog version of the same overlay, built with fixed test text; its Close button
     * finishes the activity and its View button does nothing.
     */
    private void showdialog(){
        //showWhenLockedAndTurnScreenOn
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // show dialog

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getApplicationContext());
        // ダイアログの設定
        alertDialogBuilder.setTitle("Test alertdialog"); //タイトル
        alertDialogBuilder.setMessage("your message for show alert!!"); // メッセージ

        alertDialogBuilder.setPositiveButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {

                        finish();
                    }
                });

        alertDialogBuilder.setNegativeButton("View",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                    }
                });
        // If the previous alert is still on screen, the new builder is dropped and nothing else
        // happens.
        if(dialog!=null){
            if(dialog.isShowing())
            {
                return;
            }
        }

        dialog= alertDialogBuilder.create();

        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);

        dialog.getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 1.0f;
        layoutParams.type =WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        dialog.show();
    }

    /**
     * Created during construction on the main thread, so it posts run_checkscreen to the main
     * looper.
     */
    private Handler handler=new Handler();
    /**
     * Runs every 30000 ms (30 s). When the screen is off, it finishes the activity and dismisses
     * the dialog. Otherwise it reposts itself, until a screen-off check or the activity's end.
     */
    private Runnable run_checkscreen=new Runnable(){

        @Override
        public void run() {

            PowerManager pw=(PowerManager)
                    getSystemService(POWER_SERVICE);
            // finish() comes first. Dismissing dialog0 then also fires its dismiss listener, which
            // calls finish() again on the activity that is already finishing.
            if(pw.isScreenOn()==false){
                finish();
                if(dialog0!=null){
                    dialog0.dismiss();
                }
            }
            else{
                // Posting the same Runnable again keeps the 30-second cycle going.
                handler.postDelayed(this,30000);
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if(dialog0==null && Settings.canDrawOverlays(this)){
            showdialog0();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending check so that it does not run against a destroyed activity.
        handler.removeCallbacks(run_checkscreen);
    }

    /**
     * Removes every key from the "RingTimer" preferences; apply() updates them in memory at once
     * and writes to disk in the background.
     */
    private void clearringtimer(){

        SharedPreferences preferences = getSharedPreferences("RingTimer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }


}
