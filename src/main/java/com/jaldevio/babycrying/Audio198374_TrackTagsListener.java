/*
 * Callback for a track tag lookup. It copies artist, album and year from the TrackInfo, or empty
 * strings when info is null, takes the title and description from the AudioItem, clears the
 * pending task and item, then removes dialog 3 and shows dialog 2.
 */
package com.jaldevio.babycrying;

final class Audio198374_TrackTagsListener implements TrackInfoListener
{

    final Audio198374 activity;
    final AudioItem item;

    Audio198374_TrackTagsListener(Audio198374 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackTitle = item.title;
        // A null result still opens the info dialog, with blank tag fields.
        if (info != null)
        {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackItem = null;
        activity.showDialog(2);
    }
}
