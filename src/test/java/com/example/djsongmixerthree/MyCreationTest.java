/*
 * Robolectric tests that write small .mp3 files with set modification times into the app-named
 * folder under external storage, reach My Creation by clicking through the start screen, and then
 * drive its list, its per-row options dialog and its share, delete, rename and ringtone actions.
 * The helpers share the context and folder fields: write builds files, open and openWithFiles
 * bring up the screen, rows reads the list back and options opens the first row's dialog. Before
 * reading views, the helpers idle the main looper. Assertions check the files on disk, started
 * intents, toasts, scanned paths and the content resolver statements that Robolectric's shadows
 * record.
 */
package com.example.djsongmixerthree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.example.djsongmixerthree.Activity.DjSongThreeMyCreationActivity;
import com.example.djsongmixerthree.Activity.DjSongThreePlayerActivity;
import com.example.djsongmixerthree.Activity.DjSongThreeStartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * My Creation's jobs on .mp3 files in the app's folder, reached from the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCreationTest {

    private Context context;
    /**
     * The folder My Creation lists: a directory named after the app_name string under external
     * storage; setUp does not create it, so each test starts without it until write or mkdirs
     * makes it.
     */
    private File folder;

    /**
     * FileProvider keeps each authority's roots in a static cache, which outlives the test whose
     * external storage folder it holds; each test has its own folder.
     */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // The private static field is looked up by name, so if the library renames it,
        // getDeclaredField throws and every setUp here and in PlayerTest fails.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The get(null) below reads a static field, so no instance is passed, and the map is
        // cleared in place rather than replaced.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Runs before anything builds a FileProvider URI, so the share tests resolve paths against
        // this test's storage folder rather than one cached by an earlier test.
        forgetFileProviderRoots();
        context = RuntimeEnvironment.getApplication();
        folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
    }

    /**
     * Creates the folder when missing, writes a three-byte name.mp3, then stamps its modification
     * time; the assertion fails the test if the file system refuses the stamp, since list order
     * depends on it.
     */
    private void write(String name, long modified) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertTrue(file.setLastModified(modified));
    }

    private DjSongThreeMyCreationActivity open() {
        // Goes through the start screen's button instead of building My Creation directly, so
        // every test also depends on that intent being started.
        DjSongThreeStartActivity start = Robolectric.buildActivity(DjSongThreeStartActivity.class).setup().get();
        start.findViewById(R.id.myCreation).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        // The captured intent is used to build My Creation through its full setup lifecycle, which
        // creates, starts and resumes it.
        return Robolectric.buildActivity(DjSongThreeMyCreationActivity.class, intent).setup().get();
    }

    private List<String> rows(DjSongThreeMyCreationActivity activity) {
        // Idles the main looper first so pending adapter and layout work has run before the
        // children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rcvmycreation);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.pretv)).getText().toString());
        }
        return names;
    }

    /** Opens the options dialog of the first row, "b". */
    private Dialog options(DjSongThreeMyCreationActivity activity) {
        // findViewHolderForAdapterPosition returns null for positions not yet laid out, so the
        // looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rcvmycreation);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title keeps the .mp3 extension, while the row label has none; the check also
        // makes every caller fail if row 0 is no longer b.
        assertEquals("b.mp3", ((TextView) dialog.findViewById(R.id.ringtoneName)).getText().toString());
        return dialog;
    }

    /** Three files, listed newest first as b, c, a. */
    private DjSongThreeMyCreationActivity openWithFiles() throws IOException {
        // Times are milliseconds: b at 3,000,000 is newest, c at 2,000,000 next, a at 1,000,000
        // oldest, so the list reads b, c, a.
        write("a", 1_000_000L);
        write("b", 3_000_000L);
        write("c", 2_000_000L);
        return open();
    }

    @Test
    public void listsFilesNewestFirstWithoutExtension() throws IOException {
        DjSongThreeMyCreationActivity activity = openWithFiles();
        // The labels drop the .mp3 extension that the files on disk carry.
        assertEquals(Arrays.asList("b", "c", "a"), rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void missingOrEmptyFolderShowsEmptyView() {
        DjSongThreeMyCreationActivity activity = open();
        // The first open runs with no folder at all.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertTrue(rows(activity).isEmpty());

        // mkdirs returns true only if the folder did not exist yet, which proves the first open
        // saw no folder; the second open then sees an empty one.
        assertTrue(folder.mkdirs());
        activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void tappingRowOpensPlayer() throws IOException {
        DjSongThreeMyCreationActivity activity = openWithFiles();
        RecyclerView list = activity.findViewById(R.id.rcvmycreation);
        // Child 1 is c in the b, c, a order.
        list.getChildAt(1).findViewById(R.id.rel).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DjSongThreePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(folder.getAbsolutePath() + "/c.mp3", intent.getStringExtra("Path"));
        // The player receives the absolute path and the row index as a string, not as an int
        // extra.
        assertEquals("1", intent.getStringExtra("Position"));
    }

    @Test
    public void shareSendsFileProviderUri() throws IOException {
        DjSongThreeMyCreationActivity activity = openWithFiles();
        options(activity).findViewById(R.id.shareRingtone).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent arrives wrapped in a chooser and is read back from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The read grant lets the receiving app open the content URI that the FileProvider hands
        // out.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.onekallainc.djsongmixerthree.provider", stream.getAuthority());
        // A content URI rather than a file path is sent, and it still names b.mp3.
        assertTrue(stream.getPath().endsWith("/b.mp3"));
    }

    @Test
    public void deleteAsksFirstThenDeletesFile() throws IOException {
        DjSongThreeMyCreationActivity activity = openWithFiles();
        File b = new File(folder, "b.mp3");

        // Cancel comes first: the file must survive and the list must stay b, c, a.
        options(activity).findViewById(R.id.deleteRingtone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(b.exists());
        assertEquals(Arrays.asList("b", "c", "a"), rows(activity));

        // A fresh options dialog is opened for the confirmed attempt.
        options(activity).findViewById(R.id.deleteRingtone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the list refresh and the toast posted by the delete have run before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(b.exists());
        assertEquals(Arrays.asList("c", "a"), rows(activity));
        assertEquals(context.getString(R.string.success_file_delete), ShadowToast.getTextOfLatestToast());
        // The deleted file's path must have been passed to the media scanner, which Robolectric
        // records.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(b.getAbsolutePath()));
    }

    /**
     * Returns the edit field so callers can read the error the dialog sets on it when it rejects a
     * name.
     */
    private EditText rename(DjSongThreeMyCreationActivity activity, String name) {
        options(activity).findViewById(R.id.renameRingtone).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.editText);
        field.setText(name);
        dialog.findViewById(R.id.okay).performClick();
        return field;
    }

    @Test
    public void renameRenamesFileAndRow() throws IOException {
        DjSongThreeMyCreationActivity activity = openWithFiles();
        // "mix" becomes mix.mp3, and the row shows it in b's former place at the top.
        rename(activity, "mix");
        assertFalse(new File(folder, "b.mp3").exists());
        assertTrue(new File(folder, "mix.mp3").exists());
        assertEquals(Arrays.asList("mix", "c", "a"), rows(activity));
    }

    @Test
    public void renameRejectsEmptyAndExistingNames() throws IOException {
        DjSongThreeMyCreationActivity activity = openWithFiles();
        // An empty name yields error_filename; "a" collides with the existing a.mp3 and yields
        // error_file_exist. The second call reopens row 0, and options asserts it is still b.mp3.
        assertEquals(context.getString(R.string.error_filename), rename(activity, "").getError().toString());
        assertEquals(context.getString(R.string.error_file_exist), rename(activity, "a").getError().toString());
        assertTrue(new File(folder, "b.mp3").exists());
        assertTrue(new File(folder, "a.mp3").exists());
        assertEquals(Arrays.asList("b", "c", "a"), rows(activity));
    }

    @Test
    public void setRingtoneWithoutWriteSettingsOpensSettingsScreen() throws IOException {
        // Setting the write-settings app op to errored leaves the app without permission to change
        // system settings.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        DjSongThreeMyCreationActivity activity = openWithFiles();
        options(activity).findViewById(R.id.setRingtone).performClick();
        // The settings screen is started for a result rather than with a plain startActivity.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        // The data URI points the settings screen at this app's own package.
        assertEquals(Uri.parse("package:com.example.djsongmixerthree"), intent.getData());
        // With the permission missing, nothing may be inserted into the media store.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void setRingtoneInsertsFileAndMakesItDefault() throws IOException {
        DjSongThreeMyCreationActivity activity = openWithFiles();
        options(activity).findViewById(R.id.setRingtone).performClick();
        String path = new File(folder, "b.mp3").getAbsolutePath();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first delete clears any media row already stored for the same path, matched on the
        // DATA column, before the insert.
        ShadowContentResolver.DeleteStatement delete = resolver.getDeleteStatements().get(0);
        assertEquals(MediaStore.MediaColumns.DATA + "=?", delete.getWhere());
        assertArrayEquals(new String[]{path}, delete.getSelectionArgs());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        ContentValues values = insert.getContentValues();
        assertEquals(path, values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // Robolectric's resolver numbers inserted rows from 1, so the first insert's URI with id 1
        // must now be the default ringtone.
        assertEquals(ContentUris.withAppendedId(insert.getUri(), 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(context.getString(R.string.ringtonesuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setRingtoneWhoseInsertFailsKeepsDefaultAndShowsNoSuccess() throws IOException {
        // Replaces the media store with a provider whose insert returns null, standing for an
        // insert that fails.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        Uri before = Uri.parse("content://media/external/audio/media/7");
        // A known default is set first so the test can show it is left unchanged.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, before);
        DjSongThreeMyCreationActivity activity = openWithFiles();
        options(activity).findViewById(R.id.setRingtone).performClick();
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // No toast at all may appear, not even an error toast.
        assertNull(ShadowToast.getLatestToast());
    }
}
