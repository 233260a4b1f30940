package com.lorratec.model.core.enums;

public enum PointType {
	REGION_POINT;
}
