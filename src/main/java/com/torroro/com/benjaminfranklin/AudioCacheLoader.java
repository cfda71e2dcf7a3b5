package com.torroro.com.benjaminfranklin;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the cache the saver wrote to the FILENAME file of the app's storage on its worker thread
 * and replies LOADED with it as AUDIO_CACHE, or ERROR. A missing file loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
		Intent broadcastIntent = new Intent("com.torroro.com.benjaminfranklin.AudioCacheLoader.broadcast.LOADED");
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILENAME", fileName);
		Parcel parcel = Parcel.obtain();
		try {
			AudioCacheMap cache = new AudioCacheMap();
			try {
				InputStream in = openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
				}
				finally {
					in.close();
				}
				parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			catch (FileNotFoundException e) {
				// no saved cache yet: load an empty one
			}
			broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.AUDIO_CACHE", cache);
		}
		catch (Exception e) {
			e.printStackTrace();
			broadcastIntent.setAction("com.torroro.com.benjaminfranklin.AudioCacheLoader.broadcast.ERROR");
		}
		finally {
			parcel.recycle();
		}
		sendBroadcast(broadcastIntent);
	}
}
