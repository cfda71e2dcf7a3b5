/*
 * Reads title, artist and album with MediaMetadataRetriever off the main thread, and onPostExecute
 * delivers the result on the main thread. Cancelling drops the listener, so a result that finishes
 * late reaches no one. RemoteInfoTask keeps this delivery and replaces only the read.
 */
package com.torroro.com.benjaminfranklin;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's metadata from its uri (a remote or local file) and tells the listener, unless
 * cancelled first.
 */
class StreamInfoTask extends AsyncTask<String, Void, TrackMetadata>
		implements MetadataTaskCallback {
	private MetadataListener listener;

	StreamInfoTask(final MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(final String... uris) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			// Only the first uri is read; any extra uris are ignored.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackMetadataBuilder()
					.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
					.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.build();
		} catch (final IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// A bad uri or a read failure gives empty metadata rather than skipping the callback.
		return TrackMetadata.empty();
	}

	@Override
	protected final void onCancelled() {
		// Once cleared, onPostExecute has no listener to call.
		listener = null;
	}

	@Override
	protected final void onPostExecute(final TrackMetadata metadata) {
		// A cancelled task delivers nothing, even if its result was already computed.
		if (!isCancelled() && listener != null) {
			listener.onMetadataExtracted(metadata);
		}
	}
}
