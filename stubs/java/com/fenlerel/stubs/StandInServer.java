/*
 * Stand-in for the dictionary viewer maker's servers, which can't be had here: a small HTTP
 * server on this machine (localhost only) that serves the sample dictionaries built by
 * DictionaryBuilder the way the viewer reads them:
 *   /dict?ID&header         record count   (HttpRecordLoader)
 *   /dict?ID&record=N       record N, with the dictionary file's time as its timestamp
 *   /file/ID                the whole file, with Range for resuming (DownloadManager)
 *   /ad                     a plain advertising page
 * It also stands in for the audio server (MSTalkingDictionaryManager), from the word lists in
 * stubs/dictionaries/ID.sounds (word, tab, number of sounds):
 *   /audio?ID&strcmp        the dictionary's comparator table
 *   /audio?ID&list          the word list, sorted by that comparator
 *   /audio?ID&word=W        a short WAV tone computed from the word
 * Rebuilding a dictionary changes its timestamp. The port is 8280, which dictionary.xml names.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=com.fenlerel.stubs.StandInServer
 */
package com.fenlerel.stubs;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.server.ResponseContentType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
	public static final int PORT = 8280;

	final HttpServer _server;
	final File _folder;
	/** Milliseconds to wait before each record and 512-byte piece of a file, so a download can be caught midway. */
	public volatile int _delay = 0;

	public static void main(String[] args) throws Exception {
		new StandInServer(new File("target/dictionaries"));
		System.out.println("stand-in servers on http://localhost:" + PORT + "/");
	}

	/** Builds the sample dictionaries that are missing or older than their source into folder, and serves them. */
	public StandInServer(File folder) throws Exception {
		_folder = folder;
		for (File source : new File("stubs/dictionaries").listFiles((dir, name) -> name.endsWith(".xml"))) {
			File built = new File(folder, source.getName().replace(".xml", ""));
			if (built.lastModified() < source.lastModified())
				DictionaryBuilder.build(source, folder);
		}
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		_server.createContext("/dict", this::record);
		_server.createContext("/file/", this::file);
		_server.createContext("/ad", this::ad);
		_server.createContext("/audio", this::audio);
		_server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		}));
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	/** The query's parts; the first, the dictionary id, is also kept as "id". */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int eq = part.indexOf('=');
			query.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
			query.putIfAbsent("id", part);
		}
		return query;
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	void record(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		File file = new File(_folder, query.getOrDefault("id", ""));
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "no such dictionary".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] pdb = Files.readAllBytes(file.toPath());
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(pdb, 76, 2));
		int count = in.readUnsignedShort();
		if (query.containsKey("header")) {
			exchange.getResponseHeaders().set("X-MSDict-Record-Count", String.valueOf(count));
			exchange.getResponseHeaders().set("X-MSDict-Total-Length", String.valueOf(pdb.length));
			send(exchange, 200, "aplication/x-msdict-header", new byte[0]);
			return;
		}
		int n = Integer.parseInt(query.getOrDefault("record", "-1"));
		if (n < 0 || n >= count) {
			send(exchange, 404, "text/plain", "no such record".getBytes(StandardCharsets.UTF_8));
			return;
		}
		sleep(_delay);
		int start = offset(pdb, n), end = n + 1 < count ? offset(pdb, n + 1) : pdb.length;
		exchange.getResponseHeaders().set("X-MSDict-Timestamp", String.valueOf(file.lastModified()));
		send(exchange, 200, "aplication/x-msdict-record", java.util.Arrays.copyOfRange(pdb, start, end));
	}

	static int offset(byte[] pdb, int record) {
		int at = 78 + 8 * record;
		return (pdb[at] & 0xff) << 24 | (pdb[at + 1] & 0xff) << 16 | (pdb[at + 2] & 0xff) << 8 | (pdb[at + 3] & 0xff);
	}

	void file(HttpExchange exchange) throws IOException {
		File file = new File(_folder, exchange.getRequestURI().getPath().substring("/file/".length()));
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		// not kept alive, so a paused download's disconnect ends the transfer instead of draining it
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.getResponseHeaders().set("Last-Modified", String.valueOf(file.lastModified()));
		if (range != null)
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
		exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int at = from; at < bytes.length; at += 512) {
				out.write(bytes, at, Math.min(512, bytes.length - at));
				out.flush();
				sleep(_delay);
			}
		} catch (IOException stopped) {
			// the viewer paused the download
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void audio(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		File dictionary = new File(_folder, query.get("id"));
		File sounds = new File("stubs/dictionaries", query.get("id") + ".sounds");
		if (!dictionary.isFile() || !sounds.isFile()) {
			send(exchange, 200, ResponseContentType.EMPTY_WORD_LIST, new byte[0]);
			return;
		}
		byte[] pdb = Files.readAllBytes(dictionary.toPath());
		byte[] strcmp = java.util.Arrays.copyOfRange(pdb, offset(pdb, 1), offset(pdb, 2));
		if (query.containsKey("strcmp")) {
			send(exchange, 200, ResponseContentType.STRCMP, java.util.Arrays.copyOfRange(strcmp, 8, strcmp.length));
			return;
		}
		List<String> lines = Files.readAllLines(sounds.toPath(), StandardCharsets.UTF_8);
		StrComparatorV2 comparator;
		try {
			comparator = new StrComparatorV2(strcmp);
		} catch (DictionaryCorruptedException e) {
			throw new IOException(e);
		}
		lines.sort((a, b) -> comparator.Strcmp(a.split("\t")[0].getBytes(StandardCharsets.UTF_8),
				b.split("\t")[0].getBytes(StandardCharsets.UTF_8), false, false));
		if (query.containsKey("list")) {
			send(exchange, 200, ResponseContentType.WORD_LIST, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String word = URLDecoder.decode(query.getOrDefault("word", ""), StandardCharsets.UTF_8);
		for (String line : lines)
			if (comparator.Strcmp(line.split("\t")[0].getBytes(StandardCharsets.UTF_8), word.getBytes(StandardCharsets.UTF_8), false, false) == 0) {
				send(exchange, 200, "audio/wav", tone(word));
				return;
			}
		send(exchange, 404, "text/plain", ("no sound for " + word).getBytes(StandardCharsets.UTF_8));
	}

	/** A quarter second of 8 kHz 16-bit mono PCM at a pitch taken from the word. */
	static byte[] tone(String word) throws IOException {
		int rate = 8000, samples = rate / 4;
		double pitch = 300 + Math.floorMod(word.hashCode(), 500);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples * 2));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(rate));
		out.writeInt(Integer.reverseBytes(rate * 2));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples * 2));
		for (int i = 0; i < samples; i++)
			out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * pitch * i / rate))));
		return bytes.toByteArray();
	}

	void ad(HttpExchange exchange) throws IOException {
		String page = "<html><body><p>Sample advertisement: more dictionaries at "
				+ "<a href=\"https://example.com/dictionaries?from=ad\">example.com</a></p></body></html>";
		send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}
}
