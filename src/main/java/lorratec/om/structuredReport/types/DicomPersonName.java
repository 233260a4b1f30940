/*
 * Splits a caret-separated DICOM person name into last, first, middle, prefix and suffix
 * components, which callers can read and change one by one. It can rebuild either a
 * space-separated display string or the caret form. The constructor fills the fields by position.
 * getFormatedName reorders them for display, and toString returns the caret form through
 * getDicomValue, so changes made through the setters show up in both outputs.
 */
package lorratec.om.structuredReport.types;

import java.util.Vector;

import lorratec.util.StringUtilities;
import lorratec.util.properties.IFunctionProperties;

public class DicomPersonName implements IFunctionProperties {

	private String lastName = null;
	private String firstName = null;
	private String middleName = null;
	private String namePrefix = null;
	private String nameSuffix = null;

	/**
	 * A null argument leaves all five components null, and any tokens after the fifth are ignored.
	 */
	public DicomPersonName(String dicomPN) {
		if (dicomPN != null) {
			// For "Doe^John", last name is "Doe", first name is "John", and the other three stay
			// null. Empty components keep their position and stay null, so "Doe^^^Dr" has the
			// prefix "Dr".
			String[] values = StringUtilities.getTokensHE(dicomPN, "^");
			for (int i = 0; i < values.length; i++) {
				// Empty tokens become null so that both output methods treat them like absent
				// components.
				if (values[i].isEmpty()) {
					values[i] = null;
				}
			}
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
	 * Joins the non-null components with spaces in display order: prefix, first, middle, last,
	 * suffix, with a comma added after the suffix. Example: "Doe^John^^Dr^Jr" gives "Dr John Doe
	 * Jr,".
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

		return StringUtilities.concatenateStrings(components, " ");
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
	 * Rebuilds the caret form in DICOM order; trailing null components are dropped and inner
	 * null components are left empty, so later components keep their position.
	 */
	private String getDicomValue() {

		Vector components = new Vector();

		components.addElement(lastName);
		components.addElement(firstName);
		components.addElement(middleName);
		components.addElement(namePrefix);
		components.addElement(nameSuffix);
		// Example: with only the last and first names set, the three trailing nulls are removed
		// and the result is "Doe^John".
		while (!components.isEmpty() && components.lastElement() == null) {
			components.removeElementAt(components.size() - 1);
		}
		for (int i = 0; i < components.size(); i++) {
			if (components.elementAt(i) == null) {
				components.setElementAt("", i);
			}
		}

		return StringUtilities.concatenateStrings(components, "^");

	}

}
