package com.jaldevio.babycrying;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to a private file and broadcasts the outcome.
 */
public class AudioCacheSaver extends IntentService {

    // Set when the service is torn down, so a save still running reports CANCELLED.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.jaldevio.babycrying.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.jaldevio.babycrying.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0 && cache != null) {
            final Parcel parcel = Parcel.obtain();
            try {
                cache.writeToParcel(parcel, 0);
                final byte[] data = parcel.marshall();
                try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    out.write(data);
                }
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            } finally {
                parcel.recycle();
            }
        }
        final Intent broadcast = new Intent("com.jaldevio.babycrying.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaldevio.babycrying.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
