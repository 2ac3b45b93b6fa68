/*
 * Shows one fixed audio playlist in a list and drives playback by sending intents to a bound
 * player service, with a separate cache service for downloads and progress records. A playlist
 * whose tracks are all listed in resources is built at once in onCreate; an expandable one is
 * loaded or expanded by a playlist manager service, whose broadcasts hand the finished list back
 * through PlaylistManagerReceiver. Both services are bound in onStart and released in onStop, and
 * three receivers are registered and unregistered with them. Player broadcasts then update the
 * title, seek bar, time display and play/pause buttons, but only while the service holds this
 * activity's playlist. Shuffle and repeat modes live in shared preferences and are copied into the
 * local playlist, the service and the indicator icons. Setting a track as a system sound runs a
 * chain: a write-settings check, then the storage permission, then setAsSound, with the pending
 * request kept in two fields between steps.
 */
package com.evlanex.suaraburungciblekpikat;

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
 * Receives clicks from the transport buttons, and taps and context-menu requests on playlist rows
 * through the adapter's two listener interfaces.
 */
public class Audio271192 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //**********************************************************************
    // Static stuff
    //**********************************************************************

    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids: onContextItemSelected picks the action from the group id, while the
     * item id carries the list position. Groups 1 to 4 are written as literals in
     * populateContextMenu for ringtone, notification sound, alarm sound and share.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_ONLY_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_NOW_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int CLEAR_RESUME_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    /**
     * The track info entry is the only group here that populateContextMenu adds; it opens the
     * progress dialog whose preparation starts a metadata loader.
     */
    private static final int TRACK_INFO_GROUP = 6;

    private static boolean firstRun = true;

    /**
     * Label resource id used in share text when nothing better is known; -1 until onCreate looks
     * it up.
     */
    int appLabelId = -1;

    // Parent checker.
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //**********************************************************************
    // Private constants
    //**********************************************************************

    // When choosing a file to be a ringtone, user may be prompted with
    // a permissions dialog asking permission to write to external storage.
    // If that happens, we have to wait until the user answers that dialog to
    // proceed. These variables remember what we were asked to do -- the
    // request code and the track index.
    private int pendingType = -1;
    /**
     * Both fields are reset to -1 together whenever a request is finished, refused or cancelled,
     * so -1 in either one means nothing is waiting.
     */
    private int pendingIndex = -1;

    // The current player type.
    private PlayerType playerType = PlayerType.STREAM;

    // Dialog handling.
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * removeDialog on the progress dialog makes the next showDialog build a new one.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    // Toast.
    private Toast toast = null;

    // Colors
    private int toolbarColor;
    /**
     * Starting tints only; applyColorTheme replaces activeColor from the theme or a toolbar swatch
     * and derives inactiveColor from it.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Used for the shuffle and repeat indicators while their mode is off.
     */
    private int inactiveColor = 0xdfffffff;

    // Service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; together with serviceBound it keeps onStart
     * from binding twice while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Null means the receiver is not registered; onStart registers it only when null and onStop
     * sets it back to null after unregistering.
     */
    private AudioServiceReceiver serviceReceiver;

    // Cache Service
    private AudioCacheService cacheService;
    /**
     * Set on connection and cleared on disconnect or unbind, so onStop unbinds the cache
     * connection only once.
     */
    private boolean cacheBound = false;

    // Set Ringtone Service
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist Manager Service
    private PlaylistManagerReceiver playlistReceiver;

    // References to views we want to change.
    private TextView titleView;
    /**
     * The time and button views are looked up lazily by the setters that use them. titleView and
     * seekBar are set to null in onStop, which stops the progress updater and makes the next
     * lookup fetch them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Whether the ringtone/sound menu setting is enabled or disabled.
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide both which context menu entries populateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Whether the Share item is shown in the app bar.
    private boolean shareMenuEnabled = true;

    // Text shown in the track title view.
    private String statusText;

    // Blinks the current time display.
    private boolean blinkVisible = false;
    /**
     * Each run flips the current time view between visible and invisible, so repeated runs make it
     * blink. blinkVisible holds the state the next run will apply. It is started when the service
     * is paused on this playlist and stopped, with the view made visible again, on other states
     * and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView is only set once setCurrentTime has run, so an early run must do
            // nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so two runs give one invisible and one visible phase.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread even
     * when a loader result arrives elsewhere.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation time.
    private int lastRotation = -1;

    //**********************************************************************
    // AndromoActivity overrides
    //**********************************************************************

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The type string and the title below are what the base activity reports for this screen.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio271192_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means no toolbar color was extracted; the controls bar keeps its layout
     * color, and applyColorTheme then treats altSwatch -1 as a request to use the toolbar theme's
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int altSwatch)
    {
        if (swatch != -1)
        {
            toolbarColor = swatch;

            // The controls bar carries the same id as its ViewStub, because onCreate inflates it
            // with View.NO_ID and the layout root keeps its own id.
            LinearLayout music_controls =
                findViewById(R.id.music_controls);
            if (music_controls != null)
            {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(altSwatch);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity classes come from a string array resource; isParentReachable decides
        // from them whether up navigation is offered.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sets up the screen in a fixed order: controls and button listeners, the list and its layout
     * manager, restored dialog and menu state, then the playlist. An expandable playlist is
     * requested from the playlist manager unless the manager is already busy with it, and a plain
     * one is built from resource arrays and shown immediately. Colors are applied last, when every
     * control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271192_activity_title);

        // Inflate the music controls.
        ViewStub stub = findViewById(R.id.music_controls);
        // Returns null when the stub was already inflated, because the inflated view does not keep
        // the stub's id only if the layout says otherwise; then the existing controls are used as
        // they are.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes inflate keep the id that the layout's root view already has.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields are normally null here; the checks keep a reference that
        // updatePlayPauseButtons may already have fetched.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the list; nothing below guards against a missing recycler.
        recycler = findViewById(R.id.recycler);
        // A fixed size lets the list skip relayout of its own bounds when rows change, which
        // happens on every adapter refresh.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 means the app label id has not been looked up yet, so the lookup happens once per
        // instance.
        if (appLabelId == -1)
        {
            // The label id is used for share text when no track gives a title.
            appLabelId = AppInfo.getLabelId(this);
        }

        // Whether a track info dialog is showing or being prepared.
        boolean trackInfoPending;
        // Keys here must match the ones written in onSaveInstanceState, including the exact
        // spelling of "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A loader was running when pendingItem was saved, or the dialog was open; either case
            // asks for a playlist without a cache age limit below.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the saved title text back into the title view.
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Auto play is only wanted when something requests it during this instance; a restored
        // activity does not start playback on its own.
        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will bring the playlist,
        // so no new request is sent.
        if (!Audio271192_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is judged from the track type and file arrays; only expandable
            // playlists show the refresh action.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio271192_track_types,
                R.array.Audio271192_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Use a cached playlist up to a day old, unless
                // track info is being shown.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays with
                // automatic expansion, the stored shuffle and repeat modes and this class as
                // owner, and refreshTrackList attaches it to the list at once.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.playlistPath = "Audio271192/playlist_754272_633959_271192";
                Playlist.PlaylistExpander filledExpander = builder.addTracks(this,
                    R.array.Audio271192_track_files,
                    R.array.Audio271192_track_titles,
                    R.array.Audio271192_track_descriptions,
                    R.array.Audio271192_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshTrackList();
            }
        }
        else
        {
            // Without a saved bundle the two flags were never restored, so both are recomputed
            // from the resources and set to the same value.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271192_track_types,
                    R.array.Audio271192_track_files);
            }
            // Shows progress for an expansion already running; the spinner is stopped by the
            // EXPANDED or ERROR broadcast.
            if (Audio271192_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation; it stays -1 when no default display is returned.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }

        // Applied after all controls are inflated; onToolbarSwatchReady may apply a swatch color
        // later.
        applyColorTheme(-1);
    }

    // Track info dialog state.
    int trackInfoScrollY;
    /**
     * The track info fields hold the dialog's content between loading and display and are saved in
     * the bundle, so a recreated activity can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being loaded; set when the progress dialog is requested and cleared
     * when the result is shown or the load is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Loader currently running; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoLoader infoTask;
    /**
     * Stream URL whose status request gave an empty result; that URL is not queried again. Being
     * volatile, a write is visible to any thread that reads it next.
     */
    volatile String lastBadHtml;
    /**
     * View inflated for the track info dialog; refreshTrackViews and onSaveInstanceState look up
     * child views in it.
     */
    View trackInfoView;

    /**
     * Example: after a stream at "u1" returned an empty result, isNewHtml("u1") is false and the
     * dialog opens with the title only, while isNewHtml("u2") is true. A null URL is never new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Final step of every track info request, called by the loader listener or directly with an
     * empty result. It clears the running load at once, then on the UI thread removes the progress
     * dialog, builds the title and status text, copies the item's metadata into the dialog fields
     * and shows the dialog, whose onPrepareDialog call fills the views.
     */
    void showTrackInfo(final AudioItem item,
                       final LoadResult info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler == null)
        {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                // The progress dialog is removed rather than dismissed, so the next request
                // creates a fresh one with a fresh cancel listener.
                removeDialog(DIALOG_GET_TRACK_INFO);

                // A null or empty result leaves only the item's title; the empty status string
                // makes refreshTrackViews hide the status rows.
                if (info == null || info == LoadResult.empty())
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    String lineSeparator =
                        System.getProperty("line.separator");
                    // Example: item title "Radio" and song title "Tune" give "Radio", an empty
                    // line, then "Tune"; an empty song title keeps "Radio" alone.
                    if (info.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title + lineSeparator +
                            lineSeparator + info.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // A nonzero server status shows the online string, zero the offline one; then
                    // four lines follow with current and unique listeners, peak listeners, maximum
                    // listeners and bitrate, joined by the platform line separator.
                    trackInfoShoutcast = (info.serverStatus != 0 ?
                        getString(R.string.metadata_status_online) :
                        getString(R.string.metadata_status_offline))
                        + lineSeparator +
                        getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                        lineSeparator +
                        getString(R.string.metadata_peak_listeners,
                            info.peakListeners) +
                        lineSeparator +
                        getString(R.string.metadata_max_listeners,
                            info.maxListeners) +
                        lineSeparator +
                        getString(R.string.metadata_bitrate,
                            info.bitrate);
                }

                // Artist, album and year come from the item. A live stream's item has none, so
                // the dialog hides those rows.
                trackInfoArtist = item.artist;
                trackInfoAlbum = item.album;
                trackInfoYear = item.year;
                trackInfoDescription = item.description;
                // A new dialog starts scrolled to the top; only a restored one reuses a saved
                // scroll offset.
                trackInfoScrollY = 0;
                // This flag makes onPrepareDialog fill the views and is saved so recreation shows
                // the dialog again.
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                // A stream whose status page was not a status line is not asked again.
                if (info == LoadResult.empty() && item.type.isLiveStream() && isNewHtml(item.uri))
                {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    /**
     * Routes transport, shuffle and repeat buttons by view id; unknown ids and a null view are
     * ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play needs the bound service; before it connects a tap does nothing.
            if (audioService != null)
            {
                // If the audio service is available,
                // send the play intent to the audio service.
                audioService.setPlaylist(playlist);
                // The playlist is handed over first so the index below refers to this list;
                // retryCount is reset so a new attempt starts with a clean count.
                audioService.retryCount = 0;

                // The action strings come from the service object, and the intent targets that
                // service's class.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is asked to play index 0.
                int index = 0;
                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                Audio271192.getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop only send an action; the button state changes when the
                // STATE_CHANGED broadcast arrives.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Regardless of whether we're currently playing, always move
            // to the previous track.
            if (isPlayingThisPlaylist())
            {
                // While the service plays this list, it moves the track itself and reports back by
                // broadcast.
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else if (playlist != null)
            {
                // Otherwise only the local cursor moves, and the adapter redraws so the
                // highlighted row follows it.
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Regardless of whether we're currently playing, always move
            // to the next track.
            if (isPlayingThisPlaylist())
            {
                // Same split as for previous: the service advances when it holds this list, the
                // local cursor advances otherwise.
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                // MANUAL marks the step as a user action rather than the end of a track.
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Any mode other than SEQUENTIAL switches back to sequential, so the button acts
                // as a two-state toggle; the string argument is shown as a toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle through the repeat modes.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF;
            // each step is saved in preferences and announced in a toast.
            switch (repeatMode)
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

    /**
     * The refresh menu item; null before the menu is built and when the playlist is not
     * expandable, in which case the spinner calls only record the request.
     */
    MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
     * spinner when it finds the flag set.
     */
    boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; decides whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;

    /**
     * Adds or removes the share and refresh items according to the flags, then leaves the rest to
     * the base activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Adjust the Share option.
        if (shareMenuEnabled)
        {
            // Show Share directly in the app bar.
            MenuItem shareAlwaysItem =
                menu.findItem(R.id.share);
            // A layout menu without a share item simply gets nothing shown in the app bar.
            if (shareAlwaysItem != null)
            {
                shareAlwaysItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAlwaysItem != null)
                {
                    shareAlwaysItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAlwaysItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only an expandable playlist can be refreshed, so the item is removed otherwise and
        // refreshItem is cleared.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // If a refresh was started before the menu existed,
            // start the animation now.
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here return true; everything else, including items whose case leaves handled
     * false, goes to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // A current index of -1 means no track is selected, which shows a toast instead of
                // scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // The position saved here is read back by refreshTrackList after the expanded list
            // arrives, keeping the same rows in view.
            case R.id.refresh:
                // Save the currently displayed position,
                // so that the current list item will stay in view
                // while we reload the playlist.
                savePosition();

                expandPlaylist();

                Audio271192.getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat changes from the menu need a playlist; without one the item falls through to
            // the base activity. A null message means no toast.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    // Change the repeat mode and store it in preferences.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    // Change the repeat mode and store it in preferences.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    // Change the repeat mode and store it in preferences.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text is chosen in order: the playing track from a prepared service, then the
            // playlist's current item, then the app label.
            case R.id.share:
            {
                String listeningText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The service's "no track" text is not worth sharing, so it counts as empty.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now playing "Song" with a shareable URI "u" gives the listening
                    // text for "Song" followed by a space and "u"; with no now playing text, the
                    // URI alone is appended.
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (listeningText.length() > 0)
                        {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                // An empty text at this point means neither the service nor the playlist supplied
                // a track, so the app label is shared instead.
                String shareText = listeningText.length() == 0 ?
                    getString(R.string.listening_to,
                        AppInfo.getLabel(this, appLabelId)) :
                    listeningText;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent to the service only; the UI resets when the Stopped state is broadcast.
            case R.id.stop:
                // Stop playback.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Cancels any running metadata loader so its result does not reach a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Clear all the things that could be holding references to activity objects.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Continues a sound request after the user returns from the system write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent resultData)
    {
        if (requestCode == REQ_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // With the permission now granted, the stored request moves on to the storage
                // permission step.
                if (pendingType != -1 &&
                    pendingIndex != -1)
                {
                    requestStoragePermission(pendingType,
                        pendingIndex);
                }
            }
            else
            {
                // Still not allowed: the stored request is dropped.
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode,
            resultCode,
            resultData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Unknown repeat values check the off entry, like OFF.
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set when the system retains an instance for a configuration change and cleared in onPause.
     */
    boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Runs only when returning from the stopped state, not on first start. For an expandable
     * playlist, the manager's stored status decides: an expanded playlist is expanded again, a
     * saved one is loaded if no more than a day old, and other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Audio271192_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);

            Audio271192.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the list position as its item id and a group id for the action, which
     * onContextItemSelected decodes. An invalid position or missing playlist shows no entries at
     * all.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        // A row without an item still gets the sound and share entries, under the generic menu
        // title, but no track info entry.
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            // Set up the standard menu header.
            menu.setHeaderTitle(item.title);

            // Show the "Track Info" option first.
            menu.add(
                TRACK_INFO_GROUP,
                position,
                0,
                R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add the Set as Ringtone option if applicable.
        if (ringtoneEnabled && hasPhoneService())
        {
            // The ringtone entry needs a phone; hasPhoneService returns false only for a device
            // whose phone type is none.
            menu.add(
                1,
                position,
                0,
                R.string.audio_context_menu_ringtone);
        }

        // Add the Set as Notification Sound option if applicable.
        if (notificationEnabled)
        {
            menu.add(
                2,
                position,
                0,
                R.string.audio_context_menu_notification_sound);
        }

        // Add the Set as Alarm Sound option if applicable.
        if (alarmEnabled)
        {
            menu.add(
                3,
                position,
                0,
                R.string.audio_context_menu_alarm_sound);
        }

        // Add the Share menu option if applicable.
        if (shareEnabled)
        {
            menu.add(
                4,
                position,
                0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Item ids carry the list position that populateContextMenu gave them. -1 is never a
        // position, so items with that id belong to the superclass.
        int index = menuItem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 3 start the system sound chain and use the same numbers as pendingType and
        // as permission request codes.
        switch (menuItem.getGroupId())
        {
            // Without write-settings permission the user is first sent to the system screen, and
            // onActivityResult resumes the request; with it, the chain moves straight to the
            // storage permission.
            case 1:
                // Set as Ringtone.
                if (ringtoneEnabled)
                {
                    // Whether we can continue immediately
                    // depends on if we have the WRITE_SETTINGS permission.
                    // If not, we have to ask the user for permission.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                // Set as Notification Sound.
                if (notificationEnabled)
                {
                    // Whether we can continue immediately
                    // depends on if we have the WRITE_SETTINGS permission.
                    // If not, we have to ask the user for permission.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                // Set as Alarm Sound.
                if (alarmEnabled)
                {
                    // Whether we can continue immediately
                    // depends on if we have the WRITE_SETTINGS permission.
                    // If not, we have to ask the user for permission.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                // Share.
                if (shareEnabled)
                {
                    // Share from a row uses that row's item, not the playing track.
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String listeningText = buildListeningText(item);

                            // An empty text falls back to the app label, the same rule the share
                            // menu item uses.
                            if (listeningText.length() == 0)
                            {
                                listeningText =
                                    getString(R.string.listening_to,
                                        AppInfo.getLabel(
                                            this,
                                            appLabelId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            case TRACK_INFO_GROUP:
                if (playlist != null)
                {
                    // Get the clicked item.
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        item.type.isLiveStream();

                        // Display some info about the item.
                        pendingItem = item;
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the loader.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Both download groups start the same download; only the autoplay flag differs.
            case DOWNLOAD_AND_PLAY_GROUP:
            case DOWNLOAD_ONLY_GROUP:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // Live streams and items not marked downloadable are ignored.
                        if (item.isDownloadable() &&
                            !item.type.isLiveStream())
                        {
                            // Example: DOWNLOAD_AND_PLAY_GROUP gives autoplay true,
                            // DOWNLOAD_ONLY_GROUP gives false.
                            boolean autoplay = menuItem.getGroupId() != DOWNLOAD_ONLY_GROUP;
                            // With a bound cache service the call is direct; otherwise an intent
                            // starts the service with the source URI and the autoplay flag as
                            // extras.
                            if (cacheService != null)
                            {
                                cacheService.download(
                                    item.uri,
                                    false,
                                    autoplay);
                            }
                            else
                            {
                                // If a cache service isn't running,
                                // send an intent to get it started and
                                // have it start downloading the file.
                                Intent intent = new Intent(
                                    "com.evlanex.suaraburungciblekpikat.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.evlanex.suaraburungciblekpikat.extra.FROM_URI",
                                    item.uri);
                                intent.putExtra(
                                    "com.evlanex.suaraburungciblekpikat.extra.AUTOPLAY",
                                    autoplay);
                                startService(intent);
                            }

                            if (menuItem.getGroupId() == DOWNLOAD_AND_PLAY_GROUP)
                            {
                                Audio271192.getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the request is dropped.
            case CANCEL_DOWNLOAD_GROUP:
                if (playlist != null &&
                    cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both play groups start the chosen row at once through playTrackAt.
            case PLAY_GROUP:
                playTrackAt(index);

                Audio271192.getEventName();
                getActivityTitleForAnalytics();
                break;

            case PLAY_NOW_GROUP:
                playTrackAt(index);

                Audio271192.getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and clear-resume act only when the service holds this list and the row
            // is its current track; any other row is left alone. Each turns auto resume off.
            case PAUSE_GROUP:
                // Pause playback.
                if (audioService != null &&
                    playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        // This is the playing item - pause.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case STOP_GROUP:
                // Stop playback.
                if (audioService != null &&
                    playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        // This is the playing item - stop.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Resetting the current track seeks the player to 0 and clears its stored progress;
            // another row only has its progress record reset, which needs the cache service.
            case CLEAR_RESUME_GROUP:
                // Reset the track to the starting position.
                if (audioService != null &&
                    playlist != null)
                {
                    boolean refreshAdapter = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        // This is the current item - reset the player.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        // Also clear its progress record.
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refreshAdapter = true;
                    }
                    else if (cacheService != null)
                    {
                        // This is a non-current item - reset
                        // its progress record.
                        cacheService.setProgress(playlist.getUri(index), 0);
                        refreshAdapter = true;
                    }

                    // The list is redrawn only when a progress record changed, so rows show the
                    // reset.
                    if (refreshAdapter)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting the cached copy goes through the bound cache service, or through a
            // started-service intent when it is not bound.
            case DELETE_GROUP:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.evlanex.suaraburungciblekpikat.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.evlanex.suaraburungciblekpikat.extra.FROM_URI",
                                item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Groups not listed here belong to the base activity.
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every listed group counts as handled, even when its preconditions stopped it from
        // acting.
        return true;
    }

    /**
     * Builds the two managed dialogs on first use. The info dialog keeps its inflated view in
     * trackInfoView; its OK button and cancel both clear showingTrackInfo so recreation does not
     * reopen it. The progress dialog's cancel aborts the running loader.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater li = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies the container.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(
                            DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                // Indeterminate because the loaders report no progress, only a final result.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no loader running there is nothing to cancel, and the dialog is
                        // left to close as usual.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Removing it forgets the dialog, so the next showDialog creates a new
                            // one.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                // Other ids are left to the base activity, which may return null.
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the track-info dialog's views from the trackInfo fields, without changing them.
     */
    void refreshTrackViews()
    {
        // Nothing happens before the dialog view is inflated in onCreateDialog.
        if (trackInfoView != null)
        {
            TextView titleTextView =
                trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                // A null or empty title shows the "no title" text rather than hiding the row.
                if (trackInfoTitle == null ||
                    trackInfoTitle.length() <= 0)
                {
                    titleTextView.setText(
                        getString(R.string.track_has_no_title));
                }
                else
                {
                    titleTextView.setText(trackInfoTitle);
                }
            }

            View artist_heading =
                trackInfoView.findViewById(R.id.artist_heading);
            View artist_line =
                trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
                trackInfoView.findViewById(R.id.artist_text);
            // Each optional field follows the same rule: null or empty hides its heading, divider
            // and text; otherwise all three are shown with the text set.
            if (trackInfoArtist == null ||
                trackInfoArtist.length() <= 0)
            {
                // Hide the artist info.
                if (artist_heading != null)
                {
                    artist_heading.setVisibility(View.GONE);
                }

                if (artist_line != null)
                {
                    artist_line.setVisibility(View.GONE);
                }

                if (artistTextView != null)
                {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (artist_heading != null)
                {
                    artist_heading.setVisibility(View.VISIBLE);
                }

                if (artist_line != null)
                {
                    artist_line.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null)
                {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }

            View album_heading =
                trackInfoView.findViewById(R.id.album_heading);
            View album_line =
                trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                trackInfoView.findViewById(R.id.album_text);
            // Album rows use the same show or hide rule as the artist rows.
            if (trackInfoAlbum == null ||
                trackInfoAlbum.length() <= 0)
            {
                // Hide the album info.
                if (album_heading != null)
                {
                    album_heading.setVisibility(View.GONE);
                }

                if (album_line != null)
                {
                    album_line.setVisibility(View.GONE);
                }

                if (albumTextView != null)
                {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (album_heading != null)
                {
                    album_heading.setVisibility(View.VISIBLE);
                }

                if (album_line != null)
                {
                    album_line.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }

            View year_heading =
                trackInfoView.findViewById(R.id.year_heading);
            View year_line =
                trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                trackInfoView.findViewById(R.id.year_text);
            // Year rows use the same rule.
            if (trackInfoYear == null ||
                trackInfoYear.length() <= 0)
            {
                // Hide the year info.
                if (year_heading != null)
                {
                    year_heading.setVisibility(View.GONE);
                }

                if (year_line != null)
                {
                    year_line.setVisibility(View.GONE);
                }

                if (yearTextView != null)
                {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (year_heading != null)
                {
                    year_heading.setVisibility(View.VISIBLE);
                }

                if (year_line != null)
                {
                    year_line.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }

            final View shoutcast_heading =
                trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcast_line =
                trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
                trackInfoView.findViewById(R.id.shoutcast_text);
            // The stream status block is empty for files and assets, and for streams with no
            // usable status, so it is hidden there.
            if (trackInfoShoutcast == null ||
                trackInfoShoutcast.length() <= 0)
            {
                // Hide the Shoutcast info.
                if (shoutcast_heading != null)
                {
                    shoutcast_heading.setVisibility(View.GONE);
                }

                if (shoutcast_line != null)
                {
                    shoutcast_line.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (shoutcast_heading != null)
                {
                    shoutcast_heading.setVisibility(View.VISIBLE);
                }

                if (shoutcast_line != null)
                {
                    shoutcast_line.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }

            final View description_heading =
                trackInfoView.findViewById(R.id.description_heading);
            View description_line =
                trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                trackInfoView.findViewById(R.id.description_text);
            // The description is last, and only this branch restores the scroll offset.
            if (trackInfoDescription == null ||
                trackInfoDescription.length() <= 0)
            {
                // Hide the description.
                if (description_heading != null)
                {
                    description_heading.setVisibility(View.GONE);
                }

                if (description_line != null)
                {
                    description_line.setVisibility(View.GONE);
                }

                if (descriptionTextView != null)
                {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (description_heading != null)
                {
                    description_heading.setVisibility(View.VISIBLE);
                }

                if (description_line != null)
                {
                    description_line.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The scroll runs after layout, when the text has a height to scroll within;
                    // it restores the offset saved in onSaveInstanceState.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Clears the finished track-info load, so that a later cancel does not act on it.
     */
    void resetTrackInfoState()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Called by every showDialog. The info dialog is refilled only while showingTrackInfo is true.
     * The progress dialog starts the loader that fits the item: a status query for new stream
     * URLs, an asset or file tag reader otherwise; results return through TrackInfoReceiver.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                refreshTrackViews();
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            final AudioItem item = pendingItem;
            // Without a pending item the progress dialog has nothing to wait for, so it is removed
            // on the next pass of the message loop instead of in the middle of being shown.
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            if (item.type.isLiveStream())
            {
                // A stream URL that already gave an empty result goes straight to showTrackInfo
                // with an empty result and no network request.
                if (isNewHtml(item.uri))
                {
                    pendingItem = item;

                    ShoutcastMetadataTask task = new ShoutcastMetadataTask(new TrackInfoReceiver(item));
                    infoTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    showTrackInfo(item, LoadResult.empty());
                }
            }
            else
            {
                pendingItem = item;
                TrackInfoReceiver receiver = new TrackInfoReceiver(item);
                // Assets are opened by file descriptor from the app package; other items are read
                // by URI.
                if (item.isAsset())
                {
                    // Read the info from the asset file.
                    AssetMetadataTask task = new AssetMetadataTask(receiver);
                    infoTask = task;

                    try
                    {
                        String fileName = item.uri;

                        String folderName = playlist.folder;
                        String assetPath;
                        // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        if (folderName == null ||
                            "".equals(folderName))
                        {
                            assetPath = fileName;
                        }
                        else
                        {
                            assetPath = folderName + "/" + fileName;
                        }

                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, for example when it is stored compressed.
                        task.execute(getAssets().openFd(assetPath));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // On failure the load state is cleared and the dialog still opens, showing
                        // the item's own title.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                    }
                }
                else
                {
                    FileMetadataTask task = new FileMetadataTask(receiver);
                    infoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Receives track information from the loaders
     * for the given AudioItem.
     */
    private class TrackInfoReceiver implements TrackInfoLoader.Listener
    {
        /**
         * The item the request was made for; results carry no item, so this field ties them to it.
         */
        final private AudioItem requestedItem;

        TrackInfoReceiver(AudioItem item)
        {
            requestedItem = item;
        }

        /**
         * May run off the UI thread; showTrackInfo posts the UI work to the handler.
         */
        @Override
        public void onTrackInfoLoaded(final Object loadResult)
        {
            // The loaders do not pass the item back, so every result belongs to the item this
            // receiver was created for. A file or asset gives its tags as an AudioItem; the tag
            // title is shown when non-empty, otherwise the item's own title.
            if (loadResult instanceof AudioItem)
            {
                AudioItem tags = (AudioItem)loadResult;
                AudioItem item = new AudioItem(requestedItem.uri,
                    (tags.title != null && tags.title.length() > 0) ? tags.title : requestedItem.title,
                    requestedItem.description, requestedItem.type);
                // Artist, album and year come only from the tags; description and type stay the
                // requested item's.
                item.artist = tags.artist;
                item.album = tags.album;
                item.year = tags.year;
                // Passing null makes showTrackInfo skip the stream status text.
                showTrackInfo(item, null);
            }
            else
            {
                // This is the requested item: put up the Track Info dialog. A live stream gives a
                // LoadResult; null (nothing could be read) shows the item's title only.
                showTrackInfo(requestedItem, (LoadResult)loadResult);
            }
        }
    }

    /**
     * The list position is saved on every pause so the next refreshTrackList can restore it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list position.
        savePosition();

        // Clear the config changing flag.
        configChanging = false;
    }

    /**
     * Writes everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only written while a loader is running; its presence makes onCreate treat the track info
        // as pending.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed from the live view only while the dialog is open;
        // otherwise no offset key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Keeps a spinner request that arrived before the menu was built.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the player type, binds the player and cache services once, registers the three
     * receivers, and shows what it can of the seek bar. The bindings and receivers set up here are
     * all released in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Set the player type to STREAM or LOCAL.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound.
        if (!serviceBound && !serviceBinding)
        {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            serviceBinding = true;

            // The START intent also serves as the binding intent; the service gets it in its bind
            // callback.
            Intent intent = new Intent(
                "com.evlanex.suaraburungciblekpikat.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra(
                "com.evlanex.suaraburungciblekpikat.extra.PLAYER_TYPE",
                0);
            bindService(
                intent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same condition, so both connections are made
            // and released together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a service receiver.
        if (serviceReceiver == null)
        {
            IntentFilter intentFilter;
            // Player broadcasts: state, now playing text, position, track and error, all handled
            // by AudioServiceReceiver.
            intentFilter = new IntentFilter(
                "com.evlanex.suaraburungciblekpikat.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.evlanex.suaraburungciblekpikat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.evlanex.suaraburungciblekpikat.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.evlanex.suaraburungciblekpikat.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.evlanex.suaraburungciblekpikat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                this.registerReceiver(
                    serviceReceiver,
                    intentFilter);
            }
        }

        // Register a Set Ringtone Service receiver.
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter;
            // Results of SetRingtoneService, which setAsSound starts.
            intentFilter = new IntentFilter(
                "com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                "com.evlanex.suaraburungciblekpikat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                this.registerReceiver(
                    ringtoneReceiver,
                    intentFilter);
            }
        }

        // Register a Playlist Manager Service receiver.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter;
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            intentFilter = new IntentFilter(
                "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                this.registerReceiver(
                    playlistReceiver,
                    intentFilter);
            }
        }

        // Usually the service is not connected yet and the seek bar is disabled;
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, releases both services and all three
     * receivers, stops the blinker and drops view references. The matching setup happens in
     * onStart, so this order must stay in step with it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless the manager is busy with it.
        if (playlistExpandable &&
            !Audio271192_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding, since it already owns the playlist
            // file then.
            savePlaylist();
        }

        // Stop any running tasks that we started.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the player service, also while the bind is in flight or after the
        // service disconnected.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect from the cache service.
        if (cacheBound)
        {
            // Only unbinds when the connection completed; cacheBound is cleared on disconnect.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the Service Receiver.
        if (serviceReceiver != null)
        {
            // Receivers are unregistered and cleared so onStart registers fresh ones.
            this.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // Unregister the Set Ringtone Service receiver.
        if (ringtoneReceiver != null)
        {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the Playlist Manager Service receiver.
        if (playlistReceiver != null)
        {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop the blinking time display. Binding again in onStart starts it if still paused.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The time view is left visible so it does not stay hidden while the blinker is
            // stopped.
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clear the view references so nothing else will try to use them
        // (for example, the progress updater).
        titleView = null;
        // Clearing seekBar ends the progress updater's loop. Clearing titleView makes
        // updateSeekBar refresh the title from the service the next time it runs.
        seekBar = null;

        // Clear the refresh spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Methods to set shuffle and repeat mode.
    // Any change is also saved in the preferences.
    private void updateShuffleIcon(
        Playlist.ShuffleMode mode)
    {
        // The shuffle indicator is dimmed for sequential order and tinted with the active color
        // for shuffle; shuffle keeps whatever drawable is already set.
        ImageButton shuffleIndicator =
            findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    // Sequential.
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffle.
                    shuffleIndicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, updates the icon, stores
     * the mode name under "PLAYLIST_MODE", and shows the message when one is given. Menu callers
     * pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(
        Playlist.ShuffleMode mode,
        String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // The local list is reordered only when shuffle is turned on; returning to sequential
            // only changes the mode field.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list is reshuffled only when there is no local playlist or hasSameOrder
        // reports a different order. A list already shuffled above in the same order is therefore
        // not shuffled a second time.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null ||
                    !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        // Update the shuffle icon.
        updateShuffleIcon(mode);

        // Store the mode in the persistent store.
        SharedPreferences sharedPreferences =
            getSharedPreferences(
                "com.evlanex.suaraburungciblekpikat.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(
                    "PLAYLIST_MODE",
                    mode.name());

                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon tinted, and ALL_TRACKS the
     * repeat icon tinted; other values look like OFF.
     */
    private void updateRepeatIcon(
        Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator =
            findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    // Use the repeat-all icon and dim it.
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeat single track.
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Repeat entire playlist.
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so the active color is
                    // what shows.
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this,
                        R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon, stores the mode name
     * under "REPEAT_MODE", and shows the message when one is given.
     */
    private void setRepeatMode(
        Playlist.RepeatMode mode,
        String message)
    {
        // Put in in the audio service, if there is one.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Put it in the playlist.
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Update the repeat icon.
        updateRepeatIcon(mode);

        // Store the mode in the persistent store.
        SharedPreferences sharedPreferences =
            getSharedPreferences(
                "com.evlanex.suaraburungciblekpikat.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(
                    "REPEAT_MODE",
                    mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Example: isPlaying true while the service plays a
     * different list still shows play, because pause needs this list to be the one playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // If this playlist is playing, the pauseButton should be visible;
        // otherwise, the playButton should be visible.
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

        // Get references to the play and pause buttons,
        // if we don't already have them.
        if (playButton == null)
        {
            playButton =
                findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton =
                findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of the sound chain when writing system settings is not yet allowed. The request
     * is stored, the user is asked, and on OK the system settings screen opens; onActivityResult
     * continues from there.
     */
    private void requestWriteSettingsPermission(
        int type,
        int index)
    {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(
                    DialogInterface dialog,
                    int which)
                {
                    switch (which)
                    {
                        // Refusing, cancelling or any other button drops the stored request.
                        case Dialog.BUTTON_NEGATIVE:
                            // Abandon the request.
                            pendingType = -1;
                            pendingIndex = -1;
                            break;

                        case Dialog.BUTTON_POSITIVE:
                            // Open the system settings screen.
                            Intent intent =
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page of this app rather than a
                            // list of all apps.
                            intent.setData(Uri.parse(
                                "package:com.evlanex.suaraburungciblekpikat"));
                            startActivityForResult(
                                intent,
                                REQ_CODE_WRITE_SETTINGS);
                            break;

                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            // Treat cancel same as "No".
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Second step of the sound chain. With storage permission granted, the sound is set at once
     * and the request cleared; otherwise the system is asked, after a reason dialog when the
     * platform suggests one, and onRequestPermissionsResult finishes the request.
     */
    private void requestStoragePermission(
        int type,
        int index)
    {
        // Stored first so the dialog and the permission callback can read the type and index.
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Permission was not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed first.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int which)
                        {
                            // The positive button asks the system using pendingType as the request
                            // code, so the result comes back under case 1, 2 or 3.
                            switch (which)
                            {
                                case Dialog.BUTTON_NEGATIVE:
                                    // Abandon the request.
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;

                                case Dialog.BUTTON_POSITIVE:
                                    // Request the permission right now.
                                    ActivityCompat.requestPermissions(
                                        Audio271192.this,
                                        new String[] {
                                            android.Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                    // The request stays stored until onRequestPermissionsResult
                                    // reports back.
                                    break;

                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    // Treat cancel same as "No".
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed - just request it now.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else
        {
            // Permission was granted.
            switch (type)
            {
                // Types 1 to 3 map to the ringtone, notification and alarm sound types.
                case 1:
                    // Proceed with setting the track as a ringtone.
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Proceed with setting the track
                    // as a notification sound.
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Proceed with setting the track
                    // as an alarm sound.
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset pending trigger.
            pendingType = -1;
            // Reset only on this branch; the permission branches leave it for
            // onRequestPermissionsResult.
            pendingIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types from requestStoragePermission. A grant sets the
     * sound for the stored index; an empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] results)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 &&
                    results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    // Proceed with setting the track
                    // as a ringtone.
                    setAsSound(
                        pendingIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 &&
                    results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    // Proceed with setting the track
                    // as a notification sound.
                    setAsSound(
                        pendingIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 &&
                    results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    // Proceed with setting the track
                    // as an alarm sound.
                    setAsSound(
                        pendingIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes belong to the base activity, but the stored sound request is
                // still cleared below.
                super.onRequestPermissionsResult(requestCode,
                    permissions, results);
                break;
        }

        // Reset pending trigger.
        pendingType = -1;
        // Cleared on every result, granted or not, which closes the chain.
        pendingIndex = -1;
    }

    /**
     * Only a reported phone type of none counts as no phone; when no telephony service is returned
     * the answer is true. Example: a device reporting PHONE_TYPE_NONE gets false, so the ringtone
     * entry is hidden and a ringtone request shows a toast.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager service = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return (service == null ||
            service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reuses one Toast so quick mode changes replace its text instead of queueing several
     * messages.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }

        // Display a temporary Toast message.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Looks the view up on first use and keeps it.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView =
                findViewById(
                    R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Picks the active color, from the toolbar theme when themeAccent is -1 or from the given
     * swatch otherwise, derives a dimmer inactive color, and tints every control. Shuffle and
     * repeat start inactive here; updateShuffleIcon and updateRepeatIcon tint them for their modes
     * later.
     */
    private void applyColorTheme(int themeAccent)
    {
        if (themeAccent == -1)
        {
            // Use the toolbar theme's color.
            int attrValue;

            attrValue = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means there is no toolbar theme to read, and activeColor keeps
            // its previous value.
            if (attrValue != 0) {
                activeColor = ThemeAttributes.getPrimaryColor(
                    ThemeAttributes.getThemedContext(this, attrValue));
            }
        }
        else
        {
            // Use the given color.
            activeColor = themeAccent;
        }

        // Derive the inactive color from the active color.
        inactiveColor = activeColor;
        // Without a toolbar theme both states use the same color.
        int attrValue;
        attrValue = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (attrValue != 0) {
            inactiveColor = ThemeAttributes.getSecondaryColor(
                ThemeAttributes.getThemedContext(this, attrValue), activeColor);
        }

        ImageView image;

        // Play, pause, previous, next and the time and title texts all use the active color.
        image = findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        image = findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators are dimmed here whatever their mode is.
        image = findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }


    //**********************************************************************
    // Private methods
    //**********************************************************************

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Show the message, and let the user either grant or deny it.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The text is stored so it can be saved and restored, and shown right away when the view
     * exists.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        // If we don't already have a reference to
        // the status text view, get one.
        if (titleView == null)
        {
            titleView =
                findViewById(R.id.track_title);
        }

        // Show the title.
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Looks the view up on first use, so the blinker only acts once this has run.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView =
                findViewById(
                    R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Last step of the sound chain. It checks in order that external storage is mounted, that the
     * playlist and index give an item, that the item is not a live stream, and that a ringtone has
     * a phone to ring on; each failure shows a toast. On success SetRingtoneService gets the item,
     * the playlist folder and the sound type.
     */
    private void setAsSound(
        int index,
        int type)
    {
        // Check if the external storage is writable.
        String state = Environment.getExternalStorageState();
        // Anything but a fully mounted, writable external storage state stops the request.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // Tell the user we can't write, and quit.
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }
            if (item != null)
            {
                // A stream has no file to copy, so it cannot become a sound.
                if (item.type.isLiveStream())
                {
                    // Streams can't be used as sounds.
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start the service to set this file
                        // as the requested sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder goes with the item so the service can find asset files, the
                        // same way onPrepareDialog builds asset paths.
                        intent.putExtra("com.evlanex.suaraburungciblekpikat.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evlanex.suaraburungciblekpikat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are valid; any other value throws.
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
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return typeName;
    }

    /**
     * Builds the share sentence for one item. Example: title "Rain", artist "Band", album "Best"
     * gives "Rain (Band, Best)"; title "Rain" with only an album "Best" gives "Rain (Best)". A
     * shareable URI is appended after a space. An item without a title uses its URI, and a null
     * item or no URI gives an empty title inside the sentence.
     */
    private String buildListeningText(AudioItem item)
    {
        String activeTitle = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                // Use the title that was in the item.
                activeTitle = item.title;

                // Append the optional metadata items
                // that were in the item, if any.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                else
                {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                else
                {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                else
                {
                    hasYear = false;
                }
                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    activeTitle = activeTitle+" (";
                    if (hasArtist)
                    {
                        activeTitle = activeTitle + artist;
                        if (hasAlbum)
                        {
                            activeTitle = activeTitle+", "+album;
                        }
                        if (hasYear)
                        {
                            activeTitle = activeTitle+", "+year;
                        }
                    }
                    else
                    {
                        // No artist, but album and/or year.
                        if (hasAlbum)
                        {
                            activeTitle = activeTitle + album;
                            if (hasYear)
                            {
                                activeTitle = activeTitle + ", " + year;
                            }
                        }
                        else
                        {
                            // No artist or album, but year.
                            if (hasYear)
                            {
                                activeTitle = activeTitle + year;
                            }
                        }
                    }
                    // Closes the parenthesis opened above, whichever fields filled it.
                    activeTitle = activeTitle+")";
                }

                // Append the URL, if needed.
                if (item.hasShareableUri())
                {
                    if (activeTitle.length() > 0)
                    {
                        activeTitle = activeTitle + " ";
                    }
                    activeTitle = activeTitle + item.uri;
                }
            }
            else
            {
                // The item didn't have a title.
                // Use the URL.
                if (item.uri != null &&
                    item.uri.length() > 0)
                {
                    activeTitle = item.uri;
                }
            }
        }

        // The result is always the formatted listening sentence, even when the title part is
        // empty.
        return getString(R.string.listening_to, activeTitle);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache service broadcasts are not handled.
        }
    }

    /**
     * Registered in onStart for the two results SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evlanex.suaraburungciblekpikat.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // The sound was set.
            }
            else if ("com.evlanex.suaraburungciblekpikat.SetRingtoneService.ERROR".equals(action))
            {
                // Setting the sound failed.
            }
        }
    }

    /**
     * Takes playlists back from the playlist manager service. Loaded and expanded lists replace
     * the activity's playlist, get the stored shuffle and repeat modes, go to the service and the
     * list view; a missing saved list triggers an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String status;
            PlaylistStatus playlistStatus;

            if ("com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Playlist was loaded.

                // Is the AudioService running this playlist (or none)?
                boolean isSamePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Apply the playlist preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take the playlist from the playlist manager.
                Playlist loadedPlaylist = Audio271192_PlaylistManager.getCurrentPlaylist();
                // The manager's current playlist is the result; a null one leaves the old list in
                // place.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track selected in the new list before the list
                    // view shows it.
                    updateServicePlaylist(playlist);

                    // Refresh the track list.
                    refreshTrackList();

                    // Update the shuffle and repeat modes in the main activity.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist again, so that any metadata
                    // that was retrieved will be incorporated.
                    savePlaylist();

                    // If the service is playing the playlist,
                    // make sure it has the new playlist.
                    if (isSamePlaylist)
                    {
                        // Only a service already on this list, or on none, is switched to the new
                        // one.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Reset the progress display and player buttons.
                    updateSeekBar();
                    // A paused service on this list starts the blinking time display.
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.State.Paused)
                    {
                        // The time display blinks while the service is paused on this list, as in
                        // the Paused state broadcast.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist can expand. Let's get it.
                expandPlaylist();
            }
            else if ("com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Playlist was expanded.

                // Is the AudioService running this playlist (or none)?
                boolean isSamePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Apply the playlist preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The expanded branch mirrors the loaded one, minus the extra save and seek bar
                // update; the manager was told to save after expanding.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take the playlist from the playlist manager.
                Playlist expandedPlaylist = Audio271192_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Refresh the track list.
                    refreshTrackList();

                    // Update the shuffle and repeat modes in the main activity.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist was saved.
            }
            else if ("com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Something went wrong, but we have to go on.
                status = intent.
                    getStringExtra(
                        "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.STATUS");

                // The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // changes anything here.
                if (status != null)
                {
                    playlistStatus =
                        PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping
    // the service's current track selected in it.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list there is nothing to hand over.
        if (audioService == null ||
            newPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();
            // When the service's list differs from the activity's, only a list that isSameAs the
            // new one has its current track carried over; any other list keeps playing and is not
            // replaced.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }

                // If the item we're currently playing
                // has changed indexes, find it again.
                int currentIndex = servicePlaylist.getCurrentIndex();
                // The service's index may not point at the item it is actually on in the new
                // list. If so, that item is searched for in the new list, first by the whole item
                // and then by URL alone. -1 means no match, and setCurrentIndex is then skipped.
                if (currentIndex == -1 ||
                    !AudioItem.areSame(
                        newPlaylist.getItem(currentIndex),
                        audioService.getCurrentItem()))
                {
                    // Example: the service plays item X at index 3 and the new list has X at index
                    // 5; getItem(3) differs, so indexOf finds 5, or indexOfUri finds it by URL
                    // when other fields changed.
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null)
                    {
                        // First, try matching with the whole AudioItem,
                        // then with just the URL.
                        currentIndex =
                            newPlaylist.indexOf(selectedItem);
                        if (currentIndex == -1)
                        {
                            currentIndex =
                                newPlaylist.indexOfUri(selectedItem.uri);
                        }
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }

                // Map the old currentIndex to the new index.
                if (newPlaylist.isValidIndex(currentIndex))
                {
                    // An index of -1 or out of range leaves the new list's own current index.
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The player state travels with the list so savePosition records what the service is
            // doing.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the cache
     * path exists on disk.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null &&
            uri != null &&
            uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Cancelled and cleared in onStop, so a pass never outlives the started state.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with what the player is doing. It returns a Boolean that tells onPostExecute whether the
     * list must redraw. The activity field must be set before execute, because every step reads
     * through it.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio271192 activity;

        @Override
        protected Object doInBackground(Object... objects)
        {
            boolean modelRefreshNeeded;

            // Refresh the cache for the current playlist.
            if (activity.playlist != null &&
                activity.cacheService != null)
            {
                // Both settings are read once per pass.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Example: the service plays another list, so isSamePlaylist is false and the
                    // empty item below matches no row; every PLAYING or STREAMING record becomes
                    // STOPPED.
                    boolean isSamePlaylist = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());

                    // If the same playlist is running,
                    // get the currently-playing track.
                    AudioItem currentAudioItem =
                        (isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.getCount();
                    modelRefreshNeeded = false;
                    // The loop also stops early when the task is cancelled.
                    for (int ii = 0; ii < trackCount && !isCancelled(); ii++)
                    {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentAudioItem);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is reset when caching is off or its
                                // file is gone. Example: caching on and the file deleted gives
                                // cachedFileExists false, so downloaded becomes false.
                                if (cacheItem.downloaded &&
                                    !(cachingEnabled && activity.cachedFileExists(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    modelRefreshNeeded = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto download on, queued downloadable non-stream items are
                                // started without autoplay.
                                if (autoQueue &&
                                    status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(
                                            item.uri,
                                            false,
                                            false);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) &&
                                    (!isSamePlaylist || !itemIsCurrent))
                                {
                                    // No longer playing this track -
                                    // mark it as stopped.
                                    activity.cacheService.setStatus(
                                        uri, CacheItem.Status.STOPPED);
                                    modelRefreshNeeded = true;
                                }
                            }

                            // The current track's record follows the player: streaming, playing or
                            // paused; a stopped player changes nothing.
                            if (isSamePlaylist && itemIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(
                                            uri, CacheItem.Status.STREAMING);
                                        modelRefreshNeeded = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(
                                            uri, CacheItem.Status.PLAYING);
                                        modelRefreshNeeded = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(
                                        uri, CacheItem.Status.PAUSED);
                                    modelRefreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // AudioService isn't running.
                    int trackCount = activity.playlist.getCount();
                    // Without the player service only the downloaded flags are checked.
                    modelRefreshNeeded = false;
                    for (int ii = 0; ii < trackCount && !isCancelled(); ii++)
                    {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri) &&
                                activity.cacheService.getItem(uri).downloaded &&
                                !(cachingEnabled && activity.cachedFileExists(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                modelRefreshNeeded = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                modelRefreshNeeded = false;
            }

            // Signal whether the playlist needs to be repainted.
            return new Boolean(modelRefreshNeeded);
        }

        /**
         * Runs on the UI thread; a cancelled pass changes nothing on screen.
         */
        @Override
        protected void onPostExecute(Object refreshObject)
        {
            // Refresh the UI if we need to.
            Boolean modelRefreshNeeded = (Boolean)refreshObject;
            if (isCancelled())
            {
                return;
            }

            if (modelRefreshNeeded.booleanValue() &&
                activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }


    // Whether the playlist is expandable.
    private boolean playlistExpandable;

    // Whether the first track should start playing once
    // the playlist is ready.
    private boolean autoPlayPending;

    // Play the passed track number.
    private void playTrackAt(int trackNum)
    {
        // The cursor moves even when playback cannot start, so the list highlight follows the tap.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackNum);
        }

        // The item comes from the adapter; an index it cannot resolve leaves item null and nothing
        // is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(trackNum);
        }

        if (item != null && audioService != null)
        {
            // If the audio service is available,
            // send the play intent to the audio service.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // A deliberate track choice turns auto resume off and starts from the service's own
            // rules for that track.
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.evlanex.suaraburungciblekpikat.extra.TRACK_INDEX", trackNum);
            startService(playIntent);

            // Cleared so updateSeekBar refreshes the title from the new track.
            titleView = null;

            // Not yet bound: the play intent is reused to bind, and onServiceConnected refreshes
            // the seek bar; bound: the seek bar is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(
                    playIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }


    // Protected data.
    protected RecyclerView recycler;
    /**
     * Reads and sets the first visible row for savePosition, refreshTrackList and the
     * go-to-current action.
     */
    protected LinearLayoutManager layoutManager;

    // Private data.
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheStore cacheRef;

    //**********************************************************************
    // listview / playlist
    //**********************************************************************

    private void refreshTrackList()
    {
        // Without a list view there is nothing to refresh.
        if (recycler == null)
        {
            return;
        }

        // Create a new adapter or update the existing one.
        if (recycler.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as context and both listeners;
            // later calls only swap its playlist.
            recycler.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio271192));

        }
        else
        {
            // The list already had an adapter, so just replace
            // the playlist in that adapter.
            PlaylistAdapter adapter =
                (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll back to the saved list position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Position saved by savePosition; 0, the top, when none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If we just wanted some auto-play, start it.
        if (autoPlayPending &&
            playlist != null &&
            audioService != null)
        {
            boolean isThisPlaylist = playlist.isSameAs(
                audioService.getPlaylist());

            // Auto play starts only when the service is stopped, or paused on some other list.
            // Example: paused on this list keeps the pause; either way the request is cleared.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isThisPlaylist))
            {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default. The stored text must be a RepeatMode constant
     * name, as setRepeatMode writes it. The fallbacks to playlist, service and OFF apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Get the repeat mode from the preferences.
        SharedPreferences sharedPreferences =
            getSharedPreferences(
                "com.evlanex.suaraburungciblekpikat.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            String repeatName =
                sharedPreferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        // If there wasn't a saved preference, get the repeat mode
        // from the playlist.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as default and fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Get the shuffle mode from the preferences.
        SharedPreferences sharedPreferences =
            getSharedPreferences(
                "com.evlanex.suaraburungciblekpikat.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            String shuffleName =
                sharedPreferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        // If there wasn't a preference, get the shuffle mode
        // from the playlist.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, and with a playlist also its player state and current
     * index, into this activity's preferences.
     */
    private void savePosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // Save the list position and the player state.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) comes back when no row is fully visible, such as an empty list, and is
        // stored as 0.
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    // The playlist's player state must be set, since its name is written.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Only tells whether the service holds this list, not whether it is playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxAgeMillis limits how old the
     * file may be. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.action.LOAD",
            null,
            this,
            Audio271192_PlaylistManager.class);
        intent.putExtra(
            "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME",
            "Audio271192_playlist.json");
        intent.putExtra(
            "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Sends the current playlist to the manager to write to the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.action.SAVE",
            null,
            this,
            Audio271192_PlaylistManager.class);
        intent.putExtra(
            "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME",
            "Audio271192_playlist.json");
        // The manager saves whatever its current playlist is, so it must be set before the intent
        // is sent.
        Audio271192_PlaylistManager.setCurrentPlaylist(
            playlist);

        // Send a save intent to the Playlist Manager.
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it
     * afterwards. It seeds the manager with an empty expander playlist carrying the path, stored
     * modes and owner, then sends the resource ids. The result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast, which also stops the spinner started here.
     */
    private void expandPlaylist()
    {
        // The application context is used so the request does not depend on this activity.
        Intent intent = new Intent(
            "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio271192_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.playlistPath = "Audio271192/playlist_754272_633959_271192";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Set the shuffle and repeat modes from preferences.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio271192_PlaylistManager.setCurrentPlaylist(
            builder.build());

        // Tell the manager where the track data is.
        intent.putExtra(
            "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio271192_track_files);
        intent.putExtra(
            "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio271192_track_titles);
        intent.putExtra(
            "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio271192_track_descriptions);
        intent.putExtra(
            "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio271192_track_types);

        // Also save the expanded playlist.
        intent.putExtra(
            "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME",
            "Audio271192_playlist.json");
        // Asks the manager to save the list once expansion finishes, so the next start can load
        // it.
        intent.putExtra(
            "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        // Also start the refresh spinner.
        startRefreshSpinner();
    }


    //**********************************************************************
    // player
    //**********************************************************************

    private ServiceConnection audioConnection =
        new ServiceConnection()
        {
            // Takes the service from the binder, refreshes the seek bar and blinker, and
            // reconciles playlists: a service holding a non-empty copy of this list wins and the
            // adapter switches to it, while a service with no list or an empty one receives this
            // list. A service on a different list keeps it.
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service)
            {
                audioService =
                    (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;

                // Update the seek bar.
                updateSeekBar();

                // updateSeekBar runs first so the current time view exists before the blinker acts
                // on it.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // Make sure the service has the current playlist, if any,
                // and that it's set to play from the beginning.
                if (playlist != null &&
                    audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null &&
                        servicePlaylist.getCount() != 0)
                    {
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            // The service has the same playlist we do.
                            // Use the service's copy.
                            playlist = servicePlaylist;
                            // Adopting the service's copy keeps its current track and state in the
                            // list view.
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            // Update the adapter, if there is one.
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // The service has no current playlist -
                        // so let's give it our current one.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }

                    // If we need to autoplay, play from the beginning.
                    if (autoPlayPending)
                    {
                        // playTrackAt needs the service, so a pending auto play waits for this
                        // callback.
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // The icons follow the stored modes once the service is known.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only the bound flag changes; serviceBinding stays set, so onStop still unbinds.
                serviceBound = false;
            }
        };


    //**********************************************************************
    // cache
    //**********************************************************************

    // The Audio Cache Service.
    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            // Opens this screen's own cache file on the service.
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service)
            {
                cacheService =
                    (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheBound = true;

                // Example: the file name here is "Audio271192_cache.dat".
                cacheService.switchCache(Audio271192.class.getSimpleName() + "_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;
                // The cache service reference stays set; only the cache store reference and bound
                // flag are cleared.
                cacheRef = null;
            }
        };


    //**********************************************************************
    // utility methods
    //**********************************************************************

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    //**********************************************************************
    // Progress updates.
    //**********************************************************************

    private Runnable progressUpdater =
        new Runnable()
        {
            // Updates the seek bar and time once, then runs again after 1000 ms while the service
            // keeps playing. A null service or seek bar, as after onStop, ends the chain.
            @Override
            public void run()
            {
                if (audioService == null)
                {
                    return;
                }

                if (seekBar == null)
                {
                    return;
                }

                int position;
                position = audioService.getCurrentPosition();

                // A position of -1 means the player has none, and the time shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Paused or stopped playback is not rescheduled; updateSeekBar starts it again on
                // the next Playing state.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };


    //**********************************************************************
    // UI
    //**********************************************************************

    // Show the refresh spinner while the playlist loads.
    private void startRefreshSpinner()
    {
        // Before the menu exists there is no refreshItem, so startProgressWhenReady records the
        // request and onCreateOptionsMenu starts the spinner later. The flag is also saved across
        // recreation.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // The request has been served, so the flag is cleared.
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    // Stop the spinner and re-show the Refresh menu item.
    void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from starting a spinner that was
        // already stopped.
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again, since onStop clears it. It is enabled only while the service
     * holds this list; then a prepared player sets range, position, times and the title when
     * titleView is null, starts the progress updater while playing, and sets the buttons.
     */
    private void updateSeekBar()
    {
        // Enable the seek bar, if there is one.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null ||
                !isPlayingThisPlaylist())
            {
                // Disable the seekbar when we're not running this playlist.
                seekBar.setEnabled(false);
            }
            else
            {
                // We're running this playlist.
                // Enable the seekbar.
                seekBar.setEnabled(true);

                if (audioService.isPrepared() == true)
                {
                    // The maximum is the track duration, in the same units as getCurrentPosition. A
                    // duration of -1 shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView, after onStop or playTrackAt, is the signal to refresh the
                    // title from the service.
                    if(titleView == null) setStatusText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as total time.
                    if(duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");

                    // Start the progress updater.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // An unprepared player has no range yet, so progress stays at the start.
                    seekBar.setProgress(0);
                }

                // Let the user seek through the track.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser)
                        {
                            // Inform the service about the new progress.
                            if (fromUser && audioService != null)
                            {
                                // A drag always updates the time text, but seeks only while the
                                // service holds this list.
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    });

                // Show pause while playing, play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the screen from player broadcasts, and ignores every broadcast while the service is
     * not bound or holds another list. State changes set buttons, blinker, time and title, then
     * redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.evlanex.suaraburungciblekpikat.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.extra.STATE");
                    intent.getIntExtra(
                        "com.evlanex.suaraburungciblekpikat.extra.PLAYER_TYPE",
                        0);
                    // The STATE extra must be an AudioService.State constant name. The broadcast
                    // is not protected, so an unknown name or a missing extra is ignored.
                    AudioService.State state;
                    try
                    {
                        state = AudioService.State.valueOf(stateString);
                    }
                    catch (IllegalArgumentException | NullPointerException e)
                    {
                        return;
                    }

                    // Paused starts the blinker. The other states stop it and show the time.
                    switch (state)
                    {
                        // Preparing starts a new track: the title changes to it, pause shows, and
                        // the time resets to 0:00.
                        case Preparing:
                            // Change the status text to show the track we're playing.
                            if (audioService != null)
                            {
                                setStatusText(
                                        audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // Show the time.
                            setCurrentTime("0:00");

                            break;

                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before it is reset.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            // Show the time.
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the track title.
                            if (statusText != null &&
                                !statusText.equals(
                                    getString(R.string.no_track)))
                            {
                                // Example: a status of "Song" is blanked on stop, but the "no
                                // track" text stays.
                                setStatusText("");
                            }
                            break;

                        // Playing refreshes range, times and the progress updater through
                        // updateSeekBar.
                        case Playing:
                            // Restart the seek bar.
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinker!=null) blinker.start();
                            break;

                        default:
                            break;
                    }

                    // Rows reflect the player state, so every state change redraws the list.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.evlanex.suaraburungciblekpikat.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the seek bar position.
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 when missing, which moves the bar to
                        // the start.
                        int currentTime = intent.getIntExtra("com.evlanex.suaraburungciblekpikat.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    }
                }
                else if ("com.evlanex.suaraburungciblekpikat.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.evlanex.suaraburungciblekpikat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Update the "now playing" text.
                    String nowPlayingText;
                    nowPlayingText = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows "no track"; a non-empty text while the service
                    // is stopped and the title is not "no track" becomes empty.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // If we're stopped and the current status text
                        // is already something other than the "no track" message,
                        // blank it out.
                        if (audioService != null &&
                                audioService.getState() == AudioService.State.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setStatusText(nowPlayingText);
                }
                else if ("com.evlanex.suaraburungciblekpikat.broadcast.ERROR".equals(action))
                {
                    String errorMessage;
                    errorMessage =
                        intent.getStringExtra("com.evlanex.suaraburungciblekpikat.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        // A null message leaves the title as it was.
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }
}
