package com.lorratec.core.measure.server;

/**
 * Where measures are stored: the RDF store of the server, AIM XML files, or the log file of the
 * measures.
 */
public enum StorageType {
	/**
	 * Keys of the map given to MeasureStorageProvider.save. Each provider reads only its own
	 * entry.
	 */
	RDF,
	AIM,
	LOG;
}
