package com.lorratec.semantics.jena;

public class JenaRdfConnectivityTemplate {
}
