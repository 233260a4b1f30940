package lorratec.om.image;

import java.awt.Point;

/**
 * class defining the position of a viewer (top-left corner), the size of the viewers matrix (x,y), and the screen number on which it must be set. This notion is used to define
 * unambiguously a cell in a viewers matrix.
 */
public class RelativeViewerBounds {
    private Point viewerPosition = null; // top-left corner (x,y)
    private Point viewerMatrix = null; // viewers matrix size (x,y)
    private int screen = -1; // screen index

    public RelativeViewerBounds(Point viewerPosition, Point viewerMatrix, int screenIndex) {
        this.viewerPosition = viewerPosition;
        this.viewerMatrix = viewerMatrix;
        screen = screenIndex;
    }

    public Point getViewerPosition() {
        return viewerPosition;
    }

    public Point getViewerMatrix() {
        return viewerMatrix;
    }

    public int getScreenIndex() {
        return screen;
    }

    public String toString() {
        // A screen of -1 or any null point counts as not initialized.
        if ((viewerPosition != null) && (viewerMatrix != null) && (screen != -1)) {
            return "RelativeViewerBounds: position (" + viewerPosition.x + "," + viewerPosition.y
                    + ") in a (" + viewerMatrix.x + "," + viewerMatrix.y + ") viewer matrix, on screen #"
                    + screen;
        } else {
            return "RelativeViewerBounds not initialized";
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof RelativeViewerBounds)) {
            return false;
        }
        RelativeViewerBounds rvb = (RelativeViewerBounds) obj;
        // Throws NullPointerException when this instance's position or matrix is null, although
        // hashCode accepts nulls.
        if (!viewerPosition.equals(rvb.getViewerPosition())) {
            return false;
        }
        if (!viewerMatrix.equals(rvb.getViewerMatrix())) {
            return false;
        }
        return getScreenIndex() == rvb.getScreenIndex();
    }

    public int hashCode() {
        int result;
        result = (viewerPosition != null ? viewerPosition.hashCode() : 0);
        result = 31 * result + (viewerMatrix != null ? viewerMatrix.hashCode() : 0);
        result = 31 * result + screen;
        return result;
    }
}
