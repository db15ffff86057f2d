/*
 * Robolectric tests that start the player with the Path and Position extras My Creation sends,
 * register fake media info or an exception for that path with ShadowMediaPlayer, and advance the
 * main looper's clock to drive playback, the time labels, the seek bar, completion and the
 * lifecycle. No file is written: the shadow player answers from what is registered for the data
 * source, so only the path string has to match.
 */
package com.example.djsongmixerthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.djsongmixerthree.Activity.DjSongThreePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The player, started with the intent that My Creation builds for a 12 s file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Same app-named folder that MyCreationTest lists, with song.mp3 in it.
     */
    private final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
            + RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/song.mp3";

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Needed because the share test builds a FileProvider URI against this test's storage.
        MyCreationTest.forgetFileProviderRoots();
    }

    private ActivityController<DjSongThreePlayerActivity> controller() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DjSongThreePlayerActivity.class);
        intent.putExtra("Path", path);
        intent.putExtra("Position", "0");
        // setup runs create through resume, so playback starts before any test code runs.
        return Robolectric.buildActivity(DjSongThreePlayerActivity.class, intent).setup();
    }

    private DjSongThreePlayerActivity open() {
        return controller().get();
    }

    private DjSongThreePlayerActivity play() {
        // Duration 12000 ms with zero preparation delay, so the player is prepared as soon as it
        // is asked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(12000, 0));
        return open();
    }

    private static void run(long millis) {
        // Advances the looper's fake clock by the given milliseconds, running every task that
        // falls due, including the player's ticks and its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int icon(DjSongThreePlayerActivity activity) {
        // Reports which drawable resource the play/pause image was created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.playPause)).getDrawable()).getCreatedFromResId();
    }

    private static String text(DjSongThreePlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensAndPlaysWithTimeAndSeekBar() {
        DjSongThreePlayerActivity activity = play();
        SeekBar seekBar = activity.findViewById(R.id.mediaSeekbar);
        assertEquals(R.drawable.pause_p, icon(activity));
        assertEquals(12000, seekBar.getMax());
        // 12000 ms is shown as 00:12.
        assertEquals("00:12", text(activity, R.id.endTime));

        run(3100);
        // 3100 ms elapsed shows 00:03, since the partial second is not shown; the seek bar follows
        // the playback position.
        assertEquals("00:03", text(activity, R.id.startTime));
        assertTrue(seekBar.getProgress() >= 3000);
    }

    @Test
    public void timesPastAMinuteShowMinutesAndSeconds() {
        // 75000 ms is 1 min 15 s, so the end time is 01:15.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(75000, 0));
        DjSongThreePlayerActivity activity = open();
        assertEquals("01:15", text(activity, R.id.endTime));
        // 70050 ms elapsed is 70 s, so the start time is 01:10.
        run(70050);
        assertEquals("01:10", text(activity, R.id.startTime));
    }

    @Test
    public void destroyWithoutBackReleasesPlayerAndStopsTicks() throws ReflectiveOperationException {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(12000, 0));
        ActivityController<DjSongThreePlayerActivity> controller = controller();
        // Reads the activity's private player field by name, so renaming that field breaks this
        // test.
        Field field = DjSongThreePlayerActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(controller.get());
        // Goes to destroy without pressing back, so any release must happen in the lifecycle
        // callbacks.
        controller.pause().stop().destroy();
        // The END state means release was called on the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        run(1000);
        // A zero next-task time means nothing is still queued on the looper, so the periodic
        // updates were removed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void playPauseTogglesAndEndShowsPlay() {
        DjSongThreePlayerActivity activity = play();
        activity.findViewById(R.id.playPause).performClick();
        assertEquals(R.drawable.play_p, icon(activity));
        activity.findViewById(R.id.playPause).performClick();
        assertEquals(R.drawable.pause_p, icon(activity));

        // 12500 ms passes the 12000 ms end: completion shows the play icon, and the screen stays
        // open.
        run(12500);
        assertEquals(R.drawable.play_p, icon(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareSendsFileThenCloses() {
        DjSongThreePlayerActivity activity = play();
        activity.findViewById(R.id.share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.onekallainc.djsongmixerthree.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/song.mp3"));
        // Sharing pauses playback first.
        assertEquals(R.drawable.play_p, icon(activity));

        // The finish comes after a short delay rather than in the click itself.
        run(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReleasesPlayerAndFinishes() {
        DjSongThreePlayerActivity activity = play();
        activity.findViewById(R.id.back).performClick();
        // Back pauses (play icon) and finishes in the same click.
        assertEquals(R.drawable.play_p, icon(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableFileKeepsScreenOpen() {
        // setDataSource throws this IOException for the path, so the player never prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        DjSongThreePlayerActivity activity = open();
        run(1000);
        assertFalse(activity.isFinishing());
        // The end time keeps its zero label.
        assertEquals("00:00", text(activity, R.id.endTime));
    }
}
