/*
 * Holds the app's in-memory audio download cache and coordinates the background services that
 * download, delete, save and load it. Requests arrive as start intents or binder calls. Work is
 * handed to FileDownloader, AudioCacheSaver and AudioCacheLoader through startService, and their
 * results return through three receivers registered in onCreate. Those receivers update the cache
 * and the saving and loading state, then send package-scoped broadcasts. Switching cache files is
 * ordered: the current cache is saved first, and the new file waits in pendingFile until that save
 * ends.
 */
package com.torroro.com.benjaminfranklin;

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

public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Name of the file the current cache was loaded from, set by the loader receiver; while it is
	 * empty, onDestroy's final save does nothing and selectCacheFile loads directly.
	 */
	String cacheFileName = "";
	/**
	 * Name of the file AudioCacheSaver is writing, or empty; startSaving rejects another save of
	 * the same name, and the saver receiver ignores results for any other name.
	 */
	String savingFile;
	String loadingFile;
	/**
	 * File to load once the running save finishes; empty when nothing is waiting.
	 */
	String pendingFile = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Set in startSaving and startLoading; cleared by the receivers on any outcome and in
	 * onDestroy.
	 */
	boolean saving, loading;
	final private Handler handler = new Handler();

	// current cache
	AudioCache cache = new AudioCacheMap();
	AudioCacheListener listener;
	public AudioCacheService() {
		super();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM do nothing beyond starting the service; the other actions read their
		// extras and delegate to the methods below.
		if (action.equals("com.torroro.com.benjaminfranklin.AudioCache.action.START")) { 
		}
		else if (action.equals("com.torroro.com.benjaminfranklin.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
			// A missing or empty name falls back to the default cache file, so SAVE_CACHE and
			// LOAD_CACHE always name a file.
			if (fileName == null || fileName.length() == 0) fileName = "com.torroro.com.benjaminfranklin_cache.dat";
			startSaving(fileName);
		}
		else if (action.equals("com.torroro.com.benjaminfranklin.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) fileName = "com.torroro.com.benjaminfranklin_cache.dat";
			startLoading(fileName);
		}
		else if (action.equals("com.torroro.com.benjaminfranklin.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.torroro.com.benjaminfranklin.AudioCache.action.DOWNLOAD")) {
			String uriString = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.torroro.com.benjaminfranklin.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", false);
			// overwrite only decides whether requestDownload may take its already-cached shortcut.
			requestDownload(uriString, overwrite, autoplay);
		}
		else if (action.equals("com.torroro.com.benjaminfranklin.AudioCache.action.DELETE")) {
			String uriString = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			deleteCachedFile(uriString);
		}

		// START_NOT_STICKY: after being killed, the system does not recreate the service unless
		// start intents are still pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		// A null cache or AudioCacheMap.EMPTY is replaced with a fresh map before the listener is
		// attached, so the listener never goes onto the EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();

		// attach listener
		cache.setListener(new ServiceCacheListener(this));

		// register to receive FileDownloader broadcasts
		if (downloaderReceiver == null) {
			// All four FileDownloader actions must be in the filter, or FileDownloaderReceiver
			// never sees them.
			IntentFilter receiverFilter = new IntentFilter("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			if ((downloaderReceiver = new FileDownloaderReceiver(this)) != null) 
				registerAppReceiver(downloaderReceiver, receiverFilter);
		}
			
		// register to receive AudioCacheSaver broadcasts
		if (saverReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.torroro.com.benjaminfranklin.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.torroro.com.benjaminfranklin.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.torroro.com.benjaminfranklin.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((saverReceiver = new AudioCacheSaverReceiver(this)) != null) {
				registerAppReceiver(saverReceiver, receiverFilter);
				// savingFile starts out null; setting it to empty at registration gives it the
				// "nothing in progress" value the rest of the code tests against.
				saving = false;
				savingFile = "";
			}
		}
		
		// register to receive AudioCacheLoader broadcasts
		if (loaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.torroro.com.benjaminfranklin.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.torroro.com.benjaminfranklin.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.torroro.com.benjaminfranklin.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((loaderReceiver = new AudioCacheLoaderReceiver(this)) != null) {
				registerAppReceiver(loaderReceiver, receiverFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	// register a receiver that only accepts broadcasts from this application
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU), so older devices use the plain
		// overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		// unregister receivers
		if (downloaderReceiver != null) {
			// Receivers are unregistered before the final save, so that save's result never comes
			// back to this service. Clearing savingFile first also lets the final save start even
			// if a save of the same file was still running.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// save cache
		startSaving(cacheFileName);

		// The final save runs while cache is still non-null, because startSaving skips a null
		// cache. Afterwards the listener is detached and cache is dropped, so every delegate below
		// returns its default.
		if (cache != null) cache.setListener(null);
		cache = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// true to allow rebinding to this service
		return true;
	}

	/**
	 * This method and the AudioCache methods after it delegate to cache. Once cache is null they
	 * return CacheItem.empty(), NONE, -1, an empty string or false.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final DownloadState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : DownloadState.NONE;
	}

	@Override
	public final void setStatus(String uri, DownloadState status) {
		if (cache != null) cache.setStatus(uri, status);
	}

	@Override
	public final int getProgress(String uri) {
		return cache != null ? cache.getProgress(uri) : -1;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) cache.setProgress(uri, progress);
	}
	@Override
	public final void setProgressAndStatus(String uri, int progress, DownloadState status) {
		if (cache != null) cache.setProgressAndStatus(uri, progress, status);
	}

	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final String getFilePath(String uri) {
		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public final String createFilePath(String uri) {
		return cache != null ? cache.createFilePath(uri) : "";
	}

	@Override
	public final void setFilePath(String uri, String filePath) {
		if (cache != null) cache.setFilePath(uri, filePath);
	}

	@Override
	public final boolean containsItem(String uri) {
		return cache != null ? cache.containsItem(uri) : false;
	}

	@Override
	public final void setCompleted(String uri, boolean completed) {
		if (cache != null) cache.setCompleted(uri, completed);
	}

	@Override
	public final void setListener(AudioCacheListener listener) {this.listener = listener;}

	// start AudioCacheSaver to save cache to a file
	final void startSaving(String fileName) {
		// Skips a blank name, a null cache, or a second save of the file already being saved. The
		// cache is cast to AudioCacheMap and parcelled into the intent, so it must be one.
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra("com.torroro.com.benjaminfranklin.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILENAME", fileName);
			saving = true;
			savingFile = fileName;

			this.startService(saveIntent);
		}
	}

	// start AudioCacheLoader to load cache from a file
	final void startLoading(String fileName) {
		// Same guard as startSaving, checked against loadingFile. Names are compared only with the
		// running load, so a load can start while a save is in progress; only selectCacheFile puts
		// a save first.
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFile)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILENAME", fileName);
			loading = true;
			loadingFile = fileName;

			this.startService(loadIntent);
			// Dropping a matching pendingFile keeps the saver receiver from starting this load
			// again when the running save ends.
			if (fileName.equals(pendingFile)) pendingFile = "";
		}
	}

	// load a different cache
	public final void selectCacheFile(String fileName) {
		// For example, with a.dat loaded, selectCacheFile("b.dat") puts b.dat in pendingFile and
		// saves a.dat. Selecting a.dat again only cancels any pending switch.
		if (fileName != null && fileName.length() > 0) {
			// no cache loaded yet
			if (cacheFileName == null || cacheFileName.length() == 0) {
				startLoading(fileName);
			}
			// a different cache is loaded: save it first, then load the pending one
			else if (!fileName.equals(cacheFileName)) {
				pendingFile = fileName;
				startSaving(cacheFileName);
			}
			else {
				pendingFile = "";
			}
		}
	}

	// request downloading from one URI
	public final boolean requestDownload(String uriString, boolean overwrite, boolean autoplay) {
		// cache is empty or invalid URI 
		if (cache == null || uriString == null || uriString.length() <= 0) return false;

		// See if the URL points to a file that has already downloaded. If it has let caller know that it was downloaded and no new download was attempted.
		if (!overwrite && cache.isCached(uriString)) {
			// An item already marked cached whose file still exists is set to READY and announced
			// with ALREADY_IN_CACHE instead of being fetched again. If the file is gone, the
			// method falls through to a fresh download.
			String filePath = cache.getFilePath(uriString);
			if (new File(filePath).exists()) {
				// mark item as ready
				cache.setStatus(uriString, DownloadState.READY);

				// broadcast that file was already downloaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", uriString);
				broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.TO_PATH", filePath);
				broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcastIntent);
				return true;
			}
		}

		// not available, nothing to do
		if (!NetworkChecker.isAvailable()) return false;
		// File not yet downloaded so start downloading it

		// queue the item
		cache.setStatus(uriString, DownloadState.QUEUED);

		// The cache directory is created before a new path is assigned, so the downloader has
		// somewhere to write. The intent reads that path back through getFilePath.
		File file = new File(cache.getCacheDirPath());
		file.mkdirs();
		String filePath = cache.createFilePath(uriString);
		cache.setFilePath(uriString, filePath);

		// Start the download
		Intent downloadIntent  = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", uriString);
		downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.TO_PATH", cache.getFilePath(uriString));
		downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", autoplay);
		downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.torroro.com.benjaminfranklin.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		this.startService(downloadIntent);

		// true means a download was handed off, not that it finished; the result arrives later
		// through FileDownloaderReceiver.
		return true;
	}
	
	// request canceling downloading
	public final void cancelDownload(String uriString) {
		// Only an item in the DOWNLOADING state gets a cancel request; QUEUED and every other
		// state are left unchanged.
		if (cache == null || uriString == null || uriString.length() <= 0) return;
		DownloadState downloadStatus = cache.getStatus(uriString);
		if (downloadStatus == DownloadState.QUEUED) {
			// queued items are not cancelled here
		}
		else if (downloadStatus == DownloadState.DOWNLOADING) {
			// The outcome arrives later as FileDownloader's CANCELLED broadcast, which sets the
			// item's status to CANCELLED.
			Intent cancelIntent = new Intent("com.torroro.com.benjaminfranklin.FileDownloader.action.CANCEL");
			cancelIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", uriString);

			this.startService(cancelIntent);
		}
	}
	
	// request deleting downloaded audio file
	public final boolean deleteCachedFile(String uriString) {
		// cache is empty or invalid URI 
		if (cache == null || uriString == null || uriString.length() <= 0) return false;

		// not in cache
		if (!cache.isCached(uriString)) return false;

		// get file path
		String filePath = cache.getFilePath(uriString);
		// A cached item with no path counts as handled and returns true without changing the
		// cache.
		if (filePath == null || filePath.length() <= 0) return true;

		// See if file is downloaded
		if (new File(filePath).exists()) {
			// launch file deleter
			FileDeleteTask fileDeleter = new FileDeleteTask(new DeleteCallback(this, uriString, filePath));
			// The file is deleted by FileDeleteTask, and DeleteCallback receives this service, the
			// URI and the path. The method returns true before that deletion finishes.
			fileDeleter.execute(filePath);
		}
		else {
			// set file downloaded to false
			cache.setCompleted(uriString, false);
			// mark item as ready
			cache.setStatus(uriString, DownloadState.READY);
		}
		// true means the item was found in the cache, whether its file was being deleted, was
		// already missing or had no path.
		return true;
	}

	/**
	 * All broadcasts below are limited to this package and carry CATEGORY_DEFAULT. The status
	 * travels as the enum name, so receivers must parse it with DownloadState.valueOf.
	 */
	final void broadcastStatusChange(String uri, DownloadState status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILE", uri);
		sendBroadcast(broadcastIntent);
	}
	/**
	 * Shares the ERROR action with broadcastError and broadcastFileError; only this variant adds
	 * ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String uri, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.ERROR");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILE", uri);
		sendBroadcast(broadcastIntent);
	}
	/**
	 * ERROR with an empty FILE extra, sent for saver and loader failures and for download errors
	 * that have no message, so receivers cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.ERROR");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}
	/**
	 * ERROR that names the item but carries no message.
	 */
	final void broadcastFileError(String uri) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.ERROR");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILE", uri);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * DOWNLOADING, DOWNLOADED and DELETED carry both the source URI and the local path; only
	 * DOWNLOADED adds AUTOPLAY, passed through from the download request.
	 */
	final void broadcastDownloading(String fromUriString, String toFilePath) {
		// broadcast that file is downloading
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", fromUriString);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.TO_PATH", toFilePath);
		sendBroadcast(broadcastIntent);
	}
	final void broadcastDownloaded(String fromUriString, String toFilePath, boolean autoplay) {
		// broadcast that file was downloaded
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", fromUriString);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.TO_PATH", toFilePath);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcastIntent);
	}
	final void broadcastDeleted(String fromUriString, String toFilePath) {
		// broadcast that file was deleted
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DELETED");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", fromUriString);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.TO_PATH", toFilePath);
		sendBroadcast(broadcastIntent);
	}
	/**
	 * SAVED, LOADED and CANCELLED carry only FILENAME. CANCELLED is sent for both the saver and
	 * the loader, so the action alone does not say which one stopped.
	 */
	final void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.SAVED");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.LOADED");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.CANCELLED");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}



}
