package com.lorratec.config.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Jackson mapper writing indented JSON (for files people read), and ignoring unknown properties
 * when reading.
 */
public class IndentObjectMapper extends ObjectMapper {

	private static final long serialVersionUID = 1L;

	public IndentObjectMapper() {
		enable(SerializationFeature.INDENT_OUTPUT);
		// Unknown fields in the JSON are skipped instead of failing the read.
		configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
}
