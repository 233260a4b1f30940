package com.lorratec.annotation.repository.converter.annotation.model;

public class ConceptDescriptorConverter {
}
