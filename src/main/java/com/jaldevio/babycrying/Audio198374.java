/*
 * Shows a playlist of bundled audio tracks, plays them through a bound playback service and keeps
 * the seek bar, time labels, title and play/pause buttons in step with that service. A second
 * bound service tracks cached downloads, and a background task reconciles its entries with the
 * files on disk and with the current playback state. When the playlist can be expanded, a separate
 * playlist manager service loads, expands and saves it, and its broadcasts replace the activity's
 * playlist and sync it into the playback service. Shuffle and repeat modes are stored in shared
 * preferences and read back whenever a mode is needed. Services are bound and receivers registered
 * in onStart, and all are released in onStop.
 */
package com.jaldevio.babycrying;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio198374 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{

  /**
   * Blink phase for the paused time display: when true, the next blinker tick makes the
   * current-time view visible, otherwise it hides it. Each tick flips it.
   */
  private boolean blinkOn = false;
  /**
   * Created in the instance initializer during construction, so posted work runs on the thread
   * that built the activity. Dialog updates from track-info loading go through it.
   */
  private final Handler handler;
  private static boolean sEnabled = true;
  /**
   * Shared by all instances of this class. isParentReachable asks it whether the parent screen can
   * be reached.
   */
  private static ParentChecker parentChecker = new ParentChecker();
  /**
   * Last toolbar bar colour from onToolbarSwatchReady. It is also applied as the background of the
   * music controls.
   */
  private int toolbarColor;
  /**
   * Position of this class in the activity_000_classes array. It is -1 until onCreate finds it,
   * and stays -1 if the class is not listed. The share actions use it to look up a fallback title.
   */
  int activityIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * Context-menu action waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm,
   * -1 nothing pending. These values match the menu group ids.
   */
  private int pendingRequestCode = -1;
  /**
   * Track index that goes with pendingRequestCode. It is -1 when nothing is pending, and both
   * fields are always cleared together.
   */
  private int pendingTrackIndex = -1;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean retainingInstance;
  /**
   * Started each time the cache service connects and cancelled in onStop, so at most one pass runs
   * per start.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Single toast reused by showToast, so a quick series of messages replaces the visible text
   * instead of queueing one toast per message.
   */
  private Toast toast = null;
  /**
   * Refresh menu item. It is null before the menu exists or when the refresh action was removed.
   * showRefreshProgress defers through startProgressPending while it is null.
   */
  private MenuItem refreshItem;
  /**
   * Set when refresh progress was requested before the menu existed. onCreateOptionsMenu replays
   * it, and it is saved across recreation.
   */
  private boolean startProgressPending;
  /**
   * Whether the options menu keeps the refresh item. onCreate sets it from whether the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * Content view of the track-info dialog (id 2). It is inflated in onCreateDialog and filled in
   * onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * True while the track-info dialog is meant to be visible. Both of the dialog's OK and cancel
   * paths clear it, and it is saved so the dialog can come back after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Track-info dialog text. onTrackInfoLoaded or the tag listeners fill it, onPrepareDialog shows
   * each section only when its value is non-empty, and onSaveInstanceState keeps it.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and reapplied
   * after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Item whose info the progress dialog (id 3) is loading. It is non-null only while a load is in
   * flight and is saved so the load restarts after recreation.
   */
  AudioItem gettingTrackItem;
  /**
   * Running loader for track info, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * Stream URL compared by isNewUrl. When it equals a live stream's uri, onPrepareDialog skips the
   * metadata fetch and reports empty metadata. It is volatile, so reads on any thread see the
   * latest write.
   */
  volatile String lastFailedUrl;
  /**
   * Tint for enabled controls and active mode indicators. applyToolbarColors recomputes it from
   * the toolbar colours.
   */
  private int activeTint = 0xdfffffff;
  /**
   * Tint for shuffle or repeat indicators that are off. It equals activeTint unless the toolbar
   * theme supplies a secondary text colour.
   */
  private int inactiveTint = 0xdfffffff;
  /**
   * True between onServiceConnected and an unbind or disconnect of the playback service.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService has been called but the connection may not have arrived yet. It stops
   * onStart and playTrackAt from binding twice, and onStop uses it to decide whether to unbind.
   */
  private boolean serviceBindRequested = false;
  /**
   * These flags gate context-menu entries and whether share is an action-bar button. They start
   * true and are not reassigned in this class.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;
  /**
   * Playback service taken from the binder on connect. It stays null until then, and every use
   * checks for null first.
   */
  private AudioService audioService;
  /**
   * Cache service taken from the binder on connect. Download and delete actions fall back to plain
   * service intents while it is null.
   */
  private AudioCacheService cacheService;
  private CacheStore cacheStore;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Whether the playlist is loaded and expanded through the playlist manager rather than built
   * from resource arrays. It decides saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or updateAdapter call starts track 0 and clears it.
   * onCreate resets it to false.
   */
  private boolean refreshPending;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Last text given to setTrackTitle, kept even when the view is missing. onCreate uses it to
   * restore the title, and the receiver compares it with the no_track string.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Display rotation read in onCreate.
   */
  private int screenRotation = -1;
  private boolean cacheBound;



  /**
   * On connect, adopts the service and reconciles playlists. If the service has none, it gets this
   * screen's playlist from position 0 with resume off. If it already holds an equivalent playlist,
   * the activity and adapter switch to the service's instance so current index and state are
   * shared. A different playlist is left alone.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is expected to be a ServiceBinder, and the service is read from its serviceRef.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      bindSeekBar();
      // When reconnecting to paused playback, the time display starts blinking at once instead of
      // waiting for the next state broadcast.
      if (audioService.getState() == AudioService.PlaybackState.Paused)
        startBlinking();
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }
        else
        {
          // When the service plays some other playlist, nothing is replaced, so that playback
          // continues undisturbed.
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        if (refreshPending)
        {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // Indicators are redrawn from the stored modes now that the service can be asked as well.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }

  };
  /**
   * On connect, makes sure the service holds this screen's cache file and then starts a
   * CacheSyncTask. If nothing is loaded, the file is loaded directly. If another file is loaded,
   * that file is saved and this one is recorded as pendingLoadFileName. If this file is already
   * loaded, the pending name is cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      String cacheFileName = "Audio198374_cache.dat";
      if (cacheFileName.length() > 0)
        if (cacheService.loadedFileName == null || cacheService.loadedFileName.length() == 0)
        {
          cacheService.loadCache(cacheFileName);
        }
        else
        {
          if (!cacheFileName.equals(cacheService.loadedFileName))
          {
            // The switch to this screen's file is left to the cache service through
            // pendingLoadFileName, after it saves the file it currently holds.
            cacheService.pendingLoadFileName = cacheFileName;
            cacheService.saveCache(cacheService.loadedFileName);
          }
          else
          {
            cacheService.pendingLoadFileName = "";
          }
        }
      // A new task is created per connection. The host must be set before execute because
      // doInBackground reads every field through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.host = Audio198374.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Dropping cacheStore on disconnect prevents a stale store from being used once the service
      // is gone.
      cacheStore = null;
    }

  };

  /**
   * Created in the instance initializer with the task that toggles the time view. startBlinking
   * and stopBlinking drive its handler and running flag.
   */
  private BlinkController blinker;



  /**
   * Updates the seek bar and time label from the service's position, and reposts itself every 1000
   * ms only while the service reports playing. When playback stops, the chain ends. A position of
   * -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null && seekBar != null)
      {
        int position = audioService.getCurrentPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.formatTime(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds share text as "title (artist, album, year)", leaving out empty parts and adding the uri
   * for remote items, then wraps it in the listening_to string. Example: title Rain, artist Sam,
   * no album, year 2001 gives "Rain (Sam, 2001)". Without a title the uri alone is used, and a
   * null item gives an empty argument.
   */
  private String buildTrackLabel(AudioItem audioItem)
  {
    String trackTitle = "";
    if (audioItem != null)
    {
      trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0)
      {
        String trackArtist = audioItem.artist;
        String trackAlbum = audioItem.album;
        String trackYear = audioItem.year;
        boolean hasArtist;
        if (trackArtist != null && trackArtist.length() > 0)
          hasArtist = true;
        else
          hasArtist = false;
        boolean hasAlbum;
        if (trackAlbum != null && trackAlbum.length() > 0)
          hasAlbum = true;
        else
          hasAlbum = false;
        boolean hasYear;
        if (trackYear != null && trackYear.length() > 0)
          hasYear = true;
        else
          hasYear = false;
        // The parentheses are added only when at least one of artist, album or year is present, so
        // a bare title gets no "()".
        if (hasArtist || hasAlbum || hasYear)
        {
          trackTitle += " (";
          if (hasArtist)
          {
            trackTitle += trackArtist;
            if (hasAlbum)
              trackTitle += ", " + trackAlbum;
            if (hasYear)
              trackTitle += ", " + trackYear;
          }
          else
          if (hasAlbum)
          {
            trackTitle += trackAlbum;
            if (hasYear)
              trackTitle += ", " + trackYear;
          }
          else
          if (hasYear)
            trackTitle += trackYear;
          trackTitle += ")";
        }
        // For remote items the uri follows the label, separated by a space. The title-less branch
        // below already uses the uri and adds nothing.
        if (audioItem.isRemote())
        {
          if (trackTitle.length() > 0)
            trackTitle += " ";
          trackTitle += audioItem.uri;
        }
      }
      else if (audioItem.uri != null && audioItem.uri.length() > 0)
      {
        trackTitle = audioItem.uri;
      }
      else
      {
        trackTitle = "";
      }
    }
    return getString(R.string.listening_to, trackTitle);
  }

  private void ensureStoragePermission(int requestCode, int trackIndex)
  {
    // The track index from the context menu is kept in pendingTrackIndex so it survives the
    // permission round trip. Both fields use -1 for "nothing pending".
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // When permission is missing, the action is deferred and the method returns.
    // onRequestPermissionsResult then completes it with the same request code and the stored track
    // index. When permission is already held, the action runs right away.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog comes first only when the system says to show one. Otherwise the
      // system prompt opens directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode is read here, not the parameter, because this listener runs
                // later and the pending fields are the source of truth by then.
                ActivityCompat.requestPermissions(Audio198374.this, new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              // Cancel, or any button other than OK, abandons the pending action so a later
              // permission result cannot fire it.
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
          }
        },
                new DialogInterface.OnCancelListener()
                {

                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }

                });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]
                { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
      return;
    }
    // Request codes 1, 2 and 3 map to ringtone, notification and alarm, in the same way as
    // onRequestPermissionsResult.
    switch (requestCode)
    {
      case 1:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
    }
    // Pending state is cleared after the direct run so a later permission callback cannot repeat
    // the action.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the stored playlist file, passing the maximum age as
   * an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled
   * by PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMilliSecs)
  {
    Intent intent = new Intent("com.jaldevio.babycrying.Audio198374.PlaylistManager.action.LOAD", null, this, Audio198374_PlaylistManager.class);
    intent.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILENAME", "Audio198374_playlist.json");
    intent.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * Completion callback for stream-metadata and no-tag loads. It clears the in-flight fields at
   * once, then posts the UI work so dialog calls run on the handler's thread: remove the progress
   * dialog, fill the info fields and show dialog 2.
   */
  void onTrackInfoLoaded(final AudioItem item, final StreamMetadata shoutcastMetadata)
  {
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          // Null and the shared empty metadata instance both mean "no stream data", so only the
          // item title is shown and the stream section hides.
          if (shoutcastMetadata == null || shoutcastMetadata == StreamMetadata.empty())
          {
            trackTitle = item.title;
            trackShoutcast = "";
          }
          else
          {
            String lineSep = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line and then the
            // song. For example "Radio" and "Song" give "Radio", an empty line, then "Song".
            if (shoutcastMetadata.getSongTitle().length() > 0)
              trackTitle = item.title + lineSep + lineSep + shoutcastMetadata.getSongTitle();
            else
              trackTitle = item.title;
            // Stream section text: online or offline from status, then current and unique
            // listeners, peak, maximum and bitrate, each on its own line.
            trackShoutcast = (shoutcastMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep + getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners) + lineSep + getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);
          }
          // Artist, album and year are cleared so onPrepareDialog hides those sections. This path
          // has no tag data.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          // A new result starts at the top. Only a restored dialog reuses a saved scroll offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, redraws the
   * indicator, stores the mode name under PLAYLIST_MODE and shows the toast if one is given.
   * Switching to SHUFFLE reshuffles the activity's playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
  {
    Playlist servicePlaylist=null;
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // reuse the activity's shuffle order when it fits the service playlist
        boolean orderCopied = false;
        // The activity's shuffle order is copied when its size matches the service's item count or
        // the service has no items. For example, 5 order entries and 5 service items are copied,
        // while 5 against 6 makes the service shuffle itself.
        if (playlist != null && playlist.order != null
                && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.order.size() == servicePlaylist.items.size()))
        {
          servicePlaylist.order = new ArrayList<>(playlist.order);
          orderCopied = true;
        }
        if (!orderCopied)
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences sharedPrefs = getSharedPreferences("com.jaldevio.babycrying.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode called right after already sees the new
        // value.
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0)
      showToast(toastMsg);
  }

  /**
   * Only SHUFFLE gets the active tint and keeps its current drawable. SEQUENTIAL and any other
   * mode reset the shuffle icon and use the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain repeat icon with the
   * active tint. OFF and any other mode use the plain icon with the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      switch (mode)
      {
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(Audio198374.this, R.attr.colorPrimary));
          imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * The service, the activity's playlist, the indicator and the REPEAT_MODE preference are updated
   * together, so getRepeatMode and onPrepareOptionsMenu reflect the change at once.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences sharedPrefs = getSharedPreferences("com.jaldevio.babycrying.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0)
      showToast(toastMsg);
  }

  /**
   * Shows an OK/Cancel dialog. Both buttons go to the same listener, which tells them apart by the
   * which argument. The cancel listener covers dismissal by back or by touching outside.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener);
    builder.setNegativeButton(android.R.string.cancel, positiveClickListener);
    builder.setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playback is on and the service
   * holds this screen's playlist, so playback of another playlist still shows play here. Both
   * views are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean playing = false;
    if (isPlaying)
    {
      if (isServicePlayingPlaylist())
        playing = true;
    }
    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True for a non-null url that differs from the last failed one, including when no failure has
   * been recorded yet.
   */
  private boolean isNewUrl(String url)
  {
    return url != null && !url.equals(lastFailedUrl);
  }

  /**
   * A cached copy counts as available only when the cache service is bound, the uri is non-empty
   * and a file exists at the path the service derives for it.
   */
  private boolean isCachedFileAvailable(String uri)
  {
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Records the pending action, then offers to open the system write-settings screen for this
   * package with request code 50. onActivityResult resumes the action from there, and declining or
   * cancelling clears it.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.jaldevio.babycrying"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
      }

    }
            ,
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }

            });
  }

  /**
   * Hands a newly loaded or expanded playlist to the service without losing the track it is on. If
   * the service holds an unrelated playlist, it is left untouched and the method returns early.
   * Otherwise the current index is carried over, the service's playback state is copied, and the
   * new playlist replaces the service's with start position 0. If the service has no playlist, it
   * is simply replaced.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.validate();
        Playlist currentPlaylist = playlist;
        boolean isSame = false;
        // The service's playlist counts as the activity's current one by identity or by equal
        // owner, id, source, folder, modes, items and order. In that case no index search is
        // needed.
        if (currentPlaylist == servicePlaylist)
          isSame = true;
        else if (currentPlaylist instanceof Playlist)
        {
          if (ObjectUtils.equal(servicePlaylist.ownerClassName, currentPlaylist.ownerClassName) && ObjectUtils.equal(servicePlaylist.playlistId, currentPlaylist.playlistId) && ObjectUtils.equal(servicePlaylist.sourceName, currentPlaylist.sourceName) && ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder) && ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) && ObjectUtils.equal(servicePlaylist.loadMode, currentPlaylist.loadMode) && ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode) && ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source) && ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items) && ObjectUtils.equal(servicePlaylist.order, currentPlaylist.order))
            isSame = true;
        }
        if (!isSame)
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only when the item at it is the item being played.
          // Otherwise the new list is searched, first by item equality and then by
          // case-insensitive uri.
          if (currentIndex == -1 || !AudioItem.sameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            // find the service's current track in the new playlist, first by item, then by uri
            AudioItem currentItem = audioService.getCurrentItem();
            currentIndex = -1;
            if (currentItem != null)
            {
              if (newPlaylist.items != null)
              {
                int size = newPlaylist.items.size();
                for (int index = 0; index < size; index++)
                {
                  if (currentItem.equals(newPlaylist.items.get(index)))
                  {
                    currentIndex = index;
                    break;
                  }
                }
              }
              // Uri fallback example: a current item with uri "Track3.mp3" matches an entry
              // "track3.mp3" at index 2, which becomes the current index.
              if (currentIndex == -1)
              {
                String currentUri = currentItem.uri;
                if (newPlaylist.items != null && currentUri != null)
                {
                  int size = newPlaylist.items.size();
                  for (int index = 0; index < size; index++)
                  {
                    if (currentUri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
                    {
                      currentIndex = index;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index that was not found (-1) or that is out of range leaves the new playlist's
          // current index as it was.
          if (newPlaylist.isValidIndex(currentIndex))
            newPlaylist.setCurrentIndex(currentIndex);
        }
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Empty or null text is ignored. The single Toast is created on first use and its text replaced
   * afterwards.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * A text colour of -1 means "derive from the toolbar theme". Otherwise the given colour becomes
   * the active tint. The inactive tint is the theme's secondary text colour relative to the active
   * one, or equals the active tint when no theme is set. Buttons and time labels get the active
   * tint, and both mode indicators get the inactive one.
   */
  private void applyToolbarColors(int toolbarTextColor)
  {
    if (toolbarTextColor == -1)
    {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
        activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeTextColors(this, theme));
    }
    else
    {
      activeTint = toolbarTextColor;
    }
    inactiveTint = activeTint;
    // The theme is looked up again here because the inactive tint needs it even when an explicit
    // text colour was given.
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
      inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeTextColors(this, theme), activeTint);
    ImageView playImageView = findViewById(R.id.play);
    if (playImageView != null)
      playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    ImageView pauseImageView = findViewById(R.id.pause);
    if (pauseImageView != null)
      pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    TextView trackTitleTextView = findViewById(R.id.track_title);
    if (trackTitleTextView != null)
      trackTitleTextView.setTextColor(activeTint);
    TextView currentTimeTextView = findViewById(R.id.time_current);
    if (currentTimeTextView != null)
      currentTimeTextView.setTextColor(activeTint);
    ImageView prevImageView = findViewById(R.id.prev);
    if (prevImageView != null)
      prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    ImageView nextImageView = findViewById(R.id.next);
    if (nextImageView != null)
      nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
    if (shuffleImageView != null)
      shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    ImageView repeatImageView = findViewById(R.id.indicator_repeat);
    if (repeatImageView != null)
      repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    TextView totalTimeTextView = findViewById(R.id.time_total);
    if (totalTimeTextView != null)
      totalTimeTextView.setTextColor(activeTint);
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid index and item, not a live
   * stream, and for the ringtone type that the device is a phone. It shows a long toast for the
   * first failing check. When every check passes, SetRingtoneService receives the item, the
   * playlist folder and the type.
   */
  private void startSetRingtone(int trackIndex, int ringtoneType)
  {
    AudioItem audioItem = null;
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
          audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.jaldevio.babycrying.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.jaldevio.babycrying.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.jaldevio.babycrying.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
          }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Starts playback of one track through the service. The activity's current index is set first,
   * the playlist is handed over with position 0 and resume off, and a play intent carries the
   * index. It binds if needed, or else refreshes the seek bar. It does nothing when the adapter's
   * playlist has no item at that index.
   */
  private void playTrackAt(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    // recyclerView must already exist, which onCreate ensures, or this cast and call fail.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null)
      if (adapter.playlist != null)
        audioItem = adapter.playlist.getItem(trackIndex);

    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.jaldevio.babycrying.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the cached title view makes bindSeekBar call setTrackTitle with the service's
      // now-playing text again.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        bindSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Returns the display name for a RingtoneManager type. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String str;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_ALARM:
        str = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        str = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        str = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return str;
  }

  /**
   * Rebuilds the playlist description from resource arrays through the playlist manager and asks
   * it to save the result afterwards. The description is passed through the manager's static
   * setter before the intent starts. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.jaldevio.babycrying.Audio198374.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio198374_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.id = "Audio198374/playlist_672041_667721_198374";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = this.getClass().getName();
    Audio198374_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198374_track_files);
    intent.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198374_track_titles);
    intent.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198374_track_descriptions);
    intent.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198374_track_types);
    intent.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILENAME", "Audio198374_playlist.json");
    intent.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * statusText is recorded even when the view cannot be found yet, so onCreate and later callers
   * can restore it.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null )
      trackTitleView.setText(text);
  }

  /**
   * Creates the list adapter on first use or gives the existing one the current playlist, then
   * scrolls to the row saved by saveListState. When refreshPending is set, it starts track 0 if
   * the service is stopped, or if it is paused on another playlist, because && binds tighter than
   * ||.
   */
  private void updateAdapter()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }
      if (refreshPending && this.playlist != null && this.audioService != null)
      {
        boolean isPlaylistService = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistService)
          playTrackAt(0);
        refreshPending = false;
      }
    }
  }

  /**
   * When preferences are available, the result is the stored REPEAT_MODE name, defaulting to OFF.
   * The fallbacks to the playlist, the service and OFF apply only if getSharedPreferences returns
   * null. An unknown stored name makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPrefs = getSharedPreferences("com.jaldevio.babycrying.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPrefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (repeatMode == null)
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL. The playlist
   * and service fallbacks apply only when preferences are unavailable.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences sharedPrefs = getSharedPreferences("com.jaldevio.babycrying.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPrefs != null)
      playlistMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (playlistMode == null)
      if (playlist != null)
        playlistMode = playlist.shuffleMode;
      else if (audioService != null)
        playlistMode = audioService.getShuffleMode();
      else
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
    return playlistMode;
  }

  private void saveListState()
  {
    if (layoutManager != null)
    {
      // Saves the first fully visible row, with 0 when none is fully visible (NO_POSITION).
      // updateAdapter scrolls back to it.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          // With a playlist present, its state name and current index are stored alongside the
          // scroll row.
          if (playlist != null)
          {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Only tests that the service holds a playlist equivalent to this screen's. It says nothing
   * about whether that playlist is playing right now.
   */
  private boolean isServicePlayingPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }



  /**
   * Before Android M apps could write system settings without asking, so the answer is true there.
   */
  private boolean canWriteSettings() {
    boolean writeSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      writeSettings = Settings.System.canWrite(this);
    return writeSettings;
  }

  private boolean isCellularPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as no phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Swaps the refresh item for an indeterminate progress view. Without the item, the request is
   * remembered and onCreateOptionsMenu applies it.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }

  /**
   * Also clears any deferred request so a menu created later does not show progress again.
   */
  private void hideRefreshProgress()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgressPending = false;
  }

  /**
   * Removes any pending blink tick and forces the time view visible, so a stop never leaves it
   * hidden. It does nothing until currentTimeView has been looked up.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.handler.removeCallbacks(blinker.task);
      blinker.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Posts the blink task after blinker.interval only when it is not already running, so repeated
   * Paused broadcasts cannot stack ticks.
   */
  private void startBlinking()
  {
    if (blinker != null && !blinker.running)
    {
      blinker.handler.postDelayed(blinker.task, blinker.interval);
      blinker.running = true;
    }
  }



  /**
   * Re-finds the seek bar and enables it only while the service holds this screen's playlist. If
   * the service is prepared, it sets the maximum to the duration, shows position and total (-1
   * reads as "0:00") and starts the progress updater when playing. Otherwise it disables the bar.
   */
  private void bindSeekBar()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
      if (audioService != null && isServicePlayingPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The title comes from the service only when no title view is cached, which playTrackAt
          // and onStop arrange by clearing it.
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.formatTime(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormat.formatTime(duration));
          else
            setTotalTimeText("0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only when the service still plays this playlist. The time
            // label follows the thumb either way.
            if (fromUser && audioService != null)
            {
              if (isServicePlayingPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormat.formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }

        });
        // Buttons are refreshed last, after the state above has been applied.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
  }

  /**
   * The playlist must be handed to the manager through its static setter before the SAVE intent
   * starts, because the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.jaldevio.babycrying.Audio198374.PlaylistManager.action.SAVE", null, this, Audio198374_PlaylistManager.class);
    intent.putExtra("com.jaldevio.babycrying.PlaylistManager.extra.FILENAME", "Audio198374_playlist.json");
    Audio198374_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onTrackClick(int trackIndex)
  {
    // Negative indexes are ignored, so nothing plays for them.
    if (trackIndex >= 0)
      playTrackAt(trackIndex);
  }

  /**
   * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
   * and the item id carries the track index. onContextItemSelected decodes both. The info entry
   * appears only for a real item, and the ringtone entry only on phones.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
  {
    if (playlist != null && playlist.isValidIndex(trackIndex))
    {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isCellularPhone())
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request 50 returns from the write-settings screen. If writing is now allowed and an action is
   * pending, it continues to the storage-permission step. Otherwise the pending action is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int viewId = view.getId();
      // Play hands the service this playlist from position 0 and plays its current index, or 0
      // without a playlist, with player type 0.
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          serviceIntent.putExtra("com.jaldevio.babycrying.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.jaldevio.babycrying.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if (viewId == R.id.prev)
      {
        // Previous and next go through the service only when it plays this playlist. Otherwise
        // only the local current index moves and the list is redrawn, without starting playback.
        if (isServicePlayingPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        if (isServicePlayingPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.moveToNext(Playlist.Advance.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
        }
      }
    }
  }

  /**
   * The item id is the track index and the group id the action. An id of -1 goes to the
   * superclass. Ringtone, notification and alarm first need write-settings access, then storage
   * permission. Download, cancel, reset, stop, pause, play and delete act on the track at that
   * index. Any unknown group falls through to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = true;
    int trackIndex = item.getItemId();
    if (trackIndex != -1)
    {
      Intent serviceIntent;
      switch (item.getGroupId())
      {
        // Group ids 1 to 3 double as the request codes passed on through the permission steps.
        case 1:
          if (ringtoneEnabled)
          {
            if (canWriteSettings())
              ensureStoragePermission(1, trackIndex);
            else
              requestWriteSettingsPermission(1, trackIndex);
          }
          break;
        case 2:
          if (notificationEnabled)
          {
            if (canWriteSettings())
              ensureStoragePermission(2, trackIndex);
            else
              requestWriteSettingsPermission(2, trackIndex);
          }
          break;
        case 3:
          if (alarmEnabled)
          {
            if (canWriteSettings())
              ensureStoragePermission(3, trackIndex);
            else
              requestWriteSettingsPermission(3, trackIndex);
          }
          break;
        case 4:
          if (shareEnabled)
          {
            Intent shareIntent;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null)
              {
                String shareText = buildTrackLabel(audioItem);
                // When the label comes out empty, the activity's title is shared in the
                // listening_to text instead.
                if (shareText.length() == 0)
                  shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;
        // Info loading starts by showing the progress dialog, whose onPrepareDialog picks the
        // loader for gettingTrackItem.
        case 6:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              gettingTrackItem = audioItem;
              showDialog(3);
            }
          }
          break;
        // Groups 12 and 11 differ only in the last argument to startDownload and the matching
        // AUTOPLAY extra, false here and true for 11. Live streams and items that are not
        // downloadable are skipped.
        case 12:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.startDownload(audioItem.uri, false, false);
              }
              else
              {
                // Without a bound cache service, the download request goes as an intent to the
                // service instead.
                serviceIntent = new Intent("com.jaldevio.babycrying.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.jaldevio.babycrying.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.jaldevio.babycrying.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
            }
          }
          break;
        case 13:
          if (playlist != null && cacheService != null)
          {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (cacheService.cache != null && uri != null && uri.length() > 0)
              {
                CacheItem.CacheItemStatus status = cacheService.cache.getStatus(uri);
                // Cancellation is sent only when the cached entry's status is DOWNLOADING.
                if (status != CacheItem.CacheItemStatus.QUEUED && status == CacheItem.CacheItemStatus.DOWNLOADING)
                {
                  Intent cancelIntent = new Intent("com.jaldevio.babycrying.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                  cancelIntent.putExtra("com.jaldevio.babycrying.extra.FROM_URI", uri);
                  cacheService.startService(cancelIntent);
                }
              }
            }
          }
          break;
        // Resets a track's saved position to 0. For the service's current track playback also
        // seeks to 0. Either way the cached position is zeroed when the cache service is bound,
        // and the list redraws.
        case 18:
          if (audioService != null && playlist != null)
          {
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            boolean stateChanged = false;
            if (isCurrentTrack)
            {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              audioService.seekTo(0);
              if (cacheService != null)
                cacheService.setPosition(playlist.getTrackUri(trackIndex), 0);
              stateChanged = true;
            }
            else if (cacheService != null)
            {
              cacheService.setPosition(playlist.getTrackUri(trackIndex), 0);
              stateChanged = true;
            }
            if (stateChanged)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        // Stop (group 17) and pause (group 16) act only when the chosen row is the current track
        // of the service's playlist, and they clear start position and resume first.
        case 17:
          if (audioService != null && playlist != null)
          {
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            if (isCurrentTrack)
            {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          break;
        case 16:
          if (audioService != null && playlist != null)
          {
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            if (isCurrentTrack)
            {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
          break;
        case 15:
          playTrackAt(trackIndex);
          break;
        case 14:
          playTrackAt(trackIndex);
          break;
        case 11:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.startDownload(audioItem.uri, false, true);
              }
              else
              {
                serviceIntent = new Intent("com.jaldevio.babycrying.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.jaldevio.babycrying.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.jaldevio.babycrying.extra.AUTOPLAY", true);
                startService(serviceIntent);
              }
            }
          }
          break;
        // Deletes the cached copy of the track, directly or through a DELETE intent when the cache
        // service is not bound.
        case 19:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteItem(audioItem.uri);
              }
              else
              {
                serviceIntent = new Intent("com.jaldevio.babycrying.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.jaldevio.babycrying.extra.FROM_URI", audioItem.uri);
                startService(serviceIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {

    // super.onCreate runs first because it sets the content view, which every findViewById below
    // depends on.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio198374_activity_title);
    // Inflates the music controls into their stub. If inflation yields nothing, the stub is
    // hidden.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated view's own id from the layout. The click handlers below look
      // their buttons up by those ids.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton imageButton = findViewById(R.id.prev);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = findViewById(R.id.next);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = findViewById(R.id.indicator_repeat);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    // onCreate is where recyclerView is set, and later code such as playTrackAt assumes it is
    // non-null.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Finds this class in activity_000_classes by comparing package plus "." plus each entry. For
    // example, an entry "Audio198374" at index 4 matches "com.jaldevio.babycrying.Audio198374",
    // giving 4. When nothing matches, -1 remains.
    if (activityIndex == -1)
    {
      String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
      String className = getClass().getName();
      String startString = getPackageName() + ".";
      int activityClassNamesLength = activityClassNames.length;
      int activityClassNamesIndex = 0;
      int i = -1;
      while (activityClassNamesIndex < activityClassNamesLength)
      {
        String activityClassName = activityClassNames[activityClassNamesIndex];
        if (className.equals(startString + activityClassName))
        {
          i = activityClassNamesIndex;
          break;
        }
        ++activityClassNamesIndex;
      }
      activityIndex = i;
    }
    boolean trackInfoPending = false;
    // Restores track-info, title and menu state with the same keys onSaveInstanceState writes.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A load in progress or an info dialog being shown both count as pending track info.
      trackInfoPending = gettingTrackItem != null ? true : showingTrackInfo;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;
    // When the manager is not loading, an expandable playlist is requested from it and a fixed one
    // is built from the resource arrays and shown at once. When it is loading, the result arrives
    // later through PlaylistManagerReceiver, so this method only restores the menu flags and
    // progress.
    if (!Audio198374_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // A stored playlist up to a day old is kept. When a track-info dialog is being restored, 0
        // is passed instead.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio198374/playlist_672041_667721_198374";
        builder.source = Playlist.Builder.Source.RESOURCES;
        Resources resources = getResources();
        builder.setTracks(resources.getStringArray(R.array.Audio198374_track_files), resources.getStringArray(R.array.Audio198374_track_titles), resources.getStringArray(R.array.Audio198374_track_descriptions), resources.getStringArray(R.array.Audio198374_track_types));
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        playlist = builder.build();
        updateAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      if (Audio198374_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdHelper.setupContentAd(this, adLayout);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      screenRotation = display.getRotation();
    // Theme-derived tints are applied until onToolbarSwatchReady supplies real colours.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      // Dialog 2 shows track info. Its OK button and cancel both clear showingTrackInfo so the
      // dialog is not restored after recreation.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }

        }).

                setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                    showingTrackInfo = false;
                  }

                }).

                create();
        break;
      // Dialog 3 is the indeterminate "getting track info" spinner. Cancelling it cancels the
      // loader and removes the dialog so the next showDialog(3) builds it again.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(3);
            }
          }
        }
        );
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share appears as an always-visible action with its icon, or is removed completely.
    if (shareAsAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // Refresh is kept only when the playlist is expandable. A progress request made before the
    // menu existed is applied now.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressPending)
        showRefreshProgress();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The info loader is cancelled after super.onDestroy so it does not report into a destroyed
    // activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;

    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      // Share text comes from the prepared service's now-playing text (unless it is the no_track
      // text), with the uri added for remote items. Without a prepared service it comes from the
      // playlist's current item, and as a last resort from the activity title.
      case R.id.share:
      {
        String shareText = "";
        if (audioService != null && audioService.isPrepared())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            shareText = getString(R.string.listening_to, title);
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote())
          {
            if (shareText.length() > 0)
              shareText += " ";
            shareText += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          shareText = buildTrackLabel(playlist.getCurrentItem());
        }
        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;
      case R.id.refresh:
        // The scroll row is saved before expanding so updateAdapter can return to it when the
        // expanded playlist arrives.
        saveListState();
        expandPlaylist();
        handled = true;
        break;
      // The shuffle items report unhandled so the superclass also receives them, and the menu
      // check marks are redrawn by onPrepareOptionsMenu.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      // Repeat items are handled only when a playlist exists. Otherwise they fall through to the
      // superclass.
      case R.id.repeat_mode_off:
        handled = false;
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        handled = false;
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        handled = false;
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    // The superclass sees the item only when this method did not handle it.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // List position is saved on every pause so it survives leaving the screen.
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled on each show. Artist, album, year, stream and description sections each
    // show heading, divider and text only when the value is non-empty, and hide all three
    // otherwise. The title falls back to track_has_no_title.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
          if (trackTitle != null && trackTitle.length() > 0)
            titleTextView.setText(trackTitle);
          else
            titleTextView.setText(getString(R.string.track_has_no_title));
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0)
        {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.VISIBLE);
          if (artistLineView != null)
            artistLineView.setVisibility(View.VISIBLE);
          if (artistTextView != null)
          {
            artistTextView.setText(trackArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.GONE);
          if (artistLineView != null)
            artistLineView.setVisibility(View.GONE);
          if (artistTextView != null)
            artistTextView.setVisibility(View.GONE);
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0)
        {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.VISIBLE);
          if (albumLineView != null)
            albumLineView.setVisibility(View.VISIBLE);
          if (albumTextView != null)
          {
            albumTextView.setText(trackAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.GONE);
          if (albumLineView != null)
            albumLineView.setVisibility(View.GONE);
          if (albumTextView != null)
            albumTextView.setVisibility(View.GONE);
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0)
        {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.VISIBLE);
          if (yearLineView != null)
            yearLineView.setVisibility(View.VISIBLE);
          if (yearTextView != null)
          {
            yearTextView.setText(trackYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.GONE);
          if (yearLineView != null)
            yearLineView.setVisibility(View.GONE);
          if (yearTextView != null)
            yearTextView.setVisibility(View.GONE);
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0)
        {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.VISIBLE);
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.GONE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.GONE);
          if (shoutcastTextView != null)
            shoutcastTextView.setVisibility(View.GONE);
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0)
        {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.VISIBLE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable so it runs after the dialog
            // has laid out its content.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }

              });
          }
        }
        else
        {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.GONE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.GONE);
          if (descriptionTextView != null)
            descriptionTextView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // A local final copy is kept because the field is cleared in the failure path while the
      // toast runnable still needs the title.
      final AudioItem gettingTrackItem = this.gettingTrackItem;
      if (gettingTrackItem != null)
      {
        // Live streams get stream metadata unless their url matches the last failure. In that case
        // the empty-metadata result is delivered directly. Asset tracks are read from the APK's
        // assets, and other tracks by their remote uri.
        if (gettingTrackItem.type.isLiveStream())
        {
          if (isNewUrl(gettingTrackItem.uri))
          {
            ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(new Audio198374_StreamInfoListener(this, gettingTrackItem));
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]
                    { gettingTrackItem.uri });
          }
          else
          {
            onTrackInfoLoaded(gettingTrackItem, StreamMetadata.empty());
          }
        }
        else
        {
          if (gettingTrackItem.isAsset())
          {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio198374_TrackTagsListener(this, gettingTrackItem), new Audio198374_NoTrackInfo(this, gettingTrackItem), new Audio198374_TrackInfoFailure(this));
            trackInfoTask = assetTask;
            try
            {
              String audiofile = gettingTrackItem.uri;
              String folderPath;
              // The playlist folder, when set, prefixes the asset name. For example, folder
              // "audio" and uri "a.mp3" open "audio/a.mp3".
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                folderPath = playlist.folder + "/";
              else
                folderPath = "";
              if (folderPath.length() > 0)
                audiofile = folderPath + audiofile;
              assetTask.execute(new AssetFileDescriptor[]
                      { getAssets().openFd(audiofile) });
            }
            catch (IOException exception)
            {
              exception.printStackTrace();
              trackInfoTask = null;
              this.gettingTrackItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    removeDialog(3);
                    Toast.makeText(Audio198374.this, getString(R.string.getting_file_info_problem, gettingTrackItem.title), Toast.LENGTH_LONG).show();
                  }

                });
              }
            }
          }
          else
          {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio198374_TrackTagsListener(this, gettingTrackItem), new Audio198374_NoTrackInfo(this, gettingTrackItem), new Audio198374_TrackInfoFailure(this));
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]
                    { gettingTrackItem.uri });
          }
        }
      }
      else if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Toast.makeText(Audio198374.this, R.string.internal_error, Toast.LENGTH_LONG).show();
          }

        });
      }
    }
  }

  /**
   * Checks the shuffle and repeat submenu items that match the stored modes, so the menu always
   * reflects preferences rather than the playlist objects.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu submenu = repeatItem.getSubMenu();
      if (submenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId;
        switch (repeatMode)
        {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            checkedId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = submenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Uses the same request-code-to-type mapping as ensureStoragePermission. The track index comes
    // from pendingTrackIndex, because the callback only receives the request code.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Pending state is cleared whatever the result, so a denied request cannot fire later.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // When the playlist is managed, it is refreshed from the manager's last status on return.
    // EXPANDED re-expands, and SAVED reloads a stored copy at most a day old.
    if (playlistExpandable)
    {
      AdHelper.onActivityRestart();
      PlaylistStatus playlistStatus = Audio198374_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that this instance is being handed over across a configuration change. onPause resets
    // it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (gettingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise the last
    // stored value is written.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Player type is re-read on each start so a changed preference takes effect.
    streamType = PodcastPreferences.getPlayerType(this);
    // The playback service is bound once per start cycle. The connection callback completes the
    // setup later.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent serviceIntent = new Intent("com.jaldevio.babycrying.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.jaldevio.babycrying.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start and unbound on every stop, connected or not.
    bindService(new Intent("com.jaldevio.babycrying.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    // Receivers are registered only when absent, and onStop unregisters them and nulls the fields,
    // so each start registers exactly once.
    if (audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.jaldevio.babycrying.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.jaldevio.babycrying.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.jaldevio.babycrying.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.jaldevio.babycrying.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.jaldevio.babycrying.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        registerReceiver(audioReceiver, audioFilter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.jaldevio.babycrying.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.jaldevio.babycrying.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, ringtoneFilter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, playlistFilter);
    }
    // Runs before the service connects too, in which case it disables the seek bar until
    // onServiceConnected binds it again.
    bindSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // A managed playlist is saved on leaving the screen unless the manager is already saving one.
    if (playlistExpandable && !Audio198374_PlaylistManager.isSaving(this))
      savePlaylist();
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds the playback service when a bind was made or requested, matching onStart and
    // playTrackAt.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again, and any refresh spinner is
    // removed with the menu item's action view.
    this.trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int barColor, int toolbarTextColor)
  {
    // -1 means no bar colour, so the controls' background is left unchanged. The text colour is
    // still applied, with -1 falling back to the theme.
    if (barColor != -1)
    {
      toolbarColor = barColor;
      LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
      if (musicControlsLayout != null)
        musicControlsLayout.setBackgroundColor(toolbarColor);
    }
    applyToolbarColors(toolbarTextColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  {
    // Runs during construction, before onCreate, so the handler and the blinker exist from the
    // first lifecycle callback.
    handler = new Handler();
    // toggles the current time display while playback is paused
    blinker = new BlinkController(new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          if (blinkOn)
            currentTimeView.setVisibility(View.VISIBLE);
          else
            currentTimeView.setVisibility(View.INVISIBLE);
          blinkOn = !blinkOn;
        }
      }

    });
  }

  /**
   * Background pass that reconciles the cache service's entries with the playlist. It marks
   * downloaded entries incomplete when storage is unmounted or the file is gone. On wifi it starts
   * queued downloads, sets stale PLAYING or STREAMING entries to STOPPED, and gives the current
   * track the service's PLAYING, STREAMING or PAUSED status. It returns whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask
  {

    /**
     * Must be set before execute. Every field is read through it from the background thread.
     */
    Audio198374 host;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if (host.playlist != null && host.cacheService != null)
      {
        String externalStorageState = Environment.getExternalStorageState();
        boolean mediaMounted = false;
        // Read-only media counts as mounted, since only the presence of files is checked.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
          mediaMounted = true;
        boolean wifiConnected = NetworkChecker.isWifiConnected();
        if (host.audioService != null)
        {
          boolean isPlaylistService = host.playlist.isSameAs(host.audioService.getPlaylist());
          AudioItem currentItem;
          // When the service plays another playlist, an empty item stands in, so no row in this
          // list is treated as current.
          if (isPlaylistService)
            currentItem = host.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();
          int playlistSize = host.playlist.size();
          for (int index = 0; index < playlistSize && !isCancelled(); ++index)
          {
            AudioItem audioItem = host.playlist.getItem(index);
            if (audioItem != null)
            {
              String audioItemUri = audioItem.uri;
              boolean isCurrentTrack;
              // Rows match the current track by file name, ignoring case and folder. For example,
              // "a/Song.MP3" matches "b/song.mp3".
              if (currentItem != null && audioItem.uri != null && currentItem.uri != null)
                isCurrentTrack = AudioItem.getFileName(audioItem.uri).equalsIgnoreCase(AudioItem.getFileName(currentItem.uri));
              else
                isCurrentTrack = false;
              if (host.cacheService.hasItem(audioItemUri))
              {
                CacheItem cacheItem = host.cacheService.getItem(audioItemUri);
                // A downloaded entry whose file cannot be confirmed on mounted storage is marked
                // incomplete.
                if (cacheItem.downloaded && !(mediaMounted && host.isCachedFileAvailable(audioItemUri)))
                {
                  host.cacheService.setCompleted(audioItemUri, false);
                  changed = true;
                }
                CacheItem.CacheItemStatus itemStatus = cacheItem.status;
                // Queued downloads start only on wifi and only for downloadable, non-live items.
                if (wifiConnected && itemStatus == CacheItem.CacheItemStatus.QUEUED)
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                    host.cacheService.startDownload(audioItem.uri, false, false);
                  }
                }
                else if ((itemStatus == CacheItem.CacheItemStatus.PLAYING || itemStatus == CacheItem.CacheItemStatus.STREAMING) && (!isPlaylistService || !isCurrentTrack))
                {
                  host.cacheService.setStatus(audioItemUri, CacheItem.CacheItemStatus.STOPPED);
                  changed = true;
                }
              }
              if (isPlaylistService && isCurrentTrack)
              {
                if (host.audioService.isPlaying())
                {
                  if (host.audioService.isStreaming())
                  {
                    host.cacheService.setStatus(audioItemUri, CacheItem.CacheItemStatus.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    host.cacheService.setStatus(audioItemUri, CacheItem.CacheItemStatus.PLAYING);
                    changed = true;
                  }
                }
                else if (host.audioService.isPaused())
                {
                  host.cacheService.setStatus(audioItemUri, CacheItem.CacheItemStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          int playlistSize = host.playlist.size();
          for (int index = 0; index < playlistSize && !isCancelled(); ++index)
          {
            AudioItem audioItem = host.playlist.getItem(index);
            if (audioItem != null)
            {
              String audioItemUri = audioItem.uri;
              if (host.cacheService.hasItem(audioItemUri) && host.cacheService.getItem(audioItemUri).downloaded && !(mediaMounted && host.isCachedFileAvailable(audioItemUri)))
              {
                host.cacheService.setCompleted(audioItemUri, false);
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * The list is redrawn only for a finished, uncancelled pass that changed something.
     */
    @Override
    protected final void onPostExecute(Object results)
    {
      Boolean changed = (Boolean)results;
      if (!isCancelled() && changed && host.recyclerView != null)
      {
        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();

      }
    }

  }

  /**
   * Applies playback broadcasts to this screen only while the service holds this screen's
   * playlist, and ignores them otherwise. State changes reset or rebind the controls and redraw
   * the list. Position changes move the seek bar, text changes update the title, errors show their
   * message, and TRACK_CHANGED is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      AudioService.PlaybackState state;
      String action = intent.getAction();
      if (isServicePlayingPlaylist())
        if ("com.jaldevio.babycrying.broadcast.STATE_CHANGED".equals(action))
        {
          String playbackState = intent.getStringExtra("com.jaldevio.babycrying.extra.STATE");
          // The state extra must name a PlaybackState constant, or valueOf throws.
          state = AudioService.PlaybackState.valueOf(playbackState);
          switch (state)
          {
            case Stopped:
            {
              if (seekBar == null)
                seekBar = findViewById(R.id.seekbar);
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              stopBlinking();
              // On stop the title is cleared, except when it already shows the no_track text.
              if (statusText != null)
              {
                if (statusText.equals(getString(R.string.no_track)))
                  break;
                setTrackTitle("");
              }
              break;
            }
            case Paused:
            {
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            }
            case Preparing:
            {
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;
            }
            // Playing rebinds the seek bar, which also restarts the progress updater, and stops
            // any blinking.
            case Playing:
            {
              bindSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
            }
          }
          // The list is redrawn after every state change so row states follow playback.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        if ("com.jaldevio.babycrying.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int seekPosition = intent.getIntExtra("com.jaldevio.babycrying.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormat.formatTime(seekPosition));
          }
        }
        else if ("com.jaldevio.babycrying.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String text = intent.getStringExtra("com.jaldevio.babycrying.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track string. Non-empty text arriving while stopped is
          // blanked unless the title currently shows no_track.
          if (text != null && text.length() != 0)
          {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
              text = "";
          }
          else
          {
            text = getString(R.string.no_track);
          }
          setTrackTitle(text);
        }
        else if (!"com.jaldevio.babycrying.broadcast.TRACK_CHANGED".equals(action)
                && "com.jaldevio.babycrying.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.jaldevio.babycrying.extra.ERROR_MESSAGE");
          if (errorMessage != null)
            setTrackTitle(errorMessage);
        }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.jaldevio.babycrying.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.jaldevio.babycrying.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  /**
   * Applies playlist manager results. A loaded playlist replaces the current one, is synced and
   * saved, and a playlist that fails to load is expanded instead. An expanded playlist replaces
   * the current one and hides the refresh spinner. An ERROR_EXPANDING error also hides the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // This must be decided before the playlist is replaced, because it compares the service's
        // playlist with the old one.
        boolean serviceNeedsUpdate = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
          serviceNeedsUpdate = true;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio198374_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          // Stored modes override whatever the loaded file carried, so preferences always win.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writing back right after loading keeps the manager's saved copy in step with the modes
          // just applied.
          savePlaylist();
          if (serviceNeedsUpdate)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          bindSeekBar();
          // Blinking resumes when the service is paused on this playlist, as on reconnect.
          if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startBlinking();
        }
      }
      else
      {
        if ("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          expandPlaylist();
        }
        else
        {
          if ("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
          {
            boolean serviceNeedsUpdate = false;
            if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
              serviceNeedsUpdate = true;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio198374_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
              playlist = newPlaylist;
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              syncServicePlaylist(playlist);
              updateAdapter();
              updateShuffleIndicator(getShuffleMode());
              updateRepeatIndicator(getRepeatMode());
              if (serviceNeedsUpdate)
              {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
              }
            }
            hideRefreshProgress();
          }
          else
          {
            if (!"com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.ERROR".equals(action))
            {
              String statusCode = intent.getStringExtra("com.jaldevio.babycrying.PlaylistManager.extra.STATUS");
              if (statusCode != null)
              {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING acts, by ending the refresh progress.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                switch (playlistStatus)
                {
                  case ERROR_EXPANDING:
                    hideRefreshProgress();
                    break;
                  default:
                    break;
                }
              }
            }
          }
        }
      }
    }

  }

}
