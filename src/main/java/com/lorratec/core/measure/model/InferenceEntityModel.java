package com.lorratec.core.measure.model;

public class InferenceEntityModel {
}
