package com.lorratec.model.core.annotation.characterization;

public class Concept {
}
