/*
 * Converts JSON text to Java objects and back with Jackson, building a new JacksonTMObjectMapper
 * on every call so no mapper is shared between calls. Single values use fromJson and toJson, while
 * lists use fromJsonList and toJsonList, which pass a List-of-clazz collection type so the element
 * type is known despite erasure.
 */
package com.lorratec.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorratec.model.core.json.JacksonTMObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public final class JsonUtil {
	private JsonUtil() {
	}

	public static <T> List<T> fromJsonList(final String json, final Class<T> clazz) throws IOException {
		final ObjectMapper objectMapper = new JacksonTMObjectMapper();
		return objectMapper.readValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, clazz));
	}

	public static <T> T fromJson(final String json, final Class<T> clazz) throws IOException {
		final ObjectMapper objectMapper = new JacksonTMObjectMapper();
		return objectMapper.readValue(json, clazz);
	}

	public static <T> String toJson(final T jsonObject) throws JsonProcessingException {
		// Any Collection, even an empty one, is refused here, so lists must go through toJsonList.
		if (jsonObject instanceof Collection<?>) {
			throw new UnsupportedOperationException("This method cannot receive Collection object. "
					+ "Use toJsonList instead.");
		}

		final ObjectMapper objectMapper = new JacksonTMObjectMapper();
		return objectMapper.writeValueAsString(jsonObject);
	}

	public static <T> String toJsonList(final List<T> jsonObject, final Class<T> clazz) throws JsonProcessingException {
		final ObjectMapper objectMapper = new JacksonTMObjectMapper();
		return objectMapper.writerFor(objectMapper.getTypeFactory().constructCollectionType(List.class, clazz)).writeValueAsString(jsonObject);
	}
}
