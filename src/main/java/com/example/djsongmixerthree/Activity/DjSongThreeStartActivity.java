/*
 * Inflates the start layout in onCreate and hangs one click listener on the myCreation view, which
 * opens the My Creation activity through an explicit intent.
 */
package com.example.djsongmixerthree.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.example.djsongmixerthree.R;

/**
 * The start screen that the splash opens: its one button opens My Creation.
 */
public class DjSongThreeStartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.djsongthreeactivity_start);

        // The listener is set right after setContentView because findViewById can only find views
        // once the layout is inflated; StartTest and MyCreationTest both reach My Creation by
        // clicking this view.
        findViewById(R.id.myCreation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(DjSongThreeStartActivity.this, DjSongThreeMyCreationActivity.class));
            }
        });
    }
}
