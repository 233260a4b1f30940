package com.lorratec.rsql.dictionary;

public class QueryFieldsDictionary {
}
