/*
 * Shows a full-screen splash layout for five seconds, then opens DjSongThreeStartActivity and
 * finishes itself, so back from there does not return here. Window flags are set per Android
 * version in onCreate, and the immersive flags are applied again whenever the window's focus
 * changes.
 */
package com.example.djsongmixerthree.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.example.djsongmixerthree.R;
import com.example.djsongmixerthree.helper.Const;

public class DjSongThreeSplashScreenActivity extends AppCompatActivity {

    /**
     * Delay in seconds; multiplied by 1000 below, so 5 gives a 5000 ms wait.
     */
    private static int SLEEP_TIMER = 5;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // setSystemUiVisibility replaces the whole flag set, so this sticky-immersive set, which
        // also hides the navigation bar, takes the place of the one applied in onCreate.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.djsongthreeactivity_splash_screen);
        // Only on API 19 and 20 is the translucent status flag turned on; from API 21 it is
        // cleared again and the status bar is made transparent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Const.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Const.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // The runnable holds this activity until it fires.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                Intent intent = new Intent(DjSongThreeSplashScreenActivity.this, DjSongThreeStartActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1000 * SLEEP_TIMER);
    }

    public void onBackPressed() {
        // System.exit ends the whole process, so the pending runnable never opens the start
        // screen.
        finish();
        System.exit(0);
    }


}
