package com.lorratec.annotation.registry;

public interface AnnotationRegistryApi {
}
