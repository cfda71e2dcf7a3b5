/*
 * Reads tag metadata from an asset file descriptor on a background thread and hands it to a
 * listener on the UI thread. doInBackground delegates to extractMetadata. That method reads only
 * the first descriptor through a MediaMetadataRetriever and returns an empty TrackMetadata for a
 * null descriptor or a runtime failure. Cancelling clears the listener, so no result is delivered.
 */
package com.torroro.com.benjaminfranklin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataExtractTask
extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata>
implements MetadataTaskCallback {
	private MetadataListener listener;
	
	public MetadataExtractTask(final MetadataListener listener) {
		this.listener = listener;
	}
	
	private static TrackMetadata extractMetadata(final AssetFileDescriptor... assetFileDescs) {
		// Calling with no descriptors makes this index throw; a null first entry yields the empty
		// metadata.
		if (assetFileDescs[0] != null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				AssetFileDescriptor assetFileDesc = assetFileDescs[0];
				// The start offset and length confine reading to the asset's own range within the
				// file descriptor.
				retriever.setDataSource(
						assetFileDesc.getFileDescriptor(),
						assetFileDesc.getStartOffset(),
						assetFileDesc.getLength());
				// The artist falls back to the album artist when the artist tag is missing; a file
				// tagged only with album artist X reports X as its artist.
				return new TrackMetadataBuilder()
					.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
							? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
									: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
									))
					.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setAuthor(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR))
					.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.setTrackNumber(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER))
					.build();
			} catch (final IllegalArgumentException e) {
				// Failures are logged and fall through to the empty result at the end.
				e.printStackTrace();
			} catch (final RuntimeException e) {
				e.printStackTrace();
			} finally {
				try {
					// The retriever is released on success and on failure, after any return value
					// has been built.
					retriever.release();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		return TrackMetadata.empty();
	}
	@Override
	protected final TrackMetadata doInBackground(final AssetFileDescriptor... assetFileDescs) {
		return extractMetadata(assetFileDescs);
	}
	
	@Override
	protected final void onCancelled() {
		//clear the callback target, so that it can be GC'd.
		listener = null;
	}
	
	@Override
	protected final void onPostExecute(final TrackMetadata metadata) {
		if (!isCancelled()) {
			if (listener != null) {
				listener.onMetadataExtracted(metadata);
			}
		}
	}
}
