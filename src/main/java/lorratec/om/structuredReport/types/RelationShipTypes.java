/*
 * Maps relationship type codes to their defined terms and nicknames through the TypeMap table.
 * Separately, it gives a translated display label for any code. Lookups of terms or codes that are
 * not in the table fall back to code 0. The isRoot entry has an empty defined term and an empty
 * nickname.
 */
package lorratec.om.structuredReport.types;

import lorratec.util.Language;

/**
 * Model of relationship types (Relationship Type).
 */
public class RelationShipTypes extends TypeMap {

	/**
	 * Code 0 is the fallback for failed lookups and the value that isValid rejects, and it has the
	 * same value as unknown.
	 */
	private static final int invalid = 0;

	/**
	 * unknown relationship type
	 */
	public static final int unknown = 0;

	/**
	 * RelationshipType value: Root of a document TREE
	 */
	public static final int isRoot = 1;

	/**
	 * Relationship Type: Contains.
	 */
	public static final int contains = 2;

	/**
	 * Relationship Type: Has observation context.
	 */
	public static final int hasObsContext = 3;

	/**
	 * Relationship Type: Has acquisition context.
	 */
	public static final int hasAcqContext = 4;

	/**
	 * Relationship Type: Has concept modifier.
	 */
	public static final int hasConceptMod = 5;

	/**
	 * Relationship Type: Has properties.
	 */
	public static final int hasProperties = 6;

	/**
	 * Relationship Type: Inferred from.
	 */
	public static final int inferredFrom = 7;

	/**
	 * Relationship Type: Selected from.
	 */
	public static final int selectedFrom = 8;

	protected RelationShipTypes() {
		// isRoot shares the empty defined term with the invalid entry, so a lookup by term alone
		// does not identify it.
		super(new MapElement[] {
				new MapElement(invalid, "", "invalid/unknown relationship type")
				, new MapElement(isRoot, "", "")
				, new MapElement(contains, "CONTAINS", "contains")
				, new MapElement(hasObsContext, "HAS OBS CONTEXT", "has obs context")
				, new MapElement(hasAcqContext, "HAS ACQ CONTEXT", "has acq context")
				, new MapElement(hasConceptMod, "HAS CONCEPT MOD", "has concept mod")
				, new MapElement(hasProperties, "HAS PROPERTIES", "has properties")
				, new MapElement(inferredFrom, "INFERRED FROM", "inferred from")
				, new MapElement(selectedFrom, "SELECTED FROM", "selected from")
		}, invalid);
	}
	
	/**
	 * Works from the code alone rather than the map table, passing a fixed English label through
	 * Language.translate. isRoot, unknown and any other code not listed all get the translated
	 * "Unknown" label.
	 */
	public static String getRelationshipNickname(int relationshipType){
		String relationshipText;
		switch (relationshipType) {
		case RelationShipTypes.contains:
			relationshipText = Language.translate("Contains");
			break;
		case RelationShipTypes.hasObsContext:
			relationshipText = Language.translate("Observation Context");
			break;
		case RelationShipTypes.hasAcqContext:
			relationshipText = Language.translate("Acquisition Context");
			break;
		case RelationShipTypes.hasConceptMod:
			relationshipText = Language.translate("Concept Modifier");
			break;
		case RelationShipTypes.hasProperties:
			relationshipText = Language.translate("Properties");
			break;
		case RelationShipTypes.inferredFrom:
			relationshipText = Language.translate("Inferred from");
			break;
		case RelationShipTypes.selectedFrom:
			relationshipText = Language.translate("Selected from");
			break;
		default:
			relationshipText = Language.translate("Unknown");
			break;
		}
		return relationshipText;
	}
}
