/*
 * Builds one TLS client context lazily on the first connection and reuses it for every later
 * socket. The private key and its chain are copied from the key store into an empty in-memory
 * store, and the single trusted certificate from the trust store into another, so only those
 * entries are offered and trusted. createSecureSocket then opens the socket and forces the
 * handshake before returning it.
 */
package com.lorratec.audit.transport.syslog.tls;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Opens TLS sockets with mutual authentication: this client shows the private key of the key
 * store entry, and trusts the servers whose certificate chain ends at the trust store entry.
 */
public class AuthSSLSocketFactory {

	private static final String PROTOCOL = "TLS";

	private final KeystoreDetails keystoreDetails;

	private final KeystoreDetails truststoreDetails;

	/**
	 * Null until the first successful build; a failed build leaves it null, so the next call tries
	 * again.
	 */
	private SSLContext sslContext;

	public AuthSSLSocketFactory(final KeystoreDetails keystoreDetails, final KeystoreDetails truststoreDetails) {
		this.keystoreDetails = keystoreDetails;
		this.truststoreDetails = truststoreDetails;
	}

	/**
	 * Opens a TLS connection and makes the handshake.
	 *
	 * @param host host of the server
	 * @param port port of the server
	 * @return the connected socket
	 * @throws IOException when the stores cannot be read, or the connection or handshake fails
	 */
	public Socket createSecureSocket(final String host, final int port) throws IOException {
		final SSLSocket socket = (SSLSocket) getSslContext().getSocketFactory().createSocket(host, port);
		// Forcing the handshake here makes certificate and key failures surface as an IOException
		// from this call rather than at the first write.
		socket.startHandshake();
		return socket;
	}

	/**
	 * Synchronized so that concurrent first calls build the context only once.
	 */
	private synchronized SSLContext getSslContext() throws IOException {
		if (sslContext == null) {
			try {
				final KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with a null stream makes an empty store, so the key managers see only
				// the one alias copied below.
				keys.load(null, null);
				final KeyStore source = load(keystoreDetails);
				// getKeyPassword falls back to the key store password when no key password is set.
				final char[] keyPassword = toChars(keystoreDetails.getKeyPassword());
				final Key key = source.getKey(keystoreDetails.getAlias(), keyPassword);
				// A missing alias gives null, which also fails this check, as does an alias that
				// holds only a certificate.
				if (!(key instanceof PrivateKey)) {
					throw new IOException("No private key '" + keystoreDetails.getAlias() + "' in "
							+ keystoreDetails.getKeystoreUrl());
				}
				keys.setKeyEntry(keystoreDetails.getAlias(), key, keyPassword,
						source.getCertificateChain(keystoreDetails.getAlias()));
				final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The key managers read the entry with the same password it was stored under
				// above.
				keyManagers.init(keys, keyPassword);

				final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
				trusted.load(null, null);
				final Certificate authority = load(truststoreDetails).getCertificate(truststoreDetails.getAlias());
				if (authority == null) {
					throw new IOException("No certificate '" + truststoreDetails.getAlias() + "' in "
							+ truststoreDetails.getKeystoreUrl());
				}
				trusted.setCertificateEntry(truststoreDetails.getAlias(), authority);
				final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagers.init(trusted);

				final SSLContext context = SSLContext.getInstance(PROTOCOL);
				// A null SecureRandom lets the provider pick its default source.
				context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
				sslContext = context;
			} catch (final GeneralSecurityException e) {
				throw new IOException("Cannot set up the TLS context", e);
			}
		}
		return sslContext;
	}

	private static KeyStore load(final KeystoreDetails details) throws IOException, GeneralSecurityException {
		final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = open(details.getKeystoreUrl())) {
			store.load(in, toChars(details.getKeystorePassword()));
		}
		return store;
	}

	private static InputStream open(final String location) throws IOException {
		if (location == null) {
			throw new IOException("No key store given");
		}
		try {
			// A location without a URL scheme, such as /etc/pki/client.jks, throws
			// MalformedURLException and is opened as a file path instead.
			return new URL(location).openStream();
		} catch (final MalformedURLException e) {
			return new File(location).toURI().toURL().openStream();
		}
	}

	private static char[] toChars(final String password) {
		return password == null ? null : password.toCharArray();
	}
}
