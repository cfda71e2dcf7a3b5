package com.torroro.com.benjaminfranklin;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks AudioManager for the audio focus on behalf of the player, and pauses the player when
 * another app takes the focus.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	final AudioService service;
	final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	// streamType is an AudioManager stream, 3 being STREAM_MUSIC
	final boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	final void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			service.focusState = FocusState.Focused;
		}
		else {
			service.focusState = FocusState.NoFocus;
			service.pause();
		}
	}
}
