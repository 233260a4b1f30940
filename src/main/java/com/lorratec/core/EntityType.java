package com.lorratec.core;

/**
 * The kinds of entities (programs) of the suite. Each has a numeric code (stored in the entity
 * profiles and the entity table), a name (the start of its login, e.g. "tms" in "tms1.site.fr")
 * and a short name used to build document ids.
 */
public enum EntityType {
	/**
	 * The ids are the codes kept in profiles and the entity table, so a constant's id must not
	 * change. Ids and names must stay unique, or fromId and fromName return the first match.
	 */
	TMS(1, "tms", "S", true),
	TMP(2, "tmp", "P", true),
	TMAA(3, "tmaa", "A", true),
	LEGACY_TMR(4, "tmr", "R", true),
	TMRHE(5, "tmrhe", "RHE", true),
	TMRL(6, "tmrl", "RL", true),
	TMRGP(7, "tmrgp", "RGP", true),
	TMPC(8, "tmpc", "PC", true),
	TMAAC(9, "tmaac", "AC", true),
	CAPTURE(10, "capture", "C", true),
	TMWKL(11, "tmwkl", "WKL", true),
	TMP_TOOL(12, "tmptool", "PT", true),
	DCMTK_MGR(13, "dcmtkmanager", "DM", true),
	BACKUPER(14, "backuper", "B", true),
	ADMIN(15, "admin", "ADM", true);

	private final int id;

	private final String name;

	private final String shortName;

	private final boolean needProfile;

	EntityType(final int id, final String name, final String shortName, final boolean needProfile) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.needProfile = needProfile;
	}

	/**
	 * @param id a type code
	 * @return the type of this code
	 * @throws IllegalArgumentException when no type has this code
	 */
	public static EntityType fromId(final int id) {
		// Linear scan over the constants; an unknown code is an error, never null.
		for (final EntityType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown entity type code " + id);
	}

	/**
	 * @param name a type name, in any case
	 * @return the type of this name
	 * @throws IllegalArgumentException when no type has this name
	 */
	public static EntityType fromName(final String name) {
		for (final EntityType type : values()) {
			// A null name matches nothing and ends in IllegalArgumentException; "TMS" and "tms"
			// both give TMS.
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown entity type name " + name);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	/**
	 * @return true when entities of this type are declared with a profile (and can be chosen when an entity is encoded).
	 */
	public boolean isNeedProfile() {
		return needProfile;
	}
}
