package com.lorratec.model.atb2;

/**
 * Corresponds to the code Quantile.
 */
public class Quantile extends Quantifiable {

    private double minValue;
    /**
     * Upper bound of the quantile range; bins splits the span between minValue and maxValue.
     */
    private double maxValue;
    private int bins;
    private int defaultBin;

    // All parameters below are set on false by default
    private boolean noMoreQuestion;
}
