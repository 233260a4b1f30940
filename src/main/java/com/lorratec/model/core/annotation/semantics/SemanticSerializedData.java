package com.lorratec.model.core.annotation.semantics;

public class SemanticSerializedData {
}
