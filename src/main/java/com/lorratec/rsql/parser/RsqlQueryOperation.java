package com.lorratec.rsql.parser;

public class RsqlQueryOperation {
}
