package com.fenlerel.msdict.dictionary.v2.dbimpl;

import static org.junit.Assert.*;

import com.fenlerel.IntRef;
import com.fenlerel.msdict.dictionary.v2.Decompressor;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryInProgressException;
import com.fenlerel.msdict.dictionary.v2.DictionaryV2;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;
import com.fenlerel.msdict.dictionary.v2.RawDataReaderImpl;
import com.fenlerel.msdict.viewer.AppTestSupport;
import com.fenlerel.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WirelessDictionaryDBTest extends AppTestSupport {
	static final File SERVED = new File("target/test-served");

	/** What cachingCompleted reported, in order; a completion without error is the db itself. */
	final LinkedBlockingQueue<Object> completions = new LinkedBlockingQueue<>();
	/**
	 * A report with no error is stored as the db itself, so tests can tell success (assertSame or
	 * instanceof IDictionaryDb) from an exception.
	 */
	final DictionaryDbCallback callback = (db, error) -> completions.add(error != null ? error : db);

	static String url(String id) {
		return "http://localhost:" + StandInServer.PORT + "/dict?" + id;
	}

	File cacheRoot() throws Exception {
		return Files.createTempDirectory("cache").toFile();
	}

	/**
	 * Waits up to 10 seconds for the next report and fails the test if none comes.
	 */
	Object completion() throws InterruptedException {
		Object done = completions.poll(10, TimeUnit.SECONDS);
		assertNotNull("caching completed", done);
		return done;
	}

	/** Runs step until no record is in flight, waiting for each record it asks for. */
	<T> T whenCached(Step<T> step) throws Exception {
		// The whole step is run again after every successful fetch, so it must start from the
		// beginning each time; here it reopens the dictionary. A failed fetch makes the instanceof
		// check fail instead of looping.
		while (true)
			try {
				return step.run();
			} catch (DictionaryInProgressException inProgress) {
				assertTrue(completion() instanceof IDictionaryDb);
			}
	}

	interface Step<T> {
		T run() throws Exception;
	}

	@Test
	public void whatWasFetchedIsReadOfflineFromTheCache() throws Exception {
		File root = cacheRoot();
		WirelessDictionaryDB db = new WirelessDictionaryDB(url("en-de"), new FileSystemCache("en-de", root.getPath()), callback);
		DictionaryV2 dict = new DictionaryV2(Decompressor::new);
		assertEquals("apple", whenCached(() -> {
			dict.Open(db);
			IntRef index = new IntRef();
			assertTrue(dict.FindPhrase("apple".getBytes("UTF-8"), true, index));
			return dict.GetPhraseText((int) index.value);
		}));
		// The mode is stored with the cache, as the new db on the same root shows below.
		db.setDownloadingMode(2);

		// the same cache without a server: what was fetched is read as before
		WirelessDictionaryDB offline = new WirelessDictionaryDB("http://localhost:1/dict?en-de",
				new FileSystemCache("en-de", root.getPath()), callback);
		assertEquals(2, offline.getDownloadingMode());
		DictionaryV2 again = new DictionaryV2(Decompressor::new);
		again.Open(offline);
		IntRef index = new IntRef();
		assertTrue(again.FindPhrase("apple".getBytes("UTF-8"), true, index));
		assertEquals("apple", again.GetPhraseText((int) index.value));
		// No report arrived, so nothing was fetched for the offline db.
		assertTrue(completions.isEmpty());
	}

	@Test
	public void aChangedTimestampEmptiesTheCache() throws Exception {
		File root = cacheRoot();
		WirelessDictionaryDB db = new WirelessDictionaryDB(url("de-en"), new FileSystemCache("de-en", root.getPath()), callback);
		// Asking for the record count needs no completed Cache call first.
		assertTrue(db.RecordCount() > 3);
		db.Cache(0);
		assertSame(db, completion());
		File served = new File(SERVED, "de-en");
		// Moving the served file's modified time 60 s ahead is what the db sees as a changed
		// dictionary.
		assertTrue(served.setLastModified(served.lastModified() + 60000));
		db.Cache(1);
		// The next fetch reports the change, and the records already cached are dropped, record 0
		// included.
		assertTrue(completion() instanceof DictionaryChangedException);
		assertFalse(db.IsCached(0));
		assertFalse(db.IsCached(1));
		// the changed dictionary is fetched anew
		db.Cache(1);
		assertSame(db, completion());
		assertTrue(db.IsCached(1));
	}

	@Test
	public void aValueRunningIntoARecordStillOnTheServerGivesWhatWasRead() throws Exception {
		FileSystemCache cache = new FileSystemCache("parts", cacheRoot().getPath());
		WirelessDictionaryDB db = new WirelessDictionaryDB("http://localhost:1/dict?parts", cache, callback);
		// asking a missing record's length leaves it missing
		assertEquals(0, db.RecordLength(1));
		assertFalse(db.IsCached(1));

		// a six-byte value: three bytes in record 0, the rest in record 1
		cache.setRecord(0, new byte[] { 0x04, 6, 'a', 'b', 'c' });
		// The reader starts at record 0, offset 0, and crosses into record 1 when record 0 runs
		// out.
		RawDataReaderImpl reader = new RawDataReaderImpl(db, 0, 0);
		byte[] buf = new byte[6];
		// Only the three bytes held in record 0 are returned. The fetch of record 1 from port 1
		// fails, and that failure is reported as an IOException.
		assertEquals(3, reader.Read(buf, 6));
		assertTrue(completion() instanceof IOException);
		cache.setRecord(1, new byte[] { 'd', 'e', 'f' });
		// Once record 1 is in the cache, the same reader continues with the remaining three bytes,
		// written from the start of buf.
		assertEquals(3, reader.Read(buf, 3));
		assertEquals("def", new String(buf, 0, 3, "UTF-8"));
	}

	@Test
	public void aRedirectThatNamesNoRecordFails() throws Exception {
		// Port 0 lets the system choose a free port; every path answers with a 302 to /signin and
		// no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Location", base + "/signin");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.start();
		try {
			WirelessDictionaryDB db = new WirelessDictionaryDB(base + "/dict?en-de",
					new FileSystemCache("en-de", cacheRoot().getPath()), callback);
			db.Cache(0);
			// Following the redirect gives no record, so the fetch ends with an IOException, not a
			// success.
			assertTrue(completion() instanceof IOException);
		} finally {
			server.stop(0);
		}
	}
}
