/*
 * Keeps one CacheItem per uri. Getters read through a blank item without storing it, and setters
 * create and store the item the first time they write it. setStatus tells the listener only when
 * the status actually changes. The map travels between intents as a Parcelable by writing the
 * whole HashMap as one Serializable, and the listener is not included.
 */
package com.torroro.com.benjaminfranklin;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The AudioCache that holds one CacheItem per uri. It travels as a Parcelable in the saver's and
 * loader's intents; the saver and loader write and read its items as a Serializable.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-private so that AudioCacheSaver can serialize the map directly.
	 */
	final HashMap<String, CacheItem> items;
	private AudioCacheListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	// the item for a uri, created when first set
	private CacheItem item(String uri) {
		// Only setters come through here. getItem stores nothing, so reading a uri never makes
		// containsItem true.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public DownloadState getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public void setStatus(String uri, DownloadState status) {
		CacheItem item = item(uri);
		// Setting the same status twice notifies the listener once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public int getProgress(String uri) {
		return getItem(uri).progress;
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, DownloadState status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.torroro.com.benjaminfranklin/cache").getPath();
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).completed;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}

	// the same uri always gives the same file name
	@Override
	public String createFilePath(String uri) {
		// The name is the uri's String.hashCode in hex plus ".dat"; for example, hash 255 gives
		// "ff.dat" and hash -1 gives "ffffffff.dat".
		return new File(getCacheDirPath(), Integer.toHexString(uri.hashCode()) + ".dat").getPath();
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		item(uri).filePath = filePath;
	}

	@Override
	public boolean containsItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public void setCompleted(String uri, boolean completed) {
		item(uri).completed = completed;
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the items are written; a map read back from a parcel has no listener.
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
