package com.lorratec.semantics;

public interface RdfSyntax {
}
