package com.lorratec.core.measure.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a structured annotation document naming an anatomic entity seen on the image, with the characteristics given for it.
 */
public class ImagingPhysicalEntityModel extends DocPartDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Final and exposed live: characteristics are added through the getter, and the list is never
	 * replaced.
	 */
	private final List<ImagingPhysicalEntityCharacteristicModel> characteristics = new ArrayList<>();

	public ImagingPhysicalEntityModel(ConceptDescriptor typeCode, ConceptDescriptor questionTypeCode, ConceptDescriptor answerCode, String comment) {
		super(typeCode, questionTypeCode, answerCode, comment);
	}

	/**
	 * @return the characteristics; the list is live
	 */
	public List<ImagingPhysicalEntityCharacteristicModel> getImagingPhysicalEntityCharacteristicModels() {
		return characteristics;
	}
}
