package com.lorratec.annotation.repository.converter.annotation.measuredatamodel;

public class MeasureAnnotationConverter {
}
