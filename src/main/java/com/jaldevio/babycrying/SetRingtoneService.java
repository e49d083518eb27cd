package com.jaldevio.babycrying;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound: copies the asset into
 * the public folder for that type, registers it with the media store as a sound of that type and
 * makes it the default. Broadcasts RINGTONE_SET when done, ERROR when the copy or the registration
 * failed.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.jaldevio.babycrying.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.jaldevio.babycrying.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.jaldevio.babycrying.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.jaldevio.babycrying.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.jaldevio.babycrying.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        // the asset is opened first, so a missing one leaves nothing behind in the media store
        try (InputStream in = getAssets().open(asset)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, in, type));
        } catch (IOException | RuntimeException e) {
            // a failed copy, a media store that refused the sound, or settings that may not be written
            broadcast(ACTION_ERROR);
            return;
        }
        broadcast(ACTION_RINGTONE_SET);
    }

    /** Copies the sound into shared storage and registers it; returns its media store uri. */
    private Uri store(final AudioItem item, final InputStream in, final int type) throws IOException {
        final String fileName = AudioItem.getFileName(item.uri);
        final String folderName = publicFolder(type);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file in the shared folder and hands it out to write.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/");
            final Uri uri = insert(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(folderName);
        dir.mkdirs();
        final File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(resolver, MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static Uri insert(final ContentResolver resolver, final Uri table, final ContentValues values)
            throws IOException {
        final Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + values.get(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        return uri;
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static String publicFolder(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void broadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
