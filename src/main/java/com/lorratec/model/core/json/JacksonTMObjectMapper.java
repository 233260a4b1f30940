package com.lorratec.model.core.json;

public class JacksonTMObjectMapper {
}
