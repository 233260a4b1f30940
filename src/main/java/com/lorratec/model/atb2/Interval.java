package com.lorratec.model.atb2;

/**
 * Corresponds to the code Interval.
 */
public class Interval extends Quantifiable {

    /**
     * Lower bound of the interval; how minOperator applies to it is not decided here.
     */
    private double minValue;
    private double maxValue;
    private String minOperator;
    private String ucumString;

    // All parameters below are set on false by default
    private boolean askForInput;
    private boolean defaultAnswer;
    private boolean noMoreQuestion;
}
