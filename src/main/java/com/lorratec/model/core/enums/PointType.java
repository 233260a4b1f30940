package com.lorratec.model.core.enums;

/**
 * Frame a markup point is given in: the pixels of the image, the physical units of an ultrasound
 * region, or the patient coordinates (millimetres).
 */
public enum PointType {
	IMAGE_POINT,
	REGION_POINT,
	PATIENT_POSITION;
}
