/*
 * Builds one TLSv1.2 SSLContext from a single keystore, which serves both as the source of this
 * side's keys and as the trust store for peers. Construction runs in a fixed order. The keystore
 * is loaded from a file or a config stream, an IKeyAliasSelector prunes its aliases, the key and
 * trust manager factories are initialised from the pruned store, and then the context is built.
 * Every checked failure becomes an unchecked SecurityException. SecureSockets asks it for a
 * handshake listener that carries the same X509 trust managers, and it keeps a reference to the
 * latest one.
 */
package nl.garrivan.core.security.tls;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import nl.garrivan.core.Log;
import nl.garrivan.core.collection.Unmodifiable;
import nl.garrivan.core.util.Network;

import org.slf4j.Logger;

/**
 * SecureContext wraps an {@link SSLContext} to be used with {@link javax.net.ssl.SSLServerSocket}s and
 * {@link javax.net.ssl.SSLSocket}s.
 */
public final class SecureContext {

	private static final Logger LOG = Log.getLogger();

	private final KeyManagerFactory keyManagerFactory;

	private final TrustManagerFactory trustManagerFactory;

	private final SSLContext sslContext;

	/**
	 * Holds only the most recently created listener; each createHandshakeCompletedListener call
	 * replaces it.
	 */
	private HandshakeCompletedListenerImpl handshakeCompletedListener;

	/**
	 * The default selector keeps every alias and only warns when there are none or several.
	 */
	public SecureContext(final ISecureContextConfig config) {
		this(config, SecureContext::selectAlias);
	}

	/**
	 * Creates a new SecureContext.
	 *
	 * @param config
	 *            The config.
	 * @param keyAliasSelector
	 *            Selector to decide which key to use for determening which keys to use for authorisation.
	 */
	public SecureContext(final ISecureContextConfig config, final IKeyAliasSelector keyAliasSelector) {
		// Pruning happens inside initKeyStore, before either factory reads the store, so removed
		// entries are neither offered as keys nor trusted.
		final KeyStore keyStore = initKeyStore(config, keyAliasSelector);
		this.keyManagerFactory = initKeyManagerFactory(config, keyStore);
		this.trustManagerFactory = initTrustManagerFactory(config, keyStore);
		this.sslContext = initSslContext(keyManagerFactory, trustManagerFactory);
	}

	/** Selects the keystore aliases to keep in this context. */
	@FunctionalInterface
	public interface IKeyAliasSelector {
		Set<String> select(Set<String> aliases);
	}

	/**
	 * Keeps only aliases equal to the textual IP of an address from Network.getInetAddresses;
	 * aliases spelled as host names never match, because getHostAddress yields a literal, and the
	 * result may be empty.
	 */
	public static Set<String> selectAvailableAliassesfromAddress(Set<String> aliases) {
		final Set<String> result = new HashSet<>();
		for (InetAddress address : Network.getInetAddresses()) {
			final String ip = address.getHostAddress();
			if (aliases.contains(ip)) {
				result.add(ip);
			}
		}
		return result;
	}

	/**
	 * Never narrows the set; it only warns when zero or more than one alias is present.
	 */
	private static Set<String> selectAlias(final Set<String> aliases) {
		switch (aliases.size()) {
		case 0:
			LOG.warn("No keys present in keystore!");
			break;
		case 1:
			break;
		default:
			LOG.warn("Multiple aliases present in keystore. Specify a IKeyAliasSelector to select a specific key.");
			break;
		}
		return aliases;
	}

	public SSLContext getSSLContext() {
		return sslContext;
	}

	public Collection<X509TrustManager> getX509TrustManagers() {
		// Trust managers that are not X509TrustManager instances are left out.
		return Unmodifiable.filter(X509TrustManager.class, trustManagerFactory.getTrustManagers());
	}

	public Iterable<X509KeyManager> getX509KeyManagers() {
		return Unmodifiable.filter(X509KeyManager.class, keyManagerFactory.getKeyManagers());
	}

	HandshakeCompletedListenerImpl getHandshakeCompletedListenerImpl() {
		return handshakeCompletedListener;
	}

	/**
	 * Each call builds a new listener that shares this context's X509 trust managers; that
	 * listener releases the monitor after the handshake it observes.
	 */
	public HandshakeCompletedListener createHandshakeCompletedListener(final Semaphore handshakeMonitor) {
		this.handshakeCompletedListener = new HandshakeCompletedListenerImpl(getX509TrustManagers(), handshakeMonitor);
		return handshakeCompletedListener;
	}

	private static KeyStore initKeyStore(final ISecureContextConfig config,
			final IKeyAliasSelector keyAliasSelector) {

		// try-with-resources closes the stream after loading, whether it came from a file or from
		// the config.
		try (final InputStream inputStream = getKeystoreInputStream(config)) {
			final KeyStore keyStore = config.getKeystoreType().getInstance();
			// The import password unlocks the keystore itself; the separate keystore password is
			// used later to recover private keys.
			keyStore.load(inputStream, config.getImportPassword().toCharArray());
			// Determine valid aliases for keystore
			final Set<String> allAliases = new HashSet<>(Collections.list(keyStore.aliases()));
			// Remove aliases selected not to use in the current context
			removeUnusedAliases(keyStore, keyAliasSelector.select(allAliases));
			return keyStore;
		} catch (KeyStoreException e) {
			throw new SecurityException("Unable to instantiate java keystore", e);
		} catch (CertificateException e) {
			throw new SecurityException("Invalid certificate in java keystore", e);
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException("Unable to setup the java keystore", e);
		} catch (IOException e) {
			// KeyStore.load reports an incorrect password as an IOException, hence the hint in the
			// message.
			throw new SecurityException("Error reading java keystore. Wrong password?", e);
		}
	}

	/** Remove all aliases from the given keyStore not to be used in this context. */
	private static void removeUnusedAliases(final KeyStore keyStore, final Set<String> aliasesToUse)
			throws KeyStoreException {
		// Collections.list copies the enumeration into a list, so deleting entries does not
		// disturb the loop.
		for (String alias : Collections.list(keyStore.aliases())) {
			if (!aliasesToUse.contains(alias)) {
				LOG.debug("Removing non-matching alias '{}'.", alias);
				keyStore.deleteEntry(alias);
			}
		}
	}

	/**
	 * A filename, when set, takes precedence; the config stream is asked for only when the
	 * filename is null.
	 */
	private static InputStream getKeystoreInputStream(final ISecureContextConfig config) {
		final String keystoreTypeName = config.getKeystoreType().getName();
		final String keystoreFilename = config.getKeystoreFilename();

		if (keystoreFilename != null) {
			LOG.debug("Initializing {} keystore from {}.", keystoreTypeName, keystoreFilename);
			final File keystoreFile = new File(keystoreFilename);
			// Rejects both missing paths and paths that are directories.
			if (!keystoreFile.exists() || !keystoreFile.isFile()) {
				throw new SecurityException("File '" + keystoreFile.getAbsolutePath() + "' does not exist.");
			}
			final Path keystorePath = keystoreFile.toPath();
			LOG.debug("Reading {} keystore from {}.", keystoreTypeName, keystorePath);
			try {
				return Files.newInputStream(keystorePath);
			} catch (IOException e) {
				throw new SecurityException("Unable to load the java keystore '" + keystorePath + "'", e);
			}

		}
		LOG.debug("Initializing {} keystore from input stream.", keystoreTypeName);
		final InputStream result = config.getKeystoreInputStream();
		// Null here means neither a filename nor a stream was configured.
		if (result == null) {
			throw new SecurityException("No inputstream to read keystore from.");
		}
		return result;
	}

	private static KeyManagerFactory initKeyManagerFactory(final ISecureContextConfig config, final KeyStore keyStore) {
		LOG.debug("Initializing keymanager factory");
		try {
			final KeyManagerFactory kmf = KeyManagerFactory.getInstance(config.getKeyManagerAlgorithm());
			// Every private key left in the store must be recoverable with this one password,
			// otherwise UnrecoverableKeyException is thrown.
			kmf.init(keyStore, config.getKeystorePassword().toCharArray());
			return kmf;
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException("Unable to setup the KeyManagerFactory", e);
		} catch (UnrecoverableKeyException e) {
			throw new SecurityException("Unable to initialize key manager factory", e);
		} catch (KeyStoreException e) {
			throw new SecurityException("Unable to instantiate java keystore", e);
		}
	}

	private static TrustManagerFactory initTrustManagerFactory(ISecureContextConfig config, KeyStore keyStore) {
		LOG.debug("Initializing trustmanager factory");
		try {
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(config.getTrustManagerAlgorithm());
			// Trusted certificates come from the same pruned keystore, so a peer must chain to an
			// entry that this side kept.
			tmf.init(keyStore);
			return tmf;
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException("Unable to setup the TrustManagerFactory", e);
		} catch (KeyStoreException e) {
			throw new SecurityException("Unable to instantiate java keystore", e);
		}
	}

	private static SSLContext initSslContext(KeyManagerFactory keyManagerFactory,
			TrustManagerFactory trustManagerFactory) {
		LOG.debug("Initializing SSL context");
		try {
			// The protocols actually enabled on each socket are narrowed later by SecureSockets.
			final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
					new SecureRandom());
			return sslContext;
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException("Unable to setup the SSLContext", e);
		} catch (KeyManagementException e) {
			throw new SecurityException("Unable to initialize the SSLContext", e);
		}
	}
}
