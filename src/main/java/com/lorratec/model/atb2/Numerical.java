package com.lorratec.model.atb2;

/**
 * Corresponds to the code Numerical.
 */
public class Numerical extends Quantifiable {

    private double value;
    /**
     * Operator paired with the value; its allowed strings are not enforced by this class.
     */
    private String ucumString;
    private String operator;

    // All parameters below are set on false by default
    private boolean askForInput;
    private boolean defaultAnswer;
    private boolean noMoreQuestion;
}
