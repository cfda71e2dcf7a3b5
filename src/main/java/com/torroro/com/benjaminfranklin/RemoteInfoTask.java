package com.torroro.com.benjaminfranklin;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station name and genre from its response headers.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, TrackMetadata>
		implements MetadataTaskCallback {
	private MetadataListener listener;

	RemoteInfoTask(final MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackMetadata doInBackground(final String... uris) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			try {
				return new TrackMetadataBuilder()
						.setTitle(connection.getHeaderField("icy-name"))
						.setGenre(connection.getHeaderField("icy-genre"))
						.build();
			} finally {
				connection.disconnect();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return TrackMetadata.empty();
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(final TrackMetadata metadata) {
		if (!isCancelled() && listener != null) {
			listener.onMetadataExtracted(metadata);
		}
	}
}
