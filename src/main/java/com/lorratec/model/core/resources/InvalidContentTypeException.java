package com.lorratec.model.core.resources;

public class InvalidContentTypeException extends Exception {
}
