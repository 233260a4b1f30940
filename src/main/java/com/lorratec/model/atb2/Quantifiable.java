package com.lorratec.model.atb2;

/**
 * Application-wide QuantifiableType. Used in template-context in order to link questions and
 * canonical terms on what aspect it is expected that the answers describe that canonical term.
 *
 * Corresponds to the code QuantifiableType.
 */
public abstract class Quantifiable {

    private String valueLabel;
    private String valueDescription;
}
