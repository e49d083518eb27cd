/*
 * Runnable for the case where no tag lookup result is used: when run, it fills the activity's
 * track fields from the AudioItem alone, blanks artist, album, year and shoutcast, and swaps
 * dialog 3 for dialog 2.
 */
package com.jaldevio.babycrying;

final class Audio198374_NoTrackInfo implements Runnable
{

    final Audio198374 activity;
    final AudioItem item;

    Audio198374_NoTrackInfo(Audio198374 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The scroll offset starts again at 0 for each shown track.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
