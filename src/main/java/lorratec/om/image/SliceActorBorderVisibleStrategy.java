/*
 * Works out how visible a slice actor should be from how close the mouse is to selected borders of
 * an image slice. recompute turns the pointer position into an alpha between 0 and 1, and
 * isVisible and getAlpha report that value. setImageSlice must be called first, or recompute does
 * nothing.
 */
package lorratec.om.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import lorratec.om.image.actors.ISliceActorWithVisibleStrategy;

public class SliceActorBorderVisibleStrategy implements ISliceActorWithVisibleStrategy.IVisibleStrategy {

    public static enum SliceBorder {
        Top, Left, Right, Bottom
    }

    private ImageSlice imageSlice;
    private final SliceBorder[] borders;
    private int margin;
    /**
     * Width in pixels of the fade band beyond the margin; at this distance or more the alpha is 0.
     */
    private int transparencyMargin = 10;
    private float alpha;

    /**
     * @param borders    borders of the image
     * @param margin     margin that must be passed to be showed up
     */
    public SliceActorBorderVisibleStrategy(SliceBorder[] borders, int margin) {
        this.borders = borders;
        this.margin = margin;
    }

    @Override
    public void setImageSlice(ImageSlice imageSlice) {
        this.imageSlice = imageSlice;
    }

    @Override
    public boolean isVisible() {
        return alpha > 0;
    }

    @Override
    public float getAlpha() {
        return alpha;
    }

    @Override
    public void recompute(MouseEvent e) {
        if (imageSlice == null) {
            return;
        }

        Point point = e.getPoint();
        int minDistance = Integer.MAX_VALUE;
        // A point outside the slice bounds leaves minDistance at Integer.MAX_VALUE, so the alpha
        // drops to 0.
        if (new Rectangle(new Point(0, 0), imageSlice.getSize()).contains(point)) {
            int distance = Integer.MAX_VALUE;
            // For each border, distance is how far the point lies inward past the margin line, and
            // 0 inside the margin; the smallest over all borders wins. Example: Left with margin
            // 20 and x=25 gives 5.
            for (SliceBorder border : borders) {
                if (border == SliceBorder.Left) {
                    if (point.x <= margin) {
                        distance = 0;
                    } else {
                        distance = point.x - margin;
                    }
                }
                if (border == SliceBorder.Top) {
                    if (point.y <= margin) {
                        distance = 0;
                    } else {
                        distance = point.y - margin;
                    }
                }
                if (border == SliceBorder.Right) {
                    if (point.x >= imageSlice.getWidth() - margin) {
                        distance = 0;
                    } else {
                        distance = imageSlice.getWidth() - margin - point.x;
                    }
                }
                if (border == SliceBorder.Bottom) {
                    if (point.y >= imageSlice.getHeight() - margin) {
                        distance = 0;
                    } else {
                        distance = imageSlice.getHeight() - margin - point.y;
                    }
                }
                minDistance = Math.min(distance, minDistance);
            }
        }

        float newAlpha = 0;
        if (minDistance == 0) {
            newAlpha = 1f;
        } else if (minDistance < transparencyMargin && transparencyMargin > 0) {
            // Linear fade: with transparencyMargin 10 and minDistance 4, alpha is (10-4)/10 = 0.6.
            newAlpha = (float) (transparencyMargin - minDistance) / transparencyMargin;
        }

        // Repaints only when the alpha changes, so mouse moves that keep the same alpha cause no
        // repaint.
        if (newAlpha != alpha) {
            alpha = newAlpha;
            imageSlice.repaint();
        }
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }
}
