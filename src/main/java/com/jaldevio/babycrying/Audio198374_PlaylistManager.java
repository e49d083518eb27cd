/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and checks its age, EXPAND builds a larger playlist from four string-array resources on top
 * of the in-memory current playlist, and SAVE writes the current playlist to a private file. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so other components can
 * poll it through readStatus, and each outcome is announced by a broadcast. CANCEL is caught in
 * onStartCommand, which flags the running loader or expander and stops the service. LOAD or
 * setCurrentPlaylist must set the static current playlist before EXPAND or SAVE can act.
 */
package com.jaldevio.babycrying;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService to load/expand/save the current playlist.
 * <p>Performs loading/saving the playlist on a background thread, and broadcast an intent when
 * the load/save/expand has finished.</p>
 */
public class Audio198374_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Serializer playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; it is null until a load, an expand or
     * setCurrentPlaylist stores a playlist.
     */
    private static Playlist currentPlaylist;

    @SuppressWarnings("unused")
    public Audio198374_PlaylistManager() {
        super("Audio198374_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file reads with no exception, is not cancelled, does not
     * end in the ERROR state and is fresh; otherwise it returns null. A missing file sets
     * NOT_FOUND and any other IOException sets ERROR_LOADING. A cancelled read, or an ERROR state
     * without an exception, leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxStaleMS) {
        Playlist pl = null;
        playlistLoader = new Playlist.Serializer();
        if (playlistLoader != null) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // is reported as NOT_FOUND rather than ERROR_LOADING.
            try {
                //	take the time before loading to measure the playlist's age
                final long loadTS = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()) {
                    // Age runs from the savedAt read from the file to the time taken before
                    // reading. A maxStaleMS of zero or less turns the check off. A negative age,
                    // from a savedAt later than loadTS, counts as stale. Example: with maxStaleMS
                    // 86,400,000 and a file saved 7,200,000 ms earlier, the age is 7,200,000, so
                    // the playlist is fresh.
                    if (playlistLoader.state != Playlist.Serializer.State.ERROR) {
                        //	calculate age
                        final long age = loadTS - playlistLoader.savedAt;

                        //	if set, check age for stale
                        if (maxStaleMS <= 0 || (age >= 0 && age <= maxStaleMS)) {
                            //	fresh
                            pl = new Playlist(playlistLoader, this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            //	stale
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                //	not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                //	error loading
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Writes the playlist to an app-private file, opened with MODE_PRIVATE, which replaces any
     * earlier content. On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException while writing ends in
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.Serializer(playlist);
            try {
                if (playlistLoader != null) {
                    // The serializer state follows the save; a CANCEL handled in onStartCommand
                    // overwrites it with CANCELLED.
                    playlistLoader.state = Playlist.Serializer.State.SAVING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistLoader.write(dos);
                        //	finished successfully
                        playlistLoader.state = Playlist.Serializer.State.DONE;
                    } catch (IOException e) {
                        //	not saved properly
                        playlistLoader.state = Playlist.Serializer.State.ERROR;
                        // Rethrown after the state is marked, so the outer catch reports
                        // ERROR_SAVING; the finally block still flushes and closes the stream
                        // first.
                        throw e;
                    } finally {
                        if (dos != null) {
                            try {
                                // The nested try makes close run even when flush throws.
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    setStatus(PlaylistStatus.SAVED);

                    //	broadcast
                    final Intent i1 = new Intent();
                    i1.setAction("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i1.addCategory(Intent.CATEGORY_DEFAULT);
                    i1.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i1);
                }
                // Reached only after a successful write, which skips the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
     * The enum name is stored so that readStatus can turn it back with valueOf.
     */
    private void setStatus(final PlaylistStatus aStatus) {
        status = aStatus;
        final SharedPreferences sp = getSharedPreferences("com.jaldevio.babycrying.Audio198374.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", aStatus.name());
                e.commit();
            }
        }
    }

    /**
     * The STATUS extra always holds the current status name; filename and playlist id are added
     * only when non-null, so receivers can tell which step failed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        //	broadcast
        final Intent i1 = new Intent();
        i1.setAction("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.ERROR");
        i1.addCategory(Intent.CATEGORY_DEFAULT);
        i1.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i1.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i1.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i1);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored strings come only from setStatus,
     * so valueOf finds the matching constant as long as the enum keeps that name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxt) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = ctxt.getSharedPreferences("com.jaldevio.babycrying.Audio198374.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * Determines if the IntentService is expanding a Playlist.
     * @param ctxt A context that can access the Playlist status.
     * @return True if the IntentService is busy expanding a Playlist.
     */
    @SuppressWarnings("unused")
    static boolean isExpanding(final ContextWrapper ctxt) {
        return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the IntentService is loading a Playlist.
     * @param ctxt A context that can access the Playlist status.
     * @return True if the IntentService is busy loading a Playlist.
     */
    @SuppressWarnings("unused")
    static boolean isLoading(final ContextWrapper ctxt) {
        // A playlist being expanded also counts as loading.
        final PlaylistStatus s = readStatus(ctxt);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the IntentService is saving the current Playlist.
     * @param ctxt A context that can access the Playlist status.
     * @return True if the IntentService is busy saving a Playlist.
     */
    @SuppressWarnings("unused")
    static boolean isSaving(final ContextWrapper ctxt) {
        // EXPANDING also counts as saving here.
        final PlaylistStatus s = readStatus(ctxt);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING, so destroying the service does not mark a running
        // save as cancelled; a load, or a save under any other status, is flagged instead.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (
                playlistLoader.state == Playlist.Serializer.State.LOADING ||
                        playlistLoader.state == Playlist.Serializer.State.SAVING)) {
            //	signal a cancel and also set status to indicate this was not a result of an error
            playlistLoader.state = Playlist.Serializer.State.CANCELLED;
        }
        // An expander that is ready or running is told to cancel, so the job in progress can see
        // it once the service is being destroyed.
        if (playlistExpander != null && (
                playlistExpander.state == Playlist.Expander.State.READY ||
                        playlistExpander.state == Playlist.Expander.State.EXPANDING)) {
            //	signal a cancel
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD needs a non-empty FILENAME extra. MAX_AGE_MILLISECS defaults to 1000 × 60 × 60
            // × 24 = 86,400,000 ms, and a value of zero or less accepts any age.
            if ("com.jaldevio.babycrying.Audio198374.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILENAME");
                //	default max age is 1 day
                final long maxAge = intent.getLongExtra("com.jaldevio.babycrying.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxAge);
                    // Checks three sources of cancellation: the service flag set by CANCEL, the
                    // loader's own state, and any expander left over from an earlier EXPAND. The
                    // result is broadcast only when none of them is set.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (pl != null) {
                            //	loaded playlist
                            currentPlaylist = pl;
                            final Intent i1 = new Intent();
                            i1.setAction("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i1.addCategory(Intent.CATEGORY_DEFAULT);
                            i1.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i1);
                        } else {
                            //	didn't load for some reason
                            final Intent i1 = new Intent();
                            // A null result covers not found, stale, read errors and the ERROR
                            // state, and the STATUS extra tells these apart. It still holds
                            // LOADING when the loader ended in ERROR without an exception.
                            i1.setAction("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i1.addCategory(Intent.CATEGORY_DEFAULT);
                            i1.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.STATUS", status.name());
                            i1.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i1);
                        }
                    } else {
                        //	cancelled loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    //	no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.jaldevio.babycrying.Audio198374.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the current playlist. Without one, the outer else below
                // broadcasts ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist pl = currentPlaylist;
                if (pl != null) {
                    final String playlistId = pl.id;
                    // All four array resource ids must be passed in the intent; the 0 default is
                    // not a valid resource id for getStringArray.
                    final int fileResId = intent.getIntExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResId = intent.getIntExtra("com.jaldevio.babycrying.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.jaldevio.babycrying.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeResId = intent.getIntExtra("com.jaldevio.babycrying.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILENAME");
                    // A null FILENAME passes this test, but savePlaylist then refuses it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.jaldevio.babycrying.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    //	expand
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (pl != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander gets id and title from its constructor, and
                                // description, author, artwork URL and timestamp are copied from
                                // the current playlist. The items come from the four arrays,
                                // passed as files, titles, descriptions and types.
                                playlistExpander = new Playlist.Expander(pl.id, pl.title);
                                if (playlistExpander != null) {
                                    final String[] fileArray = res.getStringArray(fileResId);
                                    final String[] titleArray = res.getStringArray(titleResId);
                                    final String[] itemDescArray = res.getStringArray(descResId);
                                    final String[] typeArray = res.getStringArray(typeResId);
                                    playlistExpander.description = pl.description;
                                    playlistExpander.author = pl.author;
                                    playlistExpander.artworkUrl = pl.artworkUrl;
                                    playlistExpander.timestamp = pl.timestamp;
                                    expandedPlaylist = playlistExpander.addItems(fileArray, titleArray, itemDescArray, typeArray).build();
                                }
                            }
                        }
                    } else {
                        //	cancelled expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                    // A cancel that arrives during expansion takes priority over any built result,
                    // so currentPlaylist stays unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        //	cancelled expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // On success the expanded playlist replaces currentPlaylist before the
                        // broadcast, so receivers that call getCurrentPlaylist see it. An optional
                        // save afterwards moves the status on to SAVED or ERROR_SAVING.
                        if (expandedPlaylist != null) {
                            //	expanded successfully
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                //	broadcast
                                currentPlaylist = expandedPlaylist;
                                final Intent i1 = new Intent();
                                i1.setAction("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i1.addCategory(Intent.CATEGORY_DEFAULT);
                                i1.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(i1);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            //	expanding failed
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    //	expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jaldevio.babycrying.Audio198374.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds under the FILENAME extra;
                // savePlaylist sets the final status and sends the broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILENAME"));
            } else if ("com.jaldevio.babycrying.Audio198374.PlaylistManager.action.CANCEL".equals(action)) {
                //	nothing to do here; cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. That
     * is how CANCEL can reach a job already running on the worker thread. Every action, CANCEL
     * included, is still passed on to the default handling.
     */
    @Override
    public int onStartCommand(final Intent intent, @SuppressWarnings("UnusedParameters") final int flags, @SuppressWarnings("UnusedParameters") final int startId) {
        //	handle cancellation of certain things immediately
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jaldevio.babycrying.Audio198374.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Serializer.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a ready or running expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
