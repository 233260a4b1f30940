package com.lorratec.core.measure.model.common;

/**
 * The parameters of the storage and retrieval of measures.
 */
public enum ParamType {
	/** The directory of the RDF store (TDB). */
	TDB_DIR_PATH,
	/** The directory of the XML schemas. */
	XSD_DIR_PATH,
	/** The directory the XML files are written in. */
	XML_DIR_PATH,
	/** The XML file to read. */
	XML_FILE_PATH,
	/** The log file of the measures. */
	LOG_FILE_PATH;
}
