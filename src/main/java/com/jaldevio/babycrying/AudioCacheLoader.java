package com.jaldevio.babycrying;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from a private file written by AudioCacheSaver and broadcasts it.
 */
public class AudioCacheLoader extends IntentService {

    // Set when the service is torn down, so a load still running reports CANCELLED.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.jaldevio.babycrying.extra.FILENAME");
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaldevio.babycrying.extra.FILENAME", fileName);
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                final AudioCacheMap cache = AudioCacheMap.read(in);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    broadcast.putExtra("com.jaldevio.babycrying.extra.AUDIO_CACHE", cache);
                    result = "LOADED";
                }
            } catch (IOException | RuntimeException e) {
                // A missing file is an IOException; a damaged one fails while it is read back.
                result = "ERROR";
            }
        }
        broadcast.setAction("com.jaldevio.babycrying.AudioCacheLoader.broadcast." + result);
        sendBroadcast(broadcast);
    }
}
