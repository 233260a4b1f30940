/*
 * Holds a person's name, birth date and identifier set, and exposes them through an integer
 * property path. The name uses "^" between its last and first parts, and the name getters split on
 * the first caret. getPropertyValue and getFormattedPropertyValue switch on the code at the given
 * position. They hand identifier codes to PersonIdentifiers and date codes to
 * CalendarPropertiesAdapter, and fill blank results with the NO_NAME or NO_ID placeholders.
 * getRealValue maps those placeholders back to empty strings. equals and hashCode use the
 * identifiers and name but not the birth date, and PersonSex translates DICOM sex letters.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.property.PropertyFieldCombo;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.ShortIdsHelper;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.worklist.WorklistProvider;

abstract public class Person extends TMSerialiser implements IProperties {

	@SuppressWarnings("hiding")
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	static final long serialVersionUID = 87654321L;

	/**
	 * Static, so every Person computes short ids through this one helper.
	 */
	private static final ShortIdsHelper SHORT_IDS_HELPER = new ShortIdsHelper("P", 300);

	protected String mName;

	protected Calendar mBirthDate;

	/**
	 * The two-argument and no-argument constructors keep this empty default. The identifier-object
	 * constructor replaces it with the caller's object, and the single-identifier constructor
	 * wraps that identifier in a new set.
	 */
	protected PersonIdentifiers personIdentifiers = new PersonIdentifiers();

	/**
	 * Each combo item pairs a translated label with the same DICOM letter that the matching
	 * PersonSex constant uses.
	 */
	public static PropertyFieldCombo.DefaultPropertyFieldComboItem sex_values[] = {
			new PropertyFieldCombo.DefaultPropertyFieldComboItem(Language.translate("Male"), "M"),
			new PropertyFieldCombo.DefaultPropertyFieldComboItem(Language.translate("Female"), "F"),
			new PropertyFieldCombo.DefaultPropertyFieldComboItem(Language.translate("Unknown sex"), "O") };
	
	public enum PersonSex {
		MALE("M", Language.translate("Male"), null),
		/**
		 * The last argument is a ";"-separated list of extra letters also accepted on lookup, so
		 * FEMALE matches both "F" and "V".
		 */
		FEMALE("F", Language.translate("Female"), "V"),
		UNKNOWN("O", Language.translate("Unknown sex"), null);
		
		private final String dicomString;
		private final String description;
		private String[] alternateLetters;
		
		PersonSex( String dicomEquivalent, String description, String alternateLetters ) {
			dicomString = dicomEquivalent;
			this.description = description;
			// Stays null when there are no alternates; the private equals checks for that.
			if (alternateLetters!=null)
				this.alternateLetters = ArrayUtilities.toArray(alternateLetters, ";");
		}

		public String getDicomEquivalent() { return dicomString; }
		
		public String toString(){ return description; }
		
		/**
		 * Null or empty input becomes "O" and so yields UNKNOWN. Letters match case-insensitively
		 * against the DICOM letter and the alternates, so "v" yields FEMALE. An unmatched value
		 * logs an error and returns null, so callers must handle null.
		 */
		public static PersonSex getSexFromDicomEquivalent( String dicom ) {
			if (dicom==null || dicom.isEmpty() ) {
				dicom = "O";
			}
			for( PersonSex possibleSex: PersonSex.values() ) {
				if ( possibleSex.equals(dicom) )
					return possibleSex;
			}
			LOGGER.error("PersonSex.setSex: value ["+dicom+"] is not a valid DICOM sex");
			return null;
		}
		/**
		 * An overload taking a String, not an override of Object.equals; the lookup loop above
		 * relies on it to test primary and alternate letters.
		 */
		private boolean equals( String letter ) {
			if (letter==null) 
				return false;
			if ( dicomString!=null && dicomString.equalsIgnoreCase(letter)) 
				return true;
			if (alternateLetters!=null)
				for ( String alternateLetter: alternateLetters ) 
					if ( alternateLetter!=null && alternateLetter.equalsIgnoreCase(letter) )
						return true;
			return false;
		}
		/**
		 * Check if a string is a valid sex string
		 * @param sex
		 * @return true if the string is a valid sex
		 */
		public static boolean isValidSex(String sex) {
			// Checks only the primary DICOM letters, so "V" is rejected here even though
			// getSexFromDicomEquivalent maps it to FEMALE.
			if (sex == null)
				return false;
			for (PersonSex s : PersonSex.values()) {
				if (s.getDicomEquivalent().equalsIgnoreCase(sex))
					return true;
			}
			return false;
		}

	}

	public final static String NO_NAME = "[" + Language.translate("No name") + "]";
	public final static String NO_ID = "[" + Language.translate("No identification") + "]";

	Person(String name, Calendar birthDate) {
		this.mName = name;
		this.mBirthDate = birthDate;
	}

	Person(String name, PersonIdentifiers personIdentifiers, Calendar birthdate) {
		this.mName = name;
		this.personIdentifiers = personIdentifiers;
		this.mBirthDate = birthdate;
	}

	Person(String name, PersonIdentifier primaryIdentifier, Calendar birthdate) {
		this.mName = name;
		this.personIdentifiers = new PersonIdentifiers(primaryIdentifier);
		this.mBirthDate = birthdate;
	}

	Person() {
	}

	public Calendar getBirthDate() {
		return mBirthDate;
	}

	public void setBirthDate(Calendar birthDate) {
		mBirthDate = birthDate;
	}

	/**
	 * Each identifier is followed by a comma, and setLength then drops the last character. With
	 * two identifiers this removes the trailing comma. With none it removes the "{", giving
	 * "Identifiers:}".
	 */
	public String getIdentifiersForAudit() {
		StringBuilder sb = new StringBuilder();
		sb.append("Identifiers:{");
		for (PersonIdentifier identifier : personIdentifiers.getAllIdentifiers()) {
			sb.append(identifier.toString());
			sb.append(",");
		}
		sb.setLength(sb.length() - 1);
		sb.append("}");
		return sb.toString();
	}
	
	public PersonIdentifier getTemporaryId() {
		return personIdentifiers.getTemporaryId();
		
	}
	
	public PersonIdentifier getGlobalId() {
		return personIdentifiers.getGlobalIdentifier();
	}
	
	public PersonIdentifier getLocalId() {
		return personIdentifiers.getLocalIdentifier();
	}
	public PersonIdentifier getPrimaryIdentifier() {
		return personIdentifiers.getPrimaryIdentifier();
	}

	public String getPrimaryIdentifierValue() {
		return personIdentifiers.getPrimaryValue();
	}

	public PersonIdentifiers getPersonIdentifiers() {
		return personIdentifiers;
	}

	public void setPrimaryId(PersonIdentifier primaryId) {
		personIdentifiers.setPrimaryIdentifier(primaryId);

	}

	/**
	 * Builds a fresh PRIMARY identifier with the local issuer when there is no primary value or
	 * its issuer is not valid. Otherwise only the value changes and the existing issuer is kept.
	 */
	public void setPrimaryIdValue(String id) {
		if (getPrimaryIdentifierValue() == null || !getPrimaryIdentifier().hasValidIssuer())
			setPrimaryId(new PersonIdentifier(IdType.PRIMARY, id, IssuerManager.getInstance().getLocal()));
		else
			personIdentifiers.getPrimaryIdentifier().setValue(id);

	}

	/**
	 * A null argument is ignored. A PRIMARY identifier replaces the current primary, and any other
	 * type is added to the other ids.
	 */
	public void addId(PersonIdentifier pid) {
		if (pid != null) {
			if (IdType.PRIMARY == pid.getType()) {
				personIdentifiers.setPrimaryIdentifier(pid);
			} else {
				personIdentifiers.addOtherPatientId(pid);
			}
		}
	}

	public String getName() {
		return mName;
	}

	public String getFormattedName() {
		return WorklistProvider.normalizePNSeparations(mName, false, -1, false);
	}

	/**
	 * A blank name gives NO_NAME, and a name without a caret is returned whole. Otherwise the text
	 * before the first caret is returned, so "A^B^C" gives "A".
	 */
	public String getLastName() {
		if (StringUtils.isBlank(getName()))
			return Person.NO_NAME;
		if (!getName().contains("^"))
			return getName();
		return getName().substring(0, getName().indexOf("^"));
	}

	/**
	 * Takes everything after the first caret, so "A^B^C" gives "B^C". A name without a caret is
	 * returned whole, so first and last name are then the same.
	 */
	public String getFirstName() {
		if (StringUtils.isBlank(getName()))
			return Person.NO_NAME;
		if (!getName().contains("^"))
			return getName();
		return getName().substring(getName().indexOf("^") + 1);
	}

	public void setName(String name) {
		mName = name;
	}

	public String toStringP() {
		String s = "name=[" + getName()
				+ "], Identifiers=["
				+ this.getPersonIdentifiers().toString()
				+ "], birth date=[" + util_2.getStringFromDateCalendar(getBirthDate(), 0);
		return s;
	}

	/**
	 * True as soon as one field is set: a non-empty primary value, any non-null name (even ""), or
	 * a non-null birth date.
	 */
	public boolean isNotEmpty() {
		return (StringUtils.isNotEmpty(getPrimaryIdentifierValue())
				|| getName() != null
				|| getBirthDate() != null);
	}

	/**
	 * The birth date takes no part in this. Names must both be null or compare exactly, including
	 * case.
	 */
	@Override
	public boolean equals( Object obj ) {
		if ( !(obj instanceof Person) ) return false;
		Person person = (Person)obj;
		
		boolean equal = true;

		if ( person == null )
			return false;
		if (person.getPersonIdentifiers() != null) {
			if (getPersonIdentifiers() == null)
				equal = false;
			else
				equal &= person.getPersonIdentifiers().equals( getPersonIdentifiers() );
		} else {
			if (getPersonIdentifiers() == null)
				equal = false;
		}
	
		if (person.getName() != null) {
			if (getName() == null)
				equal = false;
			else
				equal &= (person.getName().compareTo(getName()) == 0);
		} else {
			if (getName() != null)
				equal = false;
		}

		return equal;
	}
	/**
	 * Repeats equals but lowercases both names first, so "AB^C" and "ab^c" compare equal.
	 */
	public boolean equalsCaseInsensitive(Person person) {
		boolean equal = true;
		if ( person == null )
			return false;
		if (person.getPersonIdentifiers() != null) {
			if (getPersonIdentifiers() == null)
				equal = false;
			else
				equal &= person.getPersonIdentifiers().equals( getPersonIdentifiers() );
		} else {
			if (getPersonIdentifiers() == null)
				equal = false;
		}
	
		if (person.getName() != null) {
			if (getName() == null)
				equal = false;
			else
				equal &= (person.getName().toLowerCase().compareTo(getName().toLowerCase()) == 0);
		} else {
			if (getName() != null)
				equal = false;
		}

		return equal;
	}


    /**
     * Each step adds prime times the running result plus a field hash, so result becomes 24 *
     * result + hash. With no primary value and a null name this gives 1, then 24, then 576.
     */
    @Override
	public int hashCode() {
	    int prime = 23;
	    int result = 1;
	    PersonIdentifier primary = personIdentifiers.getPrimaryIdentifier();
	    result += prime * result + (primary == null || primary.getValue() == null ? 0 : primary.getValue().hashCode());
	    result += prime * result + (mName == null ? 0 : mName.hashCode());
	    return result;
	}

	/**
	 * Write Object to ObjectOutputStream oos
	 */
	public void writeToOOS(ObjectOutputStream oos)
			throws IOException, ClassNotFoundException {
		//control code for Person.writeToOOS(): 1
		int control_write_value = 1;
		// The control value 1 marks a full record: control, then primary value, name and birth
		// date string, in that order. writeEmptyPersonToOOS writes only the control value 0.
		oos.writeObject(control_write_value);
		oos.writeObject(getPrimaryIdentifierValue());
		oos.writeObject(getName());
		oos.writeObject(util_2.getStringFromCalendar(getBirthDate(), 0));
	}

	public void writeEmptyPersonToOOS(ObjectOutputStream oos)
			throws IOException, ClassNotFoundException {
		int control_write_value = 0;
		oos.writeObject(control_write_value);
	}

	/**
	 * A position past the end of the path throws. A position exactly at the end means the path is
	 * used up, and the raw name is returned.
	 */
	@Override
    public Object getPropertyValue(int[] propertyDescription, int position)
			throws PropertiesException {
		if (position > propertyDescription.length)
			throw new PropertiesException(this, propertyDescription);
		if (position == propertyDescription.length)
			return getName();
		
		switch (propertyDescription[position]) {
		case 101: {
			String name = getName();
			if ( name == null || name.isEmpty() ) {
				return Person.NO_NAME;
			}
			return name;
		}
		// These codes are passed on at the same position, so PersonIdentifiers reads the code
		// itself. Code 4976 below passes position + 1, so the identifiers see only the rest of the
		// path.
		case 100:
		case 181:
		case 4975:
			return personIdentifiers.getPropertyValue(propertyDescription, position);
		case 202: {
			String name = getFormattedName();
			if ( name == null || name.isEmpty() ) {
				return Person.NO_NAME;
			}
			return name;
		}
		case 204: {
			String lastName = getLastName();
			if ( lastName == null || lastName.isEmpty() ) {
				return Person.NO_NAME;
			}
			return lastName;
		}
		case 203: {
			String firstName = getFirstName();
			if ( firstName == null || firstName.isEmpty() ) {
				return Person.NO_NAME;
			}
			return firstName;
		}
		case 200:
			// The calendar adapter gets the local date format and continues the path after this
			// code.
			return new CalendarPropertiesAdapter(getBirthDate(), Language.getLocalDateFormat()).getPropertyValue(propertyDescription, position+1);
		// Joins the primary value and the name before shortening. NO_NAME comes back only when the
		// primary value is "" and the name is null. With both null the helper is called with "".
		case 127: {
			String shortId = "";
			if (StringUtils.isNotEmpty(getPrimaryIdentifierValue()))
				shortId += getPrimaryIdentifierValue();
			if (getName() != null)
				shortId += getName();
			if ( getPrimaryIdentifierValue() != null && shortId.isEmpty() )
				return Person.NO_NAME;
			return SHORT_IDS_HELPER.computeShortId(shortId);
		}
		case 128:
			return getCategory();
		case 4976:
			return personIdentifiers.getPropertyValue(propertyDescription, position + 1);
		default:
			throw new PropertiesException(this, propertyDescription, position);
		}
	}


	/**
	 * Parallels getPropertyValue with display fallbacks. Code 100 returns the primary value or
	 * NO_ID, codes 101 and 202 both use the formatted name, and the date adapter gets no explicit
	 * format. Identifier codes 181, 4975 and 4976 are not handled here and throw.
	 */
	public Object getFormattedPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		if (position > propertyDescription.length)
			throw new PropertiesException(this, propertyDescription);
		if (position == propertyDescription.length)
			return getName();
		switch (propertyDescription[position]) {
		
		case 100: {
			String id = getPrimaryIdentifierValue();
			if ( StringUtils.isNotEmpty(id) )
				return id;
			return Person.NO_ID;
		}
		case 101:
		case 202: {
			String name = getFormattedName();
			if ( name == null || name.isEmpty() ) {
				return Person.NO_NAME;
			}
			return name;
		}
		case 204: {
			String lastName = getLastName();
			if ( lastName == null || lastName.isEmpty() ) {
				return Person.NO_NAME;
			}
			return lastName;
		}
		case 203: {
			String firstName = getFirstName();
			if ( firstName == null || firstName.isEmpty() ) {
				return Person.NO_NAME;
			}
			return firstName;
		}
		case 200:
			return new CalendarPropertiesAdapter(getBirthDate()).getPropertyValue(propertyDescription, position + 1);
		case 127: {
			String shortId = "";
			if (getPrimaryIdentifierValue() != null)
				shortId += getPrimaryIdentifierValue();
			if (getName() != null)
				shortId += getName();
			// Here any empty join yields NO_NAME, including both fields null, unlike the 127 case
			// in getPropertyValue.
			if ( shortId != null && shortId.isEmpty() )
				return Person.NO_NAME;
			return SHORT_IDS_HELPER.computeShortId(shortId);
		}
		case 128:
			return getCategory();
		default:
			throw new PropertiesException(this, propertyDescription, position);
		}
	}

	/**
	 * Write the person identifiers to the given stream
	 */
	public void writePersonIdentifiersToFile(DataOutputStream file)
			throws IOException {
		// Writes all identifiers through PersonIdentifiers; this class adds nothing to the stream.
		personIdentifiers.writeToFile(file);
	 
	}
	
	/**
	 * Returns fixed sample strings per code. Unlike the other lookups, a used-up path (position
	 * equal to length) throws rather than returning a value.
	 */
	public static Object getPropertyCalibrationValue(int[] propertyDescription, int position) throws PropertiesException  {
		if ( position >= propertyDescription.length) {
			throw new PropertiesException("Person", propertyDescription);
		}

		switch (propertyDescription[position]) {
		case 101:
		case 202:
			return "NameOfPerson Firstname";
		case 100:
			return "1234567890123";
		case 200:
			return "2001-01-01";
		case 204:
			return "NameOfPerson";
		case 203:
			return "Firstname";
		default:
			throw new PropertiesException("Person", "" +propertyDescription[position]);
		}		
	}
	
	/**
	 * Only acts when no primary identifier is set. getFirstName returns NO_NAME for a blank name,
	 * so that placeholder text reaches createTemporaryId. The birth date is passed as
	 * Calendar.toString() or null.
	 */
	public void addTemporaryIdAfterFillFromOis() {
		if ( personIdentifiers.getPrimaryIdentifier() == null) {
			String bd = getBirthDate() == null ? null : getBirthDate().toString();
			PersonIdentifier tpi = new PersonIdentifier(
					IssuerManager.createTemporaryId(getName(), getFirstName(), bd));
			setPrimaryId(tpi);
		}
	}

	/**
	 * Reverses the display fallbacks: null, NO_ID and NO_NAME all become "", and any other value
	 * passes through. A stored value whose text equals a placeholder is cleared too.
	 */
	public static Object getRealValue(Object value) {
		if (value == null)
			return "";
		if (value.equals(Person.NO_ID))
			return "";
		if (value.equals(Person.NO_NAME))
			return "";

		return value;
	}
	
	/**
	 * Get the Java class of the property at the given position of the description
	 * @param propertyDescription property path
	 * @param position position in the property path
	 * @return type as Java class
	 */
	public static Class getPropertyType(int[] propertyDescription, int position) throws PropertiesException {
		// Uses the same bounds rule as getPropertyValue: past the end throws, and exactly at the
		// end gives String for the raw name.
		if (position > propertyDescription.length)
			throw new PropertiesException("Person.getPropertyType", propertyDescription);
		if (position == propertyDescription.length)
			return String.class;
		
		switch (propertyDescription[position])
		{
		case 200:
			return CalendarPropertiesAdapter.class;
		case 174:
			return PersonSex.class;
		case 101:
		case 100:
		case 128:
		case 191:
			return String.class;
		case 182:
			return Boolean.class;
		case 202:
			return String.class;
		case 204:
			return String.class;
		case 203:
			return String.class;
		default:
			throw new PropertiesException("Person.getPropertyType", propertyDescription);
		}
	}

}
