package com.lorratec.annotation.repository;

public interface AnnotationRepositoryApi {
}
