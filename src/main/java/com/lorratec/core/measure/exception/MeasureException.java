package com.lorratec.core.measure.exception;

public class MeasureException extends Exception {
}
