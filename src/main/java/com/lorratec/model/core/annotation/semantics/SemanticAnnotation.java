package com.lorratec.model.core.annotation.semantics;

import java.io.Serializable;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorratec.model.core.Image;
import com.lorratec.model.core.Patient;
import com.lorratec.model.core.Series;
import com.lorratec.model.core.Study;
import com.lorratec.model.core.annotation.calculation.Calculation;
import com.lorratec.model.core.annotation.characterization.Characterization;
import com.lorratec.model.core.annotation.markup.Markup;
import com.lorratec.model.core.users.User;

/**
 * An annotation of images as exchanged (in JSON, inside an AnnotationResource) and stored in the
 * RDF store: the images annotated (with their series, study and patient), the measure computed,
 * the markup drawn, the characterizations given, the user and the times of creation, last change
 * and deletion. The display settings of the measure go in the properties.
 * <p>
 * Its URI is made from the measure id under the instance base URI.
 */
public class SemanticAnnotation implements SemanticResource, Serializable {
	private static final long serialVersionUID = 1L;

	private URI uri;
	private URI documentUri;
	private String name;
	private String description;
	private User user;
	private LocalDateTime createdTime;
	private LocalDateTime updatedTime;
	private LocalDateTime deletedTime;
	private boolean addedInMeasureTracker;
	private List<SemanticImage> semanticImages = new ArrayList<>();
	private Calculation calculation;
	private Markup markup;
	private List<Characterization> characterizations = new ArrayList<>();
	/**
	 * LinkedHashMap keeps the settings in the order they were put.
	 */
	private Map<String, String> properties = new LinkedHashMap<>();

	/**
	 * @return the base URI of the annotations
	 */
	public static URI getBaseURI() {
		return InstanceBaseUriSingleton.getInstance().resolve("Annotation/");
	}

	/**
	 * Makes the URI from the measure id.
	 */
	public void buildUri(String measureId) {
		// The measure id becomes the last segment: "m1" gives ".../instance/Annotation/m1".
		this.uri = getBaseURI().resolve(measureId);
	}

	/**
	 * @return the id the URI was made from (its last segment), or null without URI
	 */
	@JsonIgnore
	public String getMeasureId() {
		// Inverse of buildUri(measureId): ".../Annotation/m1" gives "m1". If init changed the base
		// since the URI was made, relativize finds no match and the whole URI comes back.
		return uri != null ? getBaseURI().relativize(uri).toString() : null;
	}

	/**
	 * The URI of an annotation is made from its measure id, which it already has.
	 * 
	 * @throws IllegalStateException without URI
	 */
	@Override
	public void buildUri() {
		// Only checks and never makes a URI, since the measure id is not kept apart from it.
		if (uri == null) {
			throw new IllegalStateException("The URI of an annotation is made from its measure id: use buildUri(measureId)");
		}
	}

	@Override
	public URI getUri() {
		return uri;
	}

	@Override
	public void setUri(URI uri) {
		this.uri = uri;
	}

	/**
	 * @return the URI of the document (structured report) the annotation belongs to, or null
	 */
	public URI getDocumentUri() {
		return documentUri;
	}

	public void setDocumentUri(URI documentUri) {
		this.documentUri = documentUri;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@JsonIgnore
	public User getSemanticUser() {
		return user;
	}

	public LocalDateTime getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(LocalDateTime createdTime) {
		this.createdTime = createdTime;
	}

	public LocalDateTime getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(LocalDateTime updatedTime) {
		this.updatedTime = updatedTime;
	}

	/**
	 * @return when the annotation was deleted, null while it is not
	 */
	public LocalDateTime getDeletedTime() {
		return deletedTime;
	}

	public void setDeletedTime(LocalDateTime deletedTime) {
		this.deletedTime = deletedTime;
	}

	@JsonIgnore
	public boolean isDeleted() {
		// Derived from deletedTime, so it is not written to JSON separately.
		return deletedTime != null;
	}

	public boolean isAddedInMeasureTracker() {
		return addedInMeasureTracker;
	}

	public void setAddedInMeasureTracker(boolean addedInMeasureTracker) {
		this.addedInMeasureTracker = addedInMeasureTracker;
	}

	/**
	 * @return the images annotated; the list is live
	 */
	public List<SemanticImage> getSemanticImages() {
		return semanticImages;
	}

	public void setSemanticImages(List<SemanticImage> semanticImages) {
		// The list is kept as given, not copied; null gives an empty list.
		this.semanticImages = semanticImages != null ? semanticImages : new ArrayList<>();
	}

	/**
	 * @return the images annotated, as plain images
	 */
	@JsonIgnore
	public List<Image> getImages() {
		// A new list, so adding or removing here does not change the annotation; the images
		// themselves are shared.
		return new ArrayList<>(semanticImages);
	}

	/**
	 * @return the image of the document the annotation was made on: the first image marked
	 *         annotated, or the first image; null without image
	 */
	public Image retrieveAnnotatedImage() {
		// A marked image wins over list order. Without any marked image, the first one stands for
		// the annotated image.
		for (SemanticImage image : semanticImages) {
			if (image.getTechnicalData() != null && image.getTechnicalData().isAnnotated()) {
				return image;
			}
		}
		return semanticImages.isEmpty() ? null : semanticImages.get(0);
	}

	/**
	 * @return the patient of the annotated image, as a semantic patient which replaces the plain
	 *         one in its study; null without patient
	 */
	@JsonIgnore
	public SemanticPatient getSemanticPatient() {
		Image image = retrieveAnnotatedImage();
		Series series = image != null ? image.getSeries() : null;
		Study study = series != null ? series.getStudy() : null;
		Patient patient = study != null ? study.getPatient() : null;
		// A patient already replaced is returned as is, so repeated calls give the same object;
		// the cast of null gives null.
		if (patient == null || patient instanceof SemanticPatient) {
			return (SemanticPatient) patient;
		}
		SemanticPatient semanticPatient = new SemanticPatient(patient);
		// Replaces the plain patient in the study, so this getter changes the model, and later
		// readers of the study see the semantic patient.
		study.setPatient(semanticPatient);
		return semanticPatient;
	}

	/**
	 * @return the series of the annotated image, or null
	 */
	@JsonIgnore
	public Series getSemanticSeries() {
		Image image = retrieveAnnotatedImage();
		return image != null ? image.getSeries() : null;
	}

	/**
	 * @return the study of the annotated image, or null
	 */
	@JsonIgnore
	public Study getSemanticStudy() {
		Series series = getSemanticSeries();
		return series != null ? series.getStudy() : null;
	}

	/**
	 * @return whether the annotation holds a measure (rather than only characterizations)
	 */
	@JsonIgnore
	public boolean isMeasureAnnotation() {
		// A calculation without a measure counts as no measure.
		return calculation != null && calculation.getMeasure() != null;
	}

	public Calculation getCalculation() {
		return calculation;
	}

	public void setCalculation(Calculation calculation) {
		this.calculation = calculation;
	}

	@JsonIgnore
	public Calculation getSemanticCalculation() {
		return calculation;
	}

	public Markup getMarkup() {
		return markup;
	}

	public void setMarkup(Markup markup) {
		this.markup = markup;
	}

	/**
	 * @return the characterizations; the list is live
	 */
	public List<Characterization> getCharacterizations() {
		return characterizations;
	}

	public void setCharacterizations(List<Characterization> characterizations) {
		// The list is kept as given, not copied; null gives an empty list.
		this.characterizations = characterizations != null ? characterizations : new ArrayList<>();
	}

	/**
	 * @return the display settings of the measure, by name; the map is live
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		// The map is kept as given, with its own ordering; null gives an empty LinkedHashMap.
		this.properties = properties != null ? properties : new LinkedHashMap<>();
	}

	@Override
	public String toString() {
		return "SemanticAnnotation [" + uri + "]";
	}
}
