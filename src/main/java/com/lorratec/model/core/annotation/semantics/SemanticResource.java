package com.lorratec.model.core.annotation.semantics;

public interface SemanticResource {
}
