package com.evlanex.suaraburungciblekpikat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * IntentService that loads, expands and saves the shared playlist one request at a time on its
 * worker thread. Progress is mirrored into SharedPreferences so other components can read it
 * through getStatus without binding.
 */
public class Audio271188_PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore fileHandler;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this instance, which stops itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	
	// Public constructors.
	
	public Audio271188_PlaylistManager() { super("Audio271188_PlaylistManager"); }
	
	
	// Static methods.
	
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	
    /**
     * Returns the last status written by setStatus, or UNKNOWN if none has been stored yet. A
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        // This preferences name and the "STATUS" key must match the ones written in setStatus.
        SharedPreferences sp = cw.getSharedPreferences("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager", Context.MODE_PRIVATE);
        
        if ((sp != null) && sp.contains("STATUS"))
        	status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;        
    }
    
    
	// Static methods (protected/package-protected).
    
    
    static boolean isExpanding(ContextWrapper cw) { return getStatus(cw) == PlaylistStatus.EXPANDING; }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = getStatus(cw);
    	
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = getStatus(cw);
    	
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
    }


    
	// Static methods (package-private).
    
    
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	
	// Instance methods (public).
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	// Called by the system to notify a Service that it is no longer used and is being removed.
	@Override
	public void onDestroy()
	{
        // Attempt to cancel any storage operation that was ongoing, unless a save is in progress.
        if (status != PlaylistStatus.SAVING)
        {
            if (fileHandler != null)
            {
			 if (fileHandler.isPending() || fileHandler.isRunning())
				fileHandler.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }

        // Attempt to clean up any expansion process that was ongoing.
        if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	// This method is invoked on the worker thread with a request to process.
	// Only one Intent is processed at a time, but the processing happens on a worker thread that runs
	// independently from other application logic. So, if this code takes a long time, it will hold up other
	// requests to the same IntentService, but it will not hold up anything else. When all requests
	// have been handled, the IntentService stops itself, so you should not call stopSelf().
	// Note that the Intent(s) that get queued to an IntentService get queued individually, so only
	// a single execution of this method will be running at a single time.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	
			// Get the playlist from the persistent store.
			if ("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.action.LOAD".equals(action))
			{
	            // Set the status.
				setStatus(PlaylistStatus.LOADING);

				// The name of the file (in cache storage) that contains the playlist we're going to load.
				String fileName = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME");
				
				// Get a reference to the maximum number of milliseconds that we permit the playlist to
				// be considered "fresh", and therefore valid to load from the persistent store.
				long maxAgeMillisecs = intent.getLongExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
				
				// A missing or empty name fails at once. The error broadcast carries FILENAME only
				// when the name is non-null.
				if ((fileName == null) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
	            else
	            {
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. A cancelled
				// or failed read leaves the status at LOADING.
				playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// If the operation was cancelled, don't broadcast the result of it.
				if (!cancelled && ((fileHandler == null) || !fileHandler.isCancelled()) && ((expander == null) || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						// Set the current playlist.
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is stored before the broadcast is sent, so receivers
							// calling getCurrentPlaylist already see it.
							Audio271188_PlaylistManager.setCurrentPlaylist(playlist);							
							
							broadcastIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", fileName);

							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The NOT_LOADED broadcast carries whatever status loadPlaylist left, so
						// receivers can tell stale from missing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", fileName);
						
						sendBroadcast(broadcastIntent);
					}			
				}
				else
				{
					// A cancel overrides any load result, including a playlist that was read
					// successfully.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
            }
			}
			else if ("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.action.EXPAND".equals(action))
			{			
	            // Set the status.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get a reference to the current playlist.
				Playlist playlist = null;
				
				// Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist during
				// expansion.
				Playlist curPlaylist = currentPlaylist;
				
				if (curPlaylist != null)
				{
					// Extract the input parameters.
					String playlistId = curPlaylist.id;
					// A missing extra leaves an id of 0, and getStringArray throws
					// Resources.NotFoundException for it.
					int filesResourceId = intent.getIntExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Only an empty name turns saving off here. A null name keeps it on, and
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(fileName))
						saveAfterExpanding = false;
					
					// cancelled is never reset in this class, so after a CANCEL every later EXPAND
					// on this instance ends here.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylist.id);
						return;
					}
					else if (curPlaylist != null)
					{
						// Get access to resources.
						Resources res = getResources();
						if (res != null)
						{
							// Get the expander.
							expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
							if (expander != null)
							{
								// Get the data and populate the Playlist object.
								String[] files = res.getStringArray(filesResourceId);				
					 			String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								
								// Only the tracks come from resources. Descriptive metadata is
								// carried over from the current playlist.
								expander.source = curPlaylist.source;
								expander.title = curPlaylist.title;
								expander.category = curPlaylist.category;
								expander.type = curPlaylist.type;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked even when expand() returned a playlist, so a cancel during expansion
					// discards the result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// Set the current playlist.
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audio271188_PlaylistManager.setCurrentPlaylist(playlist);							
								
								broadcastIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								sendBroadcast(broadcastIntent);
							}
							
							// Save the playlist if the caller asked for it.
							if (saveAfterExpanding)								
								savePlaylist(playlist, fileName);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Save the current playlist to the persistent store.
			else if ("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.action.SAVE".equals(action))
			{
	            // Set the status.
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current when this request is handled, not when it was
				// sent.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME"));				
			}
			// Cancel any playlist-related action currently in progress.
			else if ("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing here. The bulk of the handling for this event is in the onStartCommand() method.
			}
		}		
	}

	
    // Called by the system every time a client explicitly starts the service by calling
    // Context.startService() with an Intent that is meant for this service.
    // This method is called on the main thread of the process.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		
    		// Cancel any playlist-related action currently in progress.
			if ("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.action.CANCEL".equals(action))
			{
				// This runs on the main thread before the intent is queued, so a cancel takes
				// effect while the worker is busy. The same intent later reaches onHandleIntent as
				// a no-op.
				cancelled = true;
				
	            if (fileHandler != null)
	            	fileHandler.state = Playlist.PlaylistStore.State.CANCELLED;

	            if (expander != null)
					expander.cancel();
				
				// Despatch an intent to the system to destroy this service.
				stopSelf();
			}
    	}
    	
    	// The superclass queues the intent for onHandleIntent, CANCEL included.
    	return super.onStartCommand(intent, flags, startId);
    }
	

	
	// Instance methods (private).

	
    private void broadcastError(String fileName, String playlistId)
    {
		// Sends the current status name, so callers set the error status before calling this.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.STATUS", status.name());
    	
        if (fileName != null)
            broadcastIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", fileName);
        
        if (playlistId != null)
            broadcastIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        sendBroadcast(broadcastIntent);
    }
    
    
    /**
     * A null playlist or a null or empty file name skips the write and goes straight to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
        	// Set the status to saving.
            setStatus(PlaylistStatus.SAVING);
            
            fileHandler = new Playlist.PlaylistStore(playlist);
            
            if (fileHandler != null)
            {
                try
                {
                    fileHandler.save(this, fileName);
                    
                    // Set the status to saved, as it has stored successfully.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager.broadcast.PLAYLIST_SAVED");
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", fileName);
                	
                    sendBroadcast(broadcastIntent);
                    // Returns early so the error status and broadcast below run only when the
                    // write did not complete.
                    return;
                 }
                catch (IOException e)
                {
                	e.printStackTrace();
                }
            }
        }

    	// Set the status to error saving, as it didn't store successfully.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	
    	// Broadcast the error.
    	broadcastError(fileName, null);
    }

		
    /**
     * The field is updated first because the broadcasts read status from it. The stored copy is
     * what getStatus returns to other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences sp = getSharedPreferences("com.evlanex.suaraburungciblekpikat.Audio271188.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sp != null)
        {
        	// Get access to the preferences editor and store the updated status.
        	SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("STATUS", status.name());

				// commit writes synchronously. This is called only from the worker thread here.
				spe.commit();				
			}
        }
    }

 
	/**
	 * Returns null unless the file is read without cancellation or failure and is fresh enough.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
        // Attempt to load the playlist.
		fileHandler = new Playlist.PlaylistStore();         						
		if (fileHandler != null)
		{
			try
			{
				// The time is taken before reading, so the age does not include time spent on the
				// read.
				long currentDate = new Date().getTime();
				
				fileHandler.load(this, fileName);
				

				
				// A cancelled read returns null and leaves the status unchanged. A failed one is an
				// ERROR_LOADING.
				if (fileHandler.isCancelled())
				{
					;
				}		                
				else if (fileHandler.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}		                
				else
				{
					// How old is the playlist file?
					long ageInMillisecs = currentDate - fileHandler.lastModified;						
					
					// If the maxAgeMillisecs argument is <= 0, then we always load the file. Otherwise, if
					// it's not greater than maxAgeMillisecs, then we load the file.
					if ((maxAgeMillisecs <= 0) || ((ageInMillisecs >= 0) && (ageInMillisecs <= maxAgeMillisecs)))
					{							
						// Load the playlist.
						playlist = fileHandler.getPlaylist(this);
						
						// Set the status.
						setStatus(PlaylistStatus.FRESH);																																			
					}
					else
					{
						// Set the status.
						setStatus(PlaylistStatus.STALE);						
					}					
				}
			}
			catch (FileNotFoundException e)
			{
				// Set the status to be not found, as it wasn't stored to the persistent store when we attempted
				// to load it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
        		// Set the status to error loading, as it didn't load successfully.
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		
		return playlist;
	}
}
