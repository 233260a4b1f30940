package com.lorratec.rsql.builder;

public class RsqlQueryBuilder {
}
