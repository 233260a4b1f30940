package com.lorratec.model.core.annotation.semantics;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorratec.model.core.Identifier;
import com.lorratec.model.core.Patient;

/**
 * A patient as the RDF store holds it, known by a URI made from its primary identifier.
 */
public class SemanticPatient extends Patient implements SemanticResource {
	private static final long serialVersionUID = 1L;

	private URI uri;

	public SemanticPatient() {
	}

	/**
	 * A semantic patient with the data of the patient.
	 */
	public SemanticPatient(Patient patient) {
		setIdentifiers(patient.getIdentifiers());
		setName(patient.getName());
		setBirthDate(patient.getBirthDate());
		setGender(patient.getGender());
		if (patient instanceof SemanticPatient) {
			// Only a semantic patient has a URI to carry over; from a plain patient it stays null
			// until buildUri.
			uri = ((SemanticPatient) patient).uri;
		}
	}

	@JsonIgnore
	public static URI getBaseURI() {
		return InstanceBaseUriSingleton.getInstance().resolve("Patient/");
	}

	/**
	 * The URI is made from the value and issuer of the primary identifier.
	 * 
	 * @throws IllegalStateException without primary identifier
	 */
	@Override
	public void buildUri() {
		Identifier primary = getPrimaryId();
		if (primary == null || primary.getValue() == null) {
			throw new IllegalStateException("A patient URI needs a primary identifier");
		}
		// The issuer is appended only when it is neither null nor empty: value "12345" with issuer
		// "HOSP" gives "12345@HOSP", with no issuer just "12345".
		String localPart = primary.getValue() + (primary.getIssuer() != null && !primary.getIssuer().isEmpty() ? "@" + primary.getIssuer() : "");
		// Encoding keeps any "/", "#", ":" or space of the identifier inside one path segment:
		// "12345@HOSP" becomes "12345%40HOSP", and a space becomes "+".
		this.uri = getBaseURI().resolve(URLEncoder.encode(localPart, StandardCharsets.UTF_8));
	}

	@Override
	public URI getUri() {
		return uri;
	}

	@Override
	public void setUri(URI uri) {
		this.uri = uri;
	}
}
