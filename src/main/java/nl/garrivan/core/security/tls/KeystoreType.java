/*
 * Names two keystore types and creates an empty KeyStore of either, using the constant name as the
 * JCA type string.
 */
package nl.garrivan.core.security.tls;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * The types of keystore.
 */
public enum KeystoreType {
	/** Java keystore. */
	JKS,
	/** PKCS #12 keystore. */
	PKCS12;

	/**
	 * @return the name of the keystore type.
	 */
	public String getName() {
		return name();
	}

	/**
	 * Creates a keystore of this type.
	 *
	 * @return a new, empty keystore.
	 * @throws KeyStoreException when no provider supports this type.
	 */
	public KeyStore getInstance() throws KeyStoreException {
		// The keystore must be loaded, as with load(stream, password), before use.
		return KeyStore.getInstance(getName());
	}
}
