/*
 * Checks, on each of the three screens, the context-menu choices that copy a bundled track into a
 * public sound folder and make it the default ringtone, notification or alarm sound. It also
 * checks how those choices are refused and what the share choices send. Every test starts from a
 * fresh Host whose app has storage permission, write-settings access and mounted storage. A test
 * that needs a refusal takes one of these away. Screens are opened and menu choices made through
 * TrackInfoTest's static helpers. `MediaProvider` is registered under the "media" authority, so
 * the app's media-store inserts land in its list and can be checked.
 */
package com.evlanex.suaraburungciblekpikat;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.evlanex.suaraburungciblekpikat.TrackInfoTest.SCREENS;
import static com.evlanex.suaraburungciblekpikat.TrackInfoTest.adopt;
import static com.evlanex.suaraburungciblekpikat.TrackInfoTest.choose;
import static com.evlanex.suaraburungciblekpikat.TrackInfoTest.folder;
import static com.evlanex.suaraburungciblekpikat.TrackInfoTest.idle;
import static com.evlanex.suaraburungciblekpikat.TrackInfoTest.open;
import static com.evlanex.suaraburungciblekpikat.TrackInfoTest.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound from each screen's context menu, and
 * sharing a track.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Rebuilt before every test by start(), so permission, app-op and storage changes do not carry
     * over between tests.
     */
    private Host host;

    /** The media store's part: it records the rows added and knows they are audio. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept in insert order, and the tests read the last one as the row written by the
         * most recent choice.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        /**
         * The Uri of the latest insert. Its id is the row count after adding, so the first insert
         * gets id 1 and the third gets id 3.
         */
        Uri added;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No cursor is served, and the tests check only what was inserted.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports the same audio type, so anything the app inserts is treated as
            // audio.
            return "audio/x-wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Example: a third insert into an audio Uri returns that Uri with "/3" appended, and
            // `added` keeps it for the default-sound check.
            added = ContentUris.withAppendedId(uri, rows.size());
            return added;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is stored apart from inserts, so delete and update report zero rows changed.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() {
        host = new Host();
        // Grants everything the success path needs: permission to write external storage, the
        // write-settings app op and a mounted card.
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void aBundledTrackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
        // Registering under the "media" authority routes the MediaStore audio Uris the app writes
        // to this provider instance.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The four arrays are parallel and indexed by group - 1: group 1 is ringtone, group 2
        // notification and group 3 alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        for (String name : SCREENS) {
            Activity screen = open(host, name);
            // The menu item id is the track's list position, so position 1 is the bundled file
            // "track_2.wav". Its bytes are the expected copy.
            byte[] track = read(folder(name) + "/track_2.wav");
            for (int group = 1; group <= 3; group++) {
                // Menu item id 1 picks the second track, and the group picks which kind of sound
                // it becomes.
                choose(screen, group, 1);
                host.settle();
                // The copy must appear in the public folder for that kind of sound, under the
                // asset's own file name.
                File sound = new File(Environment.getExternalStoragePublicDirectory(folders[group - 1]), "track_2.wav");
                assertArrayEquals(name, track, Files.readAllBytes(sound.toPath()));
                ContentValues row = media.rows.get(media.rows.size() - 1);
                assertEquals(sound.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
                assertEquals(true, row.getAsBoolean(columns[group - 1]));
                // The system default for that type must be exactly the Uri the provider handed
                // back for this insert.
                assertEquals(media.added, RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]));
                assertEquals("The " + names[group - 1] + " is set.", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogOpensTheSettingsPage() throws Exception {
        // An errored mode makes the write-settings app op count as refused. The set choice should
        // then ask the user rather than act.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        for (String name : SCREENS) {
            Activity screen = open(host, name);
            choose(screen, 1, 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(host.app.getString(R.string.write_settings_permission_request),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted to the main looper before the started activity is
            // read.
            idle();
            Intent page = shadowOf(screen).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
            // The data Uri names this app's package, so the settings page opens for this app
            // rather than listing every app.
            assertEquals("package:com.evlanex.suaraburungciblekpikat", page.getDataString());
        }
    }

    @Test
    public void whatCannotBeSetGetsItsToast() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(host, name);
            // Phone type NONE marks a device without telephony, and the ringtone choice (group 1)
            // is then refused with the Wi-Fi message.
            shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            refused(screen, 1, host.app.getString(R.string.unable_to_set_ringtone_on_wifi));
            // Telephony is put back here so that the next refusal is caused only by the unmounted
            // storage.
            shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            refused(screen, 3, "No external storage: unable to set the alarm sound.");
            // Storage is remounted before the next refusal and before the next screen, so each
            // loop pass starts from the same state.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Replaces the playlist with one live-stream item, which becomes track 0, so the
            // notification choice (group 2) meets a stream.
            adopt(host, screen, "http://127.0.0.1:1/", "LIVE_STREAM");
            refused(screen, 2, "A live stream cannot be set as the notification sound.");
        }
    }

    /** Choosing the entry tells the user why, and starts nothing. */
    private void refused(Activity screen, int group, String toast) {
        // Always uses track 0, which is whichever track the screen's current playlist puts first.
        choose(screen, group, 0);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refused choice must leave no service start queued on the application.
        assertNull(host.shadowApp.getNextStartedService());
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(host, name);
            // The options menu with nothing playing shares the current track.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            // With nothing chosen, the share text uses the first title of the screen's bundled
            // playlist.
            assertEquals("Listening to " + title(host, name, 0), sent(screen));
            // The options menu shares the playing track.
            ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
            // Time is let pass after the tap so that track 2 has started before sharing.
            host.play(300);
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            assertEquals("Listening to " + title(host, name, 2), sent(screen));
            // The context menu shares the chosen track with its details and address.
            AudioItem song = adopt(host, screen, "http://127.0.0.1:1/song.mp3", "FILE");
            song.artist = "Ciblek";
            song.year = "2019";
            // Group 4 is the share choice, and id 0 picks the single adopted track.
            choose(screen, 4, 0);
            // Expected format: "Listening to <title> (<artist>, <year>) <url>".
            assertEquals("Listening to Radio (Ciblek, 2019) http://127.0.0.1:1/song.mp3", sent(screen));
            // Stops the playback started earlier in this pass before the next screen is opened.
            host.deliver(new Intent(host.audio.getStopAction(), null, host.app, AudioService.class));
        }
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings op for this process's uid and this package, which is the pair
        // the app's own check looks up.
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private static String sent(Activity screen) {
        // Takes the next queued activity start, so each call reads the intent sent by the latest
        // share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Reads a bundled asset fully into memory in 8 KB chunks, so it can be compared byte for byte
     * with the copied file.
     */
    private byte[] read(String asset) throws Exception {
        InputStream in = host.app.getAssets().open(asset);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // `read` returns -1 at end of stream. Each earlier call may fill only part of the buffer,
        // so only `n` bytes are written.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
