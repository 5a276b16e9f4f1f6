/*
 * Creates client and server TLS sockets from a SecureContext and restricts each one to the
 * protocols and cipher suites held in two static, JVM-wide settings. Both settings start as
 * StrongTls's enabled lists and are narrowed only by intersecting with them. Client sockets are
 * returned unconnected with a handshake listener attached, and server sockets prefer their own
 * cipher order and can demand client certificates. Loading the class also sets JSSE system
 * properties and reads javax.net.debug to decide on console output.
 */
package nl.garrivan.core.security.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Factory class for {@link SSLSocket}s and {@link SSLServerSocket}s.
 */
public final class SecureSockets {

	// Protocols and cipher suites enabled on created sockets; can be narrowed with setProtocols and setCiphers.
	private static Collection<String> protocols = StrongTls.ENABLED_PROTOCOLS;
	/**
	 * Both lists are read each time a socket is created, so a later setter call affects only
	 * sockets made afterwards.
	 */
	private static Collection<String> ciphers = StrongTls.ENABLED_CIPHER_SUITES;

	static {
		// disallow unsafe renegotiation and legacy hello messages
		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
		// System properties are global, so these settings apply to all TLS in the JVM, not only to
		// sockets from this class.
		System.setProperty("sun.security.ssl.allowLegacyHelloMessages", "false");
	}

	@SuppressWarnings("squid:S3223")
	private static boolean PRINT_DEBUG; // NOSONAR
	static {
		final String javaxNetDebug = System.getProperty("javax.net.debug");
		if (javaxNetDebug == null) {
			PRINT_DEBUG = false;
		} else {
			final String javaxNetDebugLc = javaxNetDebug.toLowerCase(Locale.ROOT);
			// The match is case-insensitive and anywhere in the value, so "SSL:handshake" or "all"
			// turns printing on.
			PRINT_DEBUG = javaxNetDebugLc.contains("all") || javaxNetDebugLc.contains("ssl");
		}
	}

	private SecureSockets() {
		// Utility class
	}

	public static SSLSocket newClientSocket(final SecureContext secureContext,
			final Semaphore handshakeMonitor) throws IOException {
		Objects.requireNonNull(handshakeMonitor, "No monitor passed to signal handshake verification.");
		final SSLContext sslContext = secureContext.getSSLContext();
		final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
		// The socket is unconnected; the caller must connect it before any handshake can run.
		final Socket socket = sslSocketFactory.createSocket();

		if (!SSLSocket.class.isAssignableFrom(socket.getClass())) {
			throw new IllegalStateException(
					"Expected SSLSocketFactory to create an SSLSocket, but it created an " + socket.getClass());
		}

		final SSLSocket sslSocket = SSLSocket.class.cast(socket);
		sslSocket.setUseClientMode(true);
		setProtocolsAndCiphers(sslSocket); // must be called before startHandshake
		// Each socket registers its own new listener, and the SecureContext remembers only the
		// latest one.
		sslSocket.addHandshakeCompletedListener(secureContext.createHandshakeCompletedListener(handshakeMonitor));
		return sslSocket;
	}

	public static SSLServerSocket newServerSocket(final SecureContext secureContext, final int port) throws IOException {
		// A null address makes the server socket accept on any local address.
		return newServerSocket(secureContext, null, port);

	}

	public static SSLServerSocket newServerSocket(final SecureContext secureContext, final InetAddress ifAddress,
			final int port) throws IOException {
		// Client authentication is off unless the four-argument overload asks for it.
		return newServerSocket(secureContext, ifAddress, port, false);
	}

	public static SSLServerSocket newServerSocket(final SecureContext secureContext, final InetAddress ifAddress,
			final int port, final boolean clientAuth) throws IOException {
		final SSLServerSocketFactory sslSocketFactory = secureContext.getSSLContext().getServerSocketFactory();
		final SSLServerSocket sslSocket = createSslServerSocket(ifAddress, port, sslSocketFactory);
		final SSLParameters sslParameters = sslSocket.getSSLParameters();
		// With this set, the server's cipher order picks the negotiated suite rather than the
		// client's.
		sslParameters.setUseCipherSuitesOrder(true);
		sslSocket.setSSLParameters(sslParameters);

		sslSocket.setUseClientMode(false);
		// When true, the handshake fails if the client presents no certificate.
		sslSocket.setNeedClientAuth(clientAuth);
		if (PRINT_DEBUG) {
			println("Initially supported ciphers: " + Arrays.toString(sslSocket.getEnabledCipherSuites()));
			println("Initially supported protocol: " + Arrays.toString(sslSocket.getEnabledProtocols()));
		}
		setProtocolsAndCiphers(sslSocket);// must be called before startHandshake

		if (PRINT_DEBUG) {
			println("Actually supported ciphers: " + Arrays.toString(sslSocket.getEnabledCipherSuites()));
			println("Actually supported protocol: " + Arrays.toString(sslSocket.getEnabledProtocols()));
		}
		return sslSocket;
	}

	private static SSLServerSocket createSslServerSocket(final InetAddress ifAddress, final int port,
			final SSLServerSocketFactory sslSocketFactory) throws IOException {
		// A backlog of 0 leaves the queue length to the implementation default.
		final ServerSocket socket = sslSocketFactory.createServerSocket(port, 0, ifAddress);
		if (!SSLServerSocket.class.isAssignableFrom(socket.getClass())) {
			throw new IllegalStateException("Expected SSLSocketFactory to create an SSLServerSocket, but it created an "
					+ socket.getClass());
		}
		return SSLServerSocket.class.cast(socket);
	}

	private static void println(final String msg) {
		if (PRINT_DEBUG) {
			System.out.println("ACME: " + msg);
		}
	}

	/**
	 * Set the specified protocols and ciphers on the give socket.
	 */
	public static void setProtocolsAndCiphers(final SSLSocket socket) {
		// Protocols are intersected with those already enabled, but cipher suites with all
		// supported ones, so a listed suite that is supported yet off by default gets switched on.
		socket.setEnabledProtocols(StrongTls.intersection(socket.getEnabledProtocols(), protocols));
		socket.setEnabledCipherSuites(StrongTls.intersection(socket.getSupportedCipherSuites(), ciphers));
	}

	/**
	 * Set the specified protocols and ciphers on the give socket.
	 */
	private static void setProtocolsAndCiphers(final SSLServerSocket socket) {
		socket.setEnabledProtocols(StrongTls.intersection(socket.getEnabledProtocols(), protocols));
		socket.setEnabledCipherSuites(StrongTls.intersection(socket.getSupportedCipherSuites(), ciphers));
	}

	/**
	 * Set the specified protocols.
	 */
	public static void setProtocols(final String... protocols) {
		// Requested names missing from StrongTls.ENABLED_PROTOCOLS are dropped without notice;
		// only an empty result is an error.
		SecureSockets.protocols = StrongTls.intersection(Arrays.asList(protocols), StrongTls.ENABLED_PROTOCOLS);
		if (SecureSockets.protocols.isEmpty()) {
			throw new IllegalArgumentException("No protocols available.");
		}
	}

	/**
	 * Set the specified ciphers.
	 */
	public static void setCiphers(final String... ciphers) {
		// As with protocols, unlisted suites are silently dropped and only an empty result throws.
		SecureSockets.ciphers = StrongTls.intersection(Arrays.asList(ciphers), StrongTls.ENABLED_CIPHER_SUITES);
		if (SecureSockets.ciphers.isEmpty()) {
			throw new IllegalArgumentException("No ciphers available.");
		}
	}
}
