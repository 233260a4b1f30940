package com.lorratec.rsql.exceptions;

public class InvalidSortedFieldException extends Exception {
}
