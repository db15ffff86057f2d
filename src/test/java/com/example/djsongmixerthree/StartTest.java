/*
 * Finds the launcher activity from the package manager's launch intent instead of naming a class,
 * then checks the splash window's full-screen layout flag, its cleared translucent-status flag and
 * its transparent status bar. It then checks that the splash hands off to the start screen after
 * its delay and finishes, and that the start screen's button opens My Creation.
 */
package com.example.djsongmixerthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.example.djsongmixerthree.Activity.DjSongThreeMyCreationActivity;
import com.example.djsongmixerthree.Activity.DjSongThreeStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start command: launches the manifest's launcher activity and reaches My Creation.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensStartScreenThenMyCreation() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry; it is null if there is none,
        // and the next line would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue((splash.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        assertEquals(0, splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        assertEquals(Color.TRANSPARENT, splash.getWindow().getStatusBarColor());

        // At 4900 ms nothing has been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // 100 ms more makes 5000 ms, so the hand-off falls between 4900 and 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent start = shadowOf(splash).getNextStartedActivity();
        assertEquals(DjSongThreeStartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity startScreen = Robolectric.buildActivity(DjSongThreeStartActivity.class, start).setup().get();
        startScreen.findViewById(R.id.myCreation).performClick();
        assertEquals(DjSongThreeMyCreationActivity.class.getName(),
                shadowOf(startScreen).getNextStartedActivity().getComponent().getClassName());
        // Prints the two activity names so the run shows which launcher was found.
        System.out.println("Started " + launcher.getSimpleName() + ", then " + startScreen.getClass().getSimpleName());
    }
}
