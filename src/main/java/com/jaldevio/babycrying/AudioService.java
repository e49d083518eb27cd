package com.jaldevio.babycrying;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist (assets under the playlist's folder, or URLs) and tells the app
 * what it does through broadcasts. Subclasses rename the actions and fill in the hooks.
 */
public class AudioService extends Service {

    enum PlaybackState { Stopped, Paused, Preparing, Playing }

    enum StreamState { UNFOCUSED, FOCUSED }

    private static final String CHANNEL_ID = "com.jaldevio.babycrying.channel.PLAYBACK";
    private static final String EXTRA_TRACK_INDEX = "com.jaldevio.babycrying.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.jaldevio.babycrying.extra.PLAYER_TYPE";

    /** Where the next prepared track starts, in ms, when resumePlayback is set. */
    int startPosition;
    PlaybackState playbackState = PlaybackState.Stopped;
    StreamState streamState = StreamState.UNFOCUSED;
    MediaControls controller;
    AudioFocusManager focusManager;

    private boolean resumePlayback;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private String nowPlayingText = "";
    private String notificationText = "";
    private int playerType;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Another player took the focus for good: pause, and ask again on the next play.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                streamState = StreamState.UNFOCUSED;
                pause(true);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new MediaControls(this);
        focusManager = new AudioFocusManager(this, focusListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        focusManager.abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The START action only binds or starts the service; it plays nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the intent's index (the current one without it). A paused track resumes
     * and a playing or preparing one goes on; without a playlist or a valid index nothing starts.
     */
    void play(final Intent intent) {
        if (playlist == null) {
            return;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (playbackState != PlaybackState.Stopped && AudioItem.sameItem(playlist.getItem(index), currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                applyStreamState();
                player.start();
                // The player is ready and playing again: the same steps as after preparing.
                onPrepared(player);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(playlist.getCurrentItem(), playlist.folder);
    }

    /** Plays the sound at the URL in the intent's extra com.jaldevio.babycrying.extra.URL. */
    void playUrl(final Intent intent) {
        final String url = intent.getStringExtra("com.jaldevio.babycrying.extra.URL");
        if (url != null && url.length() > 0) {
            prepare(new AudioItem(url, AudioItem.getFileName(url), "", AudioItem.Type.FILE), "");
        }
    }

    void playIfPaused(final Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Pauses a playing track. With leaveForeground the service drops its foreground notification
     * for a plain one; a short pause (pauseIfPlaying) keeps it.
     */
    void pause(final boolean leaveForeground) {
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        onProgress(getTitle(), player.getCurrentPosition());
        if (leaveForeground) {
            updateNotificationText(getTitle());
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    void stop() {
        if (player != null) {
            player.reset();
        }
        nowPlayingText = "";
        setPlaybackState(PlaybackState.Stopped);
        updateNotification();
        focusManager.abandonFocus();
        streamState = StreamState.UNFOCUSED;
        onStopped();
        stopSelf();
    }

    /** Plays the next track in play order, wrapping from the last to the first. */
    void skip() {
        if (playlist != null && playlist.moveToNext(Playlist.Advance.MANUAL)) {
            prepare(playlist.getCurrentItem(), playlist.folder);
            onSkipped();
        }
    }

    private void previous() {
        if (playlist != null && playlist.moveToPrevious()) {
            prepare(playlist.getCurrentItem(), playlist.folder);
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        if (isPrepared()) {
            seekTo(0);
            onRewound();
        }
    }

    void seekTo(final int position) {
        if (controller.supports(MediaControls.Action.SEEK_TO)) {
            player.seekTo(position);
            final Intent intent = new Intent("com.jaldevio.babycrying.broadcast.POSITION_CHANGED");
            intent.putExtra("com.jaldevio.babycrying.extra.SEEK_POSITION", position);
            broadcast(intent);
            onProgress(getTitle(), position);
        }
    }

    /** Asks for audio focus for the music stream before playing. */
    void applyStreamState() {
        if (focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
            streamState = StreamState.FOCUSED;
        }
    }

    private void prepare(final AudioItem item, final String folder) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mediaPlayer) {
                    onTrackEnded();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                    fail();
                    return true;
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    // Started here, so a subclass's onPrepared only has to set the state and the notification.
                    if (resumePlayback && startPosition > 0) {
                        mediaPlayer.seekTo(startPosition);
                    }
                    mediaPlayer.start();
                    AudioService.this.onPrepared(mediaPlayer);
                }
            });
        }
        applyStreamState();
        player.reset();
        currentItem = item;
        try {
            if (item.isAsset()) {
                // "" is the assets' root.
                final String path = folder == null || folder.length() == 0 ? item.uri : new File(folder, item.uri).getPath();
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        nowPlayingText = getTitle();
        setPlaybackState(PlaybackState.Preparing);
        final Intent textIntent = new Intent("com.jaldevio.babycrying.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.jaldevio.babycrying.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textIntent);
        broadcast(new Intent("com.jaldevio.babycrying.broadcast.TRACK_CHANGED"));
        onTitle(nowPlayingText);
        updateNotificationText(nowPlayingText);
        updateNotification();
        player.prepareAsync();
    }

    /** At a track's end the playlist's repeat and shuffle modes choose the next track, if any. */
    private void onTrackEnded() {
        onPlayed();
        if (playlist != null && AudioItem.sameItem(playlist.getCurrentItem(), currentItem)
                && playlist.moveToNext(Playlist.Advance.AUTOMATIC)) {
            prepare(playlist.getCurrentItem(), playlist.folder);
        } else {
            stop();
        }
    }

    /** Stops first, so the app shows the error rather than the stopped state's empty title. */
    private void fail() {
        stop();
        final Intent intent = new Intent("com.jaldevio.babycrying.broadcast.ERROR");
        intent.putExtra("com.jaldevio.babycrying.extra.ERROR_MESSAGE", getString(R.string.internal_error));
        broadcast(intent);
    }

    public void onPrepared(final MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getTitle());
        updateNotification();
    }

    void setPlaybackState(final PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        final Intent intent = new Intent("com.jaldevio.babycrying.broadcast.STATE_CHANGED");
        intent.putExtra("com.jaldevio.babycrying.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    void updateNotificationText(final String text) {
        notificationText = text;
    }

    /**
     * While preparing or playing, the service runs in the foreground under getForegroundId(); a
     * paused track keeps a plain notification under getNotificationId(); stopped shows none.
     */
    void updateNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (playbackState == PlaybackState.Stopped) {
            stopForeground(true);
            manager.cancel(getNotificationId());
            return;
        }
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        final Notification notification = builder.setSmallIcon(R.drawable.ic_play)
                .setContentTitle(notificationText)
                .setOngoing(playbackState != PlaybackState.Paused)
                .build();
        if (playbackState == PlaybackState.Paused) {
            stopForeground(true);
            manager.notify(getNotificationId(), notification);
        } else {
            manager.cancel(getNotificationId());
            startForeground(getForegroundId(), notification);
        }
    }

    /** The current item's title, else its uri; "" with no item. */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Hooks at the matching moments of playback, for subclasses. */
    protected void onStopped() {}
    protected void onSkipped() {}
    protected void onRewound() {}
    protected void onProgress(final String playing, final long playTime) {}
    protected void onTitle(final String playing) {}
    protected void onPlayed() {}

    int getForegroundId() { return 3; }

    int getNotificationId() { return 4; }

    public String getPlayAction() { return "com.jaldevio.babycrying.audio.action.PLAY"; }

    public String getPauseAction() { return "com.jaldevio.babycrying.audio.action.PAUSE"; }

    public String getStopAction() { return "com.jaldevio.babycrying.audio.action.STOP"; }

    public String getPreviousAction() { return "com.jaldevio.babycrying.audio.action.PREVIOUS"; }

    public String getNextAction() { return "com.jaldevio.babycrying.audio.action.NEXT"; }

    public String getSkipAction() { return "com.jaldevio.babycrying.audio.action.SKIP"; }

    public String getRewindAction() { return "com.jaldevio.babycrying.audio.action.REWIND"; }

    Playlist getPlaylist() { return playlist; }

    void setPlaylist(final Playlist playlist) { this.playlist = playlist; }

    void setResumePlayback(final boolean resumePlayback) { this.resumePlayback = resumePlayback; }

    PlaybackState getState() { return playbackState; }

    boolean isPlaying() { return playbackState == PlaybackState.Playing; }

    boolean isPaused() { return playbackState == PlaybackState.Paused; }

    boolean isStopped() { return playbackState == PlaybackState.Stopped; }

    /** Prepared: the player holds a track with a length and a position. */
    boolean isPrepared() { return isPlaying() || isPaused(); }

    boolean isStreaming() { return currentItem != null && currentItem.isRemote(); }

    int getCurrentPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    String getNowPlayingText() { return nowPlayingText; }

    AudioItem getCurrentItem() { return currentItem; }

    Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

    void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
}
