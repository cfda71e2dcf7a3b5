/*
 * Serves canned responses for tests from a JDK HttpServer bound to the loopback address, and
 * counts requests per path. serve and serveSlowly store a response under a path. The single
 * handler on "/" looks that response up when each request arrives, so responses can be set or
 * replaced after start. It counts every request, including those it answers with 404. close stops
 * the server at once.
 */
package com.torroro.com.benjaminfranklin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 that serves what the test gives it; a path not given answers 404. */
final class LocalHttpServer implements AutoCloseable {
	private final HttpServer server;
	/**
	 * Per path: status, content type, body bytes and pause in ms, in that order; the handler casts
	 * each slot back by position, so the order must not change.
	 */
	private final Map<String, Object[]> responses = new ConcurrentHashMap<>();
	/**
	 * Concurrent maps because the handler writes on the server's thread while the test thread
	 * reads.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	LocalHttpServer(int port) throws IOException {
		// A backlog of 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Counted before the lookup, so a path answered with 404 still counts.
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			final Object[] response = responses.get(path);
			try {
				if (response == null) {
					// A length of -1 means the response has no body.
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				final byte[] body = (byte[]) response[2];
				final long pauseMillis = (Long) response[3];
				exchange.getResponseHeaders().set("Content-Type", (String) response[1]);
				// The full body length is sent up front, so even a slow body has a fixed length
				// the client can see.
				exchange.sendResponseHeaders((Integer) response[0], body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					// E.g. an 8192-byte body with pause 1000 goes out as two 4096-byte writes,
					// each flushed and followed by a one-second sleep.
					for (int offset = 0; offset < body.length; offset += 4096) {
						out.write(body, offset, Math.min(4096, body.length - offset));
						out.flush();
						if (pauseMillis > 0) {
							Thread.sleep(pauseMillis);
						}
					}
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			} finally {
				// Runs on every path, the 404 and a failed write included, so each exchange is
				// ended.
				exchange.close();
			}
		});
		server.start();
	}

	/** The full URL of a path on this server. */
	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void serve(String path, int status, String contentType, byte[] body) {
		serveSlowly(path, status, contentType, body, 0);
	}

	/** Serves the body in 4 KB pieces with a pause after each. */
	void serveSlowly(String path, int status, String contentType, byte[] body, long pauseMillis) {
		responses.put(path, new Object[] {status, contentType, body, pauseMillis});
	}

	int hits(String path) {
		final AtomicInteger count = hits.get(path);
		return count == null ? 0 : count.get();
	}

	@Override
	public void close() {
		// With zero delay, exchanges still in progress are not waited for.
		server.stop(0);
	}
}
