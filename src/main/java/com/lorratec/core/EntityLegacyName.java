package com.lorratec.core;

import java.text.ParseException;

/**
 * An entity address of the old form "entity.site.country" (e.g. "tms1.hospital.fr").
 */
public final class EntityLegacyName {

	private final String entityName;

	private final String siteName;

	private final String siteCountry;

	private EntityLegacyName(final String entityName, final String siteName, final String siteCountry) {
		this.entityName = entityName;
		this.siteName = siteName;
		this.siteCountry = siteCountry;
	}

	/**
	 * @param tmAddress an address "entity.site.country"; a site name may hold dots itself
	 * @return the parts of the address
	 * @throws ParseException when the address has less than three non-empty parts
	 */
	public static EntityLegacyName fromString(final String tmAddress) throws ParseException {
		if (tmAddress == null) {
			throw new ParseException("No entity address", 0);
		}
		// Entity ends at the first dot and country starts after the last, so only the site may
		// hold dots ("tms1.a.b.fr" gives site "a.b").
		final int first = tmAddress.indexOf('.');
		final int last = tmAddress.lastIndexOf('.');
		// Rejects no dot or an empty entity, a single dot, an empty country and an empty site; the
		// error offset is 0 when there is no dot.
		if (first <= 0 || last == first || last == tmAddress.length() - 1 || last - first < 2) {
			throw new ParseException("Invalid entity address, expected entity.site.country: " + tmAddress,
					Math.max(first, 0));
		}
		return new EntityLegacyName(tmAddress.substring(0, first), tmAddress.substring(first + 1, last),
				tmAddress.substring(last + 1));
	}

	public String getEntityName() {
		return entityName;
	}

	public String getSiteName() {
		return siteName;
	}

	public String getSiteCountry() {
		return siteCountry;
	}

	@Override
	public String toString() {
		return entityName + "." + siteName + "." + siteCountry;
	}
}
