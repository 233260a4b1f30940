package com.lorratec.model.core.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The JSON mapper of the objects exchanged between the applications: properties a reader does
 * not know are skipped (so that older readers accept newer objects), null properties are not
 * written, and the Jackson modules found on the class path (such as the java.time one) are
 * registered.
 */
public class JacksonTMObjectMapper extends ObjectMapper {
	private static final long serialVersionUID = 1L;

	public JacksonTMObjectMapper() {
		super();
		configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		setSerializationInclusion(JsonInclude.Include.NON_NULL);
		findAndRegisterModules();
	}
}
