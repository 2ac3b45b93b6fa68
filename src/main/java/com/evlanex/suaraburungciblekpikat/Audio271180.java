/*
 * Shows one fixed audio playlist with play, pause, previous, next, shuffle, repeat and seek
 * controls, while playback itself runs in a bound AudioService that this activity drives with
 * start intents and watches through broadcasts. The list comes either straight from resource
 * arrays in onCreate or from Audio271180_PlaylistManager, which is asked to load, expand or save
 * and answers by broadcast, handing the list over through its static current-playlist slot. The
 * playlist, audioService and cacheService fields are the shared state that the receivers, service
 * callbacks and UI handlers read and replace. onStart binds the services and registers the
 * receivers, and onStop undoes both, so broadcast updates arrive only between those calls.
 * Context-menu actions can set a track as a system sound after a write-settings and storage
 * permission chain, share a description, open a track-info dialog loaded in the background, or act
 * on the download cache.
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
 * Implements the button click listener and PlaylistAdapter's item-click and context-menu listener
 * interfaces, so taps on the controls and on list rows end up in onClick, onTrackClicked and
 * populateContextMenu below.
 */
public class Audio271180 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Mirrors AudioService broadcasts onto the controls. An instance is registered in onStart and
     * unregistered in onStop, so nothing here runs while the activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Every branch sits behind this check. With no bound service, or with the service
            // working on some other playlist, the broadcast leaves the screen unchanged.
            if (isPlayingThisPlaylist()){

                if ("com.evlanex.suaraburungciblekpikat.broadcast.STATE_CHANGED".equals(action)) {
                    String sState = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.extra.STATE");
                    intent.getIntExtra("com.evlanex.suaraburungciblekpikat.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of an AudioService.State constant. The
                    // broadcast is not protected, so any other value, or none, is ignored.
                    AudioService.State eState;
                    try {
                        eState = AudioService.State.valueOf(sState);
                    }
                    catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    // Preparing, Playing and Stopped all stop the pause blink and force the time
                    // label visible, because a blink tick may have left it hidden. Paused is the
                    // only state in this switch that starts the blink.
                    switch (eState) {
                        case Preparing:
                            if (audioService != null) {
                                // The title is taken from the service rather than from the
                                // broadcast, since no text extra is read from STATE_CHANGED here.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so the bar is looked up again before
                            // the reset. If the layout has no seek bar, the null check below skips
                            // it.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // statusText mirrors the last text given to setTrackTitle. On stop the
                            // title is blanked unless it already shows the no_track message or
                            // nothing has been set yet, so that message stays visible.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar rereads duration and position from the service,
                            // reattaches the seek listener and, while playing, schedules
                            // progressUpdater for one-second ticks.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // The time label stays at the paused position and starts to blink
                            // through blinkHelper's runnable.
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the adapter can show the
                    // current track's state. recyclerView is assigned in onCreate, before onStart
                    // registers this receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.evlanex.suaraburungciblekpikat.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION reads as 0, which resets both bar and label. The
                        // value goes unchanged to setProgress and TimeFormat.format, so both use
                        // the service's position units.
                        int position = intent.getIntExtra("com.evlanex.suaraburungciblekpikat.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.evlanex.suaraburungciblekpikat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String sStatus = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text becomes the no_track message. A non-empty text is
                    // blanked while the service is stopped and the title shows something other
                    // than no_track, which matches the Stopped branch above. For example, a title
                    // that arrives late after a stop gives an empty title instead of the old
                    // track's name.
                    if ((sStatus == null) || (sStatus.length() == 0)) {
                        sStatus = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if ((audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                sStatus = "";
                            }
                        }
                    }
                    setTrackTitle(sStatus);
                }
                else if ("com.evlanex.suaraburungciblekpikat.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.evlanex.suaraburungciblekpikat.broadcast.ERROR".equals(action)) {
                    // Errors reuse the title line. A broadcast without ERROR_MESSAGE changes
                    // nothing.
                    String error = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if ("com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_SET".equals(action)){
            }
            else if ("com.evlanex.suaraburungciblekpikat.SetRingtoneService.ERROR".equals(action)){
            }
        }
    }

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent to
     * Audio271180_PlaylistManager. The list itself does not travel in the intent; it is read from
     * the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if ("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Worked out before playlist is replaced, because it compares the service's list
                // with the old one. It is true when the service has no list or is on this screen's
                // list, so the service moves to the new list only if it was following this screen.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                // The modes come from preferences, so the user's current shuffle and repeat choice
                // overrides whatever was stored with the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio271180_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before setupAdapter, so the loaded list already
                    // carries the service's current track and player state when the rows are
                    // drawn.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written straight back through the manager, which also
                    // makes it the manager's current playlist again.
                    savePlaylist();
                    if (updateService) {
                        // Resets retryCount along with the hand-over, as every setPlaylist call in
                        // this class does.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        // A reload can arrive while the service is already paused on this list,
                        // with no Paused broadcast to follow, so the blink is started here as
                        // well.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // The stored list was not loaded, so it is rebuilt from the resource arrays.
                // expandPlaylist is answered later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Same hand-over as PLAYLIST_LOADED, except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding, and the seek
                // bar and blink are not refreshed.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio271180_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner started by expandPlaylist stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            }
            else if ("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.ERROR".equals(action)){
                String status = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a STATUS that is not a
                    // PlaylistStatus constant name. Only ERROR_EXPANDING acts, by stopping the
                    // spinner so that a failed refresh does not leave it running.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-URI records with the playlist and the player on a
     * background thread, returning a Boolean that says whether any record changed; onPostExecute
     * redraws the rows only then. The activity field must be assigned before execute, since
     * doInBackground reads the activity's fields directly.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object>
    {
        Audio271180 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            // Without a list or a bound cache service nothing is checked, and false is returned.
            if ((activity.playlist != null) && (activity.cacheService != null)){
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean doDownloadEnqueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item matters only when the service is on this list;
                    // otherwise AudioItem.empty() is compared instead.
                    AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int nTotal = activity.playlist.getCount();
                    // The loop checks isCancelled on every item, so onStop's cancel(true) ends the
                    // pass early.
                    for (int nOn = 0; (nOn < nTotal) && (!isCancelled()); nOn++) {
                        AudioItem item = activity.playlist.getItem(nOn);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is cleared when caching is off or its
                                // file is missing. For example, with caching disabled fileExists
                                // stays false, so every downloaded record met in this pass is set
                                // back to not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if ((cachingEnabled) && (activity.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                                        File file = new File(activity.cacheService.getFilePath(uri));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued items are fetched unless they are
                                // not downloadable or are live streams, which take the empty
                                // branch.
                                if ((doDownloadEnqueued) && (status == CacheItem.Status.QUEUED)) {
                                    if ((!item.isDownloadable()) || (item.type.isLiveStream())) {
                                    }
                                    else {
                                        // Same call as the context menu's group 12, whose intent
                                        // fallback pairs it with AUTOPLAY false.
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    if ((playingThisPlaylist) && (isCurrentItem)) {
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item then gets its live status: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped current item keeps
                            // whatever status it had.
                            if ((playingThisPlaylist) && (isCurrentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the downloaded-file check runs, and play
                    // statuses are left alone.
                    int nTotal = activity.playlist.getCount();
                    for (int nOn = 0; (nOn < nTotal) && (!isCancelled()); nOn++) {
                        AudioItem item = activity.playlist.getItem(nOn);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if ((cachingEnabled) && (activity.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                                        File file = new File(activity.cacheService.getFilePath(uri));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null){
                AudioCacheService cacheService = activity.cacheService;
            }
            // The result is boxed because the task's result type is Object; onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only for a pass that finished without being cancelled and changed
            // at least one record.
            if ((!isCancelled()) && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * File name handed to the playlist manager for LOAD, SAVE and EXPAND, so all three act on the
     * same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio271180_playlist.json";
    /**
     * Passed to switchCache as soon as the cache service connects, selecting this screen's cache
     * data.
     */
    private static final String CACHE_FILENAME = "Audio271180_cache.dat";
    /**
     * Ids for the showDialog mechanism. DIALOG_GETTING_TRACK_INFO shows a progress dialog whose
     * onPrepareDialog starts the loader, and the loader's result opens DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int ANDROID_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 serve both as permission request codes and as pendingRequestCode values.
     * ensureStoragePermission and onRequestPermissionsResult map them to the ringtone,
     * notification and alarm types.
     */
    private static final int ANDROID_PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int ANDROID_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int ANDROID_PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    private static boolean firstRunFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * The list on screen. onServiceConnected may replace it with the service's own object when
     * both describe the same list; after that, changes made here and by the service act on one
     * instance.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected leaves it set; it is
     * cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Audio271180.CacheUpdateTask cacheUpdateTask;
    private AudioCacheStore cacheStore;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Item whose track info is being fetched. It is set by the context-menu request, cleared when
     * the loader finishes or is cancelled, and saved across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the last live stream whose status lookup came back empty. isNewHtml returns false for
     * it, so the next request for that stream skips the lookup.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be up. The dialog's OK and cancel handlers clear it,
     * and onSaveInstanceState stores it with the dialog's texts.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
     * the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * While true, the next setupAdapter with a bound service, or the next service connection,
     * starts playback at track 0.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Stays -1 until onCreate fetches the app's label id, which is used for the fallback share
     * text.
     */
    private int appLabelId = -1;
    private int toolbarColor;
    /**
     * -1 means no request is waiting. Together with pendingTrackIndex it holds a set-as-sound
     * request while the user visits the settings screen or answers the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Tint for buttons, time labels and active indicators. applyThemeColors replaces it, and
     * secondaryColor, from the toolbar theme or swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private boolean serviceBoundDummy;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped by each blink tick; its value decides the label's visibility on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     * showTrackInfo uses it to move loader results onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF when it is
     * unset; a stored name that is not a RepeatMode constant makes valueOf throw. The fallbacks
     * below apply only when no preferences object comes back, trying the list, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.evlanex.suaraburungciblekpikat.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE, with SEQUENTIAL as the default and as the
     * last fallback after the list and the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.evlanex.suaraburungciblekpikat.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf accepts only exact ShuffleMode constant names; any other stored string
            // throws IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Stores the first fully visible row as listIndex, which setupAdapter scrolls back to, plus
     * the player state and current track. findFirstCompletelyVisibleItemPosition gives -1 when no
     * row is fully visible, and that is saved as 0. Nothing is saved before onCreate has created
     * layoutManager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    /**
     * isSameAs decides whether the service follows this screen's list; most service-driven UI
     * updates are gated on this result.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Builds "audio_event": "Audio" lowercased, then "_" and "event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Builds share text from the title, then artist, album and year in brackets, then the URI when
     * hasShareableUri is true. Title Song, artist A, no album and year 1999 give Song (A, 1999);
     * album B with no artist gives Song (B, 1999). With no title, the URI alone is used and the
     * bracket and URI steps are skipped. The result is formatted into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            itemDescription = item.title;
            if ((itemDescription == null) || (itemDescription.length() <= 0)) {
                itemDescription = item.uri;
                if ((itemDescription != null) && (itemDescription.length() > 0)) {
                    itemDescription = item.uri;
                }
                else {
                    itemDescription = "";
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean bHasArtist = ((artist != null) && (artist.length() > 0));
                boolean bHasAlbum = ((album != null) && (album.length() > 0));
                boolean bHasYear = ((year != null) && (year.length() > 0));
                if ((bHasArtist) || (bHasAlbum) || (bHasYear)) {
                    itemDescription += " (";
                    if (bHasArtist) {
                        itemDescription += artist;
                        if (bHasAlbum) {
                            itemDescription += ", " + album;
                        }
                        if (bHasYear) {
                            itemDescription += ", " + year;
                        }
                    }
                    else {
                        if (bHasAlbum) {
                            itemDescription += album;
                            if (bHasYear) {
                                itemDescription += ", " + year;
                            }
                        }
                        else {
                            if (bHasYear) {
                                itemDescription += year;
                            }
                        }
                    }
                    itemDescription += ")";
                }
                if (item.hasShareableUri()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Group ids passed to menu.add are the keys onContextItemSelected switches on (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info), and the item id carries the track index. A
     * null item at a valid index still gets the sound and share entries but no track-info entry;
     * an invalid index or a missing list gives an empty menu.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry is offered only on devices that report telephony.
                    if (hasPhoneService()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative indexes are ignored. Any other index goes to playTrackAt, which does nothing beyond
     * setting the current index when the adapter has no item there.
     */
    @Override
    public void onTrackClicked(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE marks a device
        // without telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Play, pause, stop and, while the service follows this list, previous and next are sent to
     * the service as start intents built from the actions it reports. No line here changes
     * playback directly.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this list first, and TRACK_INDEX is this list's current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evlanex.suaraburungciblekpikat.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evlanex.suaraburungciblekpikat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on another list, previous only moves this list's current
                // index and redraws the rows; nothing starts playing. Next below works the same
                // way.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any mode other than
                // SEQUENTIAL counts as on.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called from the stream loader's listener. It clears the loader fields at once, so a later
     * cancel of the progress dialog has nothing to cancel, then does the dialog work in a runnable
     * posted to handler. A non-empty song title follows a blank line: item Radio X with song Tune
     * gives Radio X, an empty line, then Tune.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if ((result != null) && (result != LoadResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero serverStatus counts as online. The five status lines are
                        // joined with the platform line separator.
                        String shoutcastStatus = (result.serverStatus != 0 ) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcastStatus + lineSeparator + currentListeners + lineSeparator +
                                peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    }
                    else {
                        // An empty or null result shows only the item's title, and
                        // refreshTrackViews hides the stream-status section because its text is
                        // empty.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups give no artist, album or year, so those sections are cleared
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which fills the views from the fields set
                    // above because showingTrackInfo is now true.
                    showDialog(DIALOG_TRACK_INFO);

                    // A stream whose status page was not a status line is not asked again.
                    if ((result == LoadResult.empty()) && item.type.isLiveStream() && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }
    /**
     * A null URL counts as not new, so a live stream without a URI goes straight to the title-only
     * dialog.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }
    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Dismissing
     * with back or an outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }
    /**
     * If both buttons exist, exactly one is visible. A playing state counts only when the service
     * is on this list, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing) && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps on shuffle or repeat replace its text instead of
     * queueing several toasts. Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * First step of the set-as-sound chain when system settings are not writable. The request is
     * parked in the pending fields. OK opens the system write-settings screen for this package,
     * whose return is handled in onActivityResult; Cancel, any other button or a dismissal clears
     * the pending fields.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String question = getString(R.string.write_settings_permission_request);
        showConfirmDialog(question, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean cancel = false;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        cancel = true;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evlanex.suaraburungciblekpikat"));
                        startActivityForResult(intent, ANDROID_REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        cancel = true;
                        break;
                }
                if (cancel) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Moves the loaded playlist onto the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens, not even the hand-over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Nothing needs moving when the service's list already equals the current
                // playlist. Otherwise the service's current track is looked up in newPlaylist:
                // first by the service's own index, if newPlaylist holds the item being played
                // there, then by item identity, then by URI.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service on an unrelated list keeps it: this return skips the setPlaylist
                    // call below.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int nServiceTrackIndex = servicePlaylist.getCurrentIndex();
                    // For example, with the service at index 3 and newPlaylist holding the same
                    // item at 3, index 3 is kept. If the list was reordered and the item now sits
                    // at 5, indexOf or indexOfUri finds 5. If nothing matches, -1 fails
                    // isValidIndex and newPlaylist keeps its own current index.
                    if ((nServiceTrackIndex == -1) || (!AudioItem.areSame(newPlaylist.getItem(nServiceTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            nServiceTrackIndex = newPlaylist.indexOf(currentItem);
                            if (nServiceTrackIndex == -1) {
                                nServiceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            nServiceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(nServiceTrackIndex)) {
                        newPlaylist.setCurrentIndex(nServiceTrackIndex);
                    }
                }
                // The player state is copied whenever the service has a list, so the new list
                // carries the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Looks up the view once and keeps it; a layout without the view makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * A textColor of -1 means the toolbar theme's primary color is used. Otherwise the given
     * color is taken as is.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemedContext(this, themeId));
            }
        }
        else {
            primaryColor = textColor;
        }
        // The secondary color starts equal to the primary and, when the activity has a
        // toolbar_theme attribute, is derived from the primary through the theme helper.
        secondaryColor = primaryColor;
        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemedContext(this, themeId), primaryColor);
        }

        // Play, pause, previous, next and the time and title texts take the primary color. Shuffle
        // and repeat take the secondary, which updateShuffleIndicator and updateRepeatIndicator
        // later swap for the primary when a mode is on.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }
    /**
     * Sends a track to SetRingtoneService with its folder and RingtoneManager type. It refuses
     * with a long toast when external storage is not mounted, the list or item is missing, the
     * item is a live stream, or a ringtone is asked for on a device without telephony.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        String notSet = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, notSet, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evlanex.suaraburungciblekpikat.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evlanex.suaraburungciblekpikat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getSoundTypeName(ringtoneType);
            String notSet = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, notSet, Toast.LENGTH_LONG).show();
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Makes trackIndex current, then plays it through the service. The item comes from the
     * adapter, so a missing adapter or an index without an item changes only the current index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evlanex.suaraburungciblekpikat.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar fetch the
                // now-playing text from the service again.
                trackTitleView = null;
                // When not yet bound, the play intent doubles as the bind intent and the controls
                // wait for onServiceConnected; otherwise the controls refresh now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef holds the service object, which
            // requires the service to run in this process.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused on this screen's list gets the blinking time
            // straight away, as if a Paused broadcast had arrived.
            if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list.
                if ((servicePlaylist == null) || (servicePlaylist.getCount() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When both describe the same list, the screen adopts the service's object and
                    // points the adapter at it, so the current track and order match the service.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending refresh starts track 0 once the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored modes now that a service is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached the same way as the audio service and switched to this
            // screen's cache file right away.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache service is gone, so the cache store reference is dropped.
            cacheStore = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the label and the next shows
                // it, alternating for as long as blinkHelper runs.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs through the seek bar's postDelayed and reschedules itself every 1000 ms only
            // while the service reports playing, so pausing or stopping ends the loop after one
            // more tick.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means none is known; the bar is set to -1 and the label to
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Refreshes the whole control strip from the service. The seek bar is looked up on every call
     * because onStop clears the field. It is disabled unless the service follows this list; when
     * the service is prepared, the bar's max becomes the duration, the position and total labels
     * are filled, with 0:00 for -1, and progressUpdater is scheduled while playing.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reread from the service only after trackTitleView has been
                    // cleared, which playTrackAt and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormat.format(total));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // An unprepared track shows an empty bar, and the total label keeps its
                    // earlier text.
                    seekBar.setProgress(0);
                }

                // The listener is attached on each refresh. Only drags by the user seek, and only
                // while the service is on this list, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Ends by setting the play and pause buttons from the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Second step of the set-as-sound chain. The request is parked first so the dialog and
     * permission callbacks can find it. Without WRITE_EXTERNAL_STORAGE, a rationale dialog may
     * come first and the request is then made with the parked code; onRequestPermissionsResult
     * completes it. With the permission held, the matching setItemAsSound runs at once and the
     * pending fields are cleared.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean okayed = false;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                okayed = true;
                                break;
                        }
                        if (okayed) {
                            ActivityCompat.requestPermissions(Audio271180.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        }
                        else {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case ANDROID_PERMISSION_REQUEST_SET_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ANDROID_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ANDROID_PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state still holds the latest
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Asks the manager to rebuild the list from the resource arrays. A list built by
     * PlaylistExpander without tracks, carrying path, modes and owner class, goes into the
     * manager's current-playlist slot before the EXPAND intent is sent; the intent carries the
     * array ids, the file name and SAVE_AFTER_EXPANDING. The answer is PLAYLIST_EXPANDED or ERROR,
     * and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271180_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio271180/playlist_754272_633959_271180";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio271180_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271180_track_files);
        intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271180_track_titles);
        intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271180_track_descriptions);
        intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271180_track_types);
        intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then scrolls to
     * the saved listIndex. With a refresh pending and a bound service, playback restarts at track
     * 0 when the service is stopped, or paused on a different list; any other state leaves
     * playback alone. refreshPending stays set until a service is present.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271180));
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean serviceOnThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playTrackAt(0);
                        }
                        else if (audioService.isPaused()) {
                            if (!serviceOnThisPlaylist) {
                                playTrackAt(0);
                            }
                        }
                        refreshPending = false;
                    }
                }
            }
        }
    }
    /**
     * Asks the manager to load the stored list; the answer is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.action.LOAD", null, this, Audio271180_PlaylistManager.class);
        intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager uses this limit to decide whether the stored file is still usable.
        intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to this list, reshuffling it for SHUFFLE, then to the service's list, which
     * is reshuffled only when there is no local list or hasSameOrder is false. The mode is stored
     * under PLAYLIST_MODE, where getShuffleMode reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.evlanex.suaraburungciblekpikat.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service, the list, the indicator and REPEAT_MODE in preferences. The
     * toast appears only for a non-empty message, so the menu items, which pass null, show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.evlanex.suaraburungciblekpikat.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary color; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorImageView = findViewById(R.id.indicator_repeat);
        if (indicatorImageView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicatorImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it with the primary color; the
     * other modes reset the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * The list reaches the manager through setCurrentPlaylist, not through the intent, so it is
     * set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.action.SAVE", null, this, Audio271180_PlaylistManager.class);
        intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio271180_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Return from the write-settings screen. If writing is now allowed and a request is parked,
     * the chain continues to the storage permission; if writing is still not allowed, the parked
     * request is dropped. Writing allowed with nothing parked does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ANDROID_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Clears the deferred request too, so a menu created later does not start the spinner.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * The refresh item is kept, and stored for the spinner, only when needRefreshAction is set;
     * otherwise it is removed and refreshMenuItem is cleared, so later spinner calls only set the
     * flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Names the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271180_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with this activity and the tag material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id is the track index set in populateContextMenu, and -1 goes to the superclass.
     * Groups 1 to 3 check for write-settings access first: with it, the storage-permission step
     * runs, and without it the settings request runs. Group ids not listed fall through to the
     * superclass, and every listed group returns true whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(ANDROID_PERMISSION_REQUEST_SET_RINGTONE, itemId);
                            break;
                        }
                        requestSettingsPermission(ANDROID_PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(ANDROID_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                            break;
                        }
                        requestSettingsPermission(ANDROID_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(ANDROID_PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                            break;
                        }
                        requestSettingsPermission(ANDROID_PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                    }
                    break;
                case 4:
                    if (shareContextEnabled) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                // Share text comes from describeItem; the app-label fallback
                                // applies when that text is empty.
                                String text = describeItem(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Only the item is stored here; showing DIALOG_GETTING_TRACK_INFO
                            // makes onPrepareDialog start the loader.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Group 11 downloads a downloadable, non-stream item with autoplay. With
                        // no bound cache service, the request goes as a DOWNLOAD intent to
                        // AudioCacheService instead.
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.evlanex.suaraburungciblekpikat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.suaraburungciblekpikat.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.evlanex.suaraburungciblekpikat.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Group 12 is the same download without autoplay.
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.evlanex.suaraburungciblekpikat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evlanex.suaraburungciblekpikat.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.evlanex.suaraburungciblekpikat.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14: {
                    // Groups 14 and 15 both play the chosen track.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    // Groups 16 and 17 pause or stop only when the chosen row is the service's
                    // current track on this list.
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        // Group 18 restarts the current track from 0 and resets its stored
                        // progress. For another track only the stored progress is reset, which
                        // needs the cache service. Rows are redrawn when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // Group 19 deletes the cached file, directly or through a DELETE
                                // intent when the cache service is not bound.
                                cacheService.deleteCachedFile(selectedItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.evlanex.suaraburungciblekpikat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evlanex.suaraburungciblekpikat.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls and list, restores saved state, then picks the playlist source. With the
     * manager idle, an expandable list is loaded from its stored file and arrives by broadcast,
     * while a fixed list is built from the resource arrays here and shown at once. With the
     * manager busy, its broadcast will deliver the list, and the spinner starts if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271180_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID as the inflated id, the inflated root keeps the id from its own
            // layout instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // wasGettingTrackInfo is true when an info load was parked or the info dialog was
            // showing.
            if (pendingTrackInfoItem != null) {
                wasGettingTrackInfo = true;
            }
            else {
                wasGettingTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is put back before the service reports anything.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // A recreated activity does not inherit a pending refresh.
        refreshPending = false;
        if (!Audio271180_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio271180_track_types, R.array.Audio271180_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day's limit; while a track-info dialog is being restored or loaded, the limit
                // is 0.
                long maxAge = (!showingTrackInfo && !wasGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAge);
            }
            else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistPath = "Audio271180/playlist_754272_633959_271180";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio271180_track_files, R.array.Audio271180_track_titles, R.array.Audio271180_track_descriptions, R.array.Audio271180_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                setupAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag and the refresh action are worked out here,
            // since the restore branch above did not run.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio271180_track_types, R.array.Audio271180_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio271180_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's primary color; onToolbarSwatchReady may
        // recolor the controls later.
        applyThemeColors(-1);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int item = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(item);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int item = 0;
                switch (repeatMode) {
                    case OFF:
                        item = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    default:
                        item = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(item);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, and the two shuffle items, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh: {
                // The scroll position is saved before the rebuild, so setupAdapter can scroll back
                // to it.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // With a prepared track, the service's now-playing text and the item's shareable
                // URI form the text, and a no_track title is skipped. Without one, the list's
                // current item is described. An empty text falls back to the app label.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && (playingItem.hasShareableUri())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Cancels a running info loader and drops the parked item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track when the user leaves.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * The parked request is cleared afterwards whatever the outcome, including a denial or an
     * empty grantResults array from an interrupted request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ANDROID_PERMISSION_REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ANDROID_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ANDROID_PERMISSION_REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return, an expandable list is refreshed from the manager's last status: EXPANDED expands
     * again, SAVED reloads with a one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio271180_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's texts and flags so onCreate can rebuild it. The scroll offset is
     * read from the dialog only while it is showing; when it is not stored, onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services once per start, registers the three receivers and
     * refreshes the controls. bindRequested stops a second bind while the first is still
     * connecting.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evlanex.suaraburungciblekpikat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evlanex.suaraburungciblekpikat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.suaraburungciblekpikat.broadcast.STATE_CHANGED");
            filter.addAction("com.evlanex.suaraburungciblekpikat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evlanex.suaraburungciblekpikat.broadcast.POSITION_CHANGED");
            filter.addAction("com.evlanex.suaraburungciblekpikat.broadcast.TRACK_CHANGED");
            filter.addAction("com.evlanex.suaraburungciblekpikat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evlanex.suaraburungciblekpikat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. The list is saved first when the manager is not saving or expanding. After
     * unbinding and unregistering, the cached title view and seek bar are cleared so the next
     * start looks them up again, and the spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio271180_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            // The cache pass is cancelled so it stops walking the list once the screen is hidden.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again. A bind still in flight, or
        // one whose service disconnected, is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinking time stops with the screen. Binding again in onStart starts it if still
        // paused.
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the control strip's color as it is; the foreground goes to
     * applyThemeColors, where -1 means the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates each dialog the first time showDialog asks for it; removeDialog discards it, so the
     * next showDialog creates a fresh one. trackInfoView is kept for refreshTrackViews and for
     * saving the scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader and removes the dialog.
                        // After the loader has reported, trackInfoTask is null and this does
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog's views from the trackInfo fields, without changing them. Each
     * section below is shown only when its text is non-empty; otherwise its heading, divider and
     * text are hidden.
     */
    void refreshTrackViews() {
        if (trackInfoView != null) {
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleView.setText(trackInfoTitle);
                }
                else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descTextView = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descHeadingView != null) {
                    descHeadingView.setVisibility(View.VISIBLE);
                }
                if (descLineView != null) {
                    descLineView.setVisibility(View.VISIBLE);
                }
                if (descTextView != null) {
                    descTextView.setText(trackInfoDescription);
                    descTextView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the new text
                    // has been laid out, and only when a description is shown.
                    ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descHeadingView != null) {
                    descHeadingView.setVisibility(View.GONE);
                }
                if (descLineView != null) {
                    descLineView.setVisibility(View.GONE);
                }
                if (descTextView != null) {
                    descTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the finished track-info load, so that a later cancel does not act on it.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Runs on every showDialog. The info dialog is refilled from the fields while showingTrackInfo
     * is set. The progress dialog starts the loader that fits the item: ShoutcastMetadataTask for
     * a live stream not known to fail, AssetMetadataTask for an asset, FileMetadataTask otherwise;
     * a known-bad stream goes straight to the title-only dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    refreshTrackViews();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Captured as final so the listeners can still reach the item after
                // pendingTrackInfoItem is cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoLoader.Listener streamListener = new TrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(Object result) {
                                    showTrackInfo(item, (LoadResult)result);
                                }
                            };
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(streamListener);
                            trackInfoTask = task;
                            // The result reaches showTrackInfo, which posts the dialog work
                            // through handler.
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        TrackInfoLoader.Listener fileListener = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(Object result) {
                                // This listener does its work directly, without the handler post
                                // that showTrackInfo uses.
                                AudioItem info = (AudioItem)result;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // An empty or missing title from the file falls back to the
                                // playlist title; for example, an info.title of "" with item title
                                // Song shows Song.
                                trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(fileListener);
                            trackInfoTask = task;
                            try {
                                String trackFilename = item.uri;
                                String folder = playlist.folder;
                                // Folder sounds and track a.mp3 give sounds/a.mp3; a null or empty
                                // folder leaves the track name alone.
                                String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + trackFilename : trackFilename;
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when the file is missing.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex) {
                                // On failure the loader fields are cleared and the title-only
                                // dialog is shown through a posted runnable.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileMetadataTask task = new FileMetadataTask(fileListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed in a posted
                    // runnable, after the current showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }
}
