/*
 * Draws an int array as a black polyline on a white background, with a red horizontal threshold
 * line and two blue vertical threshold markers. The setters only store values, and most of them
 * request a repaint. paintComponent reads all the values and recomputes the data's minimum and
 * maximum on every paint. Horizontally the points fill a band whose left and right margins are the
 * border ratios times the band width; vertically each value is scaled against the maximum.
 */
package lorratec.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;

public class HistogramPanel extends JPanel {

    /**
     * Null means nothing is plotted. The setter refuses an empty array, so computeMinMax always
     * has an element 0.
     */
    private int[] histogramData;

    private int    minimum;

    private int    maximum;

    private double valueThreshold;

    /**
     * Fraction of the band width where the blue marker is drawn, 0 at the band's left edge and 1
     * at its right; maximumThreshold works the same way.
     */
    private double minimumThreshold;

    private double maximumThreshold;

    /**
     * Left margin as a multiple of the band width. Its setter does not call repaint, so it takes
     * effect on the next repaint.
     */
    private double minBorderRatio = 0;

    private double maxBorderRatio = 0;

    public HistogramPanel() {
        setOpaque(true);

    }

    public void setHistogramData(int[] histogramData) {
        if (histogramData != null && histogramData.length == 0) {
            throw new IllegalArgumentException("Histogram data cannot be null");
        }
        this.histogramData = histogramData;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {

        // Paint background
        Dimension d = getSize();
        int width = d.width;
        int height = d.height;
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);

        if (histogramData == null)
            return;

        computeMinMax();

        // A flat series, including a one-element array, draws neither the curve nor the threshold
        // lines.
        if (maximum == minimum) // Nothing to display
            return;

        // The total width is band * (1 + minBorderRatio + maxBorderRatio); for width 400 and both
        // ratios 0.25 the band is 266 pixels wide and starts at x = 66.
        int histogramPartWidth = (int) (width / (1 + minBorderRatio + maxBorderRatio));
        int histogramPartStartX = (int) (histogramPartWidth * minBorderRatio);
        ImagePoint lastPoint = null;
        g.setColor(Color.black);
        for (int i = 0; i < histogramData.length; i++) {
            int value = histogramData[i];
            // Index i maps to i/length of the band, so the first point sits at the band's left
            // edge and the last point stops one step short of its right edge.
            int x = i * histogramPartWidth / histogramData.length + histogramPartStartX;
            // Values are scaled by maximum, so the tallest value plots at the top edge and none
            // above it.
            int y = height - value * height / maximum;
            ImagePoint imagePoint = new ImagePoint(x, y);
            if (lastPoint != null) {
                // plot line
                LineSegment<ImagePoint> lineSegment = new LineSegment<>(imagePoint, lastPoint);
                lineSegment.drawLine(g);
            }
            lastPoint = imagePoint;
        }

        // Line threshold
        g.setColor(Color.red);
        // The line marks the value (maximum - minimum) * valueThreshold, the least count the
        // volume detection's histogram condition accepts.
        int y = (int) (height - height * valueThreshold * (maximum - minimum) / maximum);
        g.drawLine(0, y, width, y);

        // Min and max threshold
        g.setColor(Color.blue);
        // With the 266-pixel band starting at 66, a minimumThreshold of 0.5 puts the marker at x =
        // 133 + 66 = 199.
        int minX = (int) (histogramPartWidth * minimumThreshold + histogramPartStartX);
        g.drawLine(minX, 0, minX, height);
        int maxX = (int) (histogramPartWidth * maximumThreshold + histogramPartStartX);
        g.drawLine(maxX, 0, maxX, height);
    }

    private void computeMinMax() {
        int min = histogramData[0];
        int max = histogramData[0];
        for (int value : histogramData) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        this.minimum = min;
        this.maximum = max;
    }

    /**
     * @param lineValueThreshold
     *            fraction of the range (maximum - minimum) of the values, between 0 and 1.
     */
    public void setValueThreshold(double lineValueThreshold) {
        // Repaints only when the value actually changes.
        if (valueThreshold != lineValueThreshold) {
            valueThreshold = lineValueThreshold;
            repaint();
        }
    }

    public void setMinimumThreshold(double minimumThreshold) {
        this.minimumThreshold = minimumThreshold;
        repaint();
    }

    public void setMaximumThreshold(double maximumThreshold) {
        this.maximumThreshold = maximumThreshold;
        repaint();
    }

    public void setMinBorderRatio(double minBorderRatio) {
        this.minBorderRatio = minBorderRatio;

    }

    public void setMaxBorderRatio(double maxBorderRatio) {
        this.maxBorderRatio = maxBorderRatio;

    }

}
