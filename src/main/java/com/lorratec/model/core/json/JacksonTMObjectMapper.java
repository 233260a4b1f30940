/*
 * Builds a preconfigured Jackson mapper. The constructor sets the reading and writing features
 * first, then registers one module that maps the three java.time local types to and from their
 * text. Each instance carries its own settings, so callers such as the resource classes here
 * simply create one with new before each read or write.
 */
package com.lorratec.model.core.json;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

/**
 * The JSON mapper of the objects exchanged between the applications: properties a reader does
 * not know are skipped (so that older readers accept newer objects), null properties are not
 * written, and the local dates and times go as their ISO text (e.g. "2024-01-31",
 * "2024-01-31T14:05").
 */
public class JacksonTMObjectMapper extends ObjectMapper {
	private static final long serialVersionUID = 1L;

	public JacksonTMObjectMapper() {
		super();
		configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// A class with no readable properties is written as an empty object instead of making the
		// write fail.
		configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		setSerializationInclusion(JsonInclude.Include.NON_NULL);

		SimpleModule javaTime = new SimpleModule("TMJavaTime");
		// ToStringSerializer writes toString(), which for these types is ISO-8601. LocalDateTime
		// drops zero seconds, so 14:05:00 on that day goes out as "2024-01-31T14:05".
		javaTime.addSerializer(LocalDate.class, ToStringSerializer.instance);
		javaTime.addSerializer(LocalDateTime.class, ToStringSerializer.instance);
		javaTime.addSerializer(LocalTime.class, ToStringSerializer.instance);
		javaTime.addDeserializer(LocalDate.class, new FromStringDeserializer<LocalDate>(LocalDate.class) {
			private static final long serialVersionUID = 1L;

			@Override
			protected LocalDate _deserialize(String value, DeserializationContext context) throws IOException {
				// The parse methods read the same ISO forms that toString produces, so a written
				// value reads back equal. For example, "2024-01-31T14:05" and
				// "2024-01-31T14:05:00" give the same LocalDateTime.
				return LocalDate.parse(value);
			}
		});
		javaTime.addDeserializer(LocalDateTime.class, new FromStringDeserializer<LocalDateTime>(LocalDateTime.class) {
			private static final long serialVersionUID = 1L;

			@Override
			protected LocalDateTime _deserialize(String value, DeserializationContext context) throws IOException {
				return LocalDateTime.parse(value);
			}
		});
		javaTime.addDeserializer(LocalTime.class, new FromStringDeserializer<LocalTime>(LocalTime.class) {
			private static final long serialVersionUID = 1L;

			@Override
			protected LocalTime _deserialize(String value, DeserializationContext context) throws IOException {
				return LocalTime.parse(value);
			}
		});
		registerModule(javaTime);
	}
}
