package com.lorratec.model.atb2;

import java.util.List;

/**
 * Corresponds to the code Scale.
 */
public class Scale extends Quantifiable {

    /**
     * Scale kind as a free string, with its levels kept in scaleLevels.
     */
    private String scaleType;
    private List<ScaleLevel> scaleLevels;
}
