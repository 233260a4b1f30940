package lorratec.om.structuredReport.types;

import java.util.Vector;

import lorratec.util.StringUtilities;
import lorratec.util.properties.IFunctionProperties;

/**
 * Holds the five caret-separated DICOM person name components in order: last, first, middle,
 * prefix, suffix. Components missing from the input stay null.
 */
public class DicomPersonName implements IFunctionProperties {

	private String lastName = null;
	private String firstName = null;
	private String middleName = null;
	private String namePrefix = null;
	private String nameSuffix = null;

	public DicomPersonName(String dicomPN) {
		if (dicomPN != null) {
			// For "Doe^John", last name is "Doe", first name is "John", and the other three stay
			// null.
			String[] values = StringUtilities.getTokens(dicomPN, "^", false);
			if (values.length > 0) {
				lastName = values[0];
			}
			if (values.length > 1) {
				firstName = values[1];
			}
			if (values.length > 2) {
				middleName = values[2];
			}
			if (values.length > 3) {
				namePrefix = values[3];
			}
			if (values.length > 4) {
				nameSuffix = values[4];
			}
		}
	}

	/**
	 * Orders the components as prefix, first, middle, last, suffix, and appends a comma to the
	 * suffix; "Doe^John" gives "John Doe".
	 */
	public String getFormatedName() {

		Vector components = new Vector();

		if (namePrefix != null) {
			components.addElement(namePrefix);
		}
		if (firstName != null) {
			components.addElement(firstName);
		}
		if (middleName != null) {
			components.addElement(middleName);
		}
		if (lastName != null) {
			components.addElement(lastName);
		}
		if (nameSuffix != null) {
			components.addElement(nameSuffix + ",");
		}

		String result = StringUtilities.concatenateStrings(components, " ");
		return result;
	}

	public String getCategory() {
		return "PName";
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public String toString() {
		return getDicomValue();
	}

	/**
	 * Rebuilds the caret form in DICOM order; null components are skipped instead of left empty,
	 * so later components can shift position.
	 */
	private String getDicomValue() {

		Vector components = new Vector();

		if (lastName != null) {
			components.addElement(lastName);
		}
		if (firstName != null) {
			components.addElement(firstName);
		}
		if (middleName != null) {
			components.addElement(middleName);
		}
		if (namePrefix != null) {
			components.addElement(namePrefix);
		}
		if (nameSuffix != null) {
			components.addElement(nameSuffix);
		}

		String result = StringUtilities.concatenateStrings(components, "^");

		return result;

	}

}
