package com.lorratec.core;

import java.util.Objects;

/**
 * Identity of an entity: its site scope (the domain of its site, e.g. "hospital.fr"), and within it the entity type and the entity name.
 * An identity with the site scope only stands for the whole site (e.g. as scope of a setting). The
 * text form joins the known parts with ':', e.g. "hospital.fr:tms:tms1".
 */
public class EntityIdentity {

	private static final String SEPARATOR = ":";

	private String siteScope;

	private String entityType;

	private String entityName;

	/**
	 * For the JSON readers.
	 */
	public EntityIdentity() {
	}

	/**
	 * @param siteScope the site scope of the identity
	 */
	public EntityIdentity(final String siteScope) {
		this(siteScope, null, null);
	}

	/**
	 * @param siteScope the site scope of the entity
	 * @param entityType the type name of the entity
	 * @param entityName the name of the entity
	 */
	public EntityIdentity(final String siteScope, final String entityType, final String entityName) {
		this.siteScope = siteScope;
		this.entityType = entityType;
		this.entityName = entityName;
	}

	public String getSiteScope() {
		return siteScope;
	}

	public void setSiteScope(final String siteScope) {
		this.siteScope = siteScope;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(final String entityType) {
		this.entityType = entityType;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(final String entityName) {
		this.entityName = entityName;
	}

	@Override
	public boolean equals(final Object obj) {
		// Subclasses can be equal to this class; hashCode uses the same three fields.
		if (!(obj instanceof EntityIdentity)) {
			return false;
		}
		final EntityIdentity other = (EntityIdentity) obj;
		return Objects.equals(siteScope, other.siteScope) && Objects.equals(entityType, other.entityType)
				&& Objects.equals(entityName, other.entityName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(siteScope, entityType, entityName);
	}

	@Override
	public String toString() {
		// String.valueOf writes a null site scope as "null", e.g. "null:tms".
		final StringBuilder text = new StringBuilder(String.valueOf(siteScope));
		// Null parts are skipped, so a type-less "hospital.fr:tms1" reads the same as a name-less
		// one; equals compares the fields, not this text.
		if (entityType != null) {
			text.append(SEPARATOR).append(entityType);
		}
		if (entityName != null) {
			text.append(SEPARATOR).append(entityName);
		}
		return text.toString();
	}
}
