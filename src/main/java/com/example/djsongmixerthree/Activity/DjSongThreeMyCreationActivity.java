/*
 * Lists the audio files saved in the app-named folder on external storage, newest first, and lets
 * each row be played, shared, deleted, renamed or set as the phone ringtone. getRingtones fills
 * the static ringtones list with names passed through Const.removeExtension, and every action
 * rebuilds a full path by adding the folder and ".mp3" back, so list entries and files on disk
 * must stay in step. The RecyclerView adapter reads that list directly. After any change the code
 * calls notifyDataSetChanged and refreshRingAdapter, which only toggles the empty-state text. The
 * list is reloaded in onCreate and again in onResume, so coming back from the player or another
 * app shows the folder as it is now.
 */
package com.example.djsongmixerthree.Activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.djsongmixerthree.R;
import com.example.djsongmixerthree.helper.Const;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

public class DjSongThreeMyCreationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so one list is shared by every instance of this screen and outlives it; getRingtones
     * clears it before refilling, and the adapter and all row actions index into it by position.
     */
    public static ArrayList<String> ringtones = new ArrayList<String>();
    /**
     * Set to the number of rows once in onCreate and not updated after later deletes or renames.
     */
    public static int count = 0;
    private RingAdapter ringAdapter;
    /**
     * Result of the last duplicate-name check in the rename dialog; the check loop sets it and the
     * code after the loop reads it.
     */
    private boolean sameName = false;
    private TextView emptyTxt;
    /**
     * Absolute folder path set by getRingtones; play, share and set-as-ringtone build file paths
     * from it, while delete and rename rebuild the same folder path from scratch.
     */
    private String path;
    private RelativeLayout back;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.djsongthreeactivity_my_creation);

        // Views must be looked up before anything touches recyclerView or emptyTxt.
        findViews();
        // Loads the list before the adapter is attached, so the first layout already has the rows.
        getRingtones();
        ringAdapter = new RingAdapter();
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(ringAdapter);

        if (ringAdapter != null) {
            count = ringAdapter.getItemCount();
        }
        // Shows or hides the empty-state text to match the list just loaded.
        refreshRingAdapter();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so the folder is read twice on first launch;
        // later calls pick up files added, removed or renamed while this screen was hidden.
        getRingtones();
        ringAdapter.notifyDataSetChanged();
        refreshRingAdapter();
    }

    private void getRingtones() {
        // If the folder does not exist or cannot be read, listFiles returns null and Arrays.sort
        // throws NullPointerException; the empty catch then leaves ringtones empty, since it was
        // cleared first, and the empty-state text shows.
        try {
            ringtones.clear();
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + getResources().getString(R.string.app_name);
            File[] files = new File(path).listFiles();
            // newest files first
            Arrays.sort(files, new Comparator<File>() {
                // Returns -1 when f1 is newer: for f1 modified at 2000 and f2 at 1000 it gives -1,
                // so f1 sorts first. Equal times return 0, and Arrays.sort on objects is stable,
                // so those files keep their listed order.
                public int compare(File f1, File f2) {
                    if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    } else if (f1.lastModified() < f2.lastModified()) {
                        return +1;
                    } else {
                        return 0;
                    }
                }
            });
            // Only the stripped name is kept; listFiles does not filter, so any subfolder would be
            // listed too.
            for (File file : files) {
                ringtones.add(Const.removeExtension(file.getName()));
            }
        } catch (NullPointerException e) {
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                finish();
            }
            break;
        }
    }

    private void findViews() {
        back = findViewById(R.id.back);
        recyclerView = findViewById(R.id.rcvmycreation);
        emptyTxt = findViewById(R.id.emptyView);

        back.setOnClickListener(this);

    }

    /**
     * Only toggles the empty-state view; callers must still notify the adapter themselves when the
     * list changed.
     */
    public void refreshRingAdapter() {
        if (ringtones.size() == 0) {
            emptyTxt.setVisibility(View.VISIBLE);
        } else {
            emptyTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Binds one row per entry of the shared ringtones list; each row's listeners capture the
     * position from bind time and look the name up in the list again when clicked.
     */
    private class RingAdapter extends RecyclerView.Adapter<RingAdapter.ItemRowHolder> {
        @Override
        public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.djsongthreering_item, null);
            return new ItemRowHolder(v);
        }

        @Override
        public void onBindViewHolder(ItemRowHolder holder, final int position) {

            // position is final and captured by every listener below; notifyDataSetChanged rebinds
            // all rows, so after a change the listeners get the new positions.
            holder.tv.setText(ringtones.get(position));

            holder.playPause.setVisibility(View.VISIBLE);
            holder.more.setVisibility(View.VISIBLE);

            // Tapping the row opens the player with the full path; the player parses the Position
            // extra as an int, so it is sent as a decimal string.
            holder.tvLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(DjSongThreeMyCreationActivity.this, DjSongThreePlayerActivity.class);
                    intent.putExtra("Path", path + "/" + ringtones.get(position) + ".mp3");
                    intent.putExtra("Position", "" + position);
                    intent.getStringExtra("Data" + count);
                    // With CLEAR_TOP, if a player is already on the back stack, the activities
                    // above it are cleared before it receives this intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
            });

            // The more button opens an options dialog whose four entries all act on this row's
            // file.
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(DjSongThreeMyCreationActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.djsongthreecustom);

                    try {
                        // The transparent window background lets the layout's own shape show;
                        // getWindow can return null, hence the catch.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    TextView ringName = dialog.findViewById(R.id.ringtoneName);
                    LinearLayout shareRingtone = dialog.findViewById(R.id.shareRingtone);
                    LinearLayout deleteRingtone = dialog.findViewById(R.id.deleteRingtone);
                    LinearLayout renameRingtone = dialog.findViewById(R.id.renameRingtone);
                    LinearLayout setAsRingtone = dialog.findViewById(R.id.setRingtone);

                    // Shows the name with ".mp3" added back, matching the file on disk.
                    ringName.setText(ringtones.get(position) + ".mp3");

                    shareRingtone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The path is parsed as a Uri and turned back into a string, so the
                            // File below is the same plain path. On API 22 and later a
                            // FileProvider content URI is shared, below that a file URI.
                            final Uri uri = Uri.parse(path + "/" + ringtones.get(position) + ".mp3");
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.onekallainc.djsongmixerthree.provider", new File(String.valueOf(uri))));
                            } else {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(uri.toString())));

                            }

                            // The receiving app needs this read grant to open the content URI.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(shareIntent, "Share audio File"));

                            dialog.dismiss();

                        }

                    });

                    // Delete first asks for confirmation; the options dialog is dismissed as soon
                    // as the confirmation appears, and the file is touched only when the positive
                    // button is pressed.
                    deleteRingtone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            AlertDialog.Builder dlg = new AlertDialog.Builder(DjSongThreeMyCreationActivity.this);
                            dlg.setTitle(getResources().getString(R.string.dlg_confm_title));
                            dlg.setMessage(getResources().getString(R.string.dlg_delete_msg));
                            dlg.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                    // Same folder as path, rebuilt from external storage and the
                                    // app name.
                                    File file = new File(Environment.getExternalStorageDirectory()
                                            .getAbsolutePath()
                                            + "/"
                                            + getResources().getString(R.string.app_name)
                                            + "/" + ringtones.get(position) + ".mp3");
                                    Log.e("asd", "onClick: " + file);
                                    // The row is removed from the list whatever delete returns,
                                    // and Const.deleteFile is then called with the same file and
                                    // an audio MIME type.
                                    file.delete();

                                    Const.deleteFile(DjSongThreeMyCreationActivity.this, file, "audio/*");
                                    // Removes by the position captured at bind time; the shift of
                                    // later names shows after the notifyDataSetChanged that
                                    // follows.
                                    ringtones.remove(position);

                                    Toast.makeText(DjSongThreeMyCreationActivity.this,
                                            getResources().getString(R.string.success_file_delete),
                                            Toast.LENGTH_SHORT).show();

                                    // If this was the last file, refreshRingAdapter then shows the
                                    // empty-state text.
                                    notifyDataSetChanged();
                                    refreshRingAdapter();

                                }
                            });

                            // Cancel only closes the confirmation; the file and list stay as they
                            // are.
                            dlg.setNegativeButton(
                                    getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface,
                                                            int i) {
                                        }
                                    });
                            dlg.show();

                            dialog.dismiss();

                            notifyDataSetChanged();

                        }
                    });

                    setAsRingtone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Writing the default ringtone needs the write-settings permission;
                            // without it the system settings page for this package opens and the
                            // options dialog stays open, so the user must tap again after
                            // granting.
                            if (!Settings.System.canWrite(getApplicationContext())) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 3);

                            } else {
                                File file = new File(path + "/" + ringtones.get(position) + ".mp3");
                                // The MediaStore row describes the file as a ringtone only, not
                                // notification, alarm or music, with the app name as artist.
                                final ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                                values.put(MediaStore.MediaColumns.TITLE, "Ring");
                                values.put(MediaStore.MediaColumns.SIZE, file.length());
                                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                values.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                final Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

                                // Any existing row for the same path is deleted first, so setting
                                // the same file again does not leave several rows for it.
                                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});

                                final Uri newUri = getContentResolver().insert(uri, values);
                                // If the insert fails and returns null, the default ringtone is
                                // left as it was and no success is shown.
                                if (newUri != null) {
                                    RingtoneManager.setActualDefaultRingtoneUri(DjSongThreeMyCreationActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
                                    Toast.makeText(DjSongThreeMyCreationActivity.this, getResources().getText(R.string.ringtonesuccess), Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }

                        }
                    });

                    // Rename opens a second dialog and replaces the options dialog with it.
                    renameRingtone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final Dialog renameD = new Dialog(DjSongThreeMyCreationActivity.this);
                            renameD.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            renameD.setContentView(R.layout.djsongthreerename_d);
                            try {
                                renameD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                            final EditText et = renameD.findViewById(R.id.editText);
                            Button okay = renameD.findViewById(R.id.okay);
                            Button cancel = renameD.findViewById(R.id.cancel);
                            // The box starts with the current name without extension; ".mp3" is
                            // added back when the new file is built.
                            et.setText(ringtones.get(position));

                            okay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String fileName = et.getText().toString();
                                    // Only an empty string or one single space is rejected here;
                                    // any other text goes on to the duplicate check.
                                    if (fileName.equals("") || fileName.equals(" ")) {
                                        et.setError(
                                                getResources().getString(R.string.error_filename));
                                        return;
                                    }

                                    // Compares the typed name with every listed name, this row's
                                    // own included, so submitting the name unchanged also reports
                                    // that the file exists. For names [a, b] and input b, the
                                    // second pass sets sameName to true and stops; for input c
                                    // every pass sets it to false.
                                    for (int i = 0; i <= ringtones.size() - 1; i++) {
                                        if (Objects.equals(fileName, ringtones.get(i))) {
                                            et.setError(
                                                    getResources().getString(R.string.error_file_exist));
                                            sameName = true;
                                            break;
                                        } else {
                                            sameName = false;
                                        }
                                    }

                                    // On a duplicate the dialog stays open with the error shown.
                                    if (!sameName) {

                                        File oldFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                                + "/" + getResources().getString(R.string.app_name)
                                                + "/" + ringtones.get(position) + ".mp3");

                                        File newFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                                + "/" + getResources().getString(R.string.app_name) + "/" + fileName + ".mp3");

                                        // The row takes the new name only if the file on disk did.
                                        if (oldFile.renameTo(newFile)) {
                                            ringtones.set(position, fileName);
                                        }
                                        // The dialog closes even when renameTo fails, and the list
                                        // then still shows the old name.
                                        refreshRingAdapter();
                                        notifyDataSetChanged();
                                        renameD.dismiss();
                                    }

                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    renameD.dismiss();
                                }
                            });
                            // The rename dialog is shown before the options dialog is dismissed,
                            // so the user moves straight from one to the other.
                            renameD.show();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

        }


        @Override
        public int getItemCount() {
            // Row count follows the shared list, so an empty folder gives 0 rows.
            return (null != ringtones ? ringtones.size() : 0);
        }

        /**
         * Holds the row's child views, looked up once per inflated row, so binding does not search
         * the layout again.
         */
        class ItemRowHolder extends RecyclerView.ViewHolder {
            TextView tv;
            RelativeLayout tvLay;
            RelativeLayout playPause;

            RelativeLayout more;
            ImageView ticked;

            ItemRowHolder(View view) {
                super(view);
                this.tvLay = view.findViewById(R.id.rel);
                this.playPause = view.findViewById(R.id.playPause);
                this.tv = view.findViewById(R.id.pretv);
                this.more = view.findViewById(R.id.more);
            }

        }

    }

}
