package com.lorratec.model.atb2;

public class ScaleLevel {

    /**
     * Numeric value this level stands for on its scale.
     */
    private double value;

    // All parameters below are set on false by default
    private boolean defaultAnswer;
    private boolean noMoreQuestion;
}
