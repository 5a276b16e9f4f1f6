package nl.garrivan.core.security.tls;

import java.io.InputStream;

/**
 * The settings of a {@link SecureContext}; the user of the library implements it.
 */
public interface ISecureContextConfig {

	/**
	 * @return the type of the keystore.
	 */
	KeystoreType getKeystoreType();

	/**
	 * @return the file name of the keystore, or null to read {@link #getKeystoreInputStream()} instead.
	 */
	String getKeystoreFilename();

	/**
	 * @return the stream of the keystore, read when there is no file name.
	 */
	InputStream getKeystoreInputStream();

	/**
	 * @return the password of the keystore.
	 */
	String getImportPassword();

	/**
	 * @return the password of the keys.
	 */
	String getKeystorePassword();

	/**
	 * @return the algorithm of the key manager factory, for example "SunX509".
	 */
	String getKeyManagerAlgorithm();

	/**
	 * @return the algorithm of the trust manager factory, for example "PKIX".
	 */
	String getTrustManagerAlgorithm();
}
