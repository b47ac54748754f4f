package com.minevel.utilities;

/**
 * Receives the media (music stream) volume whenever it changes; see VolumeChangeObserver.
 */
public interface VolumeChangedInterface {

	public void volumeChanged(int volume);
}
