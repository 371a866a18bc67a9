package com.taldato.songs.ikhits;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Stands for the audio host on 127.0.0.1: /song.mp3 is audio, /page.html is HTML, and anything
 * else is not found.
 */
final class AudioHost {
	/**
	 * Fixed content, so downloaded files can be compared byte for byte.
	 */
	static final byte[] SONG = new byte[150000];
	static {
		Arrays.fill(SONG, (byte) 7);
	}

	private final HttpServer server;

	AudioHost() throws IOException {
		// Port 0 lets the system pick a free port, so parallel or repeated runs do not collide.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Unknown paths still get the HTML body and the text/html type; only their status
			// changes to 404.
			byte[] body = path.equals("/song.mp3") ? SONG : "<html></html>".getBytes();
			exchange.getResponseHeaders().add("Content-Type", path.equals("/song.mp3") ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(path.equals("/song.mp3") || path.equals("/page.html") ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}
}
