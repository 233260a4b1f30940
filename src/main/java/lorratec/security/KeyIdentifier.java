/*
 * Wraps a key identifier string that can be assigned only once. The factory methods build an
 * identifier from the given id, a colon and a suffix read from application properties, with a
 * default suffix for each key role.
 */
package lorratec.security;

import lorratec.generic.thisLorratecApplication;

public class KeyIdentifier {

	private String		keyId;

	/**
	 * True once an identifier has been given; later set calls are then ignored.
	 */
	private boolean		set;

	public KeyIdentifier() {
		this.set = false;
	}

	public KeyIdentifier(final String ident) {
		this.keyId = ident;
		this.set = true;
	}

	/**
	 * Write-once: a second call keeps the first value, even when that value was null.
	 */
	public void set(final String ident) {
		if (set) return;
		keyId = ident;
		set = true;
	}

	public boolean isSet() {
		return this.set;
	}

	@Override
	public String toString() {
		return this.keyId;
	}

	public String getKeyId() {
		return this.keyId;
	}

	public static KeyIdentifier buildServerPrivateKeyId(final String id) {
		return new KeyIdentifier(id
				+ ":"
				+ thisLorratecApplication.getProperties("server.keys.privateKeyId",
						"serverPrKeyId"));
	}

	public static KeyIdentifier buildServerPublicKeyId(final String id) {
		return new KeyIdentifier(id
				+ ":"
				+ thisLorratecApplication.getProperties("server.keys.publicKeyId",
						"serverPbKeyId"));
	}

	public static KeyIdentifier buildClientPrivateKeyId(final String id) {
		return new KeyIdentifier(id
				+ ":"
				+ thisLorratecApplication.getProperties("client.keys.privateKeyId",
						"clientPrKeyId"));
	}

	public static KeyIdentifier buildClientPublicKeyId(final String id) {
		return new KeyIdentifier(id
				+ ":"
				+ thisLorratecApplication.getProperties("client.keys.publicKeyId",
						"clientPbKeyId"));
	}
}
