/*
 * Plays a stored sound file on the main looper's thread and turns every outcome into one
 * audioPlayingFinished call: null after normal completion, code 8 after a player error or a failed
 * setup. The player is released on each path before the engine is told.
 */
package com.fenlerel.tdict.local;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.TDictException;

/**
 * Plays sound files with android.media.MediaPlayer, on the main thread.
 */
public class MSPlayerAndroid implements MSPlayerInterface {
	public void play(final String path, final MSDictEngineBase engine) {
		// Creating the player on the main looper's thread gives its completion and error callbacks
		// a looper to arrive on; play itself returns at once.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				final MediaPlayer player = new MediaPlayer();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						engine.audioPlayingFinished(null);
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.release();
						engine.audioPlayingFinished(new TDictException(8));
						// Returning true marks the error handled, so MediaPlayer does not also
						// call the completion listener, which would report a second time.
						return true;
					}
				});
				try {
					player.setDataSource(path);
					player.prepare();
					player.start();
				} catch (Exception e) {
					player.release();
					engine.audioPlayingFinished(new TDictException(8, e.getMessage()));
				}
			}
		});
	}
}
