/*
 * Runs when track info cannot be read: it closes dialog 3 and shows a long toast saying the info
 * is unavailable.
 */
package com.jaldevio.babycrying;

import android.widget.Toast;

final class Audio198374_TrackInfoFailure implements Runnable
{

    final Audio198374 activity;

    Audio198374_TrackInfoFailure(Audio198374 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed before the message is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
