package com.torroro.com.benjaminfranklin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the items of the AUDIO_CACHE extra to the FILENAME file in the app's storage on its
 * worker thread and replies SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.torroro.com.benjaminfranklin.extra.AUDIO_CACHE");
		String reply = "com.torroro.com.benjaminfranklin.AudioCacheSaver.broadcast.SAVED";
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				out.writeObject(cache.items);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			reply = "com.torroro.com.benjaminfranklin.AudioCacheSaver.broadcast.ERROR";
		}

		Intent broadcastIntent = new Intent(reply);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
