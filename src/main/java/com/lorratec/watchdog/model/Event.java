/*
 * Holds one watchdog event as a mutable bean: a nested Entity describing the sender, an event code
 * string, a description, a creation time and a string-to-string context map. The entity setters on
 * Event forward to one Entity created with the event, so values set through either class land in
 * the same object. The context is never null, and setContext stores a copy of the map it is given.
 */
package com.lorratec.watchdog.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An event sent to the watchdog service: which entity sends it, its code, a description and
 * context values.
 */
public class Event {

	/**
	 * The entity an event is about.
	 */
	public static class Entity {
		private String entityId;
		private String entityName;
		private String hostname;
		private String version;
		private String osName;
		private String osArch;

		public String getEntityId() {
			return entityId;
		}

		public void setEntityId(final String entityId) {
			this.entityId = entityId;
		}

		public String getEntityName() {
			return entityName;
		}

		public void setEntityName(final String entityName) {
			this.entityName = entityName;
		}

		public String getHostname() {
			return hostname;
		}

		public void setHostname(final String hostname) {
			this.hostname = hostname;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(final String version) {
			this.version = version;
		}

		public String getOsName() {
			return osName;
		}

		public void setOsName(final String osName) {
			this.osName = osName;
		}

		public String getOsArch() {
			return osArch;
		}

		public void setOsArch(final String osArch) {
			this.osArch = osArch;
		}
	}

	/**
	 * Final and created with the event, so getEntity and the forwarding setters below always use
	 * this same object.
	 */
	private final Entity entity = new Entity();

	private String eventCode;

	private String description;

	/**
	 * Defaults to the moment the event object is constructed; setTimestamp can replace it, for
	 * instance when an event is rebuilt from stored data.
	 */
	private long timestamp = System.currentTimeMillis();

	/**
	 * getContext returns this map itself, so callers can add values to it directly, while
	 * setContext swaps in a new map.
	 */
	private Map<String, String> context = new HashMap<>();

	public Entity getEntity() {
		return entity;
	}

	public void setEntityId(final String entityId) {
		entity.setEntityId(entityId);
	}

	public void setEntityName(final String entityName) {
		entity.setEntityName(entityName);
	}

	public void setHostname(final String hostname) {
		entity.setHostname(hostname);
	}

	public void setVersion(final String version) {
		entity.setVersion(version);
	}

	public void setOsName(final String osName) {
		entity.setOsName(osName);
	}

	public void setOsArch(final String osArch) {
		entity.setOsArch(osArch);
	}

	public String getEventCode() {
		return eventCode;
	}

	public void setEventCode(final String eventCode) {
		this.eventCode = eventCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * @return the time the event was created, in milliseconds since the epoch.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public Map<String, String> getContext() {
		return context;
	}

	public void setContext(final Map<String, String> context) {
		// Copying means later changes to the caller's map do not reach the event; a null argument
		// gives an empty map, so getContext never returns null.
		this.context = context == null ? new HashMap<>() : new HashMap<>(context);
	}

	@Override
	public String toString() {
		// Only the entity id is taken from the entity, and the timestamp is left out, so two
		// events differing only in time print alike.
		return "Event[" + eventCode + ", " + entity.getEntityId() + ", " + description + ", " + context + "]";
	}
}
