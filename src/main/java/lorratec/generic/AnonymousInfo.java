/*
 * Carries the blinded identity used when patient data is anonymized: a name, a primary identifier,
 * an accession number and a flag saying whether all other personal data must be removed. Values
 * come from explicit arguments, from a real Patient by SHA1 digest, from a tagged Java
 * serialization stream, or from a semicolon separated dump line. writeObject and writeToDumpedLine
 * produce the matching forms, so their field order must stay in step with readObject and
 * readFromDumpedLine. The IProperties methods expose the fields by numeric code: 100 for the
 * identifier, 101 for the name and 107 for the accession number.
 */
package lorratec.generic;

import com.lorratec.model.core.enums.IdType;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.Patient;
import lorratec.db.TMSerialiser;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.security.FileDigestor;
import lorratec.util.Language;
import lorratec.util.StringTokenizerHE;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

public class AnonymousInfo extends TMSerialiser implements IProperties {

	static final long serialVersionUID = 87654321L;

	/**
	 * The blinded name of the patient
	 */
	private String patientName = null;
	/**
	 * The blinded primary identifier if any
	 */
	private PersonIdentifier primaryIdentifier = null;
	/**
	 * An accession number if any.
	 */
	private String accessionNumber = null;
	/**
	 * Should we remove all personal non-anonymous info
	 */
	private boolean removeAllNonAnonymousInfo = false;

	public AnonymousInfo() {
	}

	public AnonymousInfo(String anonymousPatientName, String anonymousPatientId, String anonymousAccessionNumber, boolean doWeRemoveAllNonAnonymousInfo) {
		// The identifier is built with the PRIMARY type and the local issuer from IssuerManager.
		this.primaryIdentifier = new PersonIdentifier(IdType.PRIMARY, anonymousPatientId, (IssuerManager.getInstance()).getLocal());
		this.patientName = anonymousPatientName;
		this.accessionNumber = anonymousAccessionNumber;
		this.removeAllNonAnonymousInfo = doWeRemoveAllNonAnonymousInfo;
	}

	/**
	 * Builds blinded values from a real patient. The name becomes its SHA1 digest; if digesting
	 * fails, a random number is used instead, so that name is not reproducible. The primary
	 * identifier also becomes its SHA1 digest, or a random number if digesting fails; a missing or
	 * empty one is kept as is.
	 */
	public AnonymousInfo(Patient patient, String accessionNumber) {
		// The anonymized name is the SHA1 digest of the real name
		try {
			// getBytes uses the platform default charset, so the same name can digest differently
			// on machines with different default charsets.
			this.patientName = FileDigestor.sha1Digest(new ByteArrayInputStream(patient.getName().getBytes()));
		} catch (FileDigestor.FileDigestorException e) {
			System_Out_Display.addSaveError(e);
			this.patientName = "ANONYMOUS^" + (new Random()).nextInt();
		}
		this.primaryIdentifier = patient.getPrimaryIdentifier();
		if (this.primaryIdentifier != null && StringUtils.isNotEmpty(this.primaryIdentifier.getValue())) {
			String anonymousId;
			try {
				anonymousId = FileDigestor.sha1Digest(new ByteArrayInputStream(this.primaryIdentifier.getValue().getBytes()));
			} catch (FileDigestor.FileDigestorException e) {
				System_Out_Display.addSaveError(e);
				anonymousId = "ANONYMOUS" + (new Random()).nextInt();
			}
			this.primaryIdentifier = new PersonIdentifier(IdType.PRIMARY, anonymousId, (IssuerManager.getInstance()).getLocal());
		}
		// The accession number is stored unchanged, not digested, and the removal flag is always
		// set for an anonymization built from a patient.
		this.accessionNumber = accessionNumber;
		this.removeAllNonAnonymousInfo = true;
	}

	/**
	 * @return the accessionNumber
	 */
	public String getAccessionNumber() {
		return this.accessionNumber;
	}

	/**
	 * @param accessionNumber the accessionNumber to set
	 */
	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	/**
	 * @return the primaryIdentifier
	 */
	public PersonIdentifier getPrimaryIdentifier() {
		return this.primaryIdentifier;
	}

	/**
	 * @param primaryIdentifier the primaryIdentifier to set
	 */
	public void setPrimaryIdentifier(PersonIdentifier primaryIdentifier) {
		this.primaryIdentifier = primaryIdentifier;
	}

	/**
	 * @return the patientName
	 */
	public String getPatientName() {
		return this.patientName;
	}

	/**
	 * @param patientName the patientName to set
	 */
	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	/**
	 * @return the removeAllNonAnonymousInfo
	 */
	public boolean mustRemoveAllNonAnonymousInfo() {
		return this.removeAllNonAnonymousInfo;
	}

	/**
	 * @param removeAllNonAnonymousInfo the removeAllNonAnonymousInfo to set
	 */
	public void setRemoveAllNonAnonymousInfo(boolean removeAllNonAnonymousInfo) {
		this.removeAllNonAnonymousInfo = removeAllNonAnonymousInfo;
	}

	@Override
	public String toString() {
		String result = "";
		if (this.patientName != null) {
			// Parts are joined with a comma and a space, but the flag text only with a bare comma;
			// for name abc, no identifier, no accession number and the flag set, the result is
			// anonym.PN=[abc],Remove all non anonymous info.
			result += (!result.isEmpty() ? ", anonym.PN=[" : "anonym.PN=[") + this.patientName + "]";
		}
		if (this.primaryIdentifier != null && StringUtils.isNotEmpty(this.primaryIdentifier.getValue())) {
			result += (!result.isEmpty() ? ", anonym.PI=[" : "anonym.PI=[") + this.primaryIdentifier.getValue() + "]";
		}
		if (this.accessionNumber != null) {
			result += (!result.isEmpty() ? ", anonym.AN=[" : "anonym.AN=[") + this.accessionNumber + "]";
		}
		result += (!result.isEmpty() ? "," : "") + (this.removeAllNonAnonymousInfo ? "Remove all non anonymous info" : "Don't touch non anonymous info");
		return result;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
		// Fields go out between the sAnony and eAnony tags in the exact order readObject reads
		// them back.
		oos.writeObject(new TAG("sAnony"));
		oos.writeObject(1); // yes we have something
		oos.writeObject(this.patientName);
		// A null identifier is written as an empty string, and readObject always wraps the read
		// value in a new PRIMARY identifier with the local issuer, so after a successful round
		// trip the identifier is never null.
		oos.writeObject(this.primaryIdentifier == null ? "" : this.primaryIdentifier.getValue());
		oos.writeObject(this.accessionNumber);
		oos.writeObject(this.removeAllNonAnonymousInfo);
		oos.writeObject(new TAG("eAnony"));
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

		try {
			Object obj = null;
			// A marker of 0 skips all fields, leaving them null or false; writeObject here always
			// writes 1.
			seek(ois, "sAnony");
			obj = getNextObject(ois, "eAnony");
			int yesOrNo = (Integer) obj; // Do we have anonymous info ?
			if (yesOrNo != 0) {
				obj = getNextObject(ois, "eAnony");
				this.setPatientName((String) obj);
				obj = getNextObject(ois, "eAnony");
				this.setPrimaryIdentifier(new PersonIdentifier(IdType.PRIMARY, (String) obj, (IssuerManager.getInstance()).getLocal()));
				obj = getNextObject(ois, "eAnony");
				this.setAccessionNumber((String) obj);
				obj = getNextObject(ois, "eAnony");
				this.setRemoveAllNonAnonymousInfo((Boolean) obj);
				seek(ois, "eAnony");
			}
		} catch (EOFException | java.io.OptionalDataException eof) {
			throw new ClassNotFoundException("TAG [Anony] not found in input stream");
		} catch (TMSerialiser.EndTAGException eetag) {
			// do nothing
		} catch (Throwable ex) {
			System_Out_Display.addSaveError(ex, "In AnonymousInfo");
		}
	}

	public String getFormattedPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		// Running past the end of the code array yields the full formatted summary in parentheses;
		// a leading 609 is stepped over once, so the array {609} alone also gives that summary.
		if (position >= propertyDescription.length) {
			return "(" + this.getFormattedFullString() + ")";
		}
		if (propertyDescription[position] == 609) { // this should be the
													// getDisplayString is
													// called recursively with
													// ahead of the property
			position += 1;
			if (position >= propertyDescription.length) {
				return "(" + this.getFormattedFullString() + ")";
			}
		}
		switch (propertyDescription[position]) {
		case 100:
			// Unset fields format as empty strings here, while getPropertyValue returns null for
			// an unset name or accession number.
			if (this.primaryIdentifier == null) {
				return "";
			}
			return this.primaryIdentifier.getValue();
		case 101:
			if (this.patientName == null) {
				return "";
			}
			return this.patientName;
		case 107:
			if (this.accessionNumber == null) {
				return "";
			}
			return this.accessionNumber;
		default:
			throw new PropertiesException("AnonymousInfo", propertyDescription);
		}
	}

	private String getFormattedFullString() {
		// Separators stay even when a field is null: name N, no identifier and accession number A
		// give [N -  - A] inside the translated Anonymized to {0} text.
		return StringUtilities.formatMessage(Language.translate("Anonymized to {0}"),
				new String[] { "[" + (this.patientName != null ? this.patientName + " - " : " - ") + (this.primaryIdentifier != null ? this.primaryIdentifier.getValue() + " - " : " - ") + (this.accessionNumber != null ? this.accessionNumber + "]" : "]") });
	}

	@Override
	public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		// A code array consumed exactly returns the object itself; a leading 1 is skipped, but a 1
		// with nothing after it throws instead of returning this.
		if (position == propertyDescription.length) {
			return this;
		}
		if (propertyDescription[position] == 1) {// this
													// should
													// be
													// the
													// getDisplayString
													// is
													// called
													// recursively
													// with
													// ahead
													// of
													// the
													// property
			position += 1;
			if (position >= propertyDescription.length) {
				throw new PropertiesException("AnonymousInfo", propertyDescription);
			}
		}
		switch (propertyDescription[position]) {
		case 100:
			return this.primaryIdentifier != null ? this.primaryIdentifier.getValue() : "";
		case 101:
			return this.patientName;
		case 107:
			return this.accessionNumber;
		default:
			throw new PropertiesException("AnonymousInfo", propertyDescription);
		}
	}

	@Override
	public String getCategory() {
		return "AnonymousInfo";
	}

	/**
	 * Read from a dumped line
	 * 
	 * @param string
	 * @return
	 */
	public static AnonymousInfo readFromDumpedLine(String string) {
		// Tokens are read in the order name, identifier, accession number, flag. [NULL] or a
		// missing token leaves that field unset, and only a case-insensitive true sets the flag;
		// for abc;[NULL];123;TRUE the result has name abc, no identifier, accession number 123 and
		// the flag set.
		if (string == null || string.isEmpty()) {
			return null;
		}
		StringTokenizerHE st = new StringTokenizerHE(string, ";");
		AnonymousInfo anony = new AnonymousInfo();
		try {
			String value = null;
			if (st.hasMoreElements()) {
				value = st.nextToken().trim();
				if (!"[NULL]".equals(value)) {
					anony.setPatientName(value);
				}
			}
			if (st.hasMoreElements()) {
				value = (st.nextToken()).trim();
				if (!"[NULL]".equals(value)) {
					anony.setPrimaryIdentifier(new PersonIdentifier(IdType.PRIMARY, value, IssuerManager.getInstance().getLocal()));
				}
			}
			if (st.hasMoreElements()) {
				value = st.nextToken().trim();
				if (!"[NULL]".equals(value)) {
					anony.setAccessionNumber(value);
				}
			}
			if (st.hasMoreElements()) {
				value = st.nextToken().trim().toLowerCase();
				if ("true".equals(value)) {
					anony.setRemoveAllNonAnonymousInfo(true);
				}
			}
		} catch (Throwable t) {
			// keep the fields parsed so far
			System_Out_Display.addSaveError(t, "Dumped anonymous object [" + string + "] is not complete. Using partial information: [" + anony + "]");
		}
		return anony;
	}

	/**
	 * Dump anonymized object to line
	 * 
	 * @param anonymizationInfo
	 * @return
	 */
	public static String writeToDumpedLine(AnonymousInfo anonymizationInfo) {
		// A null object becomes an empty string, which readFromDumpedLine turns back into null.
		if (anonymizationInfo == null) {
			return "";
		}
		String result = "";
		if (anonymizationInfo.getPatientName() == null) {
			result += "[NULL];";
		} else {
			result += anonymizationInfo.getPatientName() + ";";
		}
		// An empty identifier value is also written as [NULL], so it reads back as no identifier
		// at all.
		if (anonymizationInfo.getPrimaryIdentifier() == null || StringUtils.isEmpty(anonymizationInfo.getPrimaryIdentifier().getValue())) {
			result += "[NULL];";
		} else {
			result += anonymizationInfo.getPrimaryIdentifier().getValue() + ";";
		}
		if (anonymizationInfo.getAccessionNumber() == null) {
			result += "[NULL];";
		} else {
			result += anonymizationInfo.getAccessionNumber() + ";";
		}
		// The flag is always written last as true or false, with no trailing separator.
		if (anonymizationInfo.mustRemoveAllNonAnonymousInfo()) {
			result += "true";
		} else {
			result += "false";
		}
		return result;
	}
}
