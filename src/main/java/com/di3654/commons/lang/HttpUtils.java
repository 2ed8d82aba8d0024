/*
 * Builds a pooled Apache HttpClient that speaks plain HTTP and HTTPS and keeps one cookie store
 * per client. createHttpsClient assembles the pieces in order. First comes a connection config
 * carrying the charset, then a socket config with keep-alive and the read timeout. Last is a
 * pooling connection manager whose socket factory registry maps the "http" and "https" schemes to
 * plain and TLS factories. The TLS factory validates server certificates against the JVM's default
 * trust store and checks host names with the library's default verifier. Failed requests are
 * repeated only after a missing response or a connect timeout.
 */
package com.di3654.commons.lang;

import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;

public class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * 可访问https地址的HttpClient
	 * <p>
	 * @param maxConnTotal 最大连接数
	 * @param maxConnPerRoute 路由最大连接数
	 * @param socketTimeout socket超时时间
	 * @param charset 字符编码
	 * @throws KeyStoreException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public static HttpClient createHttpsClient(int maxConnTotal, int maxConnPerRoute, int socketTimeout, Charset charset)
			throws KeyStoreException, KeyManagementException, NoSuchAlgorithmException {
		ConnectionConfig connConfig = buildConnectionConfig(charset);
		SocketConfig socketConfig = buildSocketConfig(socketTimeout);
		// The same connConfig is also set on the builder below, so the pool and the client both
		// carry the charset and buffer size.
		PoolingHttpClientConnectionManager connManager = createPoolManager(connConfig, socketConfig, maxConnTotal, maxConnPerRoute);
		// Each call creates a fresh cookie store, so cookies are shared by all requests of the
		// returned client but never between separate clients.
		BasicCookieStore cookieStore = new BasicCookieStore();
		HttpClientBuilder custom = HttpClients.custom();
		custom.setDefaultConnectionConfig(connConfig);
		custom.setDefaultCookieStore(cookieStore);
		custom.setConnectionManager(connManager);
		custom.setRetryHandler(httpRequestRetryHandler());
		return custom.build();
	}

	private static HttpRequestRetryHandler httpRequestRetryHandler() {
		return (exception, executionCount, context) -> {
			// executionCount is 1 after the first attempt, so counts 1 to 3 may retry and a
			// request runs at most four times. For example, a fourth failure gives 4 > 3 and
			// stops.
			if (executionCount > 3) {
				return false;
			}
			if (exception instanceof NoHttpResponseException) {
				return true;
			} else if (exception instanceof ConnectTimeoutException) {
				return true;
			} else {
				// Any other IOException, such as a read timeout or a connection reset, is not
				// retried.
				return false;
			}
		};
	}

	private static PoolingHttpClientConnectionManager createPoolManager(ConnectionConfig connConfig,
			SocketConfig socketConfig, int maxConnTotal, int maxConnPerRoute)
			throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		Registry<ConnectionSocketFactory> registry = buildRegistry();
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(registry);
		connManager.setDefaultConnectionConfig(connConfig);
		connManager.setDefaultSocketConfig(socketConfig);
		// maxConnTotal caps connections across all routes, while maxConnPerRoute caps each route.
		// A per-route limit above the total is still bounded by the total.
		connManager.setMaxTotal(maxConnTotal);
		connManager.setDefaultMaxPerRoute(maxConnPerRoute);
		return connManager;
	}

	private static Registry<ConnectionSocketFactory> buildRegistry()
			throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
		PlainConnectionSocketFactory factory = new PlainConnectionSocketFactory();
		SSLConnectionSocketFactory sslcsf = createSSLConnectionSocketFactory();
		registryBuilder.register("http", factory);
		registryBuilder.register("https", sslcsf);
		return registryBuilder.build();
	}

	private static SSLConnectionSocketFactory createSSLConnectionSocketFactory()
			throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		SSLContextBuilder custom = SSLContexts.custom();
		// 使用系统默认的受信任证书校验服务端证书
		custom.loadTrustMaterial((KeyStore) null, null);
		SSLContext sslContext = custom.build();
		final HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
		// The default verifier rejects a certificate whose names don't match the host being
		// requested, even when the certificate chain itself is trusted.
		return new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
	}

	private static SocketConfig buildSocketConfig(int socketTimeout) {
		SocketConfig.Builder custom = SocketConfig.custom();
		// setSoTimeout takes milliseconds, and 0 means reads wait without limit.
		custom.setSoKeepAlive(true).setSoTimeout(socketTimeout);
		return custom.build();
	}

	private static ConnectionConfig buildConnectionConfig(Charset charset) {
		// Fixed size in bytes of each connection's session buffers.
		int bufferSize = 4128;
		ConnectionConfig.Builder custom = ConnectionConfig.custom();
		custom.setCharset(charset).setBufferSize(bufferSize);
		return custom.build();
	}
}
