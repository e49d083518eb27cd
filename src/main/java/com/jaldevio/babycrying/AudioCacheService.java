/*
 * Runs an Android service that keeps a map of audio cache entries keyed by source URI, starts
 * downloads into a cache folder, and has separate saver and loader services write and restore that
 * map. Requests arrive either as intents in onStartCommand or as direct CacheStore calls from
 * bound clients, and most CacheStore calls delegate to the current map. Results come back as
 * broadcasts from the downloader, saver and loader. Three inner receivers registered in onCreate
 * handle them, update the map or the in-flight save/load state, and re-broadcast them as
 * AudioCache events. A load of a file that is still being saved is held back until that save
 * replies, and every status change in the map is broadcast and also passed to one optional
 * listener.
 */
package com.jaldevio.babycrying;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.jaldevio.babycrying.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself so that bound clients and intent commands go through one object,
 * which null-checks the map that it wraps.
 */
public class AudioCacheService extends Service
    implements CacheStore {

    /**
     * Each flag is true from the moment a save or load service is started until its matching reply
     * arrives, and is reset by the receivers and in onCreate and onDestroy.
     */
    private boolean isSaving, isLoading;
    /**
     * The single external listener, set through setListener; it is notified after each status
     * change has already been broadcast.
     */
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * An empty string means no save or load is in flight. Otherwise the name is the key that a
     * saver or loader reply must match to be acted on, and a repeat request for the same name is
     * skipped while it is set.
     */
    private String savingFileName, loadingFileName;
    /**
     * Name of the last file whose load completed; onDestroy saves the map back to it, and while it
     * is empty that save does nothing.
     */
    String loadedFileName =  "";
    /**
     * A load requested while the same file was being saved; the saver receiver starts it once the
     * save reports back.
     */
    String pendingLoadFileName = "";

    /**
     * The map that every CacheStore method delegates to. It is replaced wholesale when a load
     * completes and set to null in onDestroy, after which the getters return empty defaults.
     */
    CacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands the client a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, for clients that bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        // Guarantees a real map rather than the shared EMPTY instance before a listener is
        // attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Every status change in the map is turned into a STATUS_CHANGE broadcast first and then
        // forwarded to the external listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItemStatus status) {
                broadcastStatusChange(fileName, status);
                if (listener != null)
                    listener.onStatusChanged(fileName, status);
            }
        });
        // Each receiver is created and registered only while its field is null, so a receiver
        // already held is not registered a second time.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.jaldevio.babycrying.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jaldevio.babycrying.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jaldevio.babycrying.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jaldevio.babycrying.FileDownloader.broadcast.ERROR");
            // The DEFAULT category is added to match the category that this service puts on its
            // own broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        // The saver receiver listens for SAVED, CANCELLED and ERROR; registering it also clears
        // any save-tracking state.
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.jaldevio.babycrying.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jaldevio.babycrying.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jaldevio.babycrying.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                isSaving = false;
                savingFileName = "";
            }
        }
        // The loader receiver mirrors the saver receiver for LOADED, CANCELLED and ERROR replies,
        // and clears the load-tracking state.
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.jaldevio.babycrying.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jaldevio.babycrying.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jaldevio.babycrying.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 and later a receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so that save's reply is not handled by
        // this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            // Clearing savingFileName here also stops saveCache from skipping the final save as a
            // duplicate of a save still in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // Writes the map back to the file it was last loaded from. If nothing was loaded,
        // loadedFileName is "" and saveCache does nothing.
        saveCache(loadedFileName);
        // The listener is detached and the map dropped, so later CacheStore calls fall back to
        // their null-cache defaults.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.jaldevio.babycrying.AudioCache.action.START")) {
            // nothing to do, the service is started
        } else if (action.equals("com.jaldevio.babycrying.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.jaldevio.babycrying.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name, and
            // LOAD_CACHE below does the same.
            saveCache(fileName == null || fileName.length() == 0 ?
                    "com.jaldevio.babycrying_cache.dat" : fileName);
        } else if (action.equals("com.jaldevio.babycrying.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.jaldevio.babycrying.extra.FILENAME");
            loadCache(fileName == null || fileName.length() == 0 ?
                    "com.jaldevio.babycrying_cache.dat" : fileName);
        } else if (action.equals("com.jaldevio.babycrying.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.jaldevio.babycrying.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            startDownload(intent.getStringExtra("com.jaldevio.babycrying.extra.FROM_URI"),
                    intent.getBooleanExtra("com.jaldevio.babycrying.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.jaldevio.babycrying.extra.AUTOPLAY", false));
        } else if (action.equals("com.jaldevio.babycrying.AudioCache.action.DELETE")) {
            // The FROM_URI extra is used as the cache key of the entry to delete.
            deleteItem(intent.getStringExtra("com.jaldevio.babycrying.extra.FROM_URI"));
        }
        // START_NOT_STICKY keeps the system from restarting the service on its own after it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String fileName) {
        // The getters return an empty item or an empty folder when the map has been dropped.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }
    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }
    @Override
    public final void setPosition(String fileName, int position) {
        if (cache != null)
            cache.setPosition(fileName, position);
    }
    @Override
    public final void setItemStatus(String fileName, int position, CacheItemStatus status) {
        if (cache != null)
            cache.setItemStatus(fileName, position, status);
    }
    @Override
    public final void setStatus(String fileName, CacheItemStatus status) {
        if (cache != null)
            cache.setStatus(fileName, status);
    }
    @Override
    public final void setPath(String fileName, String path) {
        if (cache != null)
            cache.setPath(fileName, path);
    }
    @Override
    public final void setCompleted(String fileName, boolean completed) {
        if (cache != null)
            cache.setCompleted(fileName, completed);
    }
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoPlay) {
        // Returns false, and does nothing, for a null or empty URI or a dropped map.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file is still on disk is reused. If the entry is
            // cached but its file is gone, control falls through to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // The reused entry is marked READY and an ALREADY_IN_CACHE broadcast carries
                    // its path and the autoplay flag, with no network check.
                    cache.setStatus(fromUri, CacheItemStatus.READY);

                    final Intent intent = new Intent();
                    intent.setAction("com.jaldevio.babycrying.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.jaldevio.babycrying.extra.FROM_URI", fromUri);
                    intent.putExtra("com.jaldevio.babycrying.extra.TO_PATH", toPath);
                    intent.putExtra("com.jaldevio.babycrying.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // A new download needs connectivity; when offline the method returns false and leaves
            // the entry as it was.
            if (NetworkChecker.isConnected()) {
                // The entry is marked QUEUED before the downloader service starts, so listeners
                // see it before any DOWNLOADING reply.
                cache.setStatus(fromUri, CacheItemStatus.QUEUED);

                final File cacheDir = new File(cache.getCacheFolder());
                // Creates the cache folder, and any missing parents, before the downloader writes
                // into it.
                cacheDir.mkdirs();

                // The generated path is stored on the entry first, so the TO_PATH sent next is
                // read back from the entry and matches it.
                String path = cache.generateFilePath(fromUri);
                cache.setPath(fromUri, path);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.jaldevio.babycrying.extra.FROM_URI", fromUri);
                intent.putExtra("com.jaldevio.babycrying.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.jaldevio.babycrying.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.jaldevio.babycrying.extra.AUTOPLAY", autoPlay);
                // The downloader is always told not to overwrite, whatever the caller asked for
                // here.
                intent.putExtra("com.jaldevio.babycrying.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.jaldevio.babycrying.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. Each branch acts
     * only for a non-empty URI already in the current map, so replies for unknown entries are
     * dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaldevio.babycrying.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaldevio.babycrying.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.jaldevio.babycrying.extra.TO_PATH");

                    // Moves a QUEUED entry to DOWNLOADING and re-broadcasts the event with the
                    // same URI and path.
                    cache.setStatus(fromUri, CacheItemStatus.DOWNLOADING);

                    final Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.jaldevio.babycrying.AudioCache.broadcast.DOWNLOADING");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra("com.jaldevio.babycrying.extra.FROM_URI", fromUri);
                    intentBroadcast.putExtra("com.jaldevio.babycrying.extra.TO_PATH", toPath);
                    sendBroadcast(intentBroadcast);
                }
            }

            if ("com.jaldevio.babycrying.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaldevio.babycrying.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.jaldevio.babycrying.extra.TO_PATH");

                    // The completed flag is set before the status changes, so anything reacting to
                    // DOWNLOADED already sees the entry as complete.
                    cache.setCompleted(fromUri, true);
                    cache.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

                    // The autoplay flag makes the round trip through the downloader and is passed
                    // on in the DOWNLOADED broadcast.
                    boolean autoPlay = intent.getBooleanExtra("com.jaldevio.babycrying.extra.AUTOPLAY", false);

                    final Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.jaldevio.babycrying.AudioCache.broadcast.DOWNLOADED");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra("com.jaldevio.babycrying.extra.FROM_URI", fromUri);
                    intentBroadcast.putExtra("com.jaldevio.babycrying.extra.TO_PATH", toPath);
                    intentBroadcast.putExtra("com.jaldevio.babycrying.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intentBroadcast);
                }
            }

            if ("com.jaldevio.babycrying.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaldevio.babycrying.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.hasItem(fromUri)) {

                    // A cancellation only updates the status and sends no AudioCache broadcast of
                    // its own, though the status listener still broadcasts the change.
                    cache.setStatus(fromUri, CacheItemStatus.CANCELLED);
                }
            }

            if ("com.jaldevio.babycrying.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jaldevio.babycrying.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.hasItem(fromUri)) {

                    // On error, the downloader's message is forwarded in the FILE extra when it is
                    // present; otherwise the generic error is sent with an empty FILE.
                    cache.setStatus(fromUri, CacheItemStatus.ERROR);

                    String message = intent.getStringExtra("com.jaldevio.babycrying.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.jaldevio.babycrying.AudioCache.broadcast.ERROR");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra("com.jaldevio.babycrying.extra.FILE", message);
                        sendBroadcast(intentBroadcast);
                    } else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Handles replies from the saver. Each one is acted on only when its FILENAME equals
     * savingFileName, so replies for a save that has since been replaced are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaldevio.babycrying.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldevio.babycrying.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();

                    // savingFileName is cleared before the deferred load is started; otherwise
                    // loadCache would see the same file as still saving and defer it again.
                    isSaving = false;
                    savingFileName = "";

                    // Example: saveCache("a.dat") followed by loadCache("a.dat") leaves
                    // pendingLoadFileName as "a.dat". When this reply for "a.dat" arrives, the
                    // load starts and the pending name is cleared.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else
                if ("com.jaldevio.babycrying.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.jaldevio.babycrying.extra.FILENAME");
                    if (fileName != null && fileName.equals(savingFileName)) {

                        broadcastCancelled(fileName);

                        isSaving = false;
                        savingFileName = "";

                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            loadCache(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                } else
                    if ("com.jaldevio.babycrying.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                        String fileName = intent.getStringExtra("com.jaldevio.babycrying.extra.FILENAME");
                        if (fileName != null && fileName.equals(savingFileName)) {

                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.jaldevio.babycrying.AudioCache.broadcast.SAVED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra("com.jaldevio.babycrying.extra.FILENAME", fileName);
                            sendBroadcast(intentBroadcast);

                            isSaving = false;
                            savingFileName = "";

                            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                                loadCache(pendingLoadFileName);
                                pendingLoadFileName = "";
                            }
                        }
                    }
        }
    }

    /**
     * Handles replies from the loader. Each one is acted on only when its FILENAME equals
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaldevio.babycrying.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldevio.babycrying.extra.FILENAME");
                // ERROR and CANCELLED just report the failure and clear the load state, so the
                // current map stays as it was.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            } else
                if ("com.jaldevio.babycrying.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.jaldevio.babycrying.extra.FILENAME");
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        isLoading = false;
                        loadingFileName = "";
                    }
                } else
                    if ("com.jaldevio.babycrying.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                        String fileName = intent.getStringExtra("com.jaldevio.babycrying.extra.FILENAME");
                        if (fileName != null && fileName.equals(loadingFileName)) {
                            // Recorded so that onDestroy saves the map back to the same file.
                            loadedFileName = fileName;
                            // The loaded map arrives as a parcelable extra and replaces the
                            // current map wholesale.
                            cache = (AudioCacheMap) intent.getParcelableExtra("com.jaldevio.babycrying.extra.AUDIO_CACHE");
                            // A pending load of this same file has now been satisfied and must not
                            // run again after a later save.
                            if (fileName.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            // The listener attached in onCreate belonged to the old map object, so
                            // the new map needs its own listener for status changes to reach
                            // broadcasts and the external listener.
                            cache.setListener(new CacheListener() {
                                @Override
                                public final void onStatusChanged(String fileName, CacheItemStatus status) {
                                    broadcastStatusChange(fileName, status);
                                    if (listener != null)
                                        listener.onStatusChanged(fileName, status);
                                }
                            });

                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.jaldevio.babycrying.AudioCache.broadcast.LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra("com.jaldevio.babycrying.extra.FILENAME", fileName);
                            sendBroadcast(intentBroadcast);

                            isLoading = false;
                            loadingFileName = "";
                        }
                    }
        }
    }

    /**
     * Sends the generic error with an empty FILE extra; it is used when no message is available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.jaldevio.babycrying.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldevio.babycrying.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * Carries both the entry key and a readable message; deleteItem uses it when a delete fails.
     */
    void broadcastError(String fileName, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.jaldevio.babycrying.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldevio.babycrying.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jaldevio.babycrying.extra.FILE", fileName);
        sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.jaldevio.babycrying.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldevio.babycrying.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
    final void broadcastStatusChange(final String fileName, CacheItemStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.jaldevio.babycrying.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers compare or parse the string.
        intent.putExtra("com.jaldevio.babycrying.extra.STATUS", status.name());
        intent.putExtra("com.jaldevio.babycrying.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        // The lookups below return false, NONE or "" when the map has been dropped.
        return cache != null ? cache.hasItem(fromUri) : false;
    }
    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }
    @Override
    public final CacheItemStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItemStatus.NONE;
    }
    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }
    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }
    @Override
    public final String generateFilePath(String fromUri) {
        return cache != null ? cache.generateFilePath(fromUri) : "";
    }

    final void saveCache(String fileName) {
        // A null or empty name, a dropped map, or a save of the same name already in flight makes
        // this a no-op.
        if (fileName != null && fileName.length() > 0
                && cache != null && !fileName.equals(savingFileName)) {
             final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.jaldevio.babycrying.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.jaldevio.babycrying.extra.FILENAME", fileName);

            // Only one save is tracked at a time. Starting a save of another name replaces
            // savingFileName, after which replies for the earlier name no longer match.
            isSaving = true;
            savingFileName = fileName;

            startService(intent);
        }
    }
    final void loadCache(String fileName) {
        // A null or empty name, a dropped map, or a load of the same name already in flight makes
        // this a no-op.
        if (fileName != null && fileName.length() > 0
                && cache != null && !fileName.equals(loadingFileName)) {
            // A save of the same file is still being written: the load waits for its reply.
            if (fileName.equals(savingFileName)) {
                // Only the most recent deferred name is kept, and the saver receiver retries it
                // once the save reports back.
                pendingLoadFileName = fileName;
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.jaldevio.babycrying.extra.FILENAME", fileName);

            isLoading = true;
            loadingFileName = fileName;

            startService(intent);

            // Clears the pending name when this call is itself the deferred load.
            if (fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * Resets a cached entry to READY and not completed, removing its file if it exists. Returns
     * false for a dropped map, an empty key, no connectivity or an entry that is not cached, and
     * true otherwise, even when the path is empty and nothing is done.
     */
    public final boolean deleteItem(final String fileName) {
        if (cache != null && fileName != null && fileName.length() > 0
                && NetworkChecker.isConnected() && cache.isCached(fileName)) {

            final String path = cache.getFilePath(fileName);
            if (path != null && path.length() > 0) {

                if (new File(path).exists()) {
                    // The delete runs as a FileDeleteTask, and the outcome is handled in its
                    // callback rather than in this method's return value.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // The callback goes through this service's null-checking setters,
                                // so a result that arrives after onDestroy does not touch a
                                // dropped map.
                                setCompleted(fileName, false);
                                setStatus(fileName, CacheItemStatus.READY);
                                broadcastItemDeleted(fileName, path);
                            } else {
                                // On failure the entry keeps its state, and an error naming the
                                // path is broadcast.
                                final String message = getString(R.string.unable_to_delete_file, path);
                                broadcastError(fileName, message);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // With no file on disk, only the entry state is reset, and no DELETED
                    // broadcast is sent.
                    cache.setCompleted(fileName, false);
                    cache.setStatus(fileName, CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Announces a successful delete with the entry key and the removed path, using the same extras
     * as the download broadcasts.
     */
    private void broadcastItemDeleted(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.jaldevio.babycrying.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldevio.babycrying.extra.FROM_URI", fromUri);
        intent.putExtra("com.jaldevio.babycrying.extra.TO_PATH", path);
        sendBroadcast(intent);
    }
}
