/*
 * Checks that DownloadManager resumes a part file from the bytes it already holds. The first case
 * pauses a slowed transfer midway. The second uses a local server that breaks off its first reply
 * halfway and sends no Last-Modified. The observer puts each progress count and each end on
 * blocking queues, and the test thread polls those queues with timeouts. Finished files and
 * failure throwables share the ends queue, so a test tells success from failure by the type of
 * what it polls.
 */
package com.fenlerel.msdict.viewer.engine;

import static org.junit.Assert.*;

import com.fenlerel.msdict.viewer.AppTestSupport;
import com.fenlerel.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends AppTestSupport {
	/**
	 * The complete served files, read here to compare with what the download wrote.
	 */
	static final File SERVED = new File("target/test-served");

	final LinkedBlockingQueue<Object> ends = new LinkedBlockingQueue<>();
	final LinkedBlockingQueue<Long> progress = new LinkedBlockingQueue<>();
	final DownloadManager manager = new DownloadManager(new DownloadManager.Observer() {
		public void onDownloadProgress(File file, long totalSize, long downloaded) {
			progress.add(downloaded);
			// While the server is slowed, the first bytes hold the download here until the test has paused:
			// the host's HttpURLConnection closes a stream only between reads, not during one.
			try {
				// The hold ends once the test resets the delay or pauses, which makes the file
				// inactive. The check on downloaded > 0 lets the initial zero report through.
				while (downloaded > 0 && server._delay > 0 && manager.isActive(file))
					Thread.sleep(10);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void onDownloadFinished(File file) {
			ends.add(file);
		}

		public void onDownloadFailed(File file, Throwable status) {
			ends.add(status);
		}
	});

	static URL url(String id) throws Exception {
		return new URL("http://localhost:" + StandInServer.PORT + "/file/" + id);
	}

	@Test
	public void aPausedDownloadResumesFromWhatItHas() throws Exception {
		File part = new File(Files.createTempDirectory("cache").toFile(), "en-de.part");
		// With 2000 ms between pieces, the pause is sure to land after the first piece and long
		// before the end.
		server._delay = 2000;
		try {
			manager.download(url("en-de"), part);
			// Skips zero-byte reports, so the pause comes only once some bytes have been written.
			while (progress.poll(10, TimeUnit.SECONDS) == 0)
				;
			manager.pause();
		} finally {
			// Reset in finally, so later requests and the observer's hold loop run at full speed
			// even if starting the download throws.
			server._delay = 0;
		}
		long had = part.length();
		byte[] whole = Files.readAllBytes(new File(SERVED, "en-de").toPath());
		assertTrue(had + " of " + whole.length, had > 0 && had < whole.length);
		assertFalse(manager.isActive(part));
		// Cleared so that the first report after resuming is the one peeked below.
		progress.clear();

		assertTrue(manager.resume(part));
		assertEquals(part, ends.poll(10, TimeUnit.SECONDS));
		// The first report after resuming already exceeds what was on disk, showing that the
		// download went on from there instead of starting again at 0.
		assertTrue("went on from " + had, progress.peek() > had);
		assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
	}

	@Test
	public void aDownloadWithoutLastModifiedResumesAfterAFailure() throws Exception {
		byte[] whole = Files.readAllBytes(new File(SERVED, "en-de").toPath());
		// Port 0 lets the system choose a free port, read back when the URL is built.
		HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		plain.createContext("/", exchange -> {
			// Stripping every non-digit from the Range header turns "bytes=N-" into N; a request
			// from the start gives 0.
			int from = Integer.parseInt(exchange.getRequestHeaders().getFirst("Range").replaceAll("[^0-9]", ""));
			if (from > 0)
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (whole.length - 1) + "/" + whole.length);
			// Both replies declare the full remaining length, but the first writes only half. For
			// a 1000-byte file, the first reply declares 1000 and sends 500, so the client fails
			// with 500 bytes on disk. Resuming then asks from 500 and gets a 206 with "bytes
			// 500-999/1000" and the last 500 bytes.
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, whole.length - from);
			// the first reply breaks off halfway
			exchange.getResponseBody().write(whole, from, from > 0 ? whole.length - from : whole.length / 2);
			exchange.close();
		});
		plain.start();
		try {
			File part = new File(Files.createTempDirectory("cache").toFile(), "en-de.part");
			manager.download(new URL("http://localhost:" + plain.getAddress().getPort() + "/en-de"), part);
			assertTrue(ends.poll(10, TimeUnit.SECONDS) instanceof Throwable);
			// The half that arrived stays in the part file after the failure, and resume starts
			// from it.
			assertEquals(whole.length / 2, part.length());

			assertTrue(manager.resume(part));
			assertEquals(part, ends.poll(10, TimeUnit.SECONDS));
			assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
		} finally {
			plain.stop(0);
		}
	}
}
