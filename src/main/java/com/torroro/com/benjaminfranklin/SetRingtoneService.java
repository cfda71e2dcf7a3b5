/*
 * Handles each intent on the IntentService worker thread. It picks the public directory that
 * matches the requested sound type and copies the item's bytes into a file there; the bytes come
 * from an app asset, a local file or a URL. It then inserts a media-store row flagged for that one
 * type and makes the row the system default. The success broadcast is sent only after the default
 * is set; an IOException anywhere on that path sends the error broadcast instead.
 */
package com.torroro.com.benjaminfranklin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an audio item to the shared ringtone, notification or alarm folder, adds it to the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(
				"com.torroro.com.benjaminfranklin.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra(
				"com.torroro.com.benjaminfranklin.SetRingtoneService.AUDIO_FOLDER");
		// An intent without a type extra is handled as a ringtone.
		final int type = intent.getIntExtra(
				"com.torroro.com.benjaminfranklin.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		try {
			// Any type other than notification or alarm falls back to the ringtones directory.
			String dirType = Environment.DIRECTORY_RINGTONES;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				dirType = Environment.DIRECTORY_NOTIFICATIONS;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				dirType = Environment.DIRECTORY_ALARMS;
			}
			final File dir = Environment.getExternalStoragePublicDirectory(dirType);
			// The result of mkdirs is ignored; if the directory cannot be made, opening the output
			// file throws and the error broadcast goes out.
			dir.mkdirs();
			final String uri = item.getUri();
			// The copy keeps only the last path segment of the uri as its name, so two items whose
			// uris end in the same name overwrite each other's copy.
			final File file = new File(dir, new File(Uri.parse(uri).getPath()).getName());

			final InputStream in;
			if (item.isAsset()) {
				in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + uri : uri);
			} else if (item.isLocalFile()) {
				in = new FileInputStream(Uri.parse(uri).getPath());
			} else {
				in = new URL(uri).openStream();
			}
			// Try-with-resources on the already opened input closes both streams even when a read
			// or write throws.
			try (in; OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}

			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			// Exactly one of the three flags is true, the one matching the requested type.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			final Uri contentUri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, contentUri);

			sendBroadcast(new Intent("com.torroro.com.benjaminfranklin.SetRingtoneService.RINGTONE_SET"));
		} catch (final IOException e) {
			e.printStackTrace();
			sendBroadcast(new Intent("com.torroro.com.benjaminfranklin.SetRingtoneService.ERROR"));
		}
	}
}
