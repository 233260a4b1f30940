package com.lorratec.core.measure.exception;

public class MeasureRetrieveException extends Exception {
}
