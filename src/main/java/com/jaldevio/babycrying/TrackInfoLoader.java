package com.jaldevio.babycrying;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so the activity can keep whichever one runs and cancel
 * it when its progress dialog is cancelled or the activity goes away.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
