package com.fenlerel.tdict.server;

import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * What kind of answer the audio server gave, by its Content-Type.
 */
public class ResponseContentType {
	public static final String STRCMP = "application/x-tdict-strcmp";
	public static final String WORD_LIST = "application/x-tdict-wordlist";
	public static final String EMPTY_WORD_LIST = "application/x-tdict-empty";

	String _type;

	public ResponseContentType(String contentType) {
		// "Audio/WAV; rate=8000" becomes "audio/wav", which isAudio accepts.
		_type = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
	}

	public boolean isNull() {
		return _type == null;
	}

	public boolean isStrCmpData() {
		return STRCMP.equals(_type);
	}

	public boolean isAudioWordList() {
		return WORD_LIST.equals(_type);
	}

	public boolean isEmptyWordList() {
		return EMPTY_WORD_LIST.equals(_type);
	}

	public boolean isPlain() {
		return "text/plain".equals(_type);
	}

	public boolean isAudio() {
		return _type != null && _type.startsWith("audio/");
	}

	/**
	 * A plain answer is the server's message: it is thrown as TDictException(6).
	 */
	public void processError(TDictServerConnection connection) throws TDictException, IOException {
		// Reads the whole body as UTF-8 and always throws. Try-with-resources closes the stream
		// before the exception leaves the method.
		try (InputStream in = connection.getInputStream()) {
			throw new TDictException(6, new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
		}
	}
}
