package com.lorratec.core.measure.exception;

public class MeasureStorageException extends Exception {
}
