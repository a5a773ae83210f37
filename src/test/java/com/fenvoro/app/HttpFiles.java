package com.fenvoro.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

/** A static file host on 127.0.0.1 for the tests: each path answers its bytes, any other path 404. */
final class HttpFiles {
	private HttpFiles() {
	}

	static HttpServer serve(int port, Map<String, byte[]> files) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) out.write(body);
			}
		});
		server.start();
		return server;
	}
}
