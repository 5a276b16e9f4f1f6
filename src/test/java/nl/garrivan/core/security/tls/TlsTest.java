/*
 * Tests the TLS helpers against a PKCS12 keystore that keytool builds once for the class in a
 * temporary folder. The store holds self-signed keys for localhost and for an unrelated name, a CA
 * key, two keys it issues, and its certificate alone. SecureContext loads the store through
 * Config, optionally keeping only some key aliases. SecureSockets makes server and client sockets
 * from a context, and the client releases a semaphore once it has checked the server's
 * certificate. The protocol and cipher lists set on SecureSockets are static, so every test
 * restores the strong defaults afterwards.
 */
package nl.garrivan.core.security.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TlsTest {

	/**
	 * Given to keytool as the store password and returned by Config as both import and keystore
	 * password.
	 */
	private static final String PASSWORD = "changeit";
	/** Alias of the key whose names are localhost and 127.0.0.1. */
	private static final String LOCAL_ALIAS = "127.0.0.1";
	/** Alias of the key whose name matches neither; it is no address of this machine. */
	private static final String OTHER_ALIAS = "192.0.2.1";

	@TempDir
	static Path folder;

	/**
	 * Set by createKeystore before any Config is made, since Config reads it in a field
	 * initializer.
	 */
	static Path keystore;

	/** Alias of a key for localhost, issued by the key of alias "ca", whose certificate may only sign. */
	private static final String SIGNING_ALIAS = "signing";
	/** Alias of a key for other.invalid, issued by the key of alias "ca", which names localhost. */
	private static final String CHAIN_ALIAS = "chain";
	/** Alias of the certificate of "ca" alone, trusted without its key. */
	private static final String CA_CERTIFICATE_ALIAS = "ca certificate";

	@BeforeAll
	static void createKeystore() throws Exception {
		keystore = folder.resolve("keys.p12");
		genkeypair(LOCAL_ALIAS, "dns:localhost,ip:127.0.0.1");
		genkeypair(OTHER_ALIAS, "dns:other.invalid");
		// BC:c marks ca as a certificate authority so it can issue the signing and chain
		// certificates; like the other keys it is valid for two days.
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=ca", "-ext",
				"SAN=dns:localhost", "-ext", "BC:c", "-validity", "2");
		issue(SIGNING_ALIAS, "dns:localhost,ip:127.0.0.1", "-ext", "KU=digitalSignature");
		issue(CHAIN_ALIAS, "dns:other.invalid");
		// Exporting ca's certificate and importing it under another alias gives a trusted entry
		// with no private key, for a client that trusts only the issuer.
		String certificate = folder.resolve("ca.crt").toString();
		keytool("-exportcert", "-alias", "ca", "-file", certificate);
		keytool("-importcert", "-alias", CA_CERTIFICATE_ALIAS, "-file", certificate, "-noprompt");
	}

	private static void genkeypair(String alias, String names) throws Exception {
		keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext",
				"SAN=" + names, "-validity", "2");
	}

	/** Makes a key whose certificate the key of alias "ca" issues with the names and extensions. */
	private static void issue(String alias, String names, String... extensions) throws Exception {
		genkeypair(alias, names);
		String request = folder.resolve(alias + ".csr").toString();
		String reply = folder.resolve(alias + ".crt").toString();
		// The request, ca's signed reply and its import replace the alias's self-signed
		// certificate with one ca issued, so the entry holds a chain of two.
		keytool("-certreq", "-alias", alias, "-file", request);
		List<String> gencert = new ArrayList<>(
				List.of("-gencert", "-alias", "ca", "-infile", request, "-outfile", reply, "-ext", "SAN=" + names));
		gencert.addAll(Arrays.asList(extensions));
		keytool(gencert.toArray(new String[0]));
		keytool("-importcert", "-alias", alias, "-file", reply);
	}

	private static void keytool(String... args) throws Exception {
		// Runs the keytool of the running JDK and appends the store type, path and password to
		// every command.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(Arrays.asList(args));
		command.addAll(List.of("-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", PASSWORD));
		Process process = new ProcessBuilder(command).inheritIO().start();
		// A non-zero exit fails the setup; inheritIO puts keytool's output in the test log.
		assertEquals(0, process.waitFor());
	}

	/**
	 * Serves the keystore to SecureContext; tests change filename, stream or password to reach the
	 * file, stream and failure paths.
	 */
	static final class Config implements ISecureContextConfig {
		String filename = keystore.toString();
		InputStream stream;
		String password = PASSWORD;

		@Override
		public KeystoreType getKeystoreType() {
			return KeystoreType.PKCS12;
		}

		@Override
		public String getKeystoreFilename() {
			return filename;
		}

		@Override
		public InputStream getKeystoreInputStream() {
			return stream;
		}

		@Override
		public String getImportPassword() {
			return password;
		}

		@Override
		public String getKeystorePassword() {
			return PASSWORD;
		}

		@Override
		public String getKeyManagerAlgorithm() {
			return "SunX509";
		}

		@Override
		public String getTrustManagerAlgorithm() {
			return "PKIX";
		}
	}

	@AfterEach
	void restoreStrongTls() {
		// Puts the strong defaults back because the lists are global and
		// narrowedProtocolsAndCiphersApplyToLaterSockets narrows them.
		SecureSockets.setProtocols(StrongTls.ENABLED_PROTOCOLS.toArray(new String[0]));
		SecureSockets.setCiphers(StrongTls.ENABLED_CIPHER_SUITES.toArray(new String[0]));
	}

	private static Set<String> aliases(SecureContext context) {
		// Takes the first key manager and the aliases it offers for RSA server keys, which shows
		// which aliases the context kept.
		X509KeyManager keyManager = context.getX509KeyManagers().iterator().next();
		return new HashSet<>(Arrays.asList(keyManager.getServerAliases("RSA", null)));
	}

	@Test
	void contextFromFileOrStreamWithSelectedAliases() throws IOException {
		// With no selector every key entry is kept, ca included; the trusted-only ca certificate
		// has no key and does not appear.
		assertEquals(new HashSet<>(Arrays.asList(LOCAL_ALIAS, OTHER_ALIAS, "ca", SIGNING_ALIAS, CHAIN_ALIAS)),
				aliases(new SecureContext(new Config())));
		assertEquals(Collections.singleton(LOCAL_ALIAS),
				aliases(new SecureContext(new Config(), SecureContext::selectAvailableAliassesfromAddress)));

		Config fromStream = new Config();
		// With no filename the stream is read instead.
		fromStream.filename = null;
		fromStream.stream = Files.newInputStream(keystore);
		assertEquals(Collections.singleton(OTHER_ALIAS),
				aliases(new SecureContext(fromStream, all -> Collections.singleton(OTHER_ALIAS))));

		Config missing = new Config();
		missing.filename = folder.resolve("missing.p12").toString();
		// A missing file and a wrong import password both come out as SecurityException.
		assertThrows(SecurityException.class, () -> new SecureContext(missing));
		Config wrongPassword = new Config();
		wrongPassword.password = "wrong";
		assertThrows(SecurityException.class, () -> new SecureContext(wrongPassword));
	}

	/** Connects a client of the context to a server of the context, and gives the client socket. */
	private static SSLSocket connect(SecureContext context, SSLServerSocket server, Semaphore verified)
			throws Exception {
		// Accepts one connection, answers one line with "echo " in front, and closes; an
		// IOException means the client closed first, as after a failed check.
		Thread echo = new Thread(() -> {
			try (Socket accepted = server.accept();
					BufferedReader in = new BufferedReader(
							new InputStreamReader(accepted.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(accepted.getOutputStream(), true, StandardCharsets.UTF_8)) {
				out.println("echo " + in.readLine());
			} catch (IOException e) {
				// the client closed the connection
			}
		});
		echo.start();
		// The client releases the semaphore once its certificate check has run, whether it then
		// keeps or closes the connection.
		SSLSocket client = SecureSockets.newClientSocket(context, verified);
		client.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()), 10_000);
		client.startHandshake();
		// Finishing the handshake does not mean the check is done, so the permit marks when the
		// result is known; ten seconds bounds a check that hangs.
		assertTrue(verified.tryAcquire(10, TimeUnit.SECONDS));
		return client;
	}

	@Test
	void handshakeKeepsMatchingCertificateAndExchangesLine() throws Exception {
		SecureContext context = new SecureContext(new Config(), SecureContext::selectAvailableAliassesfromAddress);
		try (SSLServerSocket server = SecureSockets.newServerSocket(context, InetAddress.getLoopbackAddress(), 0);
				SSLSocket client = connect(context, server, new Semaphore(0))) {
			// Server sockets enable only the strong protocols and suites, and the negotiated suite
			// is one of them.
			assertTrue(StrongTls.ENABLED_PROTOCOLS.containsAll(Arrays.asList(server.getEnabledProtocols())));
			assertTrue(StrongTls.ENABLED_CIPHER_SUITES.containsAll(Arrays.asList(server.getEnabledCipherSuites())));
			assertTrue(StrongTls.ENABLED_CIPHER_SUITES.contains(client.getSession().getCipherSuite()));
			// The socket is still open, which shows the client accepted the certificate for
			// 127.0.0.1.
			assertFalse(client.isClosed());

			PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
			out.println("hello");
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			assertEquals("echo hello", in.readLine());

			SSLSession session = client.getSession();
			assertTrue(X509HostnameVerifier.create().verify("localhost", session));
			assertTrue(X509HostnameVerifier.create().verify("127.0.0.1", session));
			assertFalse(X509HostnameVerifier.create().verify("CN=localhost", session));
			assertTrue(X509HostnameVerifier.createWithSubjectDnCheck().verify("CN=localhost", session));
		}
		// a certificate that may only sign is good for the negotiated cipher suite, checked by a client that
		// trusts only its issuer
		SecureContext signing = new SecureContext(new Config(), all -> Collections.singleton(SIGNING_ALIAS));
		SecureContext issuer = new SecureContext(new Config(), all -> Collections.singleton(CA_CERTIFICATE_ALIAS));
		try (SSLServerSocket server = SecureSockets.newServerSocket(signing, InetAddress.getLoopbackAddress(), 0);
				SSLSocket client = connect(issuer, server, new Semaphore(0))) {
			// The client trusts only ca yet keeps the connection, so a chain ending in a trusted
			// issuer passes with a digitalSignature-only key usage.
			assertFalse(client.isClosed());
		}
	}

	@Test
	void handshakeClosesMismatchingCertificate() throws Exception {
		SecureContext context = new SecureContext(new Config(), all -> Collections.singleton(OTHER_ALIAS));
		try (SSLServerSocket server = SecureSockets.newServerSocket(context, InetAddress.getLoopbackAddress(), 0);
				SSLSocket client = connect(context, server, new Semaphore(0))) {
			assertTrue(client.isClosed());
		}
		// the name of the issuer in the chain is not the server's
		SecureContext chain = new SecureContext(new Config(), all -> Collections.singleton(CHAIN_ALIAS));
		try (SSLServerSocket server = SecureSockets.newServerSocket(chain, InetAddress.getLoopbackAddress(), 0);
				SSLSocket client = connect(chain, server, new Semaphore(0))) {
			// Both the issued certificate and ca's arrive; ca names localhost, yet the client
			// closes, so only the server's own certificate is checked against the host.
			assertEquals(2, client.getSession().getPeerCertificates().length);
			assertTrue(client.isClosed());
		}
	}

	@Test
	void narrowedProtocolsAndCiphersApplyToLaterSockets() throws Exception {
		SecureContext context = new SecureContext(new Config(), SecureContext::selectAvailableAliassesfromAddress);
		// Unsupported or weak entries are dropped: SSLv3 and the CBC RSA suite disappear, leaving
		// one protocol and one suite on sockets made afterwards.
		SecureSockets.setProtocols("TLSv1.2", "SSLv3");
		SecureSockets.setCiphers("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA");
		try (SSLSocket client = SecureSockets.newClientSocket(context, new Semaphore(0))) {
			assertArrayEquals(new String[] { "TLSv1.2" }, client.getEnabledProtocols());
			assertArrayEquals(new String[] { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" }, client.getEnabledCipherSuites());
		}
		// A list left empty after dropping is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> SecureSockets.setProtocols("SSLv3", "TLSv1"));
		assertThrows(IllegalArgumentException.class, () -> SecureSockets.setCiphers("TLS_RSA_WITH_AES_128_CBC_SHA"));
	}
}
