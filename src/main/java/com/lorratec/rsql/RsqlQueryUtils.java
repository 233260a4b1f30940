package com.lorratec.rsql;

public class RsqlQueryUtils {
}
