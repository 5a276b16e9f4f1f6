/*
 * Checks a finished TLS handshake on a socket: first the validity period of every peer
 * certificate, then the whole chain against each trust manager it holds, and last the remote
 * address against the peer's certificate through a pluggable HostnameVerifier. A rejected chain or
 * an unmatched address closes the socket instead of throwing out of the JSSE callback. The
 * Semaphore passed in is released once per call in every outcome. A thread waiting on it learns
 * only that verification ended, not whether it passed.
 */
package nl.garrivan.core.security.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import nl.garrivan.core.Log;
import nl.garrivan.core.collection.Unmodifiable;

import org.slf4j.Logger;

/**
 * Implementation of {@link HandshakeCompletedListener}. When handshakeCompleted is called, it validates the
 * certificates. Furthermore, it validates the remote hostname with the subjectAltNames in the certificate.
 */
public final class HandshakeCompletedListenerImpl implements HandshakeCompletedListener {

	private static final Logger LOG = Log.getLogger();

	/**
	 * Every manager in this collection must accept the peer chain; a single rejection fails the
	 * handshake.
	 */
	private final Collection<X509TrustManager> x509TrustManagers;

	private final Semaphore handshakeMonitor;

	public interface IHostnameVerifierFactory {
		HostnameVerifier create(final HandshakeCompletedEvent handshakeCompletedEvent);
	}

	/**
	 * Called once per completed handshake, so a factory can build its verifier from the event; the
	 * default ignores the event and uses X509HostnameVerifier.create(), which matches subject
	 * alternative names but not the subject DN.
	 */
	private IHostnameVerifierFactory hostnameVerifierFactory;

	HandshakeCompletedListenerImpl(final Collection<X509TrustManager> x509TrustManagers,
			final Semaphore handshakeMonitor) {
		this.x509TrustManagers = Unmodifiable.copy(x509TrustManagers);
		this.handshakeMonitor = handshakeMonitor;
		hostnameVerifierFactory = (event) -> X509HostnameVerifier.create();
	}

	/**
	 * Returns the factory it replaces so a caller can restore it later; null is rejected before
	 * anything changes.
	 */
	public IHostnameVerifierFactory setHostnameVerifierFactory(final IHostnameVerifierFactory hostnameVerifierFactory) {
		final IHostnameVerifierFactory previous = this.hostnameVerifierFactory;
		this.hostnameVerifierFactory = Objects.requireNonNull(hostnameVerifierFactory);
		return previous;
	}

	@Override
	public void handshakeCompleted(final HandshakeCompletedEvent handshakeCompletedEvent) {
		try {
			try {
				verifyCertificates(handshakeCompletedEvent);
			} catch (SSLException | CertificateException e) {
				LOG.warn("Error validating TLS handshake, closing connection.", e);
				closeConnection(handshakeCompletedEvent.getSocket());
				// Return here so the hostname check never runs on a chain that was already
				// rejected.
				return;
			}
			if (!verifyHostname(handshakeCompletedEvent)) {
				LOG.warn("Could not verify remote hostname with certificates, closing connection.");
				closeConnection(handshakeCompletedEvent.getSocket());
			}
		} finally {
			// In finally so the waiter is freed on success, on rejection and on any unchecked
			// exception from the checks.
			handshakeMonitor.release();
		}
	}

	private static void closeConnection(final SSLSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// A close failure is only logged, because the connection is being dropped either way.
			LOG.debug("Error closing socket", e);
		}
	}

	@SuppressWarnings({ "squid:S2076" })
	boolean verifyHostname(final HandshakeCompletedEvent handshakeCompletedEvent) {

		// A new verifier for each handshake, taken from whichever factory is current.
		final HostnameVerifier verifier = hostnameVerifierFactory.create(handshakeCompletedEvent);

		// check if certificate applies to hostname

		final InetAddress ia = handshakeCompletedEvent.getSocket().getInetAddress();
		// Both the host name and the IP literal are tried, and the first one the certificate
		// matches wins.
		final Collection<String> names = splitHostname(ia.toString());
		for (String name : names) {
			LOG.trace("Verifying {} of {}.", name, names);
			if (verifier.verify(name, handshakeCompletedEvent.getSession())) {
				return true;
			}
		}
		return false;
	}

	static Collection<String> splitHostname(final String address) {
		final int slashPos = address.indexOf('/');
		if (slashPos < 0) {
			return Collections.singletonList(address);
		} else if (slashPos == 0) {
			return Collections.singletonList(address.substring(1));
		}
		final String name = address.substring(0, slashPos);
		final String ip = address.substring(slashPos + 1);
		return Arrays.asList(name, ip);
	}

	void verifyCertificates(final HandshakeCompletedEvent handshakeCompletedEvent)
			throws SSLPeerUnverifiedException, CertificateException {
		final X509Certificate[] x509Certificates = getX509Certificates(handshakeCompletedEvent);

		// checkValidity throws CertificateExpiredException or CertificateNotYetValidException,
		// both CertificateExceptions, which handshakeCompleted turns into a closed socket.
		for (final X509Certificate cert : x509Certificates) {
			// Check the validity period of each certificate in the chain
			cert.checkValidity();
		}

		// The authentication type is the key exchange of the negotiated cipher suite, e.g. "ECDHE_RSA";
		// TLS 1.3 suites name none, so theirs is "UNKNOWN".
		final String cipherSuite = handshakeCompletedEvent.getCipherSuite();
		final int with = cipherSuite.indexOf("_WITH_");
		// For TLS_DHE_RSA_WITH_AES_256_GCM_SHA384, _WITH_ starts at index 11, so substring(4, 11)
		// gives DHE_RSA.
		final String authType = with < 0 ? "UNKNOWN" : cipherSuite.substring("TLS_".length(), with);
		// Validate the certificate chain with our trust managers
		for (final X509TrustManager x509TrustManager : x509TrustManagers) {
			// The first manager that rejects throws, so the remaining ones are not consulted.
			x509TrustManager.checkServerTrusted(x509Certificates, authType);
		}
	}

	private static X509Certificate[] getX509Certificates(final HandshakeCompletedEvent handshakeCompletedEvent)
			throws SSLPeerUnverifiedException {
		// getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
		// authenticated.
		final Certificate[] certs = handshakeCompletedEvent.getPeerCertificates();
		return Unmodifiable.filter(X509Certificate.class, certs).toArray(new X509Certificate[0]);
	}
}
