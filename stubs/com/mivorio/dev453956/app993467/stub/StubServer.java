package com.mivorio.dev453956.app993467.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the podcasts' web hosts (their RSS feeds and episode audio), which can't be reached
 * here: serves the files of a folder (stubs/www) over HTTP on localhost, where the sample track
 * arrays point (port 8765). A path that is not there, or that a test has withdrawn, answers 404;
 * a path a test holds answers once released (a download in progress).
 */
public final class StubServer
{
	public static final int DEFAULT_PORT = 8765;

	private final HttpServer server;
	private final File root;
	private final Set<String> withdrawn = ConcurrentHashMap.newKeySet();
	private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

	private StubServer(HttpServer server, File root) {
		this.server = server;
		this.root = root;
	}

	/** Serves the folder on localhost at the port (0: any free port); BindException when taken. */
	public static StubServer start(File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StubServer stub = new StubServer(server, root);
		server.createContext("/", stub::handle);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "StubServer");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** From now on the path (e.g. "/podcast37883/feed.xml") answers 404, until restored. */
	public void withdraw(String path) {
		withdrawn.add(path);
	}

	public void restore(String path) {
		withdrawn.remove(path);
	}

	/** Requests for the path wait (ten seconds at most) until it is released. */
	public void hold(String path) {
		held.put(path, new CountDownLatch(1));
	}

	public void release(String path) {
		CountDownLatch latch = held.remove(path);
		if (latch != null) {
			latch.countDown();
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		CountDownLatch latch = held.get(path);
		if (latch != null) {
			try {
				latch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		File file = new File(root, path);
		boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
		try {
			if (!inside || !file.isFile() || withdrawn.contains(path)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				byte[] body = Files.readAllBytes(file.toPath());
				boolean head = "HEAD".equals(exchange.getRequestMethod());
				exchange.sendResponseHeaders(200, head ? -1 : body.length);
				if (!head) {
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".xml")) {
			return "application/rss+xml";
		} else if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}
}
