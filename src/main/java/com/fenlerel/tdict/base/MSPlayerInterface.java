/*
 * The path given to play names a sound file already stored on the device by
 * MSTalkingDictionaryManager.
 */
package com.fenlerel.tdict.base;

import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;

/**
 * Plays a sound file; when it ends, or cannot play, it calls engine.audioPlayingFinished once.
 */
public interface MSPlayerInterface {
	void play(String path, MSDictEngineBase engine);
}
