package com.lorratec.annotation.dao.jena;

public class PredefinedSparql {
}
