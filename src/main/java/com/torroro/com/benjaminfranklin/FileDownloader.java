package com.torroro.com.benjaminfranklin;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and TO_PATH.
 */
public class FileDownloader extends IntentService {
	/**
	 * The uri being downloaded and whether a CANCEL for it arrived. Set on the main thread by
	 * onStartCommand and read on the worker thread, so both stay volatile.
	 */
	private volatile String downloadingUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent is busy with the
		// download it should stop.
		if ("com.torroro.com.benjaminfranklin.FileDownloader.action.CANCEL".equals(intent.getAction())
				&& intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI").equals(downloadingUri)) cancelled = true;
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the IntentService worker thread: all network and file work stays off the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.torroro.com.benjaminfranklin.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", false);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.torroro.com.benjaminfranklin.extra.UNACCEPTABLE_MIME_TYPES");

		downloadingUri = fromUri;
		cancelled = false;
		broadcast("DOWNLOADING", fromUri, toPath);

		File file = new File(toPath);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try {
				connection.setRequestProperty("Accept", acceptHeader);
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + responseCode);
				// refused before anything is written, so no file is kept
				String contentType = connection.getContentType();
				if (contentType != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim()))
					throw new IOException("Unacceptable content type " + contentType);

				long totalBytes = connection.getContentLength();
				long progressBytes = 0;
				long lastProgressTime = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						progressBytes += count;
						// at most one PROGRESS a second
						if (System.currentTimeMillis() - lastProgressTime >= 1000) {
							lastProgressTime = System.currentTimeMillis();
							Intent progressIntent = broadcastIntent("PROGRESS", fromUri, toPath);
							progressIntent.putExtra("com.torroro.com.benjaminfranklin.extra.PROGRESS_BYTES", progressBytes);
							progressIntent.putExtra("com.torroro.com.benjaminfranklin.extra.TOTAL_BYTES", totalBytes);
							sendBroadcast(progressIntent);
						}
					}
				}
				finally {
					out.close();
					in.close();
				}
			}
			finally {
				connection.disconnect();
			}

			if (cancelled) {
				file.delete();
				broadcast("CANCELLED", fromUri, toPath);
			}
			else {
				Intent downloadedIntent = broadcastIntent("DOWNLOADED", fromUri, toPath);
				downloadedIntent.putExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", autoplay);
				sendBroadcast(downloadedIntent);
			}
		}
		catch (IOException e) {
			file.delete();
			Intent errorIntent = broadcastIntent("ERROR", fromUri, toPath);
			errorIntent.putExtra("com.torroro.com.benjaminfranklin.extra.ERROR_MESSAGE", e.getMessage());
			sendBroadcast(errorIntent);
		}
		finally {
			downloadingUri = null;
		}
	}

	private Intent broadcastIntent(String name, String fromUri, String toPath) {
		Intent broadcastIntent = new Intent("com.torroro.com.benjaminfranklin.FileDownloader.broadcast." + name);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.TO_PATH", toPath);
		return broadcastIntent;
	}

	private void broadcast(String name, String fromUri, String toPath) {
		sendBroadcast(broadcastIntent(name, fromUri, toPath));
	}
}
