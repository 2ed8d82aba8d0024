/*
 * Checks that SocketUtils.isHostConnectable reports true while a loopback server socket listens on
 * a port, and false once it is closed.
 */
package com.di3654.commons.lang;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class SocketUtilsTest {

	@Test
	void connectableOnlyWhileListening() throws Exception {
		int port;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = server.getLocalPort();
			assertTrue(SocketUtils.isHostConnectable("127.0.0.1", port));
		}
		// The try block has closed the socket, so the same port now refuses connections.
		assertFalse(SocketUtils.isHostConnectable("127.0.0.1", port));
	}
}
