package com.evlanex.suaraburungciblekpikat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous playlist manager for loading, expanding and saving of playlists
 *
 */
public class Audio271180_PlaylistManager extends IntentService {
	/**
	 * The instance copy of the status. setStatus mirrors every change to SharedPreferences so
	 * getStatus can read it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile Playlist.PlaylistStore playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	
	/**
	 * Get the currently active playlist
	 * 
	 * For internal usage only!
	 * 
	 * @return The current playlist or null if none is set
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	
	/**
	 * Set the current active playlist
	 * 
	 * For internal usage only!
	 * 
	 * @param playlist The playlist object to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	
	/**
	 * Retrieve a stored playlist
	 * 
	 * @param filename Playlist filename
	 * @param maxAge Maximum age in milliseconds; 0 or less for no limit
	 * @return The Playlist instance that was loaded from storage or null if not found, stale, cancelled or an I/O error occurred. 
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;		
		// Kept in a field so onStartCommand and onDestroy can cancel the load while it runs.
		this.playlistStorage = new Playlist.PlaylistStore();
		
		if (this.playlistStorage != null) {
			try { 
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long timeNow = System.currentTimeMillis();			
				this.playlistStorage.load(this, filename);
				
				// A cancelled store returns null without changing the status. A failed one is an
				// ERROR_LOADING.
				if (this.playlistStorage.isCancelled() || this.playlistStorage.hasFailed()) { 
					if (this.playlistStorage.hasFailed()) { this.setStatus(PlaylistStatus.ERROR_LOADING); }
					return playlist; 
				} 
				
				long timeDiff = timeNow - this.playlistStorage.lastModified;
				// A maxAge of 0 or less accepts any age. Otherwise the file must not be dated in
				// the future and must be within maxAge. Example: the default 86,400,000 ms against
				// a file modified 25 hours ago gives STALE and null.
				if (maxAge <= 0 || (timeDiff >= 0 && timeDiff <= maxAge)) {
					playlist = this.playlistStorage.getPlaylist(this); 
					this.setStatus(PlaylistStatus.FRESH);
				}
				else {
					this.setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Sets the current status of the PlaylistManager
	 * 
	 * Status information is serialized to persistent storage for multi-thread access
	 * 
	 * @param status The new status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit() writes synchronously, so the status is stored before any broadcast that follows
		// it.
		SharedPreferences storage = this.getSharedPreferences(Audio271180_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (storage != null) {
			SharedPreferences.Editor editor = storage.edit();
			if (editor != null) {
				editor.putString(Audio271180_PlaylistManager.PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Gets the current status of PlaylistManager
	 * 
	 * Only intended to be used when accessing PlaylistManager from a different thread 
	 * than the PlaylistManager instance itself. (PlaylistManager updates its internal
	 * status directly)
	 * 
	 * @param context Syncs status information with storage
	 * @return Status of Playlistmanager
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences storage = context.getSharedPreferences(Audio271180_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (storage != null && storage.contains(Audio271180_PlaylistManager.PREF_STATUS)) {
			// The stored text must be a PlaylistStatus constant name. With no stored status the
			// result is UNKNOWN.
			status = PlaylistStatus.valueOf(storage.getString(Audio271180_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	/**
	 * Broadcast an error on the error channel 
	 * 
	 * Method is called internally (broadcasts an error on the
	 * Audio271180_PlaylistManager.broadcast.ERROR broadcast channel) only in case
	 * of an error that requires immediate UI-intervention or notification.
	 *
	 * @param filename Filename with error details. Null if unknown or not applicable
	 * @param playlistId Playlist id with error details. Null if unknown or not applicable
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio271180_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time, so setStatus must run before broadcastError.
		intent.putExtra(Audio271180_PlaylistManager.EXTRA_STATUS, this.status.name());

		if (filename != null) {
			intent.putExtra(Audio271180_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(Audio271180_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.sendBroadcast(intent);			
	}
	
	
	// ----- Standard construction and lifecycle methods --------------------------
	// -------------------------------------------------------------
	
	
	/**
	 * Creates an instance of the Audio271180 PlaylistManager. 
	 * 
	 * Constructor should not be invoked directly. PlaylistManager is designed 
	 * to run as Service (started through Intent) to support asynchronous execution.
	 */
	public Audio271180_PlaylistManager() {
		// Names the IntentService worker thread.
		super(Audio271180_PlaylistManager.class.getSimpleName());
	}


	/**
	 * Initializes the PlaylistManager. Called by Android as part of the service lifecycle.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/**
	 * Releases allocated resources. Called by Android as part of the service lifecycle.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a running or pending load store is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStorage != null && (this.playlistStorage.isRunning() || this.playlistStorage.isPending())) {
				this.playlistStorage.state = Playlist.PlaylistStore.State.CANCELLED;				
			}
		}
		
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();			
		}
	
		super.onDestroy();
	}
	
	
	/**
	 * Handles an intent and performs playlist requests and operations. Called by Android for each incoming intent.
	 * 
	 * Intent.action value is used to determine the requested operation and the supplied
	 * Intent.extras values contain the relevant data.
	 * 
	 * 1. ACTION_LOAD
	 * Loads the specified playlist into memory.
	 * 
	 * Broadcasts (internal):
	 * On success broadcasts a PLAYLIST_LOADED message, if the playlist could not be
	 * loaded a PLAYLIST_NOT_LOADED message, otherwise errors out on the ERROR channel.
	 *
	 * Operation can be canceled via the CANCEL operation.  
	 * 
	 * Intent.extras:
	 * - Audio271180_PlaylistManager.extra.FILENAME: (String) Filename
	 * - Audio271180_PlaylistManager.extra.MAX_AGE_MILLISECS: (long) Maximum age of the stored playlist
	 * 
	 * 2. ACTION_EXPAND
	 * Expands the currently loaded playlist with the items from the given resources.
	 * 
	 * Broadcasts (internal):
	 * On success broadcasts a PLAYLIST_EXPANDED message, otherwise errors out
	 * on the ERROR channel.
	 *
	 * Operation can be canceled via the CANCEL operation.  
	 * 
	 * Intent.extras:
	 * - Audio271180_PlaylistManager.extra.FILES_RES_ID: (int) The string-array resource id for the list of files values   
	 * - Audio271180_PlaylistManager.extra.TITLES_RES_ID: (int) The string-array resource id for the list of titles values 
	 * - Audio271180_PlaylistManager.extra.DESCRIPTIONS_RES_ID: (int) The string-array resource id for the list of descriptions values 
	 * - Audio271180_PlaylistManager.extra.TRACK_TYPES_RES_ID: (int) The string-array resource id for the list of track types values 
	 * - Audio271180_PlaylistManager.extra.FILENAME: (String) Filename
	 * - Audio271180_PlaylistManager.extra.SAVE_AFTER_EXPANDING: (boolean) Save the playlist after expanding?
	 * 
	 * 3. ACTION_SAVE
	 * Saves the currently active playlist to storage.
	 * 
	 * Broadcasts (internal): 
	 * On success broadcasts a PLAYLIST_SAVED message, otherwise errors out on
	 * the ERROR channel.
	 * 
	 * Intent.extras:
	 * - Audio271180_PlaylistManager.extra.FILENAME: (String) Filename
	 * 
	 * @param intent Intent with one of the actions above
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    // IntentService delivers intents here one at a time on its worker thread.
	    if (intent != null) {	       
	        String action = intent.getAction();
	        
	        if (Audio271180_PlaylistManager.ACTION_LOAD.equals(action)) {
	        	this.setStatus(PlaylistStatus.LOADING);
	        	Playlist playlist = null;
	        	String filename = intent.getStringExtra(Audio271180_PlaylistManager.EXTRA_FILENAME);
	        	// The default maximum age is 24 hours, which is 86,400,000 ms.
	        	long maxAge = intent.getLongExtra(Audio271180_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	        	
	        	// A null or empty filename reports ERROR_LOADING on the error channel.
	        	if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was read.
					if (this.cancelRequested || (this.playlistStorage != null && this.playlistStorage.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);						
					}
					else if (playlist != null) {
						// Successfully loaded the playlist!
						if (playlist != null) {
		    				// Broadcast the PLAYLIST_LOADED intent to inform interested parties
		    				// that the playlist has been successfully loaded
		    				Intent broadcast = new Intent();
		    				broadcast.setAction(Audio271180_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		    				// The current playlist is set before sending, so receivers see the new
		    				// one. The status is already FRESH from loadPlaylist.
		    				Audio271180_PlaylistManager.setCurrentPlaylist(playlist);
		    				broadcast.putExtra(Audio271180_PlaylistManager.EXTRA_FILENAME, filename);			    				
		    				this.sendBroadcast(broadcast);					    				
		    			}						
					}
					else {
						// Playlist could not be loaded (expired?). Notify interested parties
						// of unsuccessful loading status.
	    				Intent broadcast = new Intent();
	    				broadcast.setAction(Audio271180_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
	    				// ERROR_LOADING.
	    				broadcast.putExtra(Audio271180_PlaylistManager.EXTRA_STATUS, this.status.name());
	    				broadcast.putExtra(Audio271180_PlaylistManager.EXTRA_FILENAME, filename);				    				
	    				this.sendBroadcast(broadcast);											
					}
				}
	        	else {
	        		// Invalid parameters
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
	        	}
	        } 
	        else if (Audio271180_PlaylistManager.ACTION_EXPAND.equals(action)) {
	        	this.setStatus(PlaylistStatus.EXPANDING);	        	
	        	Playlist playlist = null;
	        	Playlist currentPlaylist = Audio271180_PlaylistManager.getCurrentPlaylist();
	        	
	        	// Expansion needs a loaded playlist. Without one it reports ERROR_EXPANDING with
	        	// no filename or id.
	        	if (currentPlaylist != null) { 
		        	String playlistId = currentPlaylist.id;
		        	// All four ids must name string-array resources. A missing extra yields 0, and
		        	// getStringArray throws Resources.NotFoundException for it.
		        	int filesResId = intent.getIntExtra(Audio271180_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(Audio271180_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(Audio271180_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = intent.getIntExtra(Audio271180_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(Audio271180_PlaylistManager.EXTRA_FILENAME);
		        	// A null filename passes this check. savePlaylist then rejects it and reports
		        	// ERROR_SAVING.
		        	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audio271180_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
		        	
		        	// A cancel that arrived before this point stops the expansion before it
		        	// starts.
		        	if (this.cancelRequested) {
		        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		this.broadcastError(null, currentPlaylist.id);
		        		return;
		        	}
		        	else if (currentPlaylist != null) {
		    			Resources resources = this.getResources();			        	
			        	if (resources != null) {
							// Stored in a field so a CANCEL request can reach it while expand
							// runs.
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.playlistExpander != null) {
								// Expand the loaded playlist and add the index resources to it
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Before expanding, copy source meta attributes to the new playlist
								this.playlistExpander.source = currentPlaylist.source;
								this.playlistExpander.title = currentPlaylist.title;
								this.playlistExpander.category = currentPlaylist.category;
								this.playlistExpander.type = currentPlaylist.type;

								playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				        	}
			    		}
		        	}
		        	
		        	// Cancellation takes precedence over any playlist the expander built.
		        	if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
		        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		this.broadcastError(null, playlistId);			        		
		        	}
	        		else if (playlist != null) {
			    		// EXPANDED is set before the broadcast. A following save moves the status
			    		// on to SAVING, then SAVED or ERROR_SAVING.
			    		this.setStatus(PlaylistStatus.EXPANDED);			    		
			    		if (playlist != null) {
			    			// Broadcast the PLAYLIST_EXPANDED intent to inform interested
			    			// parties that the playlist has been successfully expanded
			    			Intent broadcast = new Intent();
			    			broadcast.setAction(Audio271180_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			Audio271180_PlaylistManager.setCurrentPlaylist(playlist);
			    			broadcast.putExtra(Audio271180_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);			    				
			    			this.sendBroadcast(broadcast);			    				
			    		}
			    		
			    		// Save the updated playlist to permanent storage
			    		if (saveAfterExpanding) {
			    			this.savePlaylist(playlist, filename);
			    		}				    		
			    	}
			    	else {
			    		// An error occurred expanding the playlist
			    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		this.broadcastError(null, playlistId);
			    	}
	        	}
	        	else {
		    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, null);
	        	}
	        }
	    	else if (Audio271180_PlaylistManager.ACTION_SAVE.equals(action)) {
	    		// Set here as well as in savePlaylist, so onDestroy does not cancel the store
	    		// during the save.
	    		this.setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Audio271180_PlaylistManager.getCurrentPlaylist();
	    		String filename = intent.getStringExtra(Audio271180_PlaylistManager.EXTRA_FILENAME);				    	
	    		this.savePlaylist(playlist, filename);
	    	}            
	    	else if (Audio271180_PlaylistManager.ACTION_CANCEL.equals(action)) {
	    		// Cancel requests are handled in onStartCommand
	    	}
	    }
	}


	/**
	 * Handles an intent and performs playlist requests and operations.
	 * 
	 * Supports cancellation of a currently running playlist load or expand operation.
	 * 
	 * @param intent Sending intent to start
	 * 
	 * @return Indicates the selected service destiny in case android restarts the PlaylistManager
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// To cancel an active request the PlaylistManager immediately
		// responds to CANCEL requests bypassing the Service/Intent queue
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is busy.
			if (Audio271180_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				
				if (this.playlistStorage != null) {
					this.playlistStorage.state = Playlist.PlaylistStore.State.CANCELLED;										
				}
				
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				
				// Stopping triggers onDestroy, which repeats the cancellation for any running load
				// or expand.
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) { 
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces any load store, so a later CANCEL or onDestroy acts on this save.
			this.playlistStorage = new Playlist.PlaylistStore(playlist);
			if (this.playlistStorage == null) { return; }
			
			try	{ 
				this.playlistStorage.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(Audio271180_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio271180_PlaylistManager.EXTRA_FILENAME, filename);			    				
				this.sendBroadcast(intent);
				// Returns early, so reaching the code below means invalid arguments or an
				// IOException.
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();						
			}			
		}
		
		// Invalid parameters or an I/O error occurred
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);			
	}
	
	
	// ----- Utility/helper methods   ------------------------------------------------
	// -------------------------------------------------------------------------------
	
	
	/**
	 * Checks if PlaylistManager is currently in the process of expanding a playlist
	 * 
	 * @param context The context to use for retrieving the current PlaylistManager status (syncs status through storage)
	 * @return True if currently expanding a playlist; otherwise False.
	 */
	static boolean isExpanding(ContextWrapper context) {  
		return (Audio271180_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Checks if PlaylistManager is currently in the process of loading a playlist (includes expanding a playlist)
	 * 
	 * @param context context The context to use for retrieving the current PlaylistManager status (syncs status through storage)
	 * @return True if currently loading or expanding a playlist; otherwise False.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio271180_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}	
	
	/**
	 * Checks if PlaylistManager is currently in the process of saving a playlist (includes expanding a playlist)
	 * 
	 * @param context context The context to use for retrieving the current PlaylistManager status (syncs status through storage)
	 * @return True if currently saving or expanding a playlist; otherwise False.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio271180_PlaylistManager.getStatus(context);
		// EXPANDING also counts as saving, because an expand may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}	
	
	
	// ----- Class-wide constants --------------------------------------------
	// -----------------------------------------------------------------------
	
	
	// Action constants
	public static final String ACTION_LOAD = "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.action.CANCEL";
		
	// Broadcast constants
	public static final String BROADCAST_PLAYLIST_LOADED = "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_ERROR = "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.ERROR";

	// Intent.extras value constants
    public static final String EXTRA_FILES_RES_ID = "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TITLES_RES_ID";    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.MAX_AGE_MILLISECS";    
    public static final String EXTRA_PLAYLIST_ID = "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Preference node values
    private static final String PREFS_NAME = "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager";
    /**
     * The key shared by setStatus writes and getStatus reads in the PREFS_NAME file.
     */
    private static final String PREF_STATUS = "STATUS";    
}
