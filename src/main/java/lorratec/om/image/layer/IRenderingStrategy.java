/*
 * Supplies stroke, font and color for selected or unselected drawing, applies them to a
 * Graphics2D, takes its slice and object context, and reports visibility.
 */
package lorratec.om.image.layer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;

import lorratec.om.image.ImageSlice;

public interface IRenderingStrategy {
    public Stroke getStroke(boolean selectedObject);

    public Font getFont(boolean selectedObject);

    public Color getColor(boolean selectedObject);

    public void applyStrategy(Graphics2D g, boolean selectedObject);

    public boolean isVisible();

    public void setContext(ImageSlice slice, ComplexObject complexObject);

    public IRenderingStrategy clone();
}
