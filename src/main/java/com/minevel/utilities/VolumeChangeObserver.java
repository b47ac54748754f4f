package com.minevel.utilities;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches system settings (the player registers it on Settings.System.CONTENT_URI) and reports
 * the music stream volume to a VolumeChangedInterface each time it differs from the last value
 * seen, so other settings changes do not produce reports.
 */
public class VolumeChangeObserver extends ContentObserver {

	private final AudioManager _audioManager;
	private final VolumeChangedInterface _listener;
	private int _lastVolume;

	public VolumeChangeObserver(Context context, Handler handler, VolumeChangedInterface listener) {
		super(handler);
		Context appContext = context.getApplicationContext();
		_audioManager = (AudioManager) ((appContext != null) ? appContext : context).getSystemService(Context.AUDIO_SERVICE);
		_listener = listener;
		_lastVolume = currentVolume();
	}

	private int currentVolume() {
		return (_audioManager != null) ? _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : -1;
	}

	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		int volume = currentVolume();
		if (volume < 0 || volume == _lastVolume) return;
		_lastVolume = volume;
		if (_listener != null) _listener.volumeChanged(volume);
	}
}
