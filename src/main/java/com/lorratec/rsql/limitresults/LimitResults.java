package com.lorratec.rsql.limitresults;

public class LimitResults {
}
