/*
 * Describes an identifier issuer by display name, namespace and OID. Those fields are used to
 * compare issuers, flag internal ones, add query keys to a DICOM find command line and pick a
 * display label.
 */
package lorratec.db.identifier;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

public class Issuer {

	public String displayName;
	public String namespace;
	public String oid;

	private static final String INTERNAL_TAG = "<TM-INTERNAL>";

	public Issuer() {}

	public Issuer(String displayName, String namespace, String oid) {
		this.displayName = displayName;
		this.namespace = namespace;
		this.oid = oid;
	}

	public static boolean compare(Issuer i1, Issuer i2) {
		// A shared non-empty OID matches first. Otherwise only i1's namespace is checked, so OIDs
		// "1" and "2" with namespace "A" on both still compare true. i1 must be non-null.
		if (StringUtils.isNotEmpty(i1.oid) && i1.oid.equals(i2.oid)) {
			return true;
		} else if (StringUtils.isNotEmpty((i1.namespace))) {
			return i1.namespace.equals(i2.namespace);
		}
		return false;
	}

	public boolean isInternal() {
		return StringUtils.isNotEmpty(namespace) && namespace.contains(INTERNAL_TAG);
	}

	// Builds the issuer query keys (-k options) to append to a DICOM find command line
	public static String completeQRCommandFind(@NotNull Issuer issuer) {
		String qr = "";
		// Namespace "X" with no OID gives ` -k 0010,0021="X" `; with both fields empty the result
		// is "".
		if (StringUtils.isNotEmpty(issuer.namespace)) {
			qr += " -k 0010,0021=\"" + issuer.namespace + "\" ";
		}
		if (StringUtils.isNotEmpty(issuer.oid)) {
			qr += " -k \"(0010,0024)[0].(0040,0032)=" + issuer.oid + "\"";
		}
		return qr;
	}

	public static String displayedForGui(Issuer issuer) {
		if (issuer != null) {
			// Falls back from displayName to namespace to OID, and gives "unknown" for a null
			// issuer or when all three are empty.
			if (StringUtils.isNotEmpty(issuer.displayName)) {
				return issuer.displayName;
			} else if (StringUtils.isNotEmpty(issuer.namespace)) {
				return issuer.namespace;
			} else if (StringUtils.isNotEmpty(issuer.oid)) {
				return issuer.oid;
			}
		}
		return "unknown";
	}

	@Override
	public String toString() {
		return "NS:" + namespace + " OID:" + oid + " DN:" + displayName;
	}
}
