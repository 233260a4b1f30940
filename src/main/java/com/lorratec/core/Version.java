package com.lorratec.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A program version major.minor.patch.
 */
public final class Version implements Comparable<Version> {

	/**
	 * Anchored at the start only: leading spaces and a "v" are allowed, and anything after the
	 * last number is ignored, so "v7.3-rc1" gives 7.3.0.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("^\\s*[vV]?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

	private final int major;

	private final int minor;

	private final int patch;

	public Version(final int major, final int minor, final int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Reads a version such as "7.3.12", "7.3" or "7.3.12-SNAPSHOT" (the text after the numbers is ignored,
	 * missing numbers are 0).
	 *
	 * @param text the version text
	 * @return the version
	 * @throws IllegalArgumentException when the text does not start with a number
	 */
	public static Version valueOf(final String text) {
		if (text == null) {
			throw new IllegalArgumentException("No version");
		}
		final Matcher matcher = VERSION_PATTERN.matcher(text);
		if (!matcher.find()) {
			throw new IllegalArgumentException("Invalid version: " + text);
		}
		// A number too large for an int makes parseInt throw NumberFormatException, itself an
		// IllegalArgumentException.
		return new Version(Integer.parseInt(matcher.group(1)), parse(matcher.group(2)), parse(matcher.group(3)));
	}

	private static int parse(final String number) {
		return number == null ? 0 : Integer.parseInt(number);
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	@Override
	public int compareTo(final Version other) {
		int result = Integer.compare(major, other.major);
		if (result == 0) {
			result = Integer.compare(minor, other.minor);
		}
		if (result == 0) {
			result = Integer.compare(patch, other.patch);
		}
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof Version)) {
			return false;
		}
		return compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as compareTo, so versions equal by equals have equal hashes.
		return (major * 31 + minor) * 31 + patch;
	}

	@Override
	public String toString() {
		// Always three numbers: "7.3" is printed as 7.3.0.
		return major + "." + minor + "." + patch;
	}
}
