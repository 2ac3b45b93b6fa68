/*
 * Copies a track into the shared folder for ringtones, notification sounds or alarms, registers
 * the copy in the media store and makes it the default sound of that kind. onHandleIntent picks
 * the folder, label and media-store column from the requested type. open chooses where to read the
 * track from, and copy writes it out. An IOException or RuntimeException anywhere in that path
 * ends in failure. The outcome is broadcast as RINGTONE_SET or ERROR and shown in a toast posted
 * to the main thread.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that kind of sound, adds it to the media store and sets it as the default. Broadcasts
 * RINGTONE_SET or ERROR, and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.evlanex.suaraburungciblekpikat.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.evlanex.suaraburungciblekpikat.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.evlanex.suaraburungciblekpikat.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means a ringtone, and any type other than notification or alarm also
        // falls to the ringtone branch.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        // A string resource id, filled into the toast message, for example "ringtone".
        int typeName;
        String column;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeName = R.string.notification_sound;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeName = R.string.alarm_sound;
            column = MediaStore.Audio.Media.IS_ALARM;
        }
        else {
            directory = Environment.DIRECTORY_RINGTONES;
            typeName = R.string.ringtone;
            column = MediaStore.Audio.Media.IS_RINGTONE;
        }
        boolean set = false;
        // A missing AUDIO_ITEM makes item.uri throw a NullPointerException inside this block, so
        // it is caught and reported as ERROR.
        try {
            // Keeps the text after the last slash, so "sounds/call.mp3" gives "call.mp3". A URI
            // with no slash is kept whole, because lastIndexOf gives -1 and the substring starts
            // at 0.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            File sound = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the public folder if it is missing. A file of the same name already there is
            // overwritten by copy.
            sound.getParentFile().mkdirs();
            copy(open(item, folder), sound);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The ending is checked case-insensitively. "CALL.WAV" gives audio/x-wav, and every
            // other name is labelled audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, name.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
            values.put(column, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath());
            // Removes any earlier media-store row for the same path first, so a repeated run does
            // not leave two rows for one file.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{sound.getAbsolutePath()});
            Uri soundUri = getContentResolver().insert(table, values);
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                // Success is judged by reading the default back, because
                // setActualDefaultRingtoneUri returns nothing. An insert that gives null leaves
                // set false.
                set = soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
            }
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR).addCategory(Intent.CATEGORY_DEFAULT));
        final String message = getString(set ? R.string.ringtone_set : R.string.unable_to_set_ringtone, getString(typeName));
        // onHandleIntent runs on the service's worker thread, so the toast is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A bundled track is read from its asset folder, a remote one from the audio cache when it has
     * been downloaded and from its server otherwise, and any other from its path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the track sits at the top of the assets. Otherwise
            // "folder/uri" is opened.
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }
        if (item.hasShareableUri()) {
            // Looks for the downloaded copy at the path the cache map builds for this URI. When
            // the file is absent, the track is read from its URL instead.
            File downloaded = new File(new AudioCacheMap().createFilePath(item.uri));
            return downloaded.exists() ? new FileInputStream(downloaded) : new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            // Runs both after a full copy and after a read or write that throws.
            out.close();
            in.close();
        }
    }
}
