/*
 * Plays one audio file whose path arrives in the Path extra, starting as soon as the screen opens,
 * and shows elapsed time, length and progress. onCreate prepares and starts a MediaPlayer
 * synchronously, then startPlayer starts two repeating 100 ms ticks on the main thread: one only
 * moves the seek bar, while UpdateSongTime also writes the elapsed time. The player field is
 * shared by the ticks and the buttons; back and share stop and release it and set it to null, and
 * UpdateSongTime treats a null player as the signal to leave the screen. onDestroy removes both
 * ticks and releases any player left.
 */
package com.example.djsongmixerthree.Activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.example.djsongmixerthree.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class DjSongThreePlayerActivity extends AppCompatActivity {

    /**
     * Duration in milliseconds, read in the prepared callback.
     */
    double finalTime;
    private RelativeLayout back;
    private TextView startTime, endTime;
    private SeekBar mediaSeekbar;
    private ImageView playPause;
    private Button share;
    boolean paused = false;
    private String path;
    private int position;

    private int songlistcount;

    /**
     * Last read position and duration in milliseconds, cast to long for formatting and to int for
     * the seek bar.
     */
    private double startti = 0.0;
    private double finalti = 0.0;
    /**
     * Main-thread handler that runs UpdateSongTime; kept so onDestroy can remove that exact
     * runnable.
     */
    private Handler myHandler = new Handler();
    private MediaPlayer player;

    /**
     * Second handler, created in startPlayer for the loop that only moves the seek bar.
     */
    private Handler handler;

    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            // Once share or back has released the player and set it to null, the next tick calls
            // onBackPressed, so sharing also closes this screen.
            if (player == null || paused) {
                onBackPressed();
                return;
            }
            // Example: at 125000 ms the text reads 02:05, 2 minutes and 125 % 60 = 5 seconds;
            // minutes are not wrapped into hours, so 3700000 ms reads 61:40.
            startti = player.getCurrentPosition();
            // Formats the position as minutes and seconds, "mm:ss".
            startTime.setText(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) startti),
                    TimeUnit.MILLISECONDS.toSeconds((long) startti) % 60));
            mediaSeekbar.setProgress((int) startti);
            // Reposts itself, so the text updates about ten times a second until it is removed in
            // onDestroy or the player is gone.
            myHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.djsongthreeactivity_player);

        findViews();
        player = new MediaPlayer();
        // No seek listener is set, so moving the bar does not change the playback position.
        mediaSeekbar.setClickable(false);

        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        path = getIntent().getStringExtra("Path");
        // Integer.parseInt throws NumberFormatException if the extra is missing or not a number,
        // which ends onCreate with an exception.
        position = Integer.parseInt(getIntent()
                .getStringExtra("Position"));

        Log.e("rty", "onCreate: " + position);
        try {
            // An IOException from setDataSource or prepare skips start and startPlayer, so no
            // ticks run and the labels keep their layout text.
            player.setDataSource(path);
            // prepare runs synchronously here; the prepared event it raises is posted, so it
            // reaches the listener set below once onCreate returns, and that fills endTime.
            player.prepare();
            player.start();
            playPause.setImageResource(R.drawable.pause_p);
            startPlayer();

        } catch (IOException e) {
            e.printStackTrace();
        }

        playPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // After playback has completed, start() plays again from the beginning.
                if (player.isPlaying()) {
                    player.pause();
                    playPause.setImageResource(R.drawable.play_p);
                } else {
                    player.start();
                    playPause.setImageResource(R.drawable.pause_p);

                }
            }
        });
        // Completion only resets the icon; both ticks keep running.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPause.setImageResource(R.drawable.play_p);
            }
        });

        // Sets the seek bar's range from the duration, the same value startPlayer already used.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                finalTime = player.getDuration();
                endTime.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                        TimeUnit.MILLISECONDS.toSeconds((long) finalTime) % 60));
                mediaSeekbar.setMax((int) finalTime);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Released before the chooser opens; the null check makes a second tap harmless.
                if (player != null) {
                    player.stop();
                    player.reset();
                    player.release();
                    player = null;
                }
                playPause.setImageResource(R.drawable.play_p);
                final Uri uri = Uri.parse(path);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");

                // On API 22 and later a FileProvider content URI is shared, below that a file URI
                // built from the same path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.onekallainc.djsongmixerthree.provider", new File(String.valueOf(uri))));
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(uri.toString())));

                }
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share audio File"));
            }
        });


    }

    /**
     * Reads the duration right away, which is valid only because prepare() already succeeded, so it
     * is called only after that.
     */
    private void startPlayer() {
        // Both labels start from a placeholder string; UpdateSongTime overwrites startTime on its
        // first tick.
        startTime.setText(R.string.time);
        endTime.setText(R.string.time);

        // This loop only moves the seek bar; runOnUiThread runs it at once, since this is already
        // the UI thread, and it then reposts itself every 100 ms.
        handler = new Handler();
        runOnUiThread(new Runnable() {
            public void run() {
                if (player != null && !paused) {
                    mediaSeekbar.setProgress(player.getCurrentPosition());
                }
                handler.postDelayed(this, 100);
            }
        });
        // Setting max to the duration in milliseconds lets positions in milliseconds be used as
        // progress directly: a 180000 ms track gives max 180000.
        finalti = player.getDuration();
        startti = player.getCurrentPosition();
        mediaSeekbar.setMax((int) finalti);
        mediaSeekbar.setProgress((int) startti);
        myHandler.postDelayed(UpdateSongTime, 100);
    }

    private void findViews() {
        back = findViewById(R.id.back);
        startTime = findViewById(R.id.startTime);
        endTime = findViewById(R.id.endTime);
        mediaSeekbar = findViewById(R.id.mediaSeekbar);
        share = findViewById(R.id.share);
        playPause = findViewById(R.id.playPause);

    }

    /**
     * Stops and releases before finishing; the null check makes a repeated call do nothing to the
     * player.
     */
    public void onBackPressed() {
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
        playPause.setImageResource(R.drawable.play_p);
        super.onBackPressed();

    }

    /**
     * Leaving without back or share (rotation, or the system closing the screen) stops the ticks and
     * releases the player here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The seek-bar loop's runnable is anonymous and not kept, so its handler is cleared with
        // removeCallbacksAndMessages(null) instead.
        myHandler.removeCallbacks(UpdateSongTime);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

}
