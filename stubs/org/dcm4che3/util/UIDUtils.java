/*
 * Stand-in for dcm4che3 (org.dcm4che3.util.UIDUtils), the DICOM toolkit that no registry serves
 * here. Makes unique UIDs the way DICOM Part 5 (B.2) allows without a registered root: "2.25."
 * followed by a random UUID as an unsigned decimal number.
 */
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UID helpers.
 */
public final class UIDUtils {

	private UIDUtils() {
	}

	/** @return a new UID, "2.25." and the decimal value of a random UUID (at most 44 characters) */
	public static String createUID() {
		UUID uuid = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, b);
	}
}
