package com.lorratec.model.core.resources;

public class InvalidContentException extends Exception {
}
