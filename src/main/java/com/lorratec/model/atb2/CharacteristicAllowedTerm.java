/*
 * An AllowedTerm that also carries a list of CharacteristicQuantification entries for use under a
 * characteristic. Both constructors mirror the two AllowedTerm forms, one taking a UUID code
 * system plus display name and one taking meaning, value, scheme designator and version, and both
 * attach the quantification list by reference. The list may be null until the first add creates
 * it.
 */
package com.lorratec.model.atb2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CharacteristicAllowedTerm extends AllowedTerm {

	private static final long serialVersionUID = 6715855874199320403L;
	
	private List<CharacteristicQuantification> characteristicQuantifications;

	/**
	 * Forwards the UUID-based code-system form to AllowedTerm; the flags and validTerms inherited
	 * from AllowedTerm stay at their defaults.
	 */
	public CharacteristicAllowedTerm(String uri, String code, UUID codeSystem, String codeSystemName,
			String codeSystemVersion, String displayName,
			List<CharacteristicQuantification> characteristicQuantifications) {
		super(uri, code, codeSystem, codeSystemName, codeSystemVersion, displayName);
		this.characteristicQuantifications = characteristicQuantifications;
	}

	public CharacteristicAllowedTerm(String uri, String codeMeaning, String codeValue, String codingSchemeDesignator, String codingSchemeVersion,
			List<CharacteristicQuantification> characteristicQuantifications) {
		super(uri, codeMeaning, codeValue, codingSchemeDesignator, codingSchemeVersion);
		this.characteristicQuantifications = characteristicQuantifications;
	}


	/**
	 * Returns null when no list exists; an index outside 0..size-1 on an existing list throws
	 * IndexOutOfBoundsException.
	 */
	public CharacteristicQuantification getCharacteristicQuantification(int index) {
		if (characteristicQuantifications == null) {
            return null;
        }

		return characteristicQuantifications.get(index);
	}
	
	/**
	 * Creates the list on first use, then appends; duplicates and nulls are kept as given.
	 */
	public void addCharacteristicQuantification(CharacteristicQuantification characteristicQuantification) {
		if (characteristicQuantifications == null) {
			characteristicQuantifications = new ArrayList<CharacteristicQuantification>();
        }

		characteristicQuantifications.add(characteristicQuantification);
    }
	
	

}
