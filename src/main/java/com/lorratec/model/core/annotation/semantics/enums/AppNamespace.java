package com.lorratec.model.core.annotation.semantics.enums;

public enum AppNamespace {
	LORRATEC;
}
