package com.lorratec.semantics;

public interface RdfTypeMap {
}
