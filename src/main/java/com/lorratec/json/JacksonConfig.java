/*
 * Serves one ObjectMapper, built in the constructor, in two roles: it is handed to JAX-RS code
 * that asks for a mapper through getContext, and it reads and writes every body whose media type
 * isJson accepts.
 */
package com.lorratec.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * JAX-RS provider reading and writing the JSON bodies of the REST clients with Jackson. Unknown
 * properties of the received objects are ignored, so that a newer service can add fields.
 */
@Provider
@Consumes({MediaType.APPLICATION_JSON, "application/*+json"})
@Produces({MediaType.APPLICATION_JSON, "application/*+json"})
public class JacksonConfig implements ContextResolver<ObjectMapper>, MessageBodyReader<Object>, MessageBodyWriter<Object> {

	private final ObjectMapper mapper;

	public JacksonConfig() {
		mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	@Override
	public ObjectMapper getContext(final Class<?> type) {
		return mapper;
	}

	private static boolean isJson(final MediaType mediaType) {
		// Accepts a subtype of "json" or one ending in "+json", case ignored. So application/json
		// and application/problem+json pass, while text/plain and a null type do not.
		return mediaType != null && ("json".equalsIgnoreCase(mediaType.getSubtype())
				|| mediaType.getSubtype().toLowerCase().endsWith("+json"));
	}

	@Override
	public boolean isReadable(final Class<?> type, final Type genericType, final Annotation[] annotations,
			final MediaType mediaType) {
		return isJson(mediaType);
	}

	@Override
	public Object readFrom(final Class<Object> type, final Type genericType, final Annotation[] annotations,
			final MediaType mediaType, final MultivaluedMap<String, String> httpHeaders, final InputStream entityStream)
			throws IOException {
		// The generic type is preferred so that a body such as List<Foo> is read with its element
		// type; the raw class is used when no generic type is given.
		return mapper.readValue(entityStream, mapper.getTypeFactory().constructType(genericType != null ? genericType : type));
	}

	@Override
	public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
			final MediaType mediaType) {
		return isJson(mediaType);
	}

	@Override
	public void writeTo(final Object value, final Class<?> type, final Type genericType, final Annotation[] annotations,
			final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream)
			throws IOException {
		// The writer is built for the declared type rather than the runtime class of the value, so
		// the same generic information shapes the output.
		mapper.writerFor(mapper.getTypeFactory().constructType(genericType != null ? genericType : type))
				.writeValue(entityStream, value);
	}
}
