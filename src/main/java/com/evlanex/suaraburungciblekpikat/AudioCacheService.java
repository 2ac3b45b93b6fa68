/*
 * Runs as an Android service that owns an in-memory audio download cache and coordinates three
 * helper services: FileDownloader fetches files, AudioCacheSaver writes the cache map to a named
 * file, and AudioCacheLoader reads one back. Work is started with startService intents. Each
 * helper's outcome comes back as a broadcast caught by one of the three inner receivers, which
 * update the cache and re-broadcast this service's own public actions to clients. The
 * AudioCacheStore methods forward to the cache field, which a completed load replaces and
 * onDestroy sets to null. The file-name fields are shared state between switchCache, loadCache,
 * saveCache and the receivers, so a switch saves the current cache first and loads the next one
 * only after the save reports back.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{	
	/**
	 * Name of the cache file whose contents are in cache; it is set only when the loader reports
	 * LOADED, and it is the file saved again by switchCache and onDestroy.
	 */
	private String loadedFileName = "";
	/**
	 * File a load has been started for; the loader receiver accepts results only for this name, so
	 * a result from an older, superseded load is dropped.
	 */
	private String loadingFileName;
	private boolean loading;
	/**
	 * File a save has been started for; the saver receiver matches results against it, and
	 * saveCache uses it to skip a second save of the same file.
	 */
	private String savingFileName;
	private boolean saving;
	/**
	 * File switchCache wants loaded once the running save finishes; any saver outcome consumes it,
	 * and an empty value means nothing is waiting.
	 */
	private String pendingFileName = "";
	
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Turns FileDownloader progress broadcasts into cache status updates and client broadcasts.
	 * Broadcasts for URIs that are not in the cache are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// This test stands apart from the if/else chain below, so a DOWNLOADING broadcast is
			// also checked against the other three actions; it matches none of them.
			if(DOWNLOADER_DOWNLOADING.equals(action))
			{
				final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);

				if(fromUri != null && fromUri.length() > 0)
				{
					if(cache.contains(fromUri))
					{
						final String toPath = intent.getStringExtra(TO_PATH_EXTRA);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if(DOWNLOADER_DOWNLOADED.equals(action))
			{
				final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);

				if(fromUri != null && fromUri.length() > 0)
				{
					if(cache.contains(fromUri))
					{
						final String toPath = intent.getStringExtra(TO_PATH_EXTRA);
						// The downloaded flag is set before the status, so any status-change
						// reaction sees the item already marked as downloaded.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
						broadcastDownloaded(fromUri, toPath, autoplay);
					}
				}
			}
			else if(DOWNLOADER_CANCELLED.equals(action))
			{
				final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);

				if(fromUri != null && fromUri.length() > 0)
					if(cache.contains(fromUri))
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
			}
			else if(DOWNLOADER_ERROR.equals(action))
			{
				final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);

				if(fromUri != null && fromUri.length() > 0)
				{
					if(cache.contains(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						final String errorMsg = intent.getStringExtra(ERROR_MSG_EXTRA);

						// A downloader message is forwarded when present; otherwise the generic
						// error broadcast is sent, which has no message.
						if(errorMsg != null && errorMsg.length() > 0)
							broadcastError(errorMsg);
						else
							broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Completes the first half of a cache switch. SAVED, CANCELLED and ERROR are all treated as
	 * the end of the save: the saving state is cleared and any pending file is loaded. A failed
	 * save therefore does not stop the switch.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if(SAVER_SAVED.equals(action))
			{
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);

				// Only the save this service started counts. Equals is called on the incoming
				// name, so a null extra cannot throw, and a result for another file leaves the
				// saving state alone.
				if(fileName != null && fileName.equals(savingFileName))
				{	
					broadcastSaved(fileName);
					saving = false;
					savingFileName = "";
					
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						// loadCache already clears pendingFileName when the names match; this line
						// clears it again so nothing waits after the load has been started.
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if(SAVER_CANCELLED.equals(action))
			{
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				
				if(fileName != null && fileName.equals(savingFileName))
				{	
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if(SAVER_ERROR.equals(action))
			{
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				
				if(fileName != null && fileName.equals(savingFileName))
				{	
					broadcastError();
					saving = false;
					savingFileName = "";
					
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Completes a cache load. Only LOADED replaces the in-memory map. CANCELLED and ERROR keep the
	 * old map and loadedFileName, and only clear the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if(LOADER_LOADED.equals(action))
			{
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);

				if(fileName != null && fileName.equals(loadingFileName))
				{	
					loadedFileName = fileName;
					// The whole map is replaced by the one the loader sent in the intent. Items
					// not saved to the old file are no longer held here.
					cache = (AudioCacheMap) intent.getParcelableExtra(AUDIO_CACHE_EXTRA);
					
					if(fileName.equals(pendingFileName))
						pendingFileName = "";
					
					// The map came out of the intent, so the same relay that onCreate attaches is
					// attached here. It broadcasts STATUS_CHANGE and then calls the outer
					// listener, which is read at call time and so follows later setListener calls.
					cache.setListener(new StatusListener()
					{
						@Override
						public void onStatusChanged(final String fromUri, final CacheItem.Status status)
						{
							broadcastStatus(fromUri, status);

							if(listener != null)
								listener.onStatusChanged(fromUri, status);
						}
					});

					broadcastLoaded(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if(LOADER_CANCELLED.equals(action))
			{
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				
				if(fileName != null && fileName.equals(loadingFileName))
				{	
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if(LOADER_ERROR.equals(action))
			{
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				
				if(fileName != null && fileName.equals(loadingFileName))
				{	
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Backing store for every AudioCacheStore method. It is replaced when a load completes and set
	 * to null in onDestroy, which is why each delegate below checks for null.
	 */
	private AudioCacheStore cache = new AudioCacheMap();

	/**
	 * Single outside listener, kept on the service rather than on the map so it survives the map
	 * being replaced by a load.
	 */
	private StatusListener listener;

	/**
	 * Each AudioCacheStore method from here on forwards to cache. Once cache is null, getters
	 * return neutral values (an empty item, an empty string, false or Status.NONE) and setters do
	 * nothing.
	 */
	@Override
	public CacheItem getItem(final String fromUri)
	{
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public String getDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	@Override
	public boolean contains(final String fromUri)
	{
		return cache != null ? cache.contains(fromUri) : false;
	}
	
	/**
	 * The listener is stored rather than forwarded: the map always holds the relay, and the relay
	 * calls this listener.
	 */
	@Override
	public void setListener(final StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(final String fromUri, final int progress)
	{
		if(cache != null)
			cache.setProgress(fromUri, progress);
	}

	@Override
	public void setProgressStatus(final String fromUri, final int progress, final CacheItem.Status status)
	{
		if(cache != null)
			cache.setProgressStatus(fromUri, progress, status);
	}

	@Override
	public void setStatus(final String fromUri, final CacheItem.Status status)
	{
		if(cache != null)
			cache.setStatus(fromUri, status);
	}

	@Override
	public void setFilePath(final String fromUri, final String filePath)
	{
		if(cache != null)
			cache.setFilePath(fromUri, filePath);
	}

	@Override
	public void setDownloaded(final String fromUri, final boolean downloaded)
	{
		if(cache != null)
			cache.setDownloaded(fromUri, downloaded);
	}

	@Override
	public String getFilePath(final String fromUri)
	{
		return cache != null ? cache.getFilePath(fromUri) : "";
	}
	
	@Override
	public CacheItem.Status getStatus(final String fromUri)
	{
		return cache != null ? cache.getStatus(fromUri) : CacheItem.Status.NONE;
	}

	@Override
	public boolean isCached(final String fromUri)
	{
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public String getFileName(final String fromUri)
	{
		return cache != null ? cache.getFileName(fromUri) : "";
	}

	@Override
	public String createFilePath(String fromUri)
	{
		return cache != null ? cache.createFilePath(fromUri) : "";
	}
	
	/**
	 * Starts AudioCacheLoader for the named file unless a load for that same name is already
	 * recorded. For example, loadCache("a") while loadingFileName is "a" does nothing.
	 * loadCache("b") while "a" is still loading starts a second load, and because loadingFileName
	 * becomes "b", only the result for "b" is accepted. Null or empty names and a null cache are
	 * ignored.
	 */
	void loadCache(final String fileName)
	{
		if(fileName != null)
		{
			if(fileName.length() > 0)
			{
				if(cache != null)
				{
					if(!fileName.equals(loadingFileName))
					{	
						final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
						loadCacheIntent.putExtra(FILENAME_EXTRA, fileName);
						loading = true;
						loadingFileName = fileName;
						startService(loadCacheIntent);
						
						if(fileName.equals(pendingFileName))
							pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Sends the whole map to AudioCacheSaver inside the intent together with the target name. A
	 * second request for the name already being saved is skipped. Null or empty names and a null
	 * cache are ignored.
	 */
	private void saveCache(final String fileName)
	{
		if(fileName != null && fileName.length() > 0 && cache != null)
		{
			if(!fileName.equals(savingFileName))
			{
				final Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
				saveCacheIntent.putExtra(AUDIO_CACHE_EXTRA, (AudioCacheMap) cache);
				saveCacheIntent.putExtra(FILENAME_EXTRA, fileName);
				saving = true;
				savingFileName = fileName;
				startService(saveCacheIntent);
			}
		}
	}
	
	/**
	 * Switches the cache to another file. With nothing loaded yet, the new file is loaded at once.
	 * With "a.dat" loaded, switchCache("b.dat") records "b.dat" as pending and saves "a.dat"; the
	 * saver receiver then loads "b.dat". Switching back to the loaded file clears any pending
	 * switch.
	 */
	public void switchCache(final String newFileName)
	{
		if(newFileName.length() > 0)
		{
			if(loadedFileName == null || loadedFileName.length() == 0)
			{
				loadCache(newFileName);
			}
			else
			{
				if(!newFileName.equals(loadedFileName))
				{
					pendingFileName = newFileName;
					saveCache(loadedFileName);
				}
				else
				{
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Returns true if the file is already present or a download was started. Returns false for a
	 * null cache, a null or empty URI, or unavailable storage; in that last case the status is
	 * left unchanged.
	 */
	public boolean download(final String fromUri, final boolean overwrite, final boolean autoplay)
	{
		if(cache != null)
		{
			if(fromUri != null)
			{
				if(fromUri.length() > 0)
				{
					// A cached entry counts only if its file still exists on disk. A cached item
					// whose file is missing falls through and is downloaded again. With overwrite
					// set, the download always goes ahead.
					if(!overwrite && cache.isCached(fromUri))
					{
						final String toPath = cache.getFilePath(fromUri);

						if(new File(toPath).exists())
						{
							cache.setStatus(fromUri, CacheItem.Status.READY);
							broadcastAlreadyInCache(fromUri, toPath, autoplay);
							return true;
						}
					}

					if(CachePreferences.isStorageAvailable())
					{
						// The item is marked QUEUED before the downloader starts; cancelDownload
						// leaves QUEUED items alone. The directory is created first so the
						// downloader has somewhere to write.
						cache.setStatus(fromUri, CacheItem.Status.QUEUED);
						final File cacheDir = new File(cache.getDirectory());
						cacheDir.mkdirs();
						final String toPath = cache.createFilePath(fromUri);
						cache.setFilePath(fromUri, toPath);
			
						final Intent downloadFileUrlIntent = new Intent(this, FileDownloader.class);
						downloadFileUrlIntent.putExtra(FROM_URI_EXTRA, fromUri);
						downloadFileUrlIntent.putExtra(TO_PATH_EXTRA, cache.getFilePath(fromUri));
						downloadFileUrlIntent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
						downloadFileUrlIntent.putExtra(AUTOPLAY_EXTRA, autoplay);
						downloadFileUrlIntent.putExtra(OVERWRITE_EXTRA, overwrite);
						final ArrayList<String> unacceptableMimeTypeList = new ArrayList<String>();
						unacceptableMimeTypeList.add("text/html");
						downloadFileUrlIntent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA, unacceptableMimeTypeList);
						startService(downloadFileUrlIntent);
						
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true for any cached item while storage is available, whatever happens to the file.
	 * An existing file is deleted asynchronously, and the result is reported later through DELETED
	 * or ERROR. A missing file is just marked as not downloaded.
	 */
	public boolean deleteCachedFile(final String fromUri)
	{
		if(cache != null)
		{
			if(fromUri != null)
			{
				if(fromUri.length() > 0)
				{
					if(CachePreferences.isStorageAvailable())
					{
						if(cache.isCached(fromUri))
						{
							final String path = cache.getFilePath(fromUri);
							
							if(path != null && path.length() > 0)
							{
								final File file = new File(path);
								
								if(file.exists())
								{
									final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onResult(final boolean deleted)
										{
											if(deleted)
											{
												// The service's own setters, as the service may have been destroyed, and
												// its cache dropped, while the file was deleted.
												setDownloaded(fromUri, false);
												setStatus(fromUri, CacheItem.Status.READY);
												broadcastDeleted(fromUri, path);
											}
											else
											{
												// In the failure case the item's flags stay as they
												// were, so the item still counts as cached.
												broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
											}
										}
									});
									deleteTask.execute(path);
								}
								else
								{
									// Nothing is on disk to delete, so the cache record is reset
									// at once and no DELETED broadcast is sent.
									cache.setDownloaded(fromUri, false);
									cache.setStatus(fromUri, CacheItem.Status.READY);
								}
							}
							
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Only an item whose status is DOWNLOADING gets a cancel request to FileDownloader; items with
	 * any other status, including QUEUED, are left as they are. The downloader's CANCELLED
	 * broadcast then sets the status.
	 */
	public void cancelDownload(final String fromUri)
	{
		if(cache != null)
		{
			if(fromUri != null)
			{
				if(fromUri.length() > 0)
				{
					final CacheItem.Status status = cache.getStatus(fromUri);

					if(status != CacheItem.Status.QUEUED)
					{
						if(status == CacheItem.Status.DOWNLOADING)
						{
							final Intent cancelDownloadIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
							cancelDownloadIntent.putExtra(FROM_URI_EXTRA, fromUri);
							startService(cancelDownloadIntent);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Hands clients a ServiceBinder wrapping this service, so bound clients can call download,
	 * switchCache and the store methods directly.
	 */
	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		// The field already holds a fresh map from construction, so it is replaced only when it is
		// null or the shared EMPTY map.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}

		cache.setListener(new StatusListener()
		{
			@Override
			public void onStatusChanged(final String fromUri, final CacheItem.Status status)
			{
				broadcastStatus(fromUri, status);

				if(listener != null)
					listener.onStatusChanged(fromUri, status);
			}
		});

		// The null checks keep each receiver from being registered twice. The saving and loading
		// state is reset alongside its receiver because results for earlier requests cannot reach
		// this instance.
		if(downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
			filter.addAction(DOWNLOADER_DOWNLOADING);
			filter.addAction(DOWNLOADER_CANCELLED);
			filter.addAction(DOWNLOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		if(saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(SAVER_SAVED);
			filter.addAction(SAVER_CANCELLED);
			filter.addAction(SAVER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(LOADER_LOADED);
			filter.addAction(LOADER_CANCELLED);
			filter.addAction(LOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from other
	 * apps cannot reach it. Older platform versions take no such flag.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy()
	{
		// The receivers are unregistered first, so no helper result can touch the cache while it
		// is being dropped.
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// saveCache reads cache, so it must run before cache is set to null. With no file loaded,
		// the name is empty and nothing is saved.
		saveCache(loadedFileName);

		if(cache != null)
			cache.setListener(null);
		
		cache = null;
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(final Intent intent)
	{
		return true;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// The action is matched against the private ACTION_ constants. Unknown actions fall
		// through and only affect the return value.
		final String action = intent.getAction();
		
		// ACTION_START does no work beyond starting the service, which runs onCreate on the first
		// start.
		if(action.equals(ACTION_START))
		{
		}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			// SAVE_CACHE and LOAD_CACHE fall back to DEFAULT_CACHE_FILENAME when no file name is
			// given.
			String fileName = intent.getStringExtra(FILENAME_EXTRA);
			if(fileName == null || fileName.length() == 0)
				fileName = DEFAULT_CACHE_FILENAME;
			saveCache(fileName);
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(FILENAME_EXTRA);
			if(fileName == null || fileName.length() == 0)
				fileName = DEFAULT_CACHE_FILENAME;
			loadCache(fileName);
		}
		else if(action.equals(ACTION_SET_ITEM))
		{	
		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
			boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
			boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
			download(fromUri, overwrite, autoplay);
		}
		else if(action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
			deleteCachedFile(fromUri);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are still pending.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Generic error with no message and no URI. Clients see the FILE extra present but empty.
	 */
	final void broadcastError()
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILE_EXTRA, "");
		sendBroadcast(broadcast);
	}
	
	final void broadcastStatus(final String fromUri, final CacheItem.Status status)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers compare it against CacheItem.Status
		// names or parse it with valueOf.
		broadcast.putExtra(STATUS_EXTRA, status.name());
		broadcast.putExtra(FILE_EXTRA, fromUri);
		sendBroadcast(broadcast);
	}
	
	void broadcastError(final String errorMsg)
	{
		// The downloader's error message is passed on in the FILE extra
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILE_EXTRA, errorMsg);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Unlike the one-argument form, FILE carries the URI here and the message goes in the
	 * ERROR_MSG extra.
	 */
	void broadcastError(final String fromUri, final String errorMsg)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(ERROR_MSG_EXTRA, errorMsg);
		broadcast.putExtra(FILE_EXTRA, fromUri);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Passes the autoplay flag from the original download request through, so the client can start
	 * playback when the file arrives.
	 */
	void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FROM_URI_EXTRA, fromUri);
		broadcast.putExtra(TO_PATH_EXTRA, toPath);
		broadcast.putExtra(AUTOPLAY_EXTRA, autoplay);
		sendBroadcast(broadcast);
	}
	
	void broadcastDownloading(final String fromUri, final String toPath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FROM_URI_EXTRA, fromUri);
		broadcast.putExtra(TO_PATH_EXTRA, toPath);
		sendBroadcast(broadcast);
	}
	
	void broadcastDeleted(final String fromUri, final String toPath)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FROM_URI_EXTRA, fromUri);
		broadcast.putExtra(TO_PATH_EXTRA, toPath);
		sendBroadcast(broadcast);
	}
	
	void broadcastSaved(final String fileName)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, fileName);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Used for both save and load cancellations, so clients cannot tell the two apart from the
	 * action; only the file name is given.
	 */
	final void broadcastCancelled(final String fileName)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, fileName);
		sendBroadcast(broadcast);
	}
	
	void broadcastLoaded(final String fileName)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, fileName);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Sent in place of DOWNLOADED when the file was already on disk, carrying the same extras,
	 * autoplay included.
	 */
	void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean autoplay)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ALREADY_IN_CACHE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FROM_URI_EXTRA, fromUri);
		broadcast.putExtra(TO_PATH_EXTRA, toPath);
		broadcast.putExtra(AUTOPLAY_EXTRA, autoplay);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Public broadcast actions and extras that clients register for. The helper constants below
	 * are private and must match what the helper services send and expect.
	 */
	public static final String ERROR = "com.evlanex.suaraburungciblekpikat.AudioCache.broadcast.ERROR";
	public static final String DELETED = "com.evlanex.suaraburungciblekpikat.AudioCache.broadcast.DELETED";
	public static final String DOWNLOADED = "com.evlanex.suaraburungciblekpikat.AudioCache.broadcast.DOWNLOADED";
	public static final String DOWNLOADING = "com.evlanex.suaraburungciblekpikat.AudioCache.broadcast.DOWNLOADING";
	public static final String ALREADY_IN_CACHE = "com.evlanex.suaraburungciblekpikat.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String STATUS_CHANGE = "com.evlanex.suaraburungciblekpikat.AudioCache.broadcast.STATUS_CHANGE";
	public static final String SAVED = "com.evlanex.suaraburungciblekpikat.AudioCache.broadcast.SAVED";
	public static final String LOADED = "com.evlanex.suaraburungciblekpikat.AudioCache.broadcast.LOADED";
	public static final String CANCELLED = "com.evlanex.suaraburungciblekpikat.AudioCache.broadcast.CANCELLED";

	public static final String AUTOPLAY_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.AUTOPLAY";
	public static final String FILE_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.FILE";
	public static final String STATUS_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.STATUS";
	
	/**
	 * Actions accepted by onStartCommand.
	 */
	private static final String ACTION_START = "com.evlanex.suaraburungciblekpikat.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "com.evlanex.suaraburungciblekpikat.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.evlanex.suaraburungciblekpikat.AudioCache.action.DELETE";
	private static final String ACTION_SAVE_CACHE = "com.evlanex.suaraburungciblekpikat.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.evlanex.suaraburungciblekpikat.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.evlanex.suaraburungciblekpikat.AudioCache.action.SET_ITEM";

	/**
	 * Action sent to FileDownloader to cancel, followed by the broadcasts it sends back to
	 * FileDownloaderReceiver.
	 */
	private static final String DOWNLOADER_ACTION_CANCEL = "com.evlanex.suaraburungciblekpikat.FileDownloader.action.CANCEL";
	private static final String DOWNLOADER_DOWNLOADED = "com.evlanex.suaraburungciblekpikat.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_DOWNLOADING = "com.evlanex.suaraburungciblekpikat.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_CANCELLED = "com.evlanex.suaraburungciblekpikat.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_ERROR = "com.evlanex.suaraburungciblekpikat.FileDownloader.broadcast.ERROR";

	/**
	 * Outcomes AudioCacheSaver broadcasts to AudioCacheSaverReceiver.
	 */
	private static final String SAVER_SAVED = "com.evlanex.suaraburungciblekpikat.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_CANCELLED = "com.evlanex.suaraburungciblekpikat.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_ERROR = "com.evlanex.suaraburungciblekpikat.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Outcomes AudioCacheLoader broadcasts to AudioCacheLoaderReceiver; LOADED carries the map in
	 * AUDIO_CACHE_EXTRA.
	 */
	private static final String LOADER_LOADED = "com.evlanex.suaraburungciblekpikat.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_CANCELLED = "com.evlanex.suaraburungciblekpikat.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_ERROR = "com.evlanex.suaraburungciblekpikat.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Cache file used when a SAVE_CACHE or LOAD_CACHE intent names none.
	 */
	public static final String DEFAULT_CACHE_FILENAME = "com.evlanex.suaraburungciblekpikat_cache.dat";
	private static final String TO_PATH_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.TO_PATH";
	private static final String ACCEPT_HEADER_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.ACCEPT_HEADER";
	private static final String FROM_URI_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.FROM_URI";
	private static final String FILENAME_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.FILENAME";
	private static final String AUDIO_CACHE_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.AUDIO_CACHE";
	private static final String OVERWRITE_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.OVERWRITE";
	private static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String ERROR_MSG_EXTRA = "com.evlanex.suaraburungciblekpikat.extra.ERROR_MESSAGE";
}
