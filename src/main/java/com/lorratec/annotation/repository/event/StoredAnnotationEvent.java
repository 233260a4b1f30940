package com.lorratec.annotation.repository.event;

public class StoredAnnotationEvent {
}
