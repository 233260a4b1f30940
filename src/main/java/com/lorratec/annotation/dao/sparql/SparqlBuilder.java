package com.lorratec.annotation.dao.sparql;

public class SparqlBuilder {
}
