package com.lorratec.model.core.enums;

/**
 * Kind of an identifier of a patient: the primary one of the issuer, a secondary one, or a
 * technical one used between the applications only.
 */
public enum IdType {
	PRIMARY,
	SECONDARY,
	TECHNICAL;
}
