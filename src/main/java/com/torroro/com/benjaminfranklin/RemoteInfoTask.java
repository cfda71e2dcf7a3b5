/*
 * Reads only the first uri's icy-name response header on the background thread and returns it as
 * the metadata title. StreamInfoTask's onPostExecute then hands that result to the listener unless
 * the task was cancelled.
 */
package com.torroro.com.benjaminfranklin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station name from its response headers.
 */
final class RemoteInfoTask extends StreamInfoTask {

	RemoteInfoTask(final MetadataListener listener) {
		super(listener);
	}

	@Override
	protected final TrackMetadata doInBackground(final String... uris) {
		try {
			// No request is sent until getHeaderField needs the headers. A missing icy-name header
			// gives a null title.
			HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			try {
				return new TrackMetadataBuilder()
						.setTitle(connection.getHeaderField("icy-name"))
						.build();
			} finally {
				connection.disconnect();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		// A failed connection still gives empty metadata, so the listener is still called.
		return TrackMetadata.empty();
	}
}
