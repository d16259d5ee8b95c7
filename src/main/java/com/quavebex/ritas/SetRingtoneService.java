/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, asset folder
 * and ringtone type from the intent's extras. setRingtone maps the type to a public folder, opens
 * the asset or HTTP stream and builds the media-store values. It then hands them to
 * saveToMediaStore on Android 10 and later, or saveToFile before that, and finally makes the
 * resulting uri the default sound. Every failure, whether a false return or an exception, ends as
 * the ERROR broadcast.
 */
package com.quavebex.ritas;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (a bundled file from the playlist's asset folder, or a URL's file) into the
 * public Ringtones, Notifications or Alarms folder, adds it to the media store as that kind of
 * sound and makes it the default for its RingtoneManager type. Broadcasts RINGTONE_SET, or ERROR
 * when it can't.
 */
public class SetRingtoneService extends IntentService {

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a null intent or a thrown exception, so exactly one result broadcast is
        // always sent.
        boolean set = false;
        if (intent != null) {
            AudioItem audioItem = intent.getParcelableExtra("com.quavebex.ritas.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.quavebex.ritas.SetRingtoneService.AUDIO_FOLDER");
            // The default of -1 matches no switch case, so a missing type makes setRingtone return
            // false.
            int type = intent.getIntExtra("com.quavebex.ritas.SetRingtoneService.RINGTONE_TYPE", -1);
            try {
                set = setRingtone(audioItem, folder, type);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? "com.quavebex.ritas.SetRingtoneService.RINGTONE_SET"
                : "com.quavebex.ritas.SetRingtoneService.ERROR");
        // Intent filters must list every category an intent carries, so only receivers that
        // declare DEFAULT get this result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem audioItem, String folder, int type) throws IOException {
        String directoryType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // A live stream has no file to copy.
        if (audioItem == null || audioItem.uri == null || audioItem.type == null
                || audioItem.type.isLiveStream()) {
            return false;
        }
        String uri = audioItem.uri.trim();
        String fileName = Uri.parse(uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            return false;
        }

        InputStream in;
        HttpURLConnection connection = null;
        // With folder "pl" and uri "bell.mp3" the asset opened is "pl/bell.mp3"; a null or empty
        // folder opens the uri itself.
        if (audioItem.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        } else {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request; any status other than 200, such as 404, ends here
            // without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            in = connection.getInputStream();
        }

        // The finally block closes the input and the connection however saving ends, including
        // when it throws.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : fileName);
            // For example, "bell.mp3" gives extension "mp3" and type "audio/mpeg"; an unknown
            // extension leaves MIME_TYPE unset.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(fileName));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Exactly one of the three sound flags is true, matching the type chosen above, and
            // the sound is marked as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 on, apps write the shared folders through the media store.
            Uri soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? saveToMediaStore(in, fileName, directoryType, values)
                    : saveToFile(in, fileName, directoryType, values);
            if (soundUri == null) {
                return false;
            }
            // This writes a system setting. Without that permission it throws SecurityException,
            // which onHandleIntent turns into the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            return true;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Uri saveToMediaStore(InputStream in, String fileName, String directoryType, ContentValues values)
            throws IOException {
        // RELATIVE_PATH is the bare folder name, for example Environment.DIRECTORY_RINGTONES, so
        // the file lands in that shared folder.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
        ContentResolver resolver = getContentResolver();
        // The row is created before any bytes exist and is filled through the output stream opened
        // below.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        boolean copied = false;
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out != null) {
                try {
                    copy(in, out);
                    copied = true;
                } finally {
                    out.close();
                }
            }
        } finally {
            // When the stream could not be opened or the copy threw, the empty row is deleted, so
            // no entry without data remains; any exception still propagates.
            if (!copied) {
                resolver.delete(uri, null, null);
            }
        }
        return copied ? uri : null;
    }

    private Uri saveToFile(InputStream in, String fileName, String directoryType, ContentValues values)
            throws IOException {
        // The public folder is created when missing; if creation fails the method returns null and
        // nothing is written.
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        // A file with the same name already in the folder is overwritten, because FileOutputStream
        // truncates it.
        File file = new File(directory, fileName);
        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
                copied = true;
            } finally {
                out.close();
            }
        } finally {
            // A partly written file is removed when the copy fails, before the exception moves on.
            if (!copied) {
                file.delete();
            }
        }
        // DATA points the media-store row at the file's absolute path. getContentUriForPath picks
        // the internal or external audio table from that path.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads until end of stream in 8 KB chunks and closes neither stream; callers own both.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
