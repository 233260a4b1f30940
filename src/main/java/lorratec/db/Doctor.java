/*
 * A Person subtype for doctors that adds a numeric doctor id, a receives-media flag, a language
 * and a medical number. writeToOOS emits a start tag "sDoct", the Person part, the optional doctor
 * id, the three doctor fields, the identifiers and an end tag "eDoct". fillFromOIS reads that
 * layout for versions 4 and 5, and an untagged positional layout for versions 1 to 3. Java
 * serialization goes through writeObject and readObject, which always include the doctor id. Any
 * change to field order must be made in the writer and every reader together.
 */
package lorratec.db;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.Calendar;

import lorratec.db.identifier.PersonIdentifiers;
import lorratec.util.Language;
import lorratec.util.properties.PropertiesException;

public class Doctor extends Person {

	private static final long serialVersionUID = 87654321L;
	/**
	 * Numeric doctor id; the constructors without it leave it at 0, and copy does not carry it
	 * over.
	 */
	private int mDoctorI;
	private boolean exportMedia;
	private String language;
	private String medicalNumber;
	public static final String END_TAG = "eDoct";

	public Doctor(String name, String id, Calendar birthDate) {
		this.mName = name;
		this.personIdentifiers = new PersonIdentifiers(id);
		this.mBirthDate = birthDate;
	}
	public Doctor(int doctorI, String name, String id, Calendar birthDate) {
		this.mDoctorI = doctorI;
		this.mName = name;
		this.personIdentifiers = new PersonIdentifiers(id);
		this.mBirthDate = birthDate;
	}

	public Doctor() {
		super();
	}

	/**
	 * Reads without expecting a doctor id in the stream.
	 */
	public boolean fillFromOIS(ObjectInputStream ois, int version) throws Exception {
		return fillFromOIS(ois, version, false);
	}

	/**
	 * Returns true only when the stream's presence flag is non-zero; for versions 1 to 3 a zero
	 * flag returns false at once, with nothing more read. For versions 4 and 5, the media flag,
	 * language, medical number and identifiers are read even when the flag is zero. An end tag met
	 * early stops reading quietly and keeps the fields read so far.
	 */
	public boolean fillFromOIS(ObjectInputStream ois, int version, boolean serializeID) throws Exception {
		int yesOrNo = 0;
		if (version == 4 || version == 5) {

			try {
				Object obj = null;
				seek(ois, "sDoct");
				// Starts from an empty identifier set, which personIdentifiers.fillFromOIS fills
				// further down.
				personIdentifiers = new PersonIdentifiers();

				// get eIDPhyS (1)
				obj = getNextObject(ois, "eDoct");
				yesOrNo = (Integer) obj;

				if (yesOrNo != 0) {
					// get personIdentifier (2)
					obj = getNextObject(ois, "eDoct");
					this.setPrimaryIdValue((String) obj);

					// get eNomPhyS (3)
					obj = getNextObject(ois, "eDoct");
					this.setName((String) obj);

					// get eDNPhyS (4)
					obj = getNextObject(ois, "eDoct");
					this.setBirthDate(util_2.getCalendarFromString((String) obj, 0));
				}

				// Present only when the writer was called with serializeID true; reader and writer
				// must agree on this flag, or every later field shifts by one.
				if (serializeID) {
					obj = getNextObject(ois, "eDoct");
					this.setDoctorI((Integer) obj);
				}

				// get exportMedia (5)
				obj = getNextObject(ois, "eDoct");
				this.setReceivesMedia((Boolean) obj);

				// get language (6)
				obj = getNextObject(ois, "eDoct");
				this.setLanguage((String) obj);

				// get medicalNumber (7)
				obj = getNextObject(ois, "eDoct");
				this.setMedicalNumber((String) obj);

				// get all identifiers (0-x)
				personIdentifiers.fillFromOIS(ois, "eDoct");
				
				// read last TAG eDoct
				seek(ois, "eDoct");
			} catch (EOFException | OptionalDataException eof) {
				/* Already reached the end of stream TAG expected... */
				throw new ClassNotFoundException("TAG [Doct] not found in input stream");
			} catch (TMSerialiser.EndTAGException e) {
				// this is not an error (end of input stream)
			}

		} else if (version > 0 && version <= 3) {

			// Versions 1 to 3 carry no tags, so objects are read strictly in write order.
			yesOrNo = ((Integer) ois.readObject());

			if (yesOrNo == 0)
				return false;

			this.setPrimaryIdValue((String) ois.readObject());
			this.setName((String) ois.readObject());
			this.setBirthDate(util_2.getCalendarFromString((String) ois.readObject(), 0));
			if (serializeID) {
				this.setDoctorI((Integer) ois.readObject());
			}
			// Version 3 adds the media flag, read as a primitive boolean, and the language; the
			// medical number and identifiers are absent in these versions.
			if (version >= 3) {
				this.setReceivesMedia(ois.readBoolean());
				this.setLanguage((String) ois.readObject());
			}

		} else {
			throw new Exception("Doctor.createFromOIS: invalid version [" + version + "]");
		}
		return yesOrNo != 0;
	}

	@Override
	public void writeToOOS(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
		writeToOOS(oos, false);
	}

	public void writeToOOS(ObjectOutputStream oos, boolean serializeID) throws IOException, ClassNotFoundException {

		// (0)
		oos.writeObject(new TAG("sDoct"));

		// (1-3)
		super.writeToOOS(oos);

		// The doctor id sits between the Person part and the media flag, where fillFromOIS and
		// readObject expect it.
		if (serializeID) {
			oos.writeObject(this.getDoctorI());
		}
		// (4)
		oos.writeObject(this.receivesMedia());

		// (5)
		oos.writeObject(this.getLanguage());

		// (6)
		oos.writeObject(this.getMedicalNumber());

		// get all primary identifiers (7-x)
		personIdentifiers.writeToOOS(oos);

		// (x+1)
		oos.writeObject(new TAG("eDoct"));
	}

	@Override
	public void writeEmptyPersonToOOS(ObjectOutputStream oos) throws IOException, ClassNotFoundException {

		// (0)
		oos.writeObject(new TAG("sDoct"));

		// (1-3)
		super.writeEmptyPersonToOOS(oos);

		// (x+1)
		oos.writeObject(new TAG("eDoct"));
	}

	/**
	 * Java serialization hook; always writes the doctor id, so readObject reads it
	 * unconditionally.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
		writeToOOS(oos, true);
	}

	/**
	 * Reads the same layout as fillFromOIS with the doctor id always present, but only when the
	 * presence flag is non-zero. An early end tag ends reading silently, and any other failure is
	 * rethrown as IOException carrying the cause's text.
	 */
	private void readObject(ObjectInputStream ois) throws IOException {
		try {
			Object obj = null;
			seek(ois, "sDoct");

			// get eIDPhyS (1)
			obj = getNextObject(ois, "eDoct");
			int yesOrNo = (Integer) obj;

			if (yesOrNo != 0) {

				personIdentifiers = new PersonIdentifiers();

				// get personIdentifier (2)
				obj = getNextObject(ois, "eDoct");
				this.setPrimaryIdValue((String) obj);

				// get eNomPhyS (3)
				obj = getNextObject(ois, "eDoct");
				this.setName((String) obj);

				// get eDNPhyS (4)
				obj = getNextObject(ois, "eDoct");
				this.setBirthDate(util_2.getCalendarFromString((String) obj, 0));

				// get idPhys (5)
				obj = getNextObject(ois, "eDoct");
				this.setDoctorI((Integer) obj);

				// get exportMedia (6)
				obj = getNextObject(ois, "eDoct");
				this.setReceivesMedia((Boolean) obj);

				// get language (7)
				obj = getNextObject(ois, "eDoct");
				this.setLanguage((String) obj);

				// get medicalNumber (8)
				obj = getNextObject(ois, "eDoct");
				this.setMedicalNumber((String) obj);

				// get all primary identifiers (9-x)
				personIdentifiers.fillFromOIS(ois, "eDoct");
				
				// read last TAG eDoct
				seek(ois, "eDoct");
			}
		} catch (TMSerialiser.EndTAGException e) {
			/* Already reached the end of stream TAG expected... */
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * function to clone Doctor object
	 */
	public static Doctor copy(Doctor inputDoctor) {
		if (inputDoctor == null)
			return null;
		// Builds a fresh Doctor and clones the birth date, so the two do not share a Calendar; the
		// doctor id stays 0.
		Doctor p = new Doctor();
		if (inputDoctor.getName() != null)
			p.setName(inputDoctor.getName());
		if (inputDoctor.getBirthDate() != null)
			p.setBirthDate((Calendar)inputDoctor.getBirthDate().clone());
		if (inputDoctor.getPrimaryIdentifierValue() != null)
			p.setPrimaryId(inputDoctor.getPrimaryIdentifier());
		p.setReceivesMedia(inputDoctor.receivesMedia());
		if (inputDoctor.getLanguage() != null)
			p.setLanguage(inputDoctor.getLanguage());
		if (inputDoctor.getMedicalNumber() != null)
			p.setMedicalNumber(inputDoctor.getMedicalNumber());
		return p;
	}

	/**
	 * function to Debug
	 */
	@Override
	public String toString() {
		// Any failure while building the text, including one from toStringP, yields a fixed
		// message instead of propagating.
		try {
			return toStringP() + ", doctorI=" + getDoctorI() + ", medicalNumber=" + getMedicalNumber() + ", exportMedia = "
					+ receivesMedia() + ", language = " + (getLanguage() == null ? "default" : getLanguage());
		} catch (Throwable t) {
			return "Impossible to toString() doctor";
		}
	}

	/**
	 * getter/setter methods
	 */
	public void setDoctorI(int doctorI) {
		mDoctorI = doctorI;
	}

	public int getDoctorI() {
		return mDoctorI;
	}

	public void setReceivesMedia(boolean export) {
		this.exportMedia = export;
	}

	public boolean receivesMedia() {
		return this.exportMedia;
	}

	public void setLanguage(String lang) {
		this.language = lang;
	}

	public String getLanguage() {
		return this.language;
	}
	
	public String getMedicalNumber() {
		return medicalNumber;
	}
	public void setMedicalNumber(String medicalNumber) {
		this.medicalNumber = medicalNumber;
	}
	@Override
	public String getCategory() {
		return "doctor";
	}
	public static String getTitleFromProperty(int[] propertyDescription, int position) throws PropertiesException {
		// A position past the end of the array becomes a PropertiesException rather than an index
		// error. For {100, 101} at position 1 the code is 101, so the translated "Doctor name" is
		// returned; any code other than 100 or 101 also throws.
		if (position >= propertyDescription.length) {
			throw new PropertiesException("Doctor", propertyDescription);
		}
		switch (propertyDescription[position]) {
		case 100:
			return Language.translate("Doctor ID");
		case 101:
			return Language.translate("Doctor name");
		default:
			throw new PropertiesException("Doctor", "" +propertyDescription[position]);
		}
	}

}
