package com.jaldevio.babycrying;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval while running; the owner posts the task and sets or clears running.
 */
final class BlinkController {

    /** The main thread's handler, since the task touches views. */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    boolean running;
    final long interval = 500;

    BlinkController(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
