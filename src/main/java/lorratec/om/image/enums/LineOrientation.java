/*
 * Horizontal or vertical orientation of a line.
 */
package lorratec.om.image.enums;

/**
 * Line orientation
 */
public enum LineOrientation {
    HORIZONTAL,
    VERTICAL
}
