/*
 * Shows the splash layout, makes sure the camera permission is granted, then opens the shooting
 * screen and finishes itself. If the permission is already held, startApp runs after a one-second
 * delay on the handler. Otherwise the system permission request is made, and startApp runs at once
 * when it is approved. A refusal leaves a dialog that cannot be cancelled.
 */
package com.mibevik.nightshooting3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class NgtShtSplash extends Activity {
    private static final String  logName = "Splash";
    private static final int REQUEST_CAMERA_PERMISSION = 1000;
    private final static int SPLASH_TIME = 1000;
    /**
     * Created on the main thread, so the delayed start runs there; onDestroy clears it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the layout is set.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_ngt_sht_splash);
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            Log.e(logName, "[camera] Missing Camera permissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                startApp();
                }
            }, SPLASH_TIME);
        }
    }

    @Override
    protected void onDestroy() {
        // A splash destroyed within the delay, e.g. recreated on rotation, starts nothing; the
        // new one posts its own start.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startApp() {
        Intent intent = new Intent(this, NgtShtShooting.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so leaving the shooting screen does
        // not return here.
        finish();
    }

    /**************************************
     * @brief   permit result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults, which Android gives when the request is interrupted, counts
            // as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startApp();
            } else {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setMessage(getString(R.string.fatal_camera_permission));
                // With cancel off and no buttons set, the dialog stays up and the app does not go
                // on to the shooting screen.
                ad.setCancelable(false);
                ad.create();
                ad.show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // do nothing if it's back key
        boolean rc = false;
        // Returning false without calling super means the Activity's own back handling never sees
        // this press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            rc = false;
        } else {
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }
}
