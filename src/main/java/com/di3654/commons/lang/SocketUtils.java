/*
 * Probes reachability by opening and then closing a TCP connection. Any failure, including an
 * invalid port or an unresolved host, yields false.
 */
package com.di3654.commons.lang;

import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUtils {

	private SocketUtils() {
	}

	public static boolean isHostConnectable(String host, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port));
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
