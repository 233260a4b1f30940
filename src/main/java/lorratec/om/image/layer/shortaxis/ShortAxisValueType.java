/*
 * Lists the short-axis value types, each pairing a stable id used for stored settings with a
 * translated display label.
 */
package lorratec.om.image.layer.shortaxis;

import lorratec.util.Language;

public enum ShortAxisValueType {
	LONG("LONG", Language.translate("Long")),
	SHORT("SHORT", Language.translate("Short")),
	PRODUCT("PRODUCT", Language.translate("Product"));

	private String  id;
	private String  name;
	
	private ShortAxisValueType(String _sId, String _sName) {
		id = _sId;
		name = _sName;
	}


	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	
	/**
	 * Matches ids case-insensitively, so "product" gives PRODUCT; null or unknown text gives null.
	 */
	public static ShortAxisValueType getTypeByName(String _sTypeName) {
		if (_sTypeName == null) {
			return null;
		}
		if ("LONG".equalsIgnoreCase(_sTypeName)){
			return LONG;
		}
		if ("SHORT".equalsIgnoreCase(_sTypeName)){
			return SHORT;
		}
		if ("PRODUCT".equalsIgnoreCase(_sTypeName)){
			return PRODUCT;
		}
		
		return null;
	}
}
