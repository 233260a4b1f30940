package com.lorratec.model.core.annotation.calculation;

public class Calculation {
}
