/*
 * Stand-in for dcm4che3 (org.dcm4che3.data.VR), the DICOM toolkit that no registry serves here.
 * The value representations of DICOM Part 5, with what the stand-in reader and writer need: the
 * two-letter code, the header length in explicit VR syntaxes, padding, and how values are coded.
 */
package org.dcm4che3.data;

/**
 * DICOM value representation.
 */
public enum VR {
	AE(Kind.TEXT, 8, 0), AS(Kind.TEXT, 8, 0), AT(Kind.TAG, 8, 2), CS(Kind.TEXT, 8, 0), DA(Kind.TEXT, 8, 0),
	DS(Kind.DECIMAL, 8, 0), DT(Kind.TEXT, 8, 0), FD(Kind.FLOAT, 8, 8), FL(Kind.FLOAT, 8, 4), IS(Kind.INT_STRING, 8, 0),
	LO(Kind.TEXT, 8, 0), LT(Kind.SINGLE_TEXT, 8, 0), OB(Kind.BYTES, 12, 1), OD(Kind.FLOAT, 12, 8), OF(Kind.FLOAT, 12, 4),
	OL(Kind.UNSIGNED, 12, 4), OV(Kind.UNSIGNED, 12, 8), OW(Kind.UNSIGNED, 12, 2), PN(Kind.TEXT, 8, 0), SH(Kind.TEXT, 8, 0),
	SL(Kind.SIGNED, 8, 4), SQ(Kind.SEQUENCE, 12, 0), SS(Kind.SIGNED, 8, 2), ST(Kind.SINGLE_TEXT, 8, 0), SV(Kind.SIGNED, 12, 8),
	TM(Kind.TEXT, 8, 0), UC(Kind.TEXT, 12, 0), UI(Kind.TEXT, 8, 0), UL(Kind.UNSIGNED, 8, 4), UN(Kind.BYTES, 12, 1),
	UR(Kind.SINGLE_TEXT, 12, 0), US(Kind.UNSIGNED, 8, 2), UT(Kind.SINGLE_TEXT, 12, 0), UV(Kind.UNSIGNED, 12, 8);

	/** How the values of a VR are coded. */
	enum Kind {
		TEXT, SINGLE_TEXT, DECIMAL, INT_STRING, TAG, FLOAT, SIGNED, UNSIGNED, BYTES, SEQUENCE
	}

	final Kind kind;

	private final int headerLength;

	private final int unitSize;

	VR(Kind kind, int headerLength, int unitSize) {
		this.kind = kind;
		this.headerLength = headerLength;
		this.unitSize = unitSize;
	}

	/** @return the two characters of the VR as a big endian 16 bit code, e.g. 0x5553 for US */
	public int code() {
		return (name().charAt(0) << 8) | name().charAt(1);
	}

	/** @return 8 for VRs with a 16 bit length field in explicit VR syntaxes, 12 for the others */
	public int headerLength() {
		return headerLength;
	}

	/** @return size in bytes of one binary value (the unit swapped in big endian), 0 for text */
	public int unitSize() {
		return unitSize;
	}

	/** @return true when the values are characters */
	public boolean isStringType() {
		return kind == Kind.TEXT || kind == Kind.SINGLE_TEXT || kind == Kind.DECIMAL || kind == Kind.INT_STRING;
	}

	/** @return the byte that pads a value of odd length: NUL for UI and binary values, space for text */
	public int paddingByte() {
		return isStringType() && this != UI ? ' ' : 0;
	}

	/**
	 * @param code two characters as read from an explicit VR header
	 * @return the VR, or null when the code names none
	 */
	public static VR valueOf(int code) {
		// An unknown code gives null in this stub; dcm4che3 logs a warning and returns UN instead.
		for (VR vr : values()) {
			if (vr.code() == code) {
				return vr;
			}
		}
		return null;
	}
}
