package com.lorratec.model.core.enums;

public enum StandardModality {
	SR;
}
