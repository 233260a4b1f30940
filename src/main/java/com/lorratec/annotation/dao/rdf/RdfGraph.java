package com.lorratec.annotation.dao.rdf;

public class RdfGraph {
}
