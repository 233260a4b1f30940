package com.lorratec.annotation.repository.converter;

public class AnnotationResourceListConverter {
}
