package com.torroro.com.benjaminfranklin;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache items the saver wrote to the FILENAME file of the app's storage on its worker
 * thread and replies LOADED with them as the AUDIO_CACHE extra, or ERROR. A missing file loads as
 * an empty cache.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
		Intent broadcastIntent = new Intent("com.torroro.com.benjaminfranklin.AudioCacheLoader.broadcast.LOADED");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILENAME", fileName);
		try {
			AudioCacheMap cache;
			try {
				ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
				try {
					cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
				}
				finally {
					in.close();
				}
			}
			catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			}
			broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.AUDIO_CACHE", cache);
		}
		catch (Exception e) {
			e.printStackTrace();
			broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcastIntent);
	}
}
