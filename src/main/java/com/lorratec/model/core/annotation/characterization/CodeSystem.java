package com.lorratec.model.core.annotation.characterization;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * A code system (coding scheme) of concepts: its id, name (designator) and version.
 */
public class CodeSystem implements Serializable {
	private static final long serialVersionUID = 1L;

	private UUID id;
	private String name;
	private String version;

	public CodeSystem() {
	}

	/**
	 * @param id the id of the code system, or null when it is known by name and version only
	 */
	public CodeSystem(UUID id, String name, String version) {
		this.id = id;
		this.name = name;
		this.version = version;
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash go by name and version only and ignore the id. A system known by name
		// and version thus equals the same one loaded with its id.
		return obj instanceof CodeSystem && Objects.equals(name, ((CodeSystem) obj).name) && Objects.equals(version, ((CodeSystem) obj).version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, version);
	}
}
