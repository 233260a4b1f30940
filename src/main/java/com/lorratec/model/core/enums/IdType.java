package com.lorratec.model.core.enums;

public enum IdType {
	PRIMARY, SECONDARY, TECHNICAL;
}
