package com.twitter.finagle.ssl;

import java.io.File;

import javax.net.ssl.KeyManagerFactory;

/**
 * Java compatibility helper to ease working with KeyCredentials.
 *
 * @see `KeyCredentials`.
 */
public final class KeyCredentialsConfig {
    /**
     * Throws instead of just being private, so even a reflective call cannot create an instance.
     */
    private KeyCredentialsConfig() {
        throw new IllegalStateException();
    }

    /**
     * Specifies that no key credentials should be necessary for the SSL Engine factory. Only
     * useful for clients or servers that do not require client authentication.
     *
     * @see `KeyCredentials.Unspecified`.
     */
    public static final KeyCredentials UNSPECIFIED = KeyCredentials.Unspecified$.MODULE$;

    /**
     * Specifies that separate certificate file and key file should be used.
     *
     * @see `KeyCredentials.CertAndKey`.
     */
    public static KeyCredentials certAndKey(File cert, File key) {
        return new KeyCredentials.CertAndKey(cert, key);
    }

    /**
     * Specifies that separate certificate, key, and certificate chain files should be used.
     *
     * @see `KeyCredentials.CertKeyAndChain`.
     */
    public static KeyCredentials certKeyAndChain(File cert, File key, File chain) {
        return new KeyCredentials.CertKeyAndChain(cert, key, chain);
    }

    /**
     * Specifies that an explicit Key Manager Factory should be used to generate a key manager
     * for the SSL Engine factory.
     *
     * @see `KeyCredentials.KeyManagerFactory`.
     */
    public static KeyCredentials keyManagerFactory(KeyManagerFactory keyManagerFactory) {
        // The parameter type is the imported javax.net.ssl class. The nested
        // KeyCredentials.KeyManagerFactory is named in full because the simple name here means the
        // parameter.
        return new KeyCredentials.KeyManagerFactory(keyManagerFactory);
    }
}
