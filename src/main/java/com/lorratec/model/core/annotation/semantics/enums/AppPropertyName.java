package com.lorratec.model.core.annotation.semantics.enums;

public enum AppPropertyName {
	RDF_TYPE;
}
