/*
 * Laterality coded as "L", "R" or "U".
 */
package lorratec.om.image.enums;

public enum Side {
    LEFT ("L"),
    RIGHT ("R"),
    UNKNOWN ("U");

    private final String value;

    private Side(final String value) {
        this.value = value;
    }

    public String getValue() {
    	return this.value;
    }

    /**
     * True only for the pair LEFT and RIGHT in either order; UNKNOWN is never symmetric.
     */
    public boolean isSymmetric(final Side side) {
    	return this == Side.RIGHT && side == Side.LEFT ||
    			this == Side.LEFT && side == Side.RIGHT;
    }

    /**
     * Unknown or null codes fall back to UNKNOWN, so callers never get null.
     */
    public static Side get(final String value) {
		for (Side s : values()) {
			if (s.getValue().equalsIgnoreCase(value)) {
				return s;
			}
        }
		return Side.UNKNOWN;
	}

}
