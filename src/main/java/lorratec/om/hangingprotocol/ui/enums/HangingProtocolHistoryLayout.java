/*
 * Lists the history layouts, each pairing a translated display label with a fixed lookup value,
 * and get maps a stored value back to its constant.
 */
package lorratec.om.hangingprotocol.ui.enums;

import lorratec.util.Language;

public enum HangingProtocolHistoryLayout {
        HORIZONTAL(Language.translate("Horizontal"), "Horizontal"),
        VERTICAL(Language.translate("Vertical"), "Vertical"),
        NONE(Language.translate("Today"), "Today");
        
        private final String displayName;
        private final String value;

		private HangingProtocolHistoryLayout(String displayName, String value) {
			this.displayName = displayName;
			this.value = value;
		}

		public String getDisplayName() {
			return displayName;
		}
        
		public String getValue() {
			return value;
		}

		/**
		 * @param value
		 * 			the 'value' string of the enum
		 * 
		 *  @return the corresponding enum object or null if none matches
		 */
		public static HangingProtocolHistoryLayout get(String value) {
			// Matching ignores case, so "vertical" gives VERTICAL. NONE's value is "Today", so
			// get("None") returns null. A null argument matches nothing and also yields null.
			for (HangingProtocolHistoryLayout l : values()) {
				if (l.getValue().equalsIgnoreCase(value)) {
					return l;
				}
			}
			return null;
		}
        
    }
