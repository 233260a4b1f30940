/*
 * Holds a query text with size and from values kept as strings; it has no setters, and the
 * constructor takes size, from, query in that order.
 */
package com.lorratec.audit.model;

public class QueryRequest {

    private String query;
    private String size;
    private String from;

    public QueryRequest(String size, String from, String query) {
        this.size = size;
        this.from = from;
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public String getSize() {
        return size;
    }

    public String getFrom() {
        return from;
    }
}
