package com.lorratec.rsql.exceptions;

public class InvalidLimitResultsException extends Exception {
}
