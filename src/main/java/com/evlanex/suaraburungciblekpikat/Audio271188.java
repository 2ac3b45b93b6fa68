/*
 * Shows a playlist of audio tracks in a list, plays them through a bound AudioService, and offers
 * per-track actions: play, pause, stop, share, track details, setting a track as a ringtone,
 * notification or alarm sound, and cache downloads. In onCreate the playlist is either built at
 * once from string-array resources or requested from Audio271188_PlaylistManager, which loads a
 * saved JSON file or expands the arrays and answers by broadcast; onStart binds the audio and
 * cache services and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them. The local m_playlist and the service's playlist are kept in step by isSameAs
 * checks, and most playback UI reacts only while the service plays this screen's playlist. Shuffle
 * and repeat modes are stored in shared preferences and read back from there before any playlist
 * or service value. Permission, track-info and refresh requests that cannot finish at once are
 * held in fields until a later callback completes them.
 */
package com.evlanex.suaraburungciblekpikat;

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

/**
 * Besides its own buttons, the activity is the adapter's click and context-menu listener:
 * PlaylistAdapter calls onTrackClicked with a row index and populateContextMenu to build the
 * long-press menu, and onContextItemSelected later reads that same index back from the menu item
 * id.
 */
public class Audio271188 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Cache name handed to AudioCacheService.switchCache() as soon as the cache service connects,
   * before this screen makes any cache query.
   */
  private static final String m_audioCachePrefsFilename = "Audio271188_cache.dat";

  /**
   * Keys in the activity's own getPreferences() store: saveListPosition writes all three and
   * updateListView reads the list index back to restore the scroll position.
   */
  private static final String m_listIndexKey = "listIndex";
  private static final String m_playerStateKey = "playerState";
  private static final String m_currentTrackKey = "currentTrack";

  /**
   * JSON file name sent in the LOAD, SAVE and EXPAND intents to the playlist manager, so every
   * request targets the same saved playlist.
   */
  private static final String m_playlistFilename = "Audio271188_playlist.json";

  /**
   * Label resource id looked up once in onCreate; it supplies the app name for the fallback share
   * text when no track text is available.
   */
  int m_appLabelId = -1;  // will be set in onCreate()

  private static boolean m_enabledFlag = true;

  /**
   * Permission request code and playlist index held while a confirmation dialog, a system
   * permission prompt or the write-settings screen is open. Both are -1 when nothing is pending,
   * and every exit path (grant, denial, cancel, negative button) sets both back to -1.
   */
  private int m_pendingPermissionRequest = -1;
  private int m_pendingPermissionItem = -1;

  /**
   * Codes 1 to 3 choose the sound type in requestStoragePermission and onRequestPermissionsResult;
   * 50 marks the return from the system write-settings screen in onActivityResult, so it must not
   * collide with them.
   */
  private final static int PERMISSION_RINGTONE_REQUEST = 1;
  private final static int PERMISSION_NOTIFICATION_REQUEST = 2;
  private final static int PERMISSION_ALARM_REQUEST = 3;
  private final static int WRITE_SETTINGS_REQUEST = 50;

  /**
   * Managed dialog ids: showing 3 displays a progress dialog whose onPrepareDialog starts the
   * metadata load, and the load's result later shows 2, the filled track info dialog.
   */
  final static int DIALOG_TRACK_INFO_ID = 2;
  final static int DIALOG_GETTING_TRACK_INFO_ID = 3;

  /**
   * Replaced in onStart from PodcastPreferences on every start, so this initial value only holds
   * before the first onStart.
   */
  private PlayerType m_playerType = PlayerType.STREAM;

  protected RecyclerView m_listView;
  protected LinearLayoutManager m_layoutManager;
  private Toast m_toast = null;

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable queries
   * it.
   */
  private static AndromoActivity.ParentChecker m_parentChecker = new AndromoActivity.ParentChecker();

  private int m_toolbarColor;
  private int m_accentColor = -536870913;
  private int m_inactiveColor = -536870913;

  private ImageButton m_playImageButton;
  private ImageButton m_pauseImageButton;

  /**
   * Binding state: m_bindingToAudioService is set just before bindService so that onStart and
   * playTrackAt do not bind a second time while the connection callback is still pending, and
   * m_boundToAudioService is set in the callback. onStop unbinds when either is true.
   */
  private boolean m_boundToAudioService = false;
  private boolean m_bindingToAudioService = false;
  /**
   * Set only in the cache connection callback and cleared on disconnect or in onStop.
   */
  private boolean m_boundToCacheService;

  /**
   * Feature switches: populateContextMenu adds an entry only when its flag is true, and
   * onContextItemSelected checks the flag again before acting.
   */
  private boolean m_ringtoneEnabled = true;
  private boolean m_notificationEnabled = true;
  private boolean m_alarmEnabled = true;
  private boolean m_shareEnabled = true;

  /**
   * m_shareVisible decides in onCreateOptionsMenu whether the share item stays in the toolbar;
   * m_blinkVisible is the blink phase that the m_blinker runnable applies and then flips.
   */
  private boolean m_shareVisible = true;
  private boolean m_blinkVisible = false;

  /**
   * Created with the activity, so the dialog work that showTrackInfo and onPrepareDialog post
   * through it runs on the thread that created the activity.
   */
  private final Handler m_handler = new Handler();
  /**
   * Refresh toolbar item, null until onCreateOptionsMenu runs with m_needRefresh true;
   * showRefreshAction records a deferred request in m_refreshStarting while it is null.
   */
  private MenuItem m_refreshItem;

  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
   * hold the last service after onStop; each use checks it for null first.
   */
  private AudioService m_audioService;

  private AudioCacheService m_cacheService;
  /**
   * Cleared when the cache service disconnects. m_statusText keeps the last title text shown, even
   * when the title view was not found, and is saved in instance state.
   */
  private AudioCacheStore m_pendingCacheRequest;
  private String m_statusText;

  // Playlist info.
  private Playlist m_playlist;
  /**
   * Set for expandable playlists; onCreateOptionsMenu keeps the refresh item only when this is
   * true.
   */
  private boolean m_needRefresh;
  /**
   * True when a refresh spinner was requested before the menu existed; onCreateOptionsMenu then
   * starts it, and the value is saved across recreation.
   */
  private boolean m_refreshStarting;
  /**
   * Whether the track arrays describe a playlist the manager must expand; it drives the save in
   * onStop and the reload on onRestart.
   */
  private boolean m_playlistIsExpandable;
  /**
   * When true, the first track is played once both the playlist and the service are available;
   * onCreate starts it at false, and the service callback and updateListView clear it after use.
   */
  private boolean m_pendingRefresh;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean m_retainingNonConfigurationInstance;

  // Used to update the progress bar.
  private SeekBar m_seekBar;
  /**
   * View references found lazily and reused; m_titleTextView is dropped in playTrackAt and onStop
   * so that updateSeekBar refills the title with the service's now-playing text.
   */
  private TextView m_currentTimeTextView;
  private TextView m_totalTimeTextView;
  private TextView m_titleTextView;

  // Used by the track info dialog.
  private View m_trackInfoView;
  /**
   * Scroll offset of the info dialog's ScrollView, saved in onSaveInstanceState and applied by
   * refreshTrackViews after layout.
   */
  int m_trackInfoViewScrollY;
  /**
   * Texts shown by the info dialog, filled by setTrackInfo and saved and restored across
   * recreation so the dialog can be rebuilt without loading again.
   */
  String m_trackInfoTitle;
  String m_trackInfoAlbum;
  String m_trackInfoArtist;
  String m_trackInfoYear;
  String m_trackInfoShoutcast;
  String m_trackInfoDescription;
  /**
   * Item whose details are being fetched; it is parcelled in onSaveInstanceState so a recreated
   * activity reopens the progress dialog and loads again.
   */
  AudioItem m_pendingTrackItem;
  /**
   * Running metadata loader, kept so it can be cancelled when the progress dialog is cancelled or
   * the activity is destroyed.
   */
  TrackInfoLoader m_trackInfoTask;
  /**
   * URI of the last live stream whose status load gave the empty result; hasTrackInfoHtmlChanged
   * compares against it so that stream is not queried again. It is written inside a posted
   * runnable and read by other code, hence volatile.
   */
  volatile String m_lastBadHtml;
  /**
   * True while the info dialog is open; both dialog close paths clear it and onSaveInstanceState
   * saves it.
   */
  boolean m_showingTrackInfo;

  /**
   * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so a
   * null field means the receiver is not registered.
   */
  private AudioServiceReceiver m_receiver;
  private PlaylistCacheTask m_playlistCacheTask;
  private SetRingtoneReceiver m_setRingtoneReceiver;
  private PlaylistManagerReceiver m_playlistManagerReceiver;

  /**
   * Rotation read from the default display in onCreate; -1 until then.
   */
  private int m_displayRotation = -1;

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection m_audioServiceConnection = new ServiceConnection() {

    // On connect: keep the service, refresh the seek bar and play/pause buttons, resume the
    // paused-time blink for this screen's playlist, then reconcile playlists. If the service
    // already plays a playlist that isSameAs the local one, the service's object is adopted so
    // later edits here act on the object being played; if the service has none or an empty one,
    // the local playlist is handed to it. A deferred refresh then starts track 0.
    @Override
    public final void onServiceConnected(ComponentName className,
                                   IBinder service) {
      // Cast the IBinder and get the AudioService instance.
      m_audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

      // Once this is true, playTrackAt calls updateSeekBar instead of binding again.
      m_boundToAudioService = true;
      updateSeekBar();

      // Only a pause of this screen's list blinks this screen's time.
      if (isPlayingPlaylist() && m_audioService.getState() == AudioService.State.Paused)
      {
        startBlinking();
      }

      // m_playlist can still be null here when the playlist manager has not answered yet; the
      // service then keeps whatever playlist it had.
      if (m_playlist != null && m_audioService != null)
      {
        Playlist playerPlaylist = m_audioService.getPlaylist();

        if (playerPlaylist != null
            && playerPlaylist.getCount() != 0)
        {
          // A non-empty service playlist that is not the same as the local one is left alone, so
          // reopening this screen does not interrupt another playlist.
          if (m_playlist.isSameAs(playerPlaylist))
          {
            // They're the same playlist.
            m_playlist = playerPlaylist;

            m_audioService.retryCount = 0;  // prevent recovery at old position

            // The user has chosen what plays, so no auto-resume is left pending.
            m_audioService.setAutoResume(false);

            // Update the adapter's playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)m_listView.getAdapter();

            // The adapter is null until updateListView has run, which for manager-loaded playlists
            // happens only after the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
            if (adapter != null)
            {
              adapter.setPlaylist(playerPlaylist);
            }
          }
        }

        else
        {
          // No player playlist; use the local playlist.
          m_audioService.setPlaylist(m_playlist);
          // Resetting the retry count here has the same purpose as in the branch above.
          m_audioService.retryCount = 0;

          // The user has chosen what plays, so no auto-resume is left pending.
          m_audioService.setAutoResume(false);
        }

        // Runs only after a playlist has been handed over in one of the branches above, so
        // playTrackAt sends index 0 of that playlist.
        if (m_pendingRefresh)
        {
          playTrackAt(0);
          m_pendingRefresh = false;
        }
      }

      // The indicators read the saved preferences first, so they show the stored modes rather than
      // whatever the service reports.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      m_boundToAudioService = false;
    }
  };

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection m_cacheServiceConnection = new ServiceConnection() {

    // The cache name switch happens as soon as the binder arrives, before PlaylistCacheTask or any
    // context-menu action can ask this service about this screen's files.
    @Override
    public final void onServiceConnected(ComponentName className,
                                   IBinder service) {
      // Cast the IBinder and get the AudioCacheService instance.
      m_cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

      m_boundToCacheService = true;

      m_cacheService.switchCache(m_audioCachePrefsFilename);
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      m_boundToCacheService = false;
      // Without the service the pending cache request cannot be served, so it is dropped.
      m_pendingCacheRequest = null;
    }
  };

  /**
   * Each tick of the timer toggles the current-time text between VISIBLE and INVISIBLE.
   * startBlinking starts it when playback of this playlist pauses; stopBlinking stops it and
   * forces the text back to VISIBLE, whichever phase it was in.
   */
  private BlinkTimer m_blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Toggle the visibility of the current time text.
      if (m_currentTimeTextView != null)
      {
        // The phase is applied and then flipped: with m_blinkVisible false the text is hidden and
        // the flag becomes true, so the next tick shows it again.
        if (m_blinkVisible)
          m_currentTimeTextView.setVisibility(View.VISIBLE);

        else
          m_currentTimeTextView.setVisibility(View.INVISIBLE);

        m_blinkVisible = m_blinkVisible ? false : true;
      }
    }
  });

  /**
   * Reposts itself every 1000 ms on the seek bar while the service reports playing, moving the bar
   * and the elapsed-time text; once playback stops it runs once more and stops rescheduling.
   * updateSeekBar posts the first run.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if(m_audioService != null) {
        if (m_seekBar != null) {
          int currentPosition = m_audioService.getCurrentPosition();

          // A position of -1 means the service has no position to report; the bar is still set to
          // it and the elapsed text falls back to 0:00.
          if (currentPosition != -1) {
            m_seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormat.format(currentPosition));
          } else {
            m_seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }

          // Rescheduling only while playing means a paused or stopped track leaves the bar where
          // it was until updateSeekBar or a POSITION_CHANGED broadcast moves it.
          if (m_audioService.isPlaying()) {
            // Update the seekbar.
            m_seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Returns the saved shuffle mode. getString defaults to the SEQUENTIAL name, so the stored or
   * default name always reaches valueOf, which throws IllegalArgumentException for a name that is
   * not a ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks are used only when
   * no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    // First, see if the mode was saved in the shared preferences.
    SharedPreferences prefs = getSharedPreferences("com.evlanex.suaraburungciblekpikat.AudioActivity", Context.MODE_PRIVATE);

    // Same preferences file and key that setShuffleMode writes, so this returns the last mode
    // chosen through setShuffleMode.
    if (prefs != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(
        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    if (shuffleMode == null)
    {
      // Fall back to the mode of the playlist or the service.
      if (m_playlist != null)
        shuffleMode = m_playlist.shuffleMode;

      else if (m_audioService != null)
        shuffleMode = m_audioService.getShuffleMode();

      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;  // default
    }

    return shuffleMode;
  }

  /**
   * Returns the saved repeat mode by the same steps as getShuffleMode: the preferences value with
   * OFF as its default goes through valueOf, and the playlist, service and OFF fallbacks apply
   * only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;

    // First, see if the mode was saved in the shared preferences.
    SharedPreferences prefs = getSharedPreferences("com.evlanex.suaraburungciblekpikat.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(
        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

    if (repeatMode == null)
    {
      // Fall back to the mode of the playlist or the service.
      if (m_playlist != null)
        repeatMode = m_playlist.repeatMode;

      else if (m_audioService != null)
        repeatMode = m_audioService.getRepeatMode();

      else
        repeatMode = Playlist.RepeatMode.OFF;  // default
    }

    return repeatMode;
  }

  /**
   * Asks the playlist manager to write m_playlist to the JSON file. The playlist itself goes
   * through the manager's static setter and the intent carries only the SAVE action and the file
   * name; the manager reports back with PLAYLIST_SAVED.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.action.SAVE", null,
        this, Audio271188_PlaylistManager.class);
    intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", m_playlistFilename);

    Audio271188_PlaylistManager.setCurrentPlaylist(m_playlist);

    startService(intent);
  }

  /**
   * On API 23 and above the app must hold the system write-settings grant, checked with
   * Settings.System.canWrite; on older versions the code treats it as granted, so setting a sound
   * needs only the storage permission there.
   */
  private boolean canWriteSettings()
  {
    boolean canWriteSettings;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(this);
    }

    else
    {
      canWriteSettings = true;
    }

    return canWriteSettings;
  }

  /**
   * Records the pending request and asks the user to confirm. OK opens the system write-settings
   * screen for this package with request code 50, and onActivityResult then continues with the
   * storage permission step; the negative button or a cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex)
  {
    m_pendingPermissionRequest = requestCode;
    m_pendingPermissionItem = itemIndex;

    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which)
        {
          case Dialog.BUTTON_POSITIVE:
          {
            // Go to Settings and allow this permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the settings screen directly on this app's entry instead of
            // the full list.
            intent.setData(Uri.parse("package:com.evlanex.suaraburungciblekpikat"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
          }
          break;

          // The negative button and any other button share the clearing path, so only OK keeps the
          // request alive.
          case Dialog.BUTTON_NEGATIVE:
          default:
            m_pendingPermissionRequest = -1;
            m_pendingPermissionItem = -1;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        m_pendingPermissionRequest = -1;
        m_pendingPermissionItem = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
  }

  /**
   * Returns true unless TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager
   * counts as having telephony. It decides whether the ringtone entry is offered and whether a
   * ringtone may be set.
   */
  private boolean hasTelephony()
  {
    boolean result = true;

    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    if (tm != null)
    {
      int type = tm.getPhoneType();
      if (type == TelephonyManager.PHONE_TYPE_NONE)
        result = false;
    }

    return result;
  }

  /**
   * Makes sure WRITE_EXTERNAL_STORAGE is granted before setting a sound. Not granted with a
   * rationale to show: a confirmation dialog, then the system prompt. Not granted without a
   * rationale: the system prompt at once. Either prompt answers in onRequestPermissionsResult.
   * Already granted: setAsSound runs now and the pending request is cleared.
   */
  private void requestStoragePermission(int requestCode, int itemIndex)
  {
    m_pendingPermissionRequest = requestCode;
    m_pendingPermissionItem = itemIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
              case Dialog.BUTTON_POSITIVE:
                // The listener runs later, so it sends the stored request code; it is the
                // requestCode given to this call unless another request replaced it in between.
                ActivityCompat.requestPermissions(Audio271188.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, m_pendingPermissionRequest);
                break;

              case Dialog.BUTTON_NEGATIVE:
              default:
                m_pendingPermissionRequest = -1;
                m_pendingPermissionItem = -1;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            m_pendingPermissionRequest = -1;
            m_pendingPermissionItem = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
      }

      else
      {
        // There is no rationale to show, so request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }

    else
    {
      // Permission already granted.
      switch (requestCode)
      {
        // Each request code maps to its RingtoneManager type; a code outside 1 to 3 sets nothing
        // but still clears the pending request below.
        case PERMISSION_RINGTONE_REQUEST:
          setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSION_NOTIFICATION_REQUEST:
          setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PERMISSION_ALARM_REQUEST:
          setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      // The grant was already present and no permission callback will come, so the pending request
      // is cleared here.
      m_pendingPermissionRequest = -1;
      m_pendingPermissionItem = -1;
    }
  }

  /**
   * Plays the track at itemIndex: marks it current in the local playlist, hands that playlist to
   * the service and starts the service's play action with the index. m_listView must already
   * exist. If the adapter has no item at that index, nothing is sent to the service even though
   * the local current index has already changed.
   */
  private void playTrackAt(final int itemIndex)
  {
    if (m_playlist != null)
      m_playlist.setCurrentIndex(itemIndex);

    PlaylistAdapter adapter = (PlaylistAdapter)m_listView.getAdapter();
    // With no adapter yet (the playlist is still being loaded) there is no item, so no playback
    // starts.
    AudioItem audioItem = (adapter != null ? adapter.getItem(itemIndex) : null);

    if (audioItem != null)
    {
      if (m_audioService != null)
      {
        m_audioService.setPlaylist(m_playlist);
        m_audioService.retryCount = 0;

        // The user has chosen what plays, so no auto-resume is left pending.
        m_audioService.setAutoResume(false);

        // The action string comes from the service, so this screen does not need to know which
        // play action the service expects.
        Intent playIntent = new Intent(m_audioService.getPlayAction(), null,
            Audio271188.this, m_audioService.getClass());

        playIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.TRACK_INDEX", itemIndex);

        // Starting the service as well as binding to it keeps it running after this activity
        // unbinds in onStop, so playback can continue when the screen is left.
        startService(playIntent);
        // Dropping the title reference makes updateSeekBar fill the title again with the new
        // track's now-playing text.
        m_titleTextView = null;

        // When the service is not bound yet, the bind callback refreshes the seek bar once it
        // connects; otherwise it is refreshed here.
        if (!m_boundToAudioService)
        {
          m_bindingToAudioService = true;
          bindService(playIntent, m_audioServiceConnection, BIND_AUTO_CREATE);
        }

        else
        {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * True only when the service is known and its playlist isSameAs the local one. Receivers,
   * seeking, previous/next and the pause button all act on playback only when this holds.
   */
  private boolean isPlayingPlaylist()
  {
    boolean result = false;

    if (m_audioService != null && m_playlist != null
        && m_playlist.isSameAs(m_audioService.getPlaylist()))
    {
      result = true;
    }

    return result;
  }

  /**
   * Creates the adapter on first use, with this activity as its click and context-menu listener,
   * or otherwise gives the existing adapter the current playlist. It then restores the saved
   * scroll index and, if a refresh is pending and both the playlist and the service exist, may
   * start the first track.
   */
  private void updateListView()
  {
    if (m_listView != null)
    {
      if (m_listView.getAdapter() == null)
      {
        m_listView.setAdapter(new PlaylistAdapter(
            this, this, this, m_playlist, R.layout.audio_list_row_audio271188));
      }

      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)m_listView.getAdapter();

        if (adapter != null)
        {
          adapter.setPlaylist(m_playlist);
        }
      }

      // Restore the last scroll position.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        // 0 when nothing has been saved yet, which scrolls to the top.
        int listIndex = prefs.getInt(m_listIndexKey, 0);

        if (m_layoutManager != null)
          m_layoutManager.scrollToPosition(listIndex);
      }

      if (m_pendingRefresh && m_playlist != null && m_audioService != null)
      {
        // Figure out if the same playlist is already playing in the service.
        boolean samePlaylist = m_playlist.isSameAs(m_audioService.getPlaylist());

        // Starts at 0 when the service is stopped, or paused on some other playlist; a paused same
        // playlist or anything that is playing is left alone. The pending flag is cleared either
        // way.
        if (m_audioService.isStopped() || (m_audioService.isPaused() && !samePlaylist))
        {
          // Just start playing the first position in the playlist.
          playTrackAt(0);
        }

        m_pendingRefresh = false;
      }
    }
  }

  /**
   * SHUFFLE only tints the icon with the accent color and keeps the current drawable; SEQUENTIAL
   * and any other value reset the shuffle drawable and use the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleImageButton = findViewById(R.id.indicator_shuffle);

    if (shuffleImageButton != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleImageButton.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleImageButton.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleImageButton.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies a shuffle mode to both the local playlist and the service's playlist, updates the
   * indicator, saves the mode under PLAYLIST_MODE and shows the optional toast. The local playlist
   * is shuffled whenever the mode is SHUFFLE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText)
  {
    // Set the mode on the playlist in the UI.
    if (m_playlist != null)
    {
      m_playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        m_playlist.shuffle();
      }
    }

    // Make sure everything is synchronized: also set on the playlist
    // in the Player.
    Playlist playerPlaylist = null;

    if (m_audioService != null)
    {
      playerPlaylist = m_audioService.getPlaylist();
    }

    if (playerPlaylist != null)
    {
      playerPlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service's playlist is shuffled only when there is no local playlist or hasSameOrder
        // reports a different order, so a playlist just shuffled above is not shuffled a second
        // time when the two already match.
        if (m_playlist == null || playerPlaylist.hasSameOrder(m_playlist) == false)
          playerPlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    // Save the playlist mode so we know what to do next time.
    SharedPreferences prefs = getSharedPreferences("com.evlanex.suaraburungciblekpikat.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      // commit() writes synchronously, so getShuffleMode called right afterwards already reads the
      // new value.
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Only the on-screen indicator passes text; the options menu passes null, and a null or empty
    // text shows no toast.
    if (notificationText != null && notificationText.length() > 0)
      showToast(notificationText);
  }

  /**
   * OFF and unknown values use the plain repeat icon with the inactive tint; ONE_TRACK uses the
   * repeat-one icon and ALL_TRACKS the plain icon, both tinted with the accent color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatImageView = findViewById(R.id.indicator_repeat);
    int colorToSet;

    if (repeatImageView != null)
    {
      switch (mode)
      {
        case OFF:
          repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImageView.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatImageView.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorToSet = ThemeAttributes.getColor(this, R.attr.colorPrimary);
          // The colorPrimary filter set here is replaced by the next setColorFilter call, so the
          // accent tint is what shows for ALL_TRACKS.
          repeatImageView.setColorFilter(colorToSet);
          repeatImageView.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImageView.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies a repeat mode to the service first and then to the local playlist, updates the
   * indicator, saves the mode under REPEAT_MODE in the same preferences file that getRepeatMode
   * reads, and shows the toast when text is given.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String notificationText)
  {
    if (m_audioService != null)
    {
      m_audioService.setRepeatMode(mode);
    }

    if (m_playlist != null)
      m_playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    // Save the repeat mode so we know what to do next time.
    SharedPreferences prefs = getSharedPreferences("com.evlanex.suaraburungciblekpikat.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (notificationText != null && notificationText.length() > 0)
      showToast(notificationText);
  }

  /**
   * Both modes are read through getShuffleMode and getRepeatMode, so the indicators follow the
   * saved preferences.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to the label used in messages; any type other than ringtone,
   * notification or alarm throws IllegalArgumentException, so callers pass only those three.
   */
  private String getSoundTypeName(int type)
  {
    String typeName;

    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }

  /**
   * Checks that external storage is mounted, that sourceIndex names an item, that the item is not
   * a live stream and, for ringtones, that the device has telephony; each failure shows a toast
   * instead. Otherwise SetRingtoneService is started with the item, the playlist folder and the
   * type, and reports back through SetRingtoneReceiver.
   */
  private void setAsSound(int sourceIndex, int type)
  {
    String state = android.os.Environment.getExternalStorageState();

    if (android.os.Environment.MEDIA_MOUNTED.equals(state))
    {
      AudioItem audioItem;

      if (m_playlist != null)
      {
        if (m_playlist.isValidIndex(sourceIndex))
          audioItem = m_playlist.getItem(sourceIndex);

        else
          audioItem = null;

        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            // The type label fills the placeholder, so the message names the sound type that could
            // not be set.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }

          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }

          else
          {
            Intent intent;

            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evlanex.suaraburungciblekpikat.SetRingtoneService.AUDIO_ITEM", audioItem);
            // The folder is sent with the item; the same folder is what onPrepareDialog puts in
            // front of asset paths.
            intent.putExtra("com.evlanex.suaraburungciblekpikat.SetRingtoneService.AUDIO_FOLDER", m_playlist.folder);
            intent.putExtra("com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        }

        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }

      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }

    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * One Toast is created on first use and reused, so each call changes the text of that same toast
   * rather than building a new one; null or empty text shows nothing.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (m_toast == null)
      {
        m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (m_toast != null)
      {
        m_toast.setText(text);
        m_toast.show();
      }
    }
  }

  /**
   * OK and Cancel share clickListener and are told apart by the button code; cancelListener
   * handles leaving the dialog without a button, such as the back key.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(text)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * The pause button shows only when isPlaying is true and the service plays this screen's
   * playlist; in every other case the play button shows. The buttons are looked up on first use.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    if (isPlaying && isPlayingPlaylist())
    {
      // Show the pause button.
      if (m_playImageButton == null)
        m_playImageButton = findViewById(R.id.play);

      if (m_playImageButton != null)
        m_playImageButton.setVisibility(View.GONE);

      if (m_pauseImageButton == null)
        m_pauseImageButton = findViewById(R.id.pause);

      if (m_pauseImageButton != null)
        m_pauseImageButton.setVisibility(View.VISIBLE);
    }

    else
    {
      // Show the play button.
      if (m_playImageButton == null)
        m_playImageButton = findViewById(R.id.play);

      if (m_playImageButton != null)
        m_playImageButton.setVisibility(View.VISIBLE);

      if (m_pauseImageButton == null)
        m_pauseImageButton = findViewById(R.id.pause);

      if (m_pauseImageButton != null)
        m_pauseImageButton.setVisibility(View.GONE);
    }
  }

  /**
   * The text is stored before the view lookup, so m_statusText is up to date even when the title
   * view is missing; onSaveInstanceState and the Stopped handling read it.
   */
  private void setTitleText(String text)
  {
    m_statusText = text;

    if (m_titleTextView == null)
      m_titleTextView = findViewById(R.id.track_title);

    if (m_titleTextView != null)
      m_titleTextView.setText(text);
  }

  /**
   * Builds share text as "title (details) URI". Details are artist, album and year joined by ", ",
   * skipping empty ones, and the parentheses appear only when at least one exists; e.g. title
   * "Song", no artist, album "Album", year "Y" gives "Song (Album, Y)". The URI is added after a
   * space only when hasShareableUri is true. Without a title the URI alone is used. The result
   * always goes through the listening_to string.
   */
  private String getShareText(AudioItem audioItem)
  {
    String statusText = "";

    if (audioItem != null)
    {
      final String name = audioItem.title;
      final String artist = audioItem.artist;
      final String album = audioItem.album;
      final String year = audioItem.year;

      if (name != null && name.length() > 0)
      {
        statusText = name;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear)
        {
          statusText += " (";

          if (hasArtist)
          {
            statusText += artist;

            if (hasAlbum)
            {
              statusText += ", " + album;

              if (hasYear)
              {
                statusText += ", " + year;
              }
            }

            else if (hasYear)
            {
              statusText += ", " + year;
            }
          }

          else if (hasAlbum)
          {
            statusText += album;

            if (hasYear)
            {
              statusText += ", " + year;
            }
          }

          else if (hasYear)
          {
            statusText += year;
          }

          statusText += ")";
        }

        if (audioItem.hasShareableUri())
        {
          // Append the source URL.
          if (statusText.length() > 0)
            statusText += " ";

          statusText += audioItem.uri;
        }
      }

      else
      {
        // Without a title the source URI is used whether or not it counts as shareable.
        String source = audioItem.uri;
        boolean hasSource = source != null && source.length() > 0;

        if (hasSource)
        {
          statusText = audioItem.uri;
        }
      }
    }

    // The text shows as "Listening to NAME (DETAILS)".
    return getString(R.string.listening_to, statusText);
  }

  /**
   * True only when the cache service is bound, the pathname is non-empty and a file exists at the
   * cache service's path for it.
   */
  private boolean isCachedFilePresent(String pathname)
  {
    return m_cacheService != null && pathname != null && pathname.length() > 0
        && new File(m_cacheService.getFilePath(pathname)).exists();
  }

  /**
   * True when url is non-null and differs from the last stream URI that gave an empty status
   * result; a null url gives false. onPrepareDialog queries a live stream only when this is true.
   */
  private boolean hasTrackInfoHtmlChanged(String url)
  {
    boolean changed = false;

    if (url != null)
    {
      if (url.equals(m_lastBadHtml) == false)
      {
        changed = true;
      }
    }

    return changed;
  }

  /**
   * Always looks the seek bar up again, since onStop drops the reference. The bar is enabled only
   * while the service plays this screen's playlist; once the service is prepared it gets the
   * duration as its maximum, the title, the elapsed and total times, and the one-second progress
   * loop if playing. It then installs the drag listener and syncs the play/pause buttons; in all
   * other cases it is disabled.
   */
  private void updateSeekBar()
  {
    // Find the SeekBar.
    m_seekBar = findViewById(R.id.seekbar);

    if (m_seekBar != null)
    {
      if (m_audioService != null && isPlayingPlaylist())
      {
        m_seekBar.setEnabled(true);

        if (m_audioService.isPrepared())
        {
          // Max, progress and seekTo all use the service's position units, so a progress value
          // from a drag can be passed straight to seekTo.
          m_seekBar.setMax(m_audioService.getDuration());

          // The title is filled only when its reference was dropped, so a title already set by a
          // broadcast is not overwritten on each refresh.
          if (m_titleTextView == null)
            setTitleText(m_audioService.getNowPlayingText());

          int currentPosition = m_audioService.getCurrentPosition();

          if (currentPosition != -1)
          {
            m_seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormat.format(currentPosition));
          }

          else
          {
            m_seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = m_audioService.getDuration();

          if (duration != -1)
          {
            setTotalTimeText(TimeFormat.format(duration));
          }

          else
          {
            setTotalTimeText("0:00");
          }

          if (m_audioService.isPlaying())
          {
            // Update the seekbar.
            m_seekBar.postDelayed(progressUpdater, 1000L);
          }
        }

        else
        {
          m_seekBar.setProgress(0);
        }

        // Only changes made by the user seek; setProgress calls from this class report fromUser
        // false and so never loop back into seekTo.
        m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser && m_audioService != null) {
              // If the service switched to another playlist while dragging, the elapsed text still
              // follows the thumb but playback is not moved.
              if (isPlayingPlaylist())
                m_audioService.seekTo(progress);

              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(m_audioService.isPlaying());
      }

      else
      {
        m_seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Puts the bar at 0 and the elapsed text at 0:00, looking the bar up when onStop dropped the
   * reference.
   */
  private void resetSeekBar()
  {
    if (m_seekBar == null)
      m_seekBar = findViewById(R.id.seekbar);

    if (m_seekBar != null)
      m_seekBar.setProgress(0);

    setCurrentTimeText("0:00");
  }

  private void startBlinking()
  {
    if (m_blinker != null)
      m_blinker.start();
  }

  /**
   * Acts only once the elapsed-time view has been found; it then stops the timer and leaves the
   * text visible whatever phase the blink was in.
   */
  private void stopBlinking()
  {
    if (m_blinker != null && m_currentTimeTextView != null)
    {
      m_blinker.stop();
      m_currentTimeTextView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Asks the playlist manager to expand the playlist from the four track arrays. A playlist
   * holding only the folder path, modes and owner class is passed through the static setter, and
   * the intent carries the array resource ids, the file name and a flag to save after expanding.
   * The refresh spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop hides it.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio271188_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.playlistPath = "Audio271188/playlist_754272_633959_271188";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    Playlist expandedPlaylist = expander.build();
    Audio271188_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

    expandIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271188_track_files);
    expandIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271188_track_titles);
    expandIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271188_track_descriptions);
    expandIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271188_track_types);
    expandIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", m_playlistFilename);
    expandIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);
    showRefreshAction();
  }

  /**
   * Hands a new playlist to the service without losing the playing track. When the service's
   * playlist is not equal to m_playlist and also not the same as the new one, the method returns
   * and the service keeps its own playlist. Otherwise the playing item's position in the new
   * playlist becomes current and the service's state is copied before the handover; a service with
   * no playlist just receives the new one.
   */
  private void updatePlaylistInService(Playlist playlist)
  {
    if (m_audioService != null && playlist != null)
    {
      Playlist playerPlaylist = m_audioService.getPlaylist();

      if (playerPlaylist != null)
      {
        Playlist.checkState();

        if (!playerPlaylist.isEqualTo(m_playlist))
        {
          if (!playerPlaylist.isSameAs(playlist))
            return;

          // Keep the track that the service is playing as the current track.
          int index = playerPlaylist.getCurrentIndex();

          // The service's stored index is trusted only if the new playlist's item at that index is
          // the one the service is playing. Otherwise the playing item is looked up in the new
          // playlist, first as an item and then by its source, and the result is -1 when neither
          // matches or nothing is playing.
          if (index == -1 || !AudioItem.areSame(playlist.getItem(index), m_audioService.getCurrentItem()))
          {
            AudioItem currentItem = m_audioService.getCurrentItem();

            if (currentItem != null)
            {
              index = playlist.indexOf(currentItem);

              if (index == -1)
                index = playlist.indexOfUri(currentItem.uri);
            }

            else
            {
              index = -1;
            }
          }

          // An index of -1 or one out of range leaves the new playlist's own current index
          // unchanged.
          if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        }

        // Copying the state lets saveListPosition store the service's real player state with this
        // playlist.
        playlist.playerState = m_audioService.getState();
      }

      m_audioService.setPlaylist(playlist);
      m_audioService.retryCount = 0;
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio271188_activity_title);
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
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Reachability is checked through the shared static checker with the "material" argument.
   */
  @Override
  protected boolean isParentReachable()
  {
    return m_parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Clears the loader fields at once, then posts the dialog work to m_handler: remove the progress
   * dialog, fill the fields, reset the scroll, mark the info dialog as showing and show it. A live
   * stream that returned the empty result is remembered so its status is not requested again.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result)
  {
    m_trackInfoTask = null;
    m_pendingTrackItem = null;

    if (m_handler != null)
    {
      m_handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog discards the managed progress dialog, so the next showDialog calls
          // onCreateDialog again and onPrepareDialog starts a new load.
          removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

          setTrackInfo(item, result);
          m_trackInfoViewScrollY = 0;  // reset the scroll position

          m_showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO_ID);

          // A stream whose status page was not a status line is not asked again.
          if (result == LoadResult.empty() && item.type.isLiveStream() && hasTrackInfoHtmlChanged(item.uri))
            m_lastBadHtml = item.uri;
        }
      });
    }
  }

  /**
   * Fills the track info fields from the item and the loaded result. An empty or null result gives
   * only the title and description. Artist, album and year come from the item; when they are null
   * or empty, onPrepareDialog() hides those sections.
   */
  private void setTrackInfo(AudioItem item, LoadResult result)
  {
    // Save the metadata.
    if (result != null && result != LoadResult.empty())
    {
      // Concatenate all the metadata for display.
      String lineSeparator = System.getProperty("line.separator");

      // With a song title the title field becomes "item title", a blank line, then the song title;
      // otherwise the item title alone.
      if (result.getSongTitle().length() > 0)
      {
        m_trackInfoTitle = item.title + lineSeparator
            + lineSeparator + result.getSongTitle();
      }

      else
      {
        m_trackInfoTitle = item.title;
      }

      String onlineText;

      // Any non-zero serverStatus counts as online.
      if (result.serverStatus != 0)
        onlineText = getString(R.string.metadata_status_online);

      else
        onlineText = getString(R.string.metadata_status_offline);

      // Five lines are joined with the platform line separator: status, current and unique
      // listeners, peak listeners, maximum listeners, and bitrate, the last without a trailing
      // separator.
      m_trackInfoShoutcast = onlineText + lineSeparator;

      String metadataText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);

      m_trackInfoShoutcast += metadataText + lineSeparator;

      metadataText = getString(R.string.metadata_peak_listeners, result.peakListeners);

      m_trackInfoShoutcast += metadataText + lineSeparator;

      metadataText = getString(R.string.metadata_max_listeners, result.maxListeners);

      m_trackInfoShoutcast += metadataText + lineSeparator;

      metadataText = getString(R.string.metadata_bitrate, result.bitrate);

      m_trackInfoShoutcast += metadataText;
    }

    else
    {
      m_trackInfoTitle = item.title;
      m_trackInfoShoutcast = "";
    }

    m_trackInfoArtist = item.artist;
    m_trackInfoAlbum = item.album;
    m_trackInfoYear = item.year;
    m_trackInfoDescription = item.description;
  }

  /**
   * Negative indexes are ignored; any other index goes to playTrackAt, which itself checks it
   * against the adapter.
   */
  @Override
  public final void onTrackClicked(int itemIndex)
  {
    if (itemIndex >= 0)
    {
      playTrackAt(itemIndex);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the long-press menu for one row. The group id selects the action (1 ringtone, 2
   * notification, 3 alarm, 4 share, 6 track info) and the item id carries the playlist index,
   * which onContextItemSelected reads back. An invalid index gives an empty menu; the ringtone
   * entry also requires telephony.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int itemIndex)
  {
    if (m_playlist != null && m_playlist.isValidIndex(itemIndex))
    {
      AudioItem audioItem = m_playlist.getItem(itemIndex);

      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        // Track info is offered only when the item exists, since the dialog needs an item to load.
        menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
      }

      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (m_ringtoneEnabled && hasTelephony())
        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

      if (m_notificationEnabled)
        menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

      if (m_alarmEnabled)
        menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

      if (m_shareEnabled)
        menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Looked up on first use and kept for later calls.
   */
  private void setTotalTimeText(String timeText)
  {
    if (m_totalTimeTextView == null)
      m_totalTimeTextView = findViewById(R.id.time_total);

    if (m_totalTimeTextView != null)
      m_totalTimeTextView.setText(timeText);
  }

  private void setCurrentTimeText(String timeText)
  {
    if (m_currentTimeTextView == null)
      m_currentTimeTextView = findViewById(R.id.time_current);

    if (m_currentTimeTextView != null)
      m_currentTimeTextView.setText(timeText);
  }

  /**
   * Back from the write-settings screen: if writing is now allowed and a request is still pending,
   * the flow continues with the storage permission step; otherwise the pending request is cleared.
   * Every result is also passed to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == WRITE_SETTINGS_REQUEST)
    {
      if (canWriteSettings())
      {
        if (m_pendingPermissionRequest != -1 && m_pendingPermissionItem != -1)
          requestStoragePermission(m_pendingPermissionRequest, m_pendingPermissionItem);
      }

      else
      {
        m_pendingPermissionRequest = -1;
        m_pendingPermissionItem = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Saves what onCreate needs to rebuild the dialogs, the title and the refresh state; the keys
   * must match those read in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (m_pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", m_pendingTrackItem);

    outState.putString("LastBad7Html", m_lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", m_showingTrackInfo);

    // The scroll offset is read from the live ScrollView only while the info dialog is showing;
    // otherwise the key is absent and onCreate falls back to 0.
    if (m_showingTrackInfo && m_trackInfoView != null)
    {
      View sv = m_trackInfoView.findViewById(R.id.scrollview);

      if (sv != null)
      {
        m_trackInfoViewScrollY = sv.getScrollY();

        outState.putInt("TrackInfoScrollY", m_trackInfoViewScrollY);
      }
    }

    outState.putString("TrackInfoTitle", m_trackInfoTitle);
    outState.putString("TrackInfoAlbum", m_trackInfoAlbum);
    outState.putString("TrackInfoArtist", m_trackInfoArtist);
    outState.putString("TrackInfoYear", m_trackInfoYear);
    outState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
    outState.putString("TrackInfoDescription", m_trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", m_refreshStarting);
    outState.putBoolean("NeedRefreshAction", m_needRefresh);
    outState.putBoolean("PlaylistIsExpandable", m_playlistIsExpandable);

    outState.putString("StatusText", m_statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Builds the screen in order: toolbar title, music controls inflated from the stub, button
   * listeners, list and layout manager, saved state, then the playlist source. A non-expandable
   * playlist is built here from the arrays; an expandable one is requested from the playlist
   * manager unless it is already loading or expanding. Finally it sets the volume stream, loads
   * the ad, reads the rotation and applies theme colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Set the toolbar title.
    setToolbarTitle(R.string.Audio271188_activity_title);

    View v;
    ViewStub stub;

    stub = findViewById(R.id.music_controls);

    if (stub != null)
    {
      // The stub is inflated here once; later findViewById calls for the control buttons find the
      // inflated views.
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout and does not take one
      // from the stub.
      stub.setInflatedId(View.NO_ID);

      v = stub.inflate();

      if (v == null)
      {
        stub.setVisibility(ViewStub.GONE);
      }
    }

    if (m_playImageButton == null)
      m_playImageButton = findViewById(R.id.play);

    if (m_playImageButton != null)
    {
      m_playImageButton.setOnClickListener(this);
    }

    if (m_pauseImageButton == null)
      m_pauseImageButton = findViewById(R.id.pause);

    if (m_pauseImageButton != null)
    {
      m_pauseImageButton.setOnClickListener(this);
    }

    ImageButton imageButton;

    imageButton = findViewById(R.id.prev);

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

    // The layout must contain R.id.recycler, because the list is configured right away and used
    // without a null check elsewhere.
    m_listView = findViewById(R.id.recycler);

    // Use a LinearLayoutManager.
    m_listView.setHasFixedSize(true);
    m_layoutManager = new LinearLayoutManager(this);
    m_listView.setLayoutManager(m_layoutManager);

    // Item click is handled by the adapter.

    if (m_appLabelId == -1)
    {
      m_appLabelId = AppInfo.getLabelId(this);
    }

    boolean showingOrPendingTrackInfo;

    // Get info from the saved instance state or create defaults.
    if (savedInstanceState != null)
    {
      m_showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      m_lastBadHtml = savedInstanceState.getString("LastBad7Html");
      m_pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

      // A pending track item counts as showing, so a dialog interrupted mid-load also takes the 0
      // maximum age below.
      showingOrPendingTrackInfo = (m_pendingTrackItem != null ? true : m_showingTrackInfo);

      m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      m_trackInfoViewScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      m_statusText = savedInstanceState.getString("StatusText");

      // The title is restored before any playlist or service exists, so the old text stays visible
      // until a service update replaces it.
      if (m_statusText != null)
        setTitleText(m_statusText);

      m_refreshStarting = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      m_needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      m_playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    else
    {
      showingOrPendingTrackInfo = false;
    }

    m_pendingRefresh = false;  // default

    // If the playlist manager is not already loading or expanding the playlist,
    // either load the playlist file or build the playlist from the built-in arrays.
    if (Audio271188_PlaylistManager.isLoadingOrExpanding(this) == false)
    {
      // Whether expansion is needed is decided from the track type and file arrays.
      m_playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio271188_track_types,
          R.array.Audio271188_track_files);

      if (m_playlistIsExpandable)
      {
        m_needRefresh = true;
        // A day is the allowed age of the saved playlist file. When the track info dialog is, or
        // will be, showing, 0 is passed instead.
        long maxPlaylistAgeMilliseconds = (!m_showingTrackInfo
            && !showingOrPendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
        startPlaylistLoad(maxPlaylistAgeMilliseconds);
      }

      else
      {
        // Use the array of Audio271188_track_files saved as a String-array resource.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        String folder = "Audio271188/playlist_754272_633959_271188";

        expander.playlistPath = folder;

        // addTracks returns the expander that is configured and built below.
        Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio271188_track_files,
            R.array.Audio271188_track_titles,
            R.array.Audio271188_track_descriptions,
            R.array.Audio271188_track_types);

        trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClassName = getClass().getName();

        // Built synchronously, so the list can be filled at once without waiting for the manager.
        m_playlist = trackExpander.build();

        updateListView();
      }
    }

    else
    {
      // Reconnect to the Audio271188_PlaylistManager service.
      if (savedInstanceState == null)
      {
        // Only on a fresh start; after recreation these flags were already restored from the saved
        // state.
        m_playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio271188_track_types,
            R.array.Audio271188_track_files);
        m_needRefresh = m_playlistIsExpandable;
      }

      if (Audio271188_PlaylistManager.isExpanding(this))
      {
        // If the manager is expanding, the spinner is requested now; with no menu yet it is
        // started later in onCreateOptionsMenu.
        showRefreshAction();
      }
    }

    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize the ad.
    AdLoader.load(this, findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    if (display != null)
    {
      m_displayRotation = display.getRotation();
    }

    // Set the colors from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache task, unbinds the services, unregisters the three receivers,
   * stops the blink, drops the seek bar and title references and hides the spinner.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (m_playlistIsExpandable && Audio271188_PlaylistManager.isSavingOrExpanding(this) == false)
    {
      // Save the playlist file.
      savePlaylistFile();
    }

    if (m_playlistCacheTask != null)
    {
      // cancel(true) interrupts the background work and makes the task skip onPostExecute.
      m_playlistCacheTask.cancel(true);
      m_playlistCacheTask = null;
    }

    // Unbinding in onStop() pairs with the bind in onStart(), also while the bind is in flight or
    // after the service disconnected. Both flags are reset so the next onStart() binds again.
    if (m_boundToAudioService || m_bindingToAudioService)
    {
      unbindService(m_audioServiceConnection);

      m_boundToAudioService = false;
      m_bindingToAudioService = false;
    }

    if (m_boundToCacheService)
    {
      // Only a connected cache service is unbound here; the flag is set in the connection
      // callback.
      unbindService(m_cacheServiceConnection);
      m_boundToCacheService = false;
    }

    if (m_receiver != null)
    {
      unregisterReceiver(m_receiver);
      m_receiver = null;
    }

    if (m_setRingtoneReceiver != null)
    {
      unregisterReceiver(m_setRingtoneReceiver);
      m_setRingtoneReceiver = null;
    }

    if (m_playlistManagerReceiver != null)
    {
      unregisterReceiver(m_playlistManagerReceiver);
      m_playlistManagerReceiver = null;
    }

    // The blinking time stops with the activity. Binding again in onStart() starts it if still
    // paused.
    stopBlinking();

    m_titleTextView = null;
    m_seekBar = null;

    hideRefreshAction();
  }

  /**
   * Reconciles the cache service's records with the playlist in the background and returns a
   * Boolean telling whether anything changed; onPostExecute then redraws the list unless the task
   * was cancelled. The activity field must be set before execute, as every step reads the playlist
   * and services through it.
   */
  final class PlaylistCacheTask extends AsyncTask
  {
    Audio271188 activity;

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean cacheChanged = (Boolean)result;

      if (!isCancelled() && cacheChanged && activity.m_listView != null)
      {
        RecyclerView.Adapter adapter = activity.m_listView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] objects)
    {
      boolean cacheChanged = false;

      if (activity.m_playlist == null || activity.m_cacheService == null)
      {
        cacheChanged = false;
      }

      else
      {
        boolean cachingEnabled, autoCache;

        cachingEnabled = CachePreferences.isCachingEnabled();
        autoCache = CachePreferences.isAutoDownloadEnabled();

        if (activity.m_audioService != null)
        {
          boolean playingPlaylist = activity.m_playlist.isSameAs(activity.m_audioService.getPlaylist());
          boolean playingTrack;
          AudioItem item;
          AudioItem currentTrack;

          // When another playlist is playing, the empty item stands in as the current track, so no
          // item of this playlist counts as playing.
          if (playingPlaylist)
          {
            currentTrack = activity.m_audioService.getCurrentItem();
          }

          else
          {
            currentTrack = AudioItem.empty();
          }

          String pathname;
          CacheItem cacheItem;
          CacheItem.Status cacheItemStatus;
          int count = activity.m_playlist.getCount();

          // The cancel check in the loop condition stops the scan between items once onStop
          // cancels the task.
          for (int index = 0; index < count && this.isCancelled() == false; index++)
          {
            item = activity.m_playlist.getItem(index);

            if (item == null)
              continue;

            // Note: only consider the item playing if the current playlist is playing.
            pathname = item.uri;
            playingTrack = item.isSameAs(currentTrack);

            // A cached entry marked downloaded whose file is gone loses that mark. With caching
            // disabled no file is searched for, so every downloaded mark is cleared.
            if (activity.m_cacheService.contains(pathname))
            {
              cacheItem = activity.m_cacheService.getItem(pathname);

              // First, check if a file is cached but the file is deleted.
              if (cacheItem.downloaded)
              {
                boolean foundFile = false;

                if (cachingEnabled && activity.m_cacheService != null
                    && pathname != null && pathname.length() > 0)
                {
                  String cachePathname;

                  cachePathname = activity.m_cacheService.getFilePath(pathname);

                  File file = new File(cachePathname);

                  if (file.exists())
                    foundFile = true;
                }

                if (foundFile == false)
                {
                  activity.m_cacheService.setDownloaded(pathname, false);
                  cacheChanged = true;
                }
              }

              cacheItemStatus = cacheItem.status;

              // Queued entries are downloaded only with auto-download on and only for downloadable
              // items that are not live streams.
              if (autoCache && cacheItemStatus == CacheItem.Status.QUEUED)
              {
                if (item.isDownloadable() && !item.type.isLiveStream())
                  activity.m_cacheService.download(item.uri, false, false);
              }

              else if (cacheItemStatus == CacheItem.Status.PLAYING
                  || cacheItemStatus == CacheItem.Status.STREAMING)
              {
                if (!playingPlaylist || !playingTrack)
                {
                  // The user is no longer playing the item.
                  activity.m_cacheService.setStatus(pathname, CacheItem.Status.STOPPED);
                  cacheChanged = true;
                }
              }
            }

            // The playing track's status follows the service: STREAMING or PLAYING while it plays,
            // depending on isStreaming, and PAUSED while paused; other states leave it unchanged.
            if (playingPlaylist && playingTrack)
            {
              // Update the cache item status of the track being played.
              if (activity.m_audioService.isPlaying())
              {
                if (activity.m_audioService.isStreaming())
                {
                  activity.m_cacheService.setStatus(pathname, CacheItem.Status.STREAMING);
                  cacheChanged = true;
                }
                else
                {
                  activity.m_cacheService.setStatus(pathname, CacheItem.Status.PLAYING);
                  cacheChanged = true;
                }
              }

              else if (activity.m_audioService.isPaused())
              {
                activity.m_cacheService.setStatus(pathname, CacheItem.Status.PAUSED);
                cacheChanged = true;
              }
            }
          }  // for (int index = 0; index < count; index++)
        }

        else
        {
          // No audio service yet; only unmark cached items whose files are missing.
          AudioItem item;
          String pathname;
          CacheItem cacheItem;
          int count = activity.m_playlist.getCount();

          for (int index = 0; index < count && this.isCancelled() == false; index++)
          {
            item = activity.m_playlist.getItem(index);

            if (item == null)
              continue;

            pathname = item.uri;

            if (activity.m_cacheService.contains(pathname))
            {
              cacheItem = activity.m_cacheService.getItem(pathname);

              // Check if a file is cached but the file is deleted.
              if (cacheItem.downloaded)
              {
                boolean foundFile = false;

                if (cachingEnabled && activity.m_cacheService != null
                    && pathname != null && pathname.length() > 0)
                {
                  String cachePathname;

                  cachePathname = activity.m_cacheService.getFilePath(pathname);

                  File file = new File(cachePathname);

                  if (file.exists())
                    foundFile = true;
                }

                if (foundFile == false)
                {
                  activity.m_cacheService.setDownloaded(pathname, false);
                  cacheChanged = true;
                }
              }
            }
          }  // for (int index = 0; index < count; index++)
        }
      }

      return cacheChanged;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON file, giving it a maximum age in
   * milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
   * receiver expands the playlist on the latter.
   */
  private void startPlaylistLoad(final long maxPlaylistAgeMilliseconds)
  {
    Intent playlistIntent = new Intent("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.action.LOAD",
        null, Audio271188.this, Audio271188_PlaylistManager.class);

    // Filename of the JSON playlist listing.
    playlistIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", m_playlistFilename);

    // Maximum age of the playlist file in milliseconds.
    playlistIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxPlaylistAgeMilliseconds);

    startService(playlistIntent);
  }

  /**
   * Reads the player type, binds the audio and cache services if not already bound or binding,
   * registers the three receivers that onStop removes, and refreshes the seek bar with whatever
   * service reference is held.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // Remember the default player type set in the preferences.
    m_playerType = PodcastPreferences.getPlayerType(this);

    // Connect to the audio service.
    if (m_boundToAudioService == false && m_bindingToAudioService == false)
    {
      // Set before bindService so a second start or playTrackAt does not bind again before the
      // callback arrives.
      m_bindingToAudioService = true;

      Intent playIntent;
      playIntent = new Intent("com.evlanex.suaraburungciblekpikat.audio.action.START", null,
          this, AudioService.class);
      playIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.PLAYER_TYPE", 0);
      bindService(playIntent, m_audioServiceConnection, BIND_AUTO_CREATE);
      // The cache service is bound in the same branch, so it is bound only when the audio service
      // is being bound too.
      bindService(new Intent(this, AudioCacheService.class), m_cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up receiver with intent filter
    // so this Activity can communicate with the AudioService.
    if (m_receiver == null)
    {
      IntentFilter filter = new IntentFilter("com.evlanex.suaraburungciblekpikat.broadcast.STATE_CHANGED");
      filter.addAction("com.evlanex.suaraburungciblekpikat.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.evlanex.suaraburungciblekpikat.broadcast.POSITION_CHANGED");
      filter.addAction("com.evlanex.suaraburungciblekpikat.broadcast.TRACK_CHANGED");
      filter.addAction("com.evlanex.suaraburungciblekpikat.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      m_receiver = new AudioServiceReceiver();

      if (m_receiver != null)
      {
        registerReceiver(m_receiver, filter);
      }
    }

    // Set up receiver with intent filter
    // so this Activity can learn when a ringtone has been set.
    if (m_setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.evlanex.suaraburungciblekpikat.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      m_setRingtoneReceiver = new SetRingtoneReceiver();

      if (m_setRingtoneReceiver != null)
      {
        registerReceiver(m_setRingtoneReceiver, filter);
      }
    }

    // Set up receiver with intent filter
    // so this Activity can learn from the Audio271188_PlaylistManager whether
    // the Playlist was successfully loaded.
    if (m_playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      m_playlistManagerReceiver = new PlaylistManagerReceiver();

      if (m_playlistManagerReceiver != null)
      {
        registerReceiver(m_playlistManagerReceiver, filter);
      }
    }

    updateSeekBar();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Saves the first fully visible row, using 0 when no row is fully visible (-1), and with a
   * playlist also the player state name and current index.
   */
  private void saveListPosition()
  {
    if (m_layoutManager != null)
    {
      int position = m_layoutManager.findFirstCompletelyVisibleItemPosition();

      if (position == -1)
        position = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          // Set this value in case we have to recreate the playlist.
          editor.putInt(m_listIndexKey, position);

          if (m_playlist != null)
          {
            editor.putString(m_playerStateKey, m_playlist.playerState.name());
            editor.putInt(m_currentTrackKey, m_playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * The scroll position is saved on every pause so updateListView can restore it when the screen
   * comes back.
   */
  @Override
  protected void onPause() {
    super.onPause();

    saveListPosition();
    m_retainingNonConfigurationInstance = false;
  }

  /**
   * Expandable playlists only: resumes the ad and checks the manager's status to refresh the data
   * when returning to this screen.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (m_playlistIsExpandable)
    {
      AdLoader.resume();

      PlaylistStatus status = Audio271188_PlaylistManager.getStatus(this);

      // On return to the activity, an expanded playlist is expanded again. A saved one is reloaded
      // if its file is older than a day.
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }

      else if (status == PlaylistStatus.SAVED)
      {
        // Check for a new version of the data.
        long maxPlaylistAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
        startPlaylistLoad(maxPlaylistAgeMilliseconds);
      }
    }
  }

  /**
   * Cancels a running metadata loader and drops the pending item and service reference; the
   * unbinding itself already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (m_trackInfoTask != null)
    {
      m_trackInfoTask.cancel(true);
      m_trackInfoTask = null;
    }

    m_pendingTrackItem = null;

    m_audioService = null;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    m_retainingNonConfigurationInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A granted first result sets the sound for the stored item; a denial does nothing more. Unknown
   * codes go to the superclass. The pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case PERMISSION_RINGTONE_REQUEST:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(m_pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }

        break;

      case PERMISSION_NOTIFICATION_REQUEST:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(m_pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;

      case PERMISSION_ALARM_REQUEST:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(m_pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
    }

    m_pendingPermissionRequest = -1;
    m_pendingPermissionItem = -1;
  }

  /**
   * Handles service broadcasts only while the service plays this screen's playlist, so another
   * playlist's updates never touch this screen. STATE_CHANGED drives the title, play/pause
   * buttons, blinking and seek bar and then redraws the list; POSITION_CHANGED moves the bar;
   * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (isPlayingPlaylist())
      {
        if ("com.evlanex.suaraburungciblekpikat.broadcast.STATE_CHANGED".equals(action))
        {
          String stateString = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.extra.STATE");
          intent.getIntExtra("com.evlanex.suaraburungciblekpikat.extra.PLAYER_TYPE", 0);
          // The STATE extra must be the name of an AudioService.State constant. The broadcast is
          // not protected, so any other value, or none, is ignored.
          AudioService.State state;
          try
          {
            state = AudioService.State.valueOf(stateString);
          }
          catch (IllegalArgumentException | NullPointerException e)
          {
            return;
          }

          switch (state)
          {
            case Preparing:
            {
              if (m_audioService != null)
              {
                setTitleText(m_audioService.getNowPlayingText());
              }

              // Preparing shows the pause button at once and resets the bar and time, before the
              // service has a position.
              updatePlayPauseButtons(true);
              stopBlinking();

              if (m_seekBar != null)
                m_seekBar.setProgress(0);

              setCurrentTimeText("0:00");
              break;
            }

            case Stopped:
            {
              resetSeekBar();

              updatePlayPauseButtons(false);
              stopBlinking();

              // On stop the title is cleared unless it already shows the no-track text.
              if (m_statusText != null)
              {
                if (!m_statusText.equals(getString(R.string.no_track)))
                  setTitleText("");
              }

              break;
            }

            case Playing:
            {
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();

              break;
            }

            case Paused:
            {
              updatePlayPauseButtons(false);
              startBlinking();

              break;
            }
          }

          // The list is redrawn after every state change so rows can show the new playing state.
          RecyclerView.Adapter adapter = m_listView.getAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }

        else if ("com.evlanex.suaraburungciblekpikat.broadcast.POSITION_CHANGED".equals(action))
        {
          if (m_seekBar != null)
          {
            // 0 is used when the broadcast carries no position.
            int currentPosition = intent.getIntExtra("com.evlanex.suaraburungciblekpikat.extra.SEEK_POSITION", 0);
            m_seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormat.format(currentPosition));
          }
        }

        else if ("com.evlanex.suaraburungciblekpikat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.extra.NOW_PLAYING_TEXT");

          if (nowPlayingText == null || nowPlayingText.length() == 0)
          {
            nowPlayingText = getString(R.string.no_track);
          }

          else
          {
            // If the text arrives after the service has stopped, clear the title.
            if (m_audioService != null)
            {
              if (m_audioService.getState() == AudioService.State.Stopped)
              {
                if (m_statusText != null && m_statusText.equals(getString(R.string.no_track)) == false)
                {
                  nowPlayingText = "";
                }
              }
            }
          }

          setTitleText(nowPlayingText);
        }

        else if ("com.evlanex.suaraburungciblekpikat.broadcast.TRACK_CHANGED".equals(action))
        {
        }

        else if ("com.evlanex.suaraburungciblekpikat.broadcast.ERROR".equals(action))
        {
          // Show the error message
          String errorMessage = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.extra.ERROR_MESSAGE");
          if (errorMessage != null)
          {
            setTitleText(errorMessage);
          }
        }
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

  /**
   * Receives the result broadcasts of SetRingtoneService; both actions are accepted and nothing
   * further is done with them.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }

      else if ("com.evlanex.suaraburungciblekpikat.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's current playlist
   * with the saved modes, reconcile it with the service and refresh the list and indicators;
   * LOADED also saves the file and refreshes the seek bar and blink. NOT_LOADED falls back to
   * expanding; an ERROR with status ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before m_playlist is replaced: true when a service exists and either has no
        // playlist or plays the same as the old local one. E.g. no service gives false; a service
        // playing another list gives false; a service with no playlist gives true.
        boolean refreshPlayer = !(m_audioService == null
            || (m_audioService.getPlaylist() != null
            && !m_audioService.getPlaylist().isSameAs(m_playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio271188_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null)
        {
          m_playlist = newPlaylist;
          m_playlist.repeatMode = repeatMode;
          m_playlist.shuffleMode = shuffleMode;
          updatePlaylistInService(m_playlist);
          updateListView();

          updateModeIndicators();
          // The loaded playlist, now carrying the saved modes, is written back to the file.
          savePlaylistFile();

          // Set the service playlist as necessary.
          if (refreshPlayer)
          {
            m_audioService.setPlaylist(m_playlist);
            m_audioService.retryCount = 0;  // prevent recovering at an old position
          }

          updateSeekBar();

          if (m_audioService != null && isPlayingPlaylist()
              && m_audioService.getState() == AudioService.State.Paused)
          {
            startBlinking();
          }
        }
      }

      else if ("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A file that could not be loaded, whether missing or too old for the requested age, is
        // rebuilt by expanding the arrays.
        expandPlaylist();
      }

      else if ("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean refreshPlayer = !(m_audioService == null
            || (m_audioService.getPlaylist() != null
            && !m_audioService.getPlaylist().isSameAs(m_playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio271188_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null)
        {
          m_playlist = newPlaylist;
          m_playlist.repeatMode = repeatMode;
          m_playlist.shuffleMode = shuffleMode;
          updatePlaylistInService(m_playlist);
          updateListView();

          updateModeIndicators();

          // Set the service playlist as necessary.
          if (refreshPlayer)
          {
            m_audioService.setPlaylist(m_playlist);
            m_audioService.retryCount = 0;  // prevent recovering at an old position
          }
        }

        hideRefreshAction();
      }

      else if ("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }

      else if ("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.STATUS");

        if (status != null)
        {
          // valueOf throws IllegalArgumentException when the status text is not a PlaylistStatus
          // constant name.
          PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

          switch (statusEnum)
          {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view as the busy indicator; with no menu yet the request is
   * recorded in m_refreshStarting and onCreateOptionsMenu starts it later.
   */
  private void showRefreshAction()
  {
    if (m_refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(m_refreshItem);

      m_refreshStarting = false;
    }

    else
    {
      // m_refreshItem will be set in onCreateOptionsMenu().
      m_refreshStarting = true;
    }
  }

  /**
   * Collapses the indicator if the item exists and always clears the deferred request, so a menu
   * created later does not start it.
   */
  void hideRefreshAction()
  {
    if (m_refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(m_refreshItem);
    }

    m_refreshStarting = false;
  }

  /**
   * Checks the submenu items that match the saved shuffle and repeat modes; anything other than
   * SEQUENTIAL checks shuffle on, and unknown repeat values check off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem m = menu.findItem(R.id.shuffle_mode);

    if (m != null)
    {
      SubMenu sm = m.getSubMenu();

      if (sm != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem shuffleItem = sm.findItem(resId);

        if (shuffleItem != null)
          shuffleItem.setChecked(true);
      }
    }

    m = menu.findItem(R.id.repeat_mode);

    if (m != null)
    {
      SubMenu sm = m.getSubMenu();

      if (sm != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Check the item that matches the repeat mode.
        int resId = 0;

        switch (repeatMode)
        {
          case OFF:
            resId = R.id.repeat_mode_off;
            break;

          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;

          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;

          default:
            resId = R.id.repeat_mode_off;
        }

        MenuItem repeatItem = sm.findItem(resId);

        if (repeatItem != null)
          repeatItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Inflates the menu, keeps the share item in the toolbar or removes it, and keeps the refresh
   * item only for expandable playlists, starting a deferred spinner now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (m_shareVisible)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);

      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh action should be in the toolbar.
    if (m_needRefresh)
    {
      m_refreshItem = menu.findItem(R.id.refresh);

      if (m_refreshStarting)
      {
        showRefreshAction();
      }
    }

    else
    {
      m_refreshItem = null;

      // Don't keep the old menu item.
      menu.removeItem(R.id.refresh);
    }

    // The superclass variant gets the inflater and false; its return value is what the framework
    // receives.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Items handled here return true; the shuffle items leave result false, so the superclass also
   * receives them after the mode is set.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    Intent intent;

    switch (item.getItemId())
    {
      case R.id.stop:
        if (m_audioService != null)
        {
          intent = new Intent(m_audioService.getStopAction(), null,
              Audio271188.this, m_audioService.getClass());
          startService(intent);
        }

        result = true;
        break;

      case R.id.share:
      {
        String statusText = "";

        // With a prepared service the share text is the now-playing text (unless it is the
        // no-track text) plus the playing item's shareable URL; otherwise it is built from the
        // local current item; with nothing at all it names the app.
        if (m_audioService != null && m_audioService.isPrepared())
        {
          String nowPlayingText = m_audioService.getNowPlayingText();

          if (nowPlayingText != null && nowPlayingText.length() > 0
              && !nowPlayingText.equals(getString(R.string.no_track)))
          {
            statusText = getString(R.string.listening_to, nowPlayingText);
          }

          // Append the URL.
          AudioItem playingItem = m_audioService.getCurrentItem();

          if (playingItem != null && playingItem.hasShareableUri())
          {
            if (statusText.length() > 0)
              statusText += " ";

            statusText += playingItem.uri;
          }
        }

        else if (m_playlist != null && m_playlist.getCurrentIndex() != -1)
        {
          statusText = getShareText(m_playlist.getCurrentItem());
        }

        if (statusText.length() == 0)
        {
          statusText = getString(R.string.listening_to, AppInfo.getLabel(this, m_appLabelId));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
        startActivity(sendIntent);
        result = true;

        break;
      }

      case R.id.goto_current_track:
      {
        // Scrolls to the local playlist's current index, which may differ from the service's
        // position when another playlist is playing.
        if (m_playlist != null && m_playlist.getCurrentIndex() != -1)
          m_layoutManager.scrollToPosition(m_playlist.getCurrentIndex());
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      }

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (m_playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }

        break;

      case R.id.repeat_mode_single:
        if (m_playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }

        break;

      case R.id.repeat_mode_all:
        if (m_playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }

        break;

      // The scroll position is saved first so the list returns to it after the expanded playlist
      // is shown.
      case R.id.refresh:
      {
        // Save the list position.
        saveListPosition();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        result = true;
        break;
      }

      default:
        result = false;
    }

    if (!result)
    {
      // If the activity doesn't handle the item, try the super class.
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /**
   * The item id is the playlist index that populateContextMenu stored and the group id picks the
   * action; groups 11 to 19 act on cache downloads and playback. An id of -1 and unknown groups go
   * to the superclass; the handled groups return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean result = true;

    int position = item.getItemId();

    if (position != -1)
    {
      switch (item.getGroupId())
      {
        // Setting a sound takes up to three steps: the write-settings grant on API 23 and above,
        // then the storage permission, then setAsSound; each step resumes from the stored request
        // fields.
        case 1:  // set as ringtone
        {
          if (m_ringtoneEnabled)
          {
            // On Android Marshmallow (API level 23) or above, app needs
            // WRITE_SETTINGS permission.
            if (canWriteSettings())
              requestStoragePermission(PERMISSION_RINGTONE_REQUEST, position);
            else
              requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST, position);
          }

          break;
        }

        case 2:  // set as notification
        {
          if (m_notificationEnabled)
          {
            if (canWriteSettings())
              requestStoragePermission(PERMISSION_NOTIFICATION_REQUEST, position);
            else
              requestWriteSettingsPermission(PERMISSION_NOTIFICATION_REQUEST, position);
          }
          break;
        }

        case 3:  // set as alarm
        {
          if (m_alarmEnabled)
          {
            if (canWriteSettings())
              requestStoragePermission(PERMISSION_ALARM_REQUEST, position);
            else
              requestWriteSettingsPermission(PERMISSION_ALARM_REQUEST, position);
          }
          break;
        }

        case 4: // share
        {
          AudioItem selectedItem;
          Intent sendIntent = null;

          if (m_shareEnabled)
          {
            if (m_playlist != null)
            {
              // The index is passed straight to getItem here; a null item leads to the error
              // toast.
              selectedItem = m_playlist.getItem(position);

              if (selectedItem != null)
              {
                // Get the name, details, and the source pathname.
                String text = getShareText(selectedItem);
                if (text.length() == 0)
                {
                  text = getString(R.string.listening_to, AppInfo.getLabel(this, m_appLabelId));
                }

                sendIntent = new Intent();
                sendIntent.setAction(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
              }

              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            }

            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (sendIntent != null)
              startActivity(sendIntent);
          }

          break;
        }

        case 6: // show track info dialog
        {
          AudioItem selectedItem;

          if (m_playlist != null)
          {
            selectedItem = m_playlist.getItem(position);

            if (selectedItem != null)
            {
              selectedItem.type.isLiveStream();
              // Showing the progress dialog runs onPrepareDialog, which starts the loader for this
              // pending item.
              m_pendingTrackItem = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO_ID);
            }
          }

          break;
        }

        case 11: // download
        {
          Intent downloadIntent;
          AudioItem selectedItem;

          if (m_playlist != null)
          {
            selectedItem = m_playlist.getItem(position);

            if (selectedItem != null)
            {
              if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
              {
                if (m_cacheService != null)
                {
                  // The third argument is true here and false for the queued download, matching
                  // the AUTOPLAY extra sent when the cache service is not bound.
                  m_cacheService.download(selectedItem.uri, false, true);
                }

                else
                {
                  // Ask the service to start and to download the audio file.
                  downloadIntent = new Intent("com.evlanex.suaraburungciblekpikat.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.FROM_URI", selectedItem.uri);
                  downloadIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.AUTOPLAY", true);
                  startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              }
            }
          }

          break;
        }

        case 12: // queue download
        {
          Intent downloadIntent;
          AudioItem selectedItem;

          if (m_playlist != null)
          {
            selectedItem = m_playlist.getItem(position);

            if (selectedItem != null)
            {
              if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
              {
                if (m_cacheService != null)
                {
                  m_cacheService.download(selectedItem.uri, false, false);
                }

                else
                {
                  downloadIntent = new Intent("com.evlanex.suaraburungciblekpikat.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.FROM_URI", selectedItem.uri);
                  downloadIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
          }

          break;
        }

        case 13: // cancel download
        {
          AudioItem selectedItem;

          if (m_playlist != null && m_cacheService != null)
          {
            selectedItem = m_playlist.getItem(position);

            if (selectedItem != null)
            {
              m_cacheService.cancelDownload(selectedItem.uri);
            }
          }

          break;
        }

        case 14: // stream
        case 15: // play an offline file
        {
          playTrackAt(position);

          getEventName();
          getActivityTitleForAnalytics();

          break;
        }

        case 16: // pause
        {
          // Pause and stop act only when the service plays this playlist and the row is its
          // current track, so another playlist's playback is never interrupted from here.
          if (m_audioService != null && m_playlist != null
              && m_playlist.isSameAs(m_audioService.getPlaylist())
              && m_playlist.isCurrentIndex(position))
          {
            m_audioService.retryCount = 0;
            m_audioService.setAutoResume(false);

            Intent pauseIntent = new Intent(m_audioService.getPauseAction(), null,
                Audio271188.this, m_audioService.getClass());

            startService(pauseIntent);
          }

          break;
        }

        case 17: // stop
        {
          if (m_audioService != null && m_playlist != null
              && m_playlist.isSameAs(m_audioService.getPlaylist())
              && m_playlist.isCurrentIndex(position))
          {
            m_audioService.retryCount = 0;
            m_audioService.setAutoResume(false);

            Intent stopIntent = new Intent(m_audioService.getStopAction(), null,
                Audio271188.this, m_audioService.getClass());

            startService(stopIntent);
          }

          break;
        }

        case 18: // reset the resume position
        {
          if (m_audioService != null && m_playlist != null)
          {
            boolean refreshNeeded;

            // For the current track the service seeks to 0 and the cached progress is reset; for
            // any other track only the cached progress is reset, which needs the cache service.
            // Either change redraws the list.
            if (m_playlist.isSameAs(m_audioService.getPlaylist())
                && m_playlist.isCurrentIndex(position))
            {
              // The track is the current one; seek to the start.
              m_audioService.retryCount = 0;
              m_audioService.setAutoResume(false);
              m_audioService.seekTo(0);

              if (m_cacheService != null)
                m_cacheService.setProgress(m_playlist.getUri(position), 0);

              refreshNeeded = true;
            }

            else if (m_cacheService != null)
            {
              m_cacheService.setProgress(m_playlist.getUri(position), 0);
              refreshNeeded = true;
            }

            else
            {
              refreshNeeded = false;
            }

            if (refreshNeeded)
            {
              RecyclerView.Adapter adapter = m_listView.getAdapter();

              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        }

        case 19:  // delete the cached file
        {
          AudioItem selectedItem;

          if (m_playlist != null)
          {
            selectedItem = m_playlist.getItem(position);

            if (selectedItem != null)
            {
              if (m_cacheService != null)
              {
                m_cacheService.deleteCachedFile(selectedItem.uri);
              }

              else
              {
                Intent deleteIntent = new Intent("com.evlanex.suaraburungciblekpikat.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.FROM_URI", selectedItem.uri);
                startService(deleteIntent);
              }
            }
          }

          break;
        }

        default:
          result = super.onContextItemSelected(item);
      }
    }

    else
    {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Handles the music control buttons and the two mode indicators.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int resId = v.getId();

      if (resId == R.id.play)
      {
        // Play hands the local playlist to the service and starts at its current index, or at 0
        // when there is no playlist.
        if (m_audioService != null)
        {
          m_audioService.setPlaylist(m_playlist);
          m_audioService.retryCount = 0;  // prevent recovering at an old position

          Intent playIntent = new Intent(m_audioService.getPlayAction(), null,
              Audio271188.this, m_audioService.getClass());

          playIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.TRACK_INDEX",
              (m_playlist != null ? m_playlist.getCurrentIndex() : 0));
          playIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }

      else if (resId == R.id.pause)
      {
        if (m_audioService != null)
        {
          Intent i = new Intent(m_audioService.getPauseAction(), null,
              Audio271188.this, m_audioService.getClass());
          startService(i);
        }
      }

      else if (resId == R.id.stop)
      {
        if (m_audioService != null)
        {
          Intent i = new Intent(m_audioService.getStopAction(), null,
              Audio271188.this, m_audioService.getClass());
          startService(i);
        }
      }

      else if (resId == R.id.prev)
      {
        // While this playlist plays, the service moves to the previous track; otherwise only the
        // local selection moves and the list is redrawn, and no playback starts.
        if (isPlayingPlaylist())
        {
          Intent i = new Intent(m_audioService.getPreviousAction(), null,
              Audio271188.this, m_audioService.getClass());
          startService(i);
        }

        else
        {
          // Simply change the selected item.
          if (m_playlist != null)
          {
            m_playlist.previous();
            RecyclerView.Adapter adapter = m_listView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }

          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }

      else if (resId == R.id.next)
      {
        // Mirrors the previous button: the service advances when this playlist plays, otherwise
        // the local selection advances as a manual step.
        if (isPlayingPlaylist())
        {
          Intent i = new Intent(m_audioService.getNextAction(), null,
              Audio271188.this, m_audioService.getClass());
          startService(i);
        }

        else
        {
          // Simply change the selected item.
          if (m_playlist != null)
          {
            m_playlist.next(Playlist.AdvanceType.MANUAL);
            RecyclerView.Adapter adapter = m_listView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }

          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }

      else if (resId == R.id.indicator_shuffle)
      {
        // Switch between shuffle and sequential.
        Playlist.ShuffleMode mode = getShuffleMode();

        // Toggles between SEQUENTIAL and SHUFFLE, with any non-SEQUENTIAL mode going back to
        // SEQUENTIAL.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }

        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }

      else if (resId == R.id.indicator_repeat)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; any other value changes nothing.
        switch (getRepeatMode())
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * A toolbar color of -1 leaves the controls' background unchanged; the text color goes on to
   * applyThemeColors, where -1 means the theme's colors.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor)
  {
    if (toolbarColor != -1)
    {
      m_toolbarColor = toolbarColor;

      // Set the background color of the music controls to match the toolbar.
      LinearLayout musicControls = findViewById(R.id.music_controls);

      if (musicControls != null)
        musicControls.setBackgroundColor(m_toolbarColor);
    }

    applyThemeColors(textColor);
  }

  /**
   * Picks the accent color from textColor, or with -1 from the toolbar theme's primary color, and
   * the inactive color from the theme's secondary color with the accent as fallback, then tints
   * the controls, the times and the title. Mode indicators use the inactive color here until
   * updateShuffleIndicator or updateRepeatIndicator tints them again.
   */
  private void applyThemeColors(int textColor)
  {
    // Use the toolbar theme's color if no color was given.
    if (textColor == -1)
    {
      int themeResId = ThemeAttributes.getResourceId(this,
          R.attr.toolbar_theme);

      // With no toolbar theme and textColor -1, the accent keeps its previous value.
      if (themeResId != 0)
      {
        m_accentColor = ThemeAttributes.getPrimaryColor(
            ThemeAttributes.getThemedContext(this, themeResId));
      }
    }

    else
    {
      m_accentColor = textColor;
    }

    // Set the color of inactive image views to a faded accent color.
    m_inactiveColor = m_accentColor;

    int resId = ThemeAttributes.getResourceId(this,
        R.attr.toolbar_theme);

    if (resId != 0)
    {
      m_inactiveColor = ThemeAttributes.getSecondaryColor(
          ThemeAttributes.getThemedContext(this, resId), m_accentColor);
    }

    // Set the color of the play, pause, previous, and next buttons.
    ImageView imageView;

    imageView = findViewById(R.id.play);

    if (imageView != null)
      imageView.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.pause);

    if (imageView != null)
      imageView.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);

    TextView textView;
    textView = findViewById(R.id.track_title);

    if (textView != null)
      textView.setTextColor(m_accentColor);

    textView = findViewById(R.id.time_current);

    if (textView != null)
      textView.setTextColor(m_accentColor);

    imageView = findViewById(R.id.prev);

    if (imageView != null)
      imageView.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.next);

    if (imageView != null)
      imageView.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.indicator_shuffle);

    if (imageView != null)
      imageView.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.indicator_repeat);

    if (imageView != null)
      imageView.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);

    textView = findViewById(R.id.time_total);

    if (textView != null)
      textView.setTextColor(m_accentColor);
  }

  /**
   * Builds the two track info dialogs; any other id goes to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch(id)
    {
      case DIALOG_TRACK_INFO_ID:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept so refreshTrackViews can fill it and onSaveInstanceState can
        // read its scroll position.
        m_trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Both the cancel and the OK paths clear the flag, so the dialog is no longer saved or
            // refilled after it closes.
            m_showingTrackInfo = false;
          }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            m_showingTrackInfo = false;
          }
        };

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(m_trackInfoView)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();

        break;
      }

      case DIALOG_GETTING_TRACK_INFO_ID:
      {
        ProgressDialog progress;
        progress = new ProgressDialog(this);
        dialog = progress;

        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling stops a running loader and removes the progress dialog; with no loader
            // left, the cancel only closes the dialog.
            if (m_trackInfoTask != null)
            {
              m_trackInfoTask.cancel(true);
              m_trackInfoTask = null;
              m_pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            }
          }
        };
        progress.setOnCancelListener(onCancelListener);
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Fills the track info dialog's views from the m_trackInfo fields when the dialog view exists,
   * without changing the fields.
   */
  void refreshTrackViews()
  {
    if (m_trackInfoView != null)
    {
      TextView titleTextView = m_trackInfoView.findViewById(R.id.title_text);

      if (titleTextView != null)
      {
        if (m_trackInfoTitle != null && m_trackInfoTitle.length() > 0)
          titleTextView.setText(m_trackInfoTitle);
        else
          titleTextView.setText(getString(R.string.track_has_no_title));
      }

      View artistHeading = m_trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = m_trackInfoView.findViewById(R.id.artist_line);
      TextView artistTextView = m_trackInfoView.findViewById(R.id.artist_text);

      if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0)
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);

        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);

        if (artistTextView != null)
        {
          artistTextView.setText(m_trackInfoArtist);
          artistTextView.setVisibility(View.VISIBLE);
        }
      }

      else
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);

        if (artistLine != null)
          artistLine.setVisibility(View.GONE);

        if (artistTextView != null)
          artistTextView.setVisibility(View.GONE);
      }

      View albumHeading = m_trackInfoView.findViewById(R.id.album_heading);
      View albumLine = m_trackInfoView.findViewById(R.id.album_line);
      TextView albumTextView = m_trackInfoView.findViewById(R.id.album_text);

      if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0)
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);

        if (albumLine != null)
          albumLine.setVisibility(View.VISIBLE);

        if (albumTextView != null)
        {
          albumTextView.setText(m_trackInfoAlbum);
          albumTextView.setVisibility(View.VISIBLE);
        }
      }

      else
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);

        if (albumLine != null)
          albumLine.setVisibility(View.GONE);

        if (albumTextView != null)
          albumTextView.setVisibility(View.GONE);
      }

      View yearHeading = m_trackInfoView.findViewById(R.id.year_heading);
      View yearLine = m_trackInfoView.findViewById(R.id.year_line);
      TextView yearTextView = m_trackInfoView.findViewById(R.id.year_text);

      if (m_trackInfoYear != null && m_trackInfoYear.length() > 0)
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);

        if (yearLine != null)
          yearLine.setVisibility(View.VISIBLE);

        if (yearTextView != null)
        {
          yearTextView.setText(m_trackInfoYear);
          yearTextView.setVisibility(View.VISIBLE);
        }
      }

      else
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);

        if (yearLine != null)
          yearLine.setVisibility(View.GONE);

        if (yearTextView != null)
          yearTextView.setVisibility(View.GONE);
      }

      View shoutcastHeading = m_trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = m_trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastTextView = m_trackInfoView.findViewById(R.id.shoutcast_text);

      if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0)
      {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.VISIBLE);

        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.VISIBLE);

        if (shoutcastTextView != null)
        {
          shoutcastTextView.setText(m_trackInfoShoutcast);
          shoutcastTextView.setVisibility(View.VISIBLE);
        }
      }

      else
      {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.GONE);

        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.GONE);

        if (shoutcastTextView != null)
          shoutcastTextView.setVisibility(View.GONE);
      }

      View descriptionHeading = m_trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = m_trackInfoView.findViewById(R.id.description_line);
      TextView descriptionTextView = m_trackInfoView.findViewById(R.id.description_text);

      if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0)
      {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.VISIBLE);

        if (descriptionLine != null)
          descriptionLine.setVisibility(View.VISIBLE);

        if (descriptionTextView != null)
        {
          descriptionTextView.setText(m_trackInfoDescription);
          descriptionTextView.setVisibility(View.VISIBLE);

          // Restore the saved scroll position.
          final ScrollView scrollView = m_trackInfoView.findViewById(R.id.scrollview);

          // The scroll is posted so it runs after the new text is laid out; scrolling earlier
          // would be limited by the old content height.
          if (scrollView != null)
          {
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, m_trackInfoViewScrollY);
              }
            });
          }
        }
      }

      else
      {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.GONE);

        if (descriptionLine != null)
          descriptionLine.setVisibility(View.GONE);

        if (descriptionTextView != null)
          descriptionTextView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Clears the finished track info load, so that a later cancel does not act on it.
   */
  void resetTrackInfoState()
  {
    m_trackInfoTask = null;
    m_pendingTrackItem = null;
  }

  /**
   * For the info dialog, refills the views while it is meant to be showing. For the progress
   * dialog, starts a loader for the pending item: a stream status task for live streams not marked
   * bad, an asset task for bundled tracks, and a file task otherwise. Every path ends in
   * showTrackInfo, and with no pending item the progress dialog is removed instead.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO_ID)
    {
      if (m_showingTrackInfo)
        refreshTrackViews();
    }

    else if (id == DIALOG_GETTING_TRACK_INFO_ID)
    {
      final AudioItem item = m_pendingTrackItem;

      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (hasTrackInfoHtmlChanged(item.uri))
          {
            m_pendingTrackItem = item;

            TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
            {
              @Override
              public void onTrackInfoLoaded(Object result)
              {
                showTrackInfo(item, (LoadResult)result);
              }
            };

            ShoutcastMetadataTask loader = new ShoutcastMetadataTask(listener);
            m_trackInfoTask = loader;
            loader.execute(new String[] { item.uri });
          }

          else
          {
            // A stream whose last status load gave the empty result is shown with title and
            // description only, without a new request.
            showTrackInfo(item, LoadResult.empty());
          }
        }

        else
        {
          m_pendingTrackItem = item;

          TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
          {
            @Override
            public void onTrackInfoLoaded(Object result)
            {
              // The tags are shown with the item's own address, description and type. The tag
              // title is preferred; an empty one, or no tags at all, keeps the item's title.
              AudioItem tags = (AudioItem)result;
              AudioItem info = item;

              if (tags != null)
              {
                info = new AudioItem(item.uri, (tags.title != null && tags.title.length() > 0 ? tags.title : item.title),
                    item.description, item.type);
                info.artist = tags.artist;
                info.album = tags.album;
                info.year = tags.year;
              }

              showTrackInfo(info, null);
            }
          };

          if (item.isAsset())
          {
            AssetMetadataTask loader = new AssetMetadataTask(listener);
            m_trackInfoTask = loader;

            try
            {
              String source = item.uri;
              String folder = m_playlist.folder;
              // The asset path is the playlist folder plus the item URI: folder "F" and URI
              // "a.mp3" give "F/a.mp3"; a null or empty folder leaves the URI alone.
              String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + source : source);
              loader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }

            catch (IOException e)
            {
              e.printStackTrace();
              m_trackInfoTask = null;
              m_pendingTrackItem = null;

              if (m_handler != null)
              {
                m_handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    showTrackInfo(item, LoadResult.empty());
                  }
                });
              }
            }
          }

          else
          {
            FileMetadataTask loader = new FileMetadataTask(listener);
            m_trackInfoTask = loader;
            loader.execute(new String[] { item.uri });
          }
        }
      }

      else if (m_handler != null)
      {
        // With no item to load, the progress dialog is removed on the next handler turn instead of
        // waiting forever.
        m_handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
          }
        });
      }
    }
  }

  /**
   * Sets the screen layout; it must contain the views that onCreate looks up, including
   * R.id.recycler and the music_controls stub.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
}
