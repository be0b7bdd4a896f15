/*
 * A daemon thread accepts one connection at a time and answers it until close shuts the socket.
 * Tests read requests to see what was fetched, and set cut to make a download fail partway.
 * Because the proxy properties are process-wide, every plain-http connection made by the code
 * under test arrives here.
 */
package com.galbenex;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tests' news.example server on loopback, made the JVM's HTTP proxy: a GET is answered with
 * the file of its path under the folder, else 404. It reads requests as bytes, so the raw UTF-8
 * query "tags=焦点" passes.
 */
public class NewsServer implements Closeable {
	private final File root;
	private final ServerSocket socket;
	private final Thread thread;
	/** Each request's target, such as http://news.example/fin_news/news_list.html?klg_from=app. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** A request path whose answer breaks off halfway, as a dropped connection does. */
	public volatile String cut;

	public NewsServer(File root) throws IOException {
		this.root = root;
		// Port 0 lets the system pick a free port, and the backlog of 50 queues connections while
		// one is being served.
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				// A request sent through a proxy carries the absolute URL as its target, which is
				// why the host is stripped below; the empty loop then skips the headers up to the
				// blank line.
				String target = in.readLine().split(" ")[1];
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				}
				requests.add(target);
				// Drops the scheme and host, then the query, so a target ending in
				// /fin_news/a.css?v=1 maps to fin_news/a.css under root.
				String path = target.replaceFirst("^http://[^/]*", "").replaceFirst("\\?.*", "");
				File file = new File(root, path);
				OutputStream out = s.getOutputStream();
				if (file.isFile() && path.equals(cut)) {
					byte[] body = Files.readAllBytes(file.toPath());
					// Announces a chunk the size of the whole body but sends only half of it and
					// no final chunk, so the client sees the stream end early and its read fails.
					out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(body.length) + "\r\n").getBytes());
					out.write(body, 0, body.length / 2);
				} else if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
					out.write(body);
				} else {
					out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
				}
				out.flush();
			} catch (IOException | RuntimeException e) {
				// a closed server or a broken request: go on with the next one
			}
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
		try {
			// the socket stays open until the thread leaves accept
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
