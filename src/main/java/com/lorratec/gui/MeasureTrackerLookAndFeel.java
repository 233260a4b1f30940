/*
 * Static, shared colors, fonts and strokes for the measure tracker GUI, all public constants built
 * once at class load; several are defined as aliases of earlier ones, so changing a base value
 * also changes every constant that refers to it.
 */
package com.lorratec.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

public class MeasureTrackerLookAndFeel {

    public static final Color BACKGROUND_COLOR = new Color(24, 24, 24);
    public static final Color HIGHLIGHT_BACKGROUND_COLOR = new Color(69, 109, 140);
    public static final Color HIGHLIGHT_FOREGROUND = Color.red;

    public static final Font FONT = new Font("Arial", Font.PLAIN, 14);
    public static final Color FOREGROUND = new Color(180, 180, 180);
    public static final Color DISABLED_FOREGROUND = Color.GRAY;
    
    public static final Color NON_TARGET_FOREGROUND = Color.GRAY;
    public static final Color LESION_CATEGORY_SEPARATOR_FOREGROUND = new Color(180, 180, 180);
    
    public static final Color BORDER_COLOR = Color.WHITE;
    public static final Color SELECTED_BORDER_COLOR = Color.GREEN;

    public static final Color NON_TARGET_BORDER_COLOR = Color.GRAY;

    /**
     * These three reuse the general background, highlight and foreground values rather than their
     * own colors.
     */
    public static final Color TYPE_SELECTOR_NORMAL_BACKGROUND_COLOR = BACKGROUND_COLOR;
    public static final Color TYPE_SELECTOR_SELECTED_BACKGROUND_COLOR = HIGHLIGHT_BACKGROUND_COLOR;
    public static final Color TYPE_SELECTOR_FOREGROUND = FOREGROUND;

    public static final Stroke CHART_LINE_STROKE = new BasicStroke(1);
    /**
     * The dash array {2.0f} draws dashes and gaps of 2 units each, and the next stroke uses 6-unit
     * ones; 10.0f is the miter limit and 0.0f the dash phase.
     */
    public static final Stroke CHART_DOTTED_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{2.0f}, 0.0f);
    public static final Stroke CHART_HYPHENATED_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{6.0f}, 0.0f);
    
    public static final Color CHART_MARKER_BASELINE = Color.WHITE;
    public static final Color CHART_MARKER_NADIR = Color.GREEN.darker();
    
    /**
     * An alpha of 120 out of 255 leaves these white overlays partly transparent over the chart.
     */
    public static final Color CHART_MARKER_SELECTION = new Color(255,255,255,120);
    public static final Color CHART_BACKGROUND_SELECTION = new Color(255,255,255,120);
    
    public static final Color CHART_INFORMATIONS_FOREGROUND = FOREGROUND;
    public static final Color CHART_LANDMARK_GRID_COLOR = new Color(255,255,255,120);
    
    public static final Color REPORT_CHART_LINE_COLOR = new Color(0, 71, 138);
    public static final Color REPORT_CHART_INFORMATIONS_FOREGROUND = Color.BLACK;
}
