package com.lorratec.core.measure.model.common;

public enum ParamType {
	LOG_FILE_PATH, TDB_DIR_PATH, XML_DIR_PATH, XML_FILE_PATH, XSD_DIR_PATH;
}
