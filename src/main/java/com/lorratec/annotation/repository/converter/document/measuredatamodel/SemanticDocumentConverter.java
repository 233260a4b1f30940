package com.lorratec.annotation.repository.converter.document.measuredatamodel;

public class SemanticDocumentConverter {
}
