/*
 * Exercises the client from HttpUtils.createHttpsClient against servers on loopback ports picked
 * by the system. A trust store set once before all tests decides which server certificates pass,
 * httpsServer serves a bodyless 204 over TLS from a given key store, and get reduces each reply to
 * its status code. Other tests check that cookies carry over between requests, and use a raw
 * socket server to count how many connections the client opens when a server closes silently or
 * never answers.
 */
package com.di3654.commons.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class HttpUtilsTest {

	private static final String KEYSTORES = "src/test/resources/";
	private static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Runs before any client is built, since the default JSSE context reads these properties when
	 * it is first created; the tests expect the client to trust only certificates from this store.
	 */
	@BeforeAll
	static void trustOnlyTrustedKeystore() {
		System.setProperty("javax.net.ssl.trustStore", KEYSTORES + "trusted.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
	}

	/**
	 * Only the socket timeout varies: most tests pass 0, while the silent-server tests pass 300 so
	 * that a hung read ends.
	 */
	private static HttpClient client(int socketTimeout) throws Exception {
		return HttpUtils.createHttpsClient(10, 5, socketTimeout, StandardCharsets.UTF_8);
	}

	private static int get(HttpClient client, String url) throws IOException {
		// The handler keeps only the status code, so no body reaches callers, and connection or
		// TLS failures surface as the IOException thrown from execute.
		return client.execute(new HttpGet(url), response -> response.getStatusLine().getStatusCode());
	}

	private static HttpsServer httpsServer(String keystore) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORES + keystore)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Only key managers are set, so the server presents the certificate from the given store;
		// null trust managers and random take the defaults.
		sslContext.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", exchange -> {
			// Length -1 sends the 204 with no response body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	void httpsGetAgainstTrustedCertificate() throws Exception {
		HttpsServer server = httpsServer("trusted.p12");
		try {
			assertEquals(204, get(client(0), "https://localhost:" + server.getAddress().getPort() + "/"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void refusesUntrustedCertificateAndOtherHostName() throws Exception {
		HttpsServer untrusted = httpsServer("untrusted.p12");
		HttpsServer trusted = httpsServer("trusted.p12");
		try {
			HttpClient client = client(0);
			// The certificate from the untrusted store fails the handshake against the configured
			// trust store.
			assertThrows(SSLHandshakeException.class,
					() -> get(client, "https://localhost:" + untrusted.getAddress().getPort() + "/"));
			assertThrows(SSLPeerUnverifiedException.class,
					() -> get(client, "https://127.0.0.1:" + trusted.getAddress().getPort() + "/"));
		} finally {
			untrusted.stop(0);
			trusted.stop(0);
		}
	}

	@Test
	void cookieFromOneResponseGoesWithTheNext() throws Exception {
		// Copy-on-write because the handler runs on server threads while the test reads the list.
		List<String> cookies = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
			exchange.getResponseHeaders().add("Set-Cookie", "session=42");
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			HttpClient client = client(0);
			String url = "http://localhost:" + server.getAddress().getPort() + "/";
			get(client, url);
			get(client, url);
			// The first request carries no Cookie header; the second sends back the value set by
			// the first reply.
			assertNull(cookies.get(0));
			assertEquals("session=42", cookies.get(1));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Serves on a thread: reads each request head, then closes the connection or, when hang is set,
	 * keeps it open without answering. Returns how many connections were accepted.
	 */
	private static int silentServerConnections(boolean hang, Class<? extends IOException> expected) throws Exception {
		AtomicInteger connections = new AtomicInteger();
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread thread = new Thread(() -> {
				// Hung sockets stay referenced and open, so the client waits until its socket
				// timeout.
				List<Socket> open = new ArrayList<>();
				try {
					while (true) {
						Socket socket = server.accept();
						connections.incrementAndGet();
						BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
						// Reads lines up to the blank line that ends the request head, so the
						// request is fully sent before the socket is closed or left waiting.
						while (!reader.readLine().isEmpty()) {
						}
						if (hang) {
							open.add(socket);
						} else {
							socket.close();
						}
					}
				} catch (IOException e) {
					// the server socket was closed
				}
			});
			// Daemon, so a thread blocked in accept cannot keep the JVM alive; closing the server
			// socket at the end of the try makes accept throw and ends the loop.
			thread.setDaemon(true);
			thread.start();
			HttpClient client = client(300);
			assertThrows(expected, () -> get(client, "http://localhost:" + server.getLocalPort() + "/"));
		}
		return connections.get();
	}

	@Test
	void closedWithoutResponseIsRetriedThreeTimes() throws Exception {
		// Four connections: the first attempt plus three retries, each closed without a response.
		assertEquals(4, silentServerConnections(false, NoHttpResponseException.class));
	}

	/**
	 * Bounds the test in case the client keeps waiting instead of timing out.
	 */
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	@Test
	void readTimeoutIsNotRetried() throws Exception {
		// One connection: the read timeout surfaces as SocketTimeoutException with no new attempt.
		assertEquals(1, silentServerConnections(true, SocketTimeoutException.class));
	}
}
