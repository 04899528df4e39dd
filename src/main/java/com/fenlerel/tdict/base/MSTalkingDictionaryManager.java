/*
 * Holds the query builder and word list for the current dictionary, both set by one of the
 * mainDictionaryChanged overloads, and a player set through setPlayer. hasWord reads the word
 * list. sayWord works on its own thread: it reuses a stored sound file when one exists, otherwise
 * fetches it over a new server connection, then hands the file to the player.
 * mainDictionaryChanged and setPlayer must come before sayWord, because _queryBuilder and _player
 * start as null. A null field throws inside the worker, and the engine is told of that failure.
 */
package com.fenlerel.tdict.base;

import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.server.QBuilderByPath;
import com.fenlerel.tdict.server.QBuilderByProps;
import com.fenlerel.tdict.server.QueryBuilder;
import com.fenlerel.tdict.server.ResponseContentType;
import com.fenlerel.tdict.server.TDictWordList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The pronunciation of the open dictionary: the audio server's word list tells which words have
 * sounds, and sayWord fetches a word's sound into the audio storage and plays it.
 */
public class MSTalkingDictionaryManager {
	TDictWordList _wordList = new TDictWordList();
	QueryBuilder _queryBuilder;
	MSPlayerInterface _player;

	/**
	 * Used when the server URI itself names the word list; every request is that URI with one
	 * parameter added.
	 */
	public void mainDictionaryChanged(MSDictEngineBase engine, String uri) {
		_queryBuilder = new QBuilderByPath(uri);
		_wordList.initialize(engine, uri);
	}

	/**
	 * The same properties go to both the query builder and the word list, so both address the same
	 * list on the server.
	 */
	public void mainDictionaryChanged(MSDictEngineBase engine, String uri, short publisher, short productId,
			short siteId, short bundleId, int version, String language) {
		_queryBuilder = new QBuilderByProps(uri, language, publisher, productId, siteId, bundleId, version);
		_wordList.initialize(engine, uri, publisher, productId, siteId, bundleId, version, language);
	}

	public void setPlayer(MSPlayerInterface player) {
		_player = player;
	}

	/** 1 no sound, 2 one sound, 3 several. */
	public int hasWord(String word) {
		return _wordList.hasWord(word);
	}

	/**
	 * Fetches and plays on a worker thread; the engine gets exactly one audioPlayingFinished.
	 */
	public void sayWord(final MSDictEngineBase engine, final String word) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The file name is the hex hashCode of the word's full query. The same word on
					// the same server maps to the same file, and two queries with equal hashes
					// share one file.
					File sound = new File(engine.getStoragePathForAudio() + "/tdict",
							Integer.toHexString((_queryBuilder.buildQueryForWord(word)).hashCode()) + ".wav");
					// An existing file is played as stored and never fetched again.
					if (!sound.isFile())
						fetch(engine, word, sound);
					_player.play(sound.getPath(), engine);
				} catch (Exception e) {
					engine.audioPlayingFinished(e);
				}
			}
		}).start();
	}

	void fetch(MSDictEngineBase engine, String word, File sound) throws Exception {
		TDictServerConnection connection = engine.getServerConnectionFactory().createConnection();
		try {
			connection.openConnection(_queryBuilder.buildQueryForWord(word));
			ResponseContentType type = new ResponseContentType(connection.getContentType());
			// A missing Content-Type gives code 4. A text/plain answer is the server's message,
			// which processError always throws as code 6. Any other type that is not audio gives
			// code 5.
			if (type.isNull())
				throw new TDictException(4);
			if (type.isPlain())
				type.processError(connection);
			if (!type.isAudio())
				throw new TDictException(5);
			sound.getParentFile().mkdirs();
			// The download goes to a .part file and is renamed afterwards, so a download cut short
			// never passes the isFile check in sayWord as a finished sound.
			File part = new File(sound.getPath() + ".part");
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				in.transferTo(out);
			}
			part.renameTo(sound);
		} finally {
			connection.closeConnection();
		}
	}
}
