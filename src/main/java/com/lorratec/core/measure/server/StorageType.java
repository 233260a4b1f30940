package com.lorratec.core.measure.server;

public enum StorageType {
	AIM, LOG, RDF;
}
