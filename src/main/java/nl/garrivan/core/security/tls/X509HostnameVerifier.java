package nl.garrivan.core.security.tls;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import nl.garrivan.core.Log;
import nl.garrivan.core.collection.Unmodifiable;

import org.slf4j.Logger;

/**
 * Hostname verification for X509 certificates.
 *
 * <p>Verifies a hostname (the part of the url) and the ip address against the certificate.
 */
public final class X509HostnameVerifier implements HostnameVerifier {

	// The verifier checks for 'PKIX Subject Alternative Name' Extensions.
	// More info on http://tools.ietf.org/html/rfc5280#section-4.2.1.6

	/*
	 * GeneralName ::= CHOICE { otherName [0] OTHERNAME, rfc822Name [1] IA5STRING, dNSName [2] IA5STRING, x400Address [3]
	 * ORADDRESS, directoryName [4] Name, ediPartyName [5] EDIPARTYNAME, uniformResourceIdentifier [6] IA5STRING,
	 * iPAddress [7] OCTET STRING, registeredID [8] OBJECT IDENTIFIER}
	 */

	private static final Integer OTHER_NAME = 0;
	private static final Integer DNS_NAME = 2;
	private static final Integer IP_ADDRESS = 7;
	/**
	 * Tag numbers from the GeneralName choice above; only these types are compared against the
	 * host name.
	 */
	private static final Collection<Integer> SUPPORTED_SAN_TYPES = Arrays.asList(OTHER_NAME, DNS_NAME, IP_ADDRESS);

	private static final Logger LOG = Log.getLogger();

	private final boolean allowSubjectDn;

	private X509HostnameVerifier(final boolean allowSubjectDn) {
		this.allowSubjectDn = allowSubjectDn;
	}

	public static X509HostnameVerifier create() {
		return new X509HostnameVerifier(false);
	}

	public static X509HostnameVerifier createWithSubjectDnCheck() {
		return new X509HostnameVerifier(true);
	}

	@Override
	public boolean verify(final String name, final SSLSession session) {
		try {
			final Certificate[] peerCerts = session.getPeerCertificates();
			final Collection<X509Certificate> x509Certs = Unmodifiable.filter(X509Certificate.class, peerCerts);
			if (x509Certs.isEmpty()) {
				return false;
			}
			// Only the peer's own certificate, the first of its chain, may supply the match; the CA
			// certificates after it are not issued for the host.
			return verifyCertificate(name, x509Certs.iterator().next());
		} catch (SSLPeerUnverifiedException e) {
			LOG.warn("Could not verify certificates.", e);
			return false;
		}
	}

	private boolean verifyCertificate(final String name, final X509Certificate x509cert) {
		if (verify(name, x509cert)) {
			if (LOG.isDebugEnabled()) {
				// %X prints the serial number in hex; the level check avoids formatting when debug
				// is off.
				LOG.debug(String.format("Matched %s with certificate %X, %s", name, x509cert.getSerialNumber(),
						x509cert.getIssuerDN()));
			}
			return true;
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("%s does not match with certificate %X.", name, x509cert.getSerialNumber()));
			}
			return false;
		}
	}

	private boolean verify(final String name, final X509Certificate cert) {
		// Whole subject DN string compared case-insensitively, only for verifiers built with
		// createWithSubjectDnCheck.
		if (allowSubjectDn && name.equalsIgnoreCase(cert.getSubjectDN().getName())) {
			return true;
		}
		for (String san : getSans(cert)) {
			// Exact case-insensitive equality; wildcard names are not expanded.
			if (name.equalsIgnoreCase(san)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the Subject Alternative Names from the given cert. The collection is empty if no SANs were found or if an
	 * error occurred while parsing the certificate.
	 */
	static Collection<String> getSans(final X509Certificate cert) {
		final List<String> result = new ArrayList<>();
		try {
			final Collection<List<?>> subjectAlternativeNames = cert.getSubjectAlternativeNames();
			if (subjectAlternativeNames == null) {
				// Null means the certificate has no subject alternative name extension.
				return result;
			}
			for (List<?> san : subjectAlternativeNames) {
				// Each entry is a two-element list: the Integer tag, then the value.
				final Integer type = (Integer) san.get(0);
				if (SUPPORTED_SAN_TYPES.contains(type)) {
					final Object ident = san.get(1);
					if (ident instanceof String) {
						result.add((String) ident);
					} else {
						// Values that are not Strings are logged and skipped, so they never match.
						LOG.warn("Unsupported SubjectAlternativeName datatype: {} (expected String but was {}).", type,
								ident.getClass());
					}
				} else {
					LOG.debug("Unsupported SubjectAlternativeName type: {}.", type);
				}
			}

		} catch (CertificateParsingException e) {
			LOG.warn("Error reading SubjectAlternativeNames", e);
		}
		return result;
	}

}
