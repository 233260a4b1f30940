package com.lorratec.rsql;

public class AnnotationFieldValueQuery {
}
