/*
 * Writes the AudioCacheMap from an intent extra to a private app file named by another extra. It
 * then broadcasts an action ending in SAVED, CANCELLED or ERROR, with the file name attached.
 * AudioCacheLoader reads this same format back.
 */
package com.jaldevio.babycrying;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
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
        // A missing or empty file name, or a missing map, skips the write and reports ERROR.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cache.write(out);
                // A teardown noticed after the write still reports CANCELLED, even though the file
                // has already been written.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.jaldevio.babycrying.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jaldevio.babycrying.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
