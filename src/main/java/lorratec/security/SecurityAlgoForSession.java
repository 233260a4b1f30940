/*
 * Serializable holder of the algorithm names chosen for a session, kept together with an
 * identifier. The no-argument constructor sets every field to an empty string rather than null.
 * The identifier has no setter, so it is fixed at construction. dump writes each value as one line
 * through System_Out_Display.
 */
package lorratec.security;

import java.io.Serializable;

import lorratec.util.System_Out_Display;

public class SecurityAlgoForSession implements Serializable {

	private String	asymetricCrypto		= null;
	private String	symetricCrypto		= null;
	private String	messageDigest		= null;
	private String	signature			= null;
	private String	identifier			= null;

	public SecurityAlgoForSession() {
		identifier = "";
		asymetricCrypto = "";
		symetricCrypto = "";
		messageDigest = "";
		signature = "";
	}

	/**
	 * Values are stored as given, nulls included.
	 */
	public SecurityAlgoForSession(final String identifierP,
			final String asymetricCryptoP, final String symetricCryptoP,
			final String messageDigestP, final String signatureP) {

		identifier = identifierP;
		asymetricCrypto = asymetricCryptoP;
		symetricCrypto = symetricCryptoP;
		messageDigest = messageDigestP;
		signature = signatureP;

	}

	public String getAsymetricCrypto() {
		return asymetricCrypto;
	}

	public String getSymetricCrypto() {
		return symetricCrypto;
	}

	public String getMessageDigest() {
		return messageDigest;
	}

	public String getSignature() {
		return signature;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setAsymetricCrypto(final String asymetricCryptoP) {
		asymetricCrypto = asymetricCryptoP;
	}

	public void setSymetricCrypto(final String symetricCryptoP) {
		symetricCrypto = symetricCryptoP;
	}

	public void setMessageDigest(final String messageDigestP) {
		messageDigest = messageDigestP;
	}

	public void setSignature(final String signatureP) {
		signature = signatureP;
	}

	/**
	 * Writes five messages, the identifier first, each prefixed with the class and method name.
	 */
	public void dump() {
		System_Out_Display
				.addMsg("SecurityAlgoForSession.dump: Dumping SecurityAlgoForSession "
						+ identifier);
		System_Out_Display
				.addMsg("SecurityAlgoForSession.dump: asymetricCrypto "
						+ asymetricCrypto);
		System_Out_Display
				.addMsg("SecurityAlgoForSession.dump: symetricCrypto "
						+ symetricCrypto);
		System_Out_Display
				.addMsg("SecurityAlgoForSession.dump: messageDigest "
						+ messageDigest);
		System_Out_Display.addMsg("SecurityAlgoForSession.dump: signature "
				+ signature);
	}

}
