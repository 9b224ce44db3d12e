/*
 * Runs an HTTP server in this process on the loopback address, at a port the system picks, and
 * answers each path with bytes from the files map or with 404. Tests fill files, build addresses
 * with url, and read requests afterwards to see what a client asked for and in what order. Setting
 * hold makes a whole-file answer pause after holdAfter bytes until the latch opens, so a test can
 * act while a download is midway. close stops the server without waiting for open exchanges.
 */
package com.raldelia.gongjudashi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 for tests: serves files by path, with "Range: bytes=N-" requests. */
public class TestServer implements Closeable, HttpHandler {

	/**
	 * Keys are paths without the leading slash, the same form url takes.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Each request's path, with its Range header if any. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** When set, a whole-file response stops after holdAfter bytes until the latch opens. */
	public volatile CountDownLatch hold;
	public volatile int holdAfter;
	private final HttpServer mServer;

	public TestServer() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back. Backlog 0 means the
		// system default.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this);
		// A cached pool gives each exchange its own thread, so an answer blocked on hold does not
		// stall other requests.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + path;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(range == null ? path : path + " " + range);
		byte[] body = files.get(path);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// Only the start of "bytes=N-" is read. For "bytes=4-" on a 10-byte file, from is 4,
		// length is 6 and the status is 206. A header in any other form makes parseInt throw.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
		int length = body.length - from;
		// Ranged requests are never held. With hold set and holdAfter 3, a 10-byte file goes out
		// as 3 bytes, then the remaining 7 once the latch opens.
		int first = hold != null && range == null ? holdAfter : length;
		// The header announces the full remaining length, so a client sees the whole size even
		// while the body pauses.
		exchange.sendResponseHeaders(range == null ? 200 : 206, length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(body, from, first);
			out.flush();
			if (first < length) {
				hold.await();
				out.write(body, from + first, length - first);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			// Closing in finally ends the exchange whether all bytes went out or the client left.
			exchange.close();
		}
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}
