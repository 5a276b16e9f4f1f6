/*
 * Holds fixed allow-lists of TLS protocol and cipher suite names. It filters a given list down to
 * the names in an allow-list, keeping the given order.
 */
package nl.garrivan.core.security.tls;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The strong TLS protocols and cipher suites: TLS 1.2 and 1.3, with AEAD cipher suites that have forward secrecy.
 */
public final class StrongTls {

	/** The strong protocols. */
	public static final Collection<String> ENABLED_PROTOCOLS = List.of("TLSv1.3", "TLSv1.2");

	/** The strong cipher suites: those of TLS 1.3, and ECDHE or DHE with AES-GCM or ChaCha20-Poly1305. */
	public static final Collection<String> ENABLED_CIPHER_SUITES = List.of(
			"TLS_AES_256_GCM_SHA384",
			"TLS_AES_128_GCM_SHA256",
			"TLS_CHACHA20_POLY1305_SHA256",
			"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
			"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
			"TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
			"TLS_DHE_DSS_WITH_AES_128_GCM_SHA256");

	private StrongTls() {
		// Utility class
	}

	/**
	 * Gets the items of the first that the second holds.
	 *
	 * @param items the items, in the order of the result.
	 * @param allowed the items to keep.
	 * @return the kept items.
	 */
	public static String[] intersection(final String[] items, final Collection<String> allowed) {
		// Arrays.asList wraps the array without copying; toArray then builds a new array of the
		// kept names.
		return intersection(Arrays.asList(items), allowed).toArray(new String[0]);
	}

	/**
	 * Gets the items of the first that the second holds.
	 *
	 * @param items the items, in the order of the result.
	 * @param allowed the items to keep.
	 * @return the kept items.
	 */
	public static Collection<String> intersection(final Collection<String> items, final Collection<String> allowed) {
		// Keeps the order and any repeats of items; allowed is only asked contains. {"TLSv1.1",
		// "TLSv1.3", "TLSv1.2"} against ENABLED_PROTOCOLS gives [TLSv1.3, TLSv1.2]. A null item
		// throws NullPointerException when allowed is one of the List.of collections above.
		return items.stream().filter(allowed::contains).collect(Collectors.toList());
	}
}
