package lorratec.om.structuredReport.types;

/**
 * Model of document types (Modality SOP Class UID).
 */
public class DocumentTypes extends TypeMap {

	/**
	 * Here the invalid value is 1, not 0, so unknown and invalid share 1 and no type uses 2.
	 */
	private static final int invalid = 1;

	/**
	 * unknown document type
	 */
	public static final int unknown = 1;

	/**
	 * Basic Text SR
	 */
	public static final int BasicTextSR = 3;

	/**
	 * Enhanced SR
	 */
	public static final int EnhancedSR = 4;

	/**
	 * Comprehensive SR
	 */
	public static final int ComprehensiveSR = 5;

	/**
	 * Key Object Doc
	 */
	public static final int KeyObjectDoc = 6;

	/**
	 * Mammography CAD SR
	 */
	public static final int MammographyCadSR = 7;

	/**
	 * Chest CAD SR
	 */
	public static final int ChestCadSR = 8;

	/**
	 * Procedure Log
	 */
	public static final int ProcedureLog = 9;
	
	/**
	 * X-Ray Radiation Dose SR Storage
	 */
	public static final int XRayRadiationDoseSR = 10;

	protected DocumentTypes() {
		// Defined terms are SOP Class UIDs, the additional string is the modality and the nickname
		// is a readable label. ProcedureLog is listed after XRayRadiationDoseSR, but lookups
		// search by value, so order does not matter unless a key is duplicated.
		super(new MapElement[] {
				new MapElement(invalid, "", "", "invalid document type")
				, new MapElement (BasicTextSR, "1.2.840.10008.5.1.4.1.1.88.11", "SR", "Basic Text SR")
				, new MapElement(EnhancedSR, "1.2.840.10008.5.1.4.1.1.88.22", "SR", "Enhanced SR")
				, new MapElement(ComprehensiveSR, "1.2.840.10008.5.1.4.1.1.88.33", "SR", "Comprehensive SR")
				, new MapElement(KeyObjectDoc, "1.2.840.10008.5.1.4.1.1.88.59", "KO", "Key Object Selection Document")
				, new MapElement(MammographyCadSR, "1.2.840.10008.5.1.4.1.1.88.50", "SR", "Mammography CAD SR")
				, new MapElement(ChestCadSR, "1.2.840.10008.5.1.4.1.1.88.65", "SR", "Chest CAD SR")
				, new MapElement(XRayRadiationDoseSR, "1.2.840.10008.5.1.4.1.1.88.67", "SR", "X-Ray Radiation Dose SR Storage")
				, new MapElement(ProcedureLog, "1.2.840.10008.5.1.4.1.1.88.40", "SR", "Procedure Log")
		}, invalid);
	}

	/**
	 * Get Modality for a given SOP Class UID.
	 * 
	 * @param sopClassUid
	 * @return Modality for the SOP Class UID.
	 */
	public String getDocumentModality(String sopClassUid) {
		// An unknown UID gives an empty string, while the invalid entry itself also gives an empty
		// modality.
		MapElement elt = findMapElement(sopClassUid);
		if (elt == null)
			return "";
		else
			return elt.getAdditionalString();
	}
	
	/**
	 * An unknown UID gives an empty string rather than the nickname of the invalid entry.
	 */
	public String getDocumentNickname(String sopClassUid) {
		MapElement elt = findMapElement(sopClassUid);
		if (elt == null)
			return "";
		else
			return elt.getNickname();
	}
}
