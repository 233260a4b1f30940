/*
 * Contract for components that follow a cursor position given as a Point.
 */
package lorratec.interactivity.gui;

import java.awt.Point;

public interface IInteractiveCursorTracker {
	public void setPoint(Point p);
}
