/*
 * Draws a dose-volume XY line chart, dose on x and volume on y, with one series per structure
 * keyed by its name and painted in the structure's color. setData and redraw clear the dataset and
 * add each structure, while addStructure and removeStructure change one series and keep renderer
 * colors matched to series indices. A pair of crosshairs follows the mouse: moves snap the y
 * crosshair to the nearest curve, with volume linearly interpolated at the cursor's dose, and
 * clicks place both at the raw cursor position. redraw also switches the y axis between a fixed
 * percentage scale and an auto-ranged volume scale.
 */
package lorratec.om.image.layer.rt.dvh;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.UIManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.ui.RectangleEdge;

import lorratec.om.image.layer.MultiSliceObjectInfo;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.ScreenPoint;

public class DoseVolumeHistogramChart implements ChartMouseListener
{
    private JFreeChart              chart;
    private ChartPanel              chartPanel;
    /**
     * Series are addressed by index, and the renderer paints by the same index, so a removal must
     * shift colors down.
     */
    private DefaultXYDataset        dataset = new DefaultXYDataset();
    private DVHCrosshair                     xCrosshair;
    private DVHCrosshair                    yCrosshair;
    /**
     * Lines drawn, no point shapes.
     */
    private XYLineAndShapeRenderer  renderer = new XYLineAndShapeRenderer(true, false);

    public DoseVolumeHistogramChart() {
        chart = createChart(dataset);
        chartPanel = new ChartPanel(chart);
        // Tooltips appear with no delay.
        chartPanel.setInitialDelay(0);
        chartPanel.addChartMouseListener(this);
        
        // Both crosshairs start with a NaN value; the y unit starts as "%" to match the initial
        // percentage axis.
        CrosshairOverlay crosshairOverlay = new CrosshairOverlay();
        xCrosshair = new DVHCrosshair("Gy");
        yCrosshair = new DVHCrosshair("%");
        crosshairOverlay.addDomainCrosshair(xCrosshair);
        crosshairOverlay.addRangeCrosshair(yCrosshair);
        chartPanel.addOverlay(crosshairOverlay);
    }

    public ChartPanel getChartPanel() {
        return chartPanel;
    }

    private JFreeChart createChart(DefaultXYDataset dataset) 
    {
        JFreeChart       chart       = null;
        // Empty title; legend and tooltips on, URLs off.
        chart = ChartFactory.createXYLineChart("", "Dose [GY]", "Vol[%]", dataset,
                PlotOrientation.VERTICAL, true, true, false);

        final XYPlot plot;
        //Background of the chart
        chart.setBackgroundPaint(UIManager.getColor("Lorratec.table.alternate.color"));
        // Foreground color for the axes
        Color foregroundColor = UIManager.getColor("Lorratec.activity.curve.foreground");
        // UIManager gives null when the key is not set; the axis text then falls back to black.
        if (foregroundColor == null)
            foregroundColor = Color.BLACK;
        plot = chart.getXYPlot();
        plot.setRenderer(renderer);
        //Background of the plot
        plot.setBackgroundPaint(UIManager.getColor("Lorratec.Toolbar.highlight.backgroundcolor"));
        //Gridline color
        plot.setRangeGridlinePaint(Color.GRAY);
        plot.setDomainGridlinePaint(Color.GRAY);

        //The x-axis
        plot.getDomainAxis().setTickLabelPaint(foregroundColor);
        plot.getDomainAxis().setLabelPaint(foregroundColor);
        plot.getDomainAxis().setAutoRange(true);

        //The y-axis
        plot.getRangeAxis().setTickLabelPaint(foregroundColor);
        plot.getRangeAxis().setLabelPaint(foregroundColor);
        plot.getRangeAxis().setAutoRange(true);
        
        plot.setOutlineVisible(true);
        // The y axis starts fixed at 0 to 105, a little headroom above 100 %.
        NumberAxis rangeAxis = (NumberAxis)(plot.getRangeAxis());
        rangeAxis.setRange(0, 105);
        return chart;
    }

    /**
     * Rebuilds the dataset from scratch; a null list leaves the chart empty.
     */
    public void createDataset(List<MultiSliceObjectInfo> multiSliceObjectInfos) {
        clearData();
        if (multiSliceObjectInfos != null)
            multiSliceObjectInfos.stream().forEach(multiSliceObjectInfo -> addStructure(multiSliceObjectInfo));
    }

    private void clearData() {
        // Removing from the last index down keeps the lower indices valid while looping.
        for (int seriesNr = dataset.getSeriesCount() - 1; seriesNr >= 0; seriesNr--)
            dataset.removeSeries(dataset.getSeriesKey(seriesNr));
    }

    public void addStructure(MultiSliceObjectInfo multiSliceObjectInfo) {
        // Copies the structure's curve into two rows, dose in row 0 and volume in row 1, with
        // getNbValues points each. The series is appended, so its index is count minus one and
        // gets the structure's color.
        double[][] data = new double[2][multiSliceObjectInfo.getNbValues()];
        for (int i = 0;i < multiSliceObjectInfo.getNbValues(); i++) {
            data[0][i] = multiSliceObjectInfo.getGraphX(i);
            data[1][i] = multiSliceObjectInfo.getGraphY(i);
        }
        dataset.addSeries(multiSliceObjectInfo.getName(), data);
        if (renderer != null)
            renderer.setSeriesPaint(dataset.getSeriesCount()-1, multiSliceObjectInfo.getObject().getColor());
    }

    /**
     * Each series after the removed one takes the color of its right neighbour, since removal
     * moves later series down one index. Example: A, B, C in red, green, blue; removing B copies
     * blue to index 1, so C, now at index 1, stays blue.
     */
    public void removeStructure(MultiSliceObjectInfo multiSliceObjectInfo) {
        boolean found = false;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            if (found)
                renderer.setSeriesPaint(i-1, renderer.getSeriesPaint(i));
            if (dataset.getSeriesKey(i).equals(multiSliceObjectInfo.getName()))
                found = true;
        }
        dataset.removeSeries(multiSliceObjectInfo.getName());
    }

    /**
     * Rebuilds the dataset from the given list, then sets the y axis from the first element's
     * graph type: PERCENTAGE fixes the range at 0 to 105 with unit "%", anything else auto-ranges
     * in cm³. An empty list takes the volume branch; the list must not be null, as isEmpty is
     * called on it.
     */
    public void redraw(List<MultiSliceObjectInfo> multiSliceObjectInfos) {
        createDataset(multiSliceObjectInfos);
        chart.getXYPlot().setDataset(dataset);
        chartPanel.repaint();
        if (!multiSliceObjectInfos.isEmpty() && multiSliceObjectInfos.get(0).getGraphType() == DVHYUnit.PERCENTAGE) {
            yCrosshair.setUnit("%");
            chart.getXYPlot().getRangeAxis().setLabel("Vol[%]");
            chart.getXYPlot().getRangeAxis().setRange(0.0, 105.0);
            ((NumberAxis)(chart.getXYPlot().getRangeAxis())).setAutoRangeIncludesZero(true);
            chart.getXYPlot().getRangeAxis().setAutoRange(false);
        } else
        {
            yCrosshair.setUnit("cm\u00b3");
            chart.getXYPlot().getRangeAxis().setLabel("Vol[cm\u00b3]");
            chart.getXYPlot().getRangeAxis().setAutoRange(true);
            ((NumberAxis)(chart.getXYPlot().getRangeAxis())).setAutoRangeIncludesZero(true);
        }
    }
    
    @Override
    public void chartMouseClicked(ChartMouseEvent e) {
        Rectangle2D dataArea = chartPanel.getScreenDataArea();
        JFreeChart chart = e.getChart();
        XYPlot plot = (XYPlot) chart.getPlot();
        ValueAxis xAxis = plot.getDomainAxis();
        double x = xAxis.java2DToValue(e.getTrigger().getX(), dataArea,
                RectangleEdge.BOTTOM);
        if (!xAxis.getRange().contains(x))
            x = Double.NaN;
        double y = plot.getRangeAxis().java2DToValue(e.getTrigger().getY(),
                dataArea, RectangleEdge.LEFT);
        xCrosshair.setValue(x);
        yCrosshair.setValue(y);
        xCrosshair.setLabelPrefix("");
        yCrosshair.setLabelPrefix("");
        xCrosshair.setVisible(true);
        yCrosshair.setVisible(true);
    }

    @Override
    public void chartMouseMoved(ChartMouseEvent event) {
        Rectangle2D dataArea = chartPanel.getScreenDataArea();
        JFreeChart chart = event.getChart();
        XYPlot plot = (XYPlot) chart.getPlot();
        ValueAxis xAxis = plot.getDomainAxis();
        ValueAxis yAxis = plot.getRangeAxis();
        double x = xAxis.java2DToValue(event.getTrigger().getX(), dataArea,
                RectangleEdge.BOTTOM);
        double y = plot.getRangeAxis().java2DToValue(event.getTrigger().getY(),
                dataArea, RectangleEdge.LEFT);
        // Crosshairs are updated only while the cursor lies inside both axis ranges; otherwise
        // they are hidden.
        if (xAxis.getRange().contains(x) && yAxis.getRange().contains(y))
        {
            // find series in which mouse is positioned
            int series = -1;
            // Nearest-curve search: each pair of neighbouring points in each series becomes a
            // screen segment, and the series with the smallest pixel distance to the cursor wins.
            // Series with fewer than two points never qualify.
            double delta = Float.MAX_VALUE;
            for (int s=0;s < dataset.getSeriesCount(); s++)
                for (int i=0;i<dataset.getItemCount(s)-1;i++)
                {
                    ScreenPoint point1 = new ScreenPoint(plot.getDomainAxis().valueToJava2D(dataset.getXValue(s, i),dataArea, RectangleEdge.BOTTOM),
                            plot.getRangeAxis().valueToJava2D(dataset.getYValue(s, i), dataArea,  RectangleEdge.LEFT));
                    ScreenPoint point2 = new ScreenPoint(plot.getDomainAxis().valueToJava2D(dataset.getXValue(s, i+1),dataArea, RectangleEdge.BOTTOM),
                            plot.getRangeAxis().valueToJava2D(dataset.getYValue(s, i+1), dataArea,  RectangleEdge.LEFT));
                    LineSegment<ScreenPoint> segment = new LineSegment<>(point1,point2);
                    float currentDelta = (float)segment.computeDistance(new ScreenPoint(event.getTrigger().getX(),event.getTrigger().getY()));
                    // A distance of exactly 0 is skipped; with <= a tie goes to the later series.
                    if (currentDelta > 0 && currentDelta <= delta) {
                        delta = currentDelta;
                        series = s;
                    }
                }
            if (series >= 0)
            {
                xCrosshair.setLabelPrefix("");
                // The y label gets the series name, e.g. "Lung: 40.00 %".
                if (dataset.getSeriesKey(series) != null)
                    yCrosshair.setLabelPrefix(dataset.getSeriesKey(series).toString()+": ");
                // find the closest point of the series left of the mouse position
                delta = Float.MAX_VALUE;
                // pos becomes the point with the largest dose still strictly left of the cursor;
                // equal doses favour the later index. If the cursor is at or left of the first
                // point, pos stays -1 and the volume shown is 0.
                int pos = -1;
                for (int i=0;i<dataset.getItemCount(series);i++)
                {
                    double currentDelta = x - dataset.getXValue(series, i);
                    if (currentDelta > 0 && currentDelta <= delta) {
                        pos = i;
                        delta = currentDelta;
                    }
                }
                double yValue = 0.0;
                double xValue = x;
                if (pos >= 0)
                {
                    yValue = dataset.getYValue(series,pos);
                    // interpolation:
                    if (pos < dataset.getItemCount(series)-1) {
                        // Linear interpolation to the next point. Example: (10 Gy, 80 %) and (20
                        // Gy, 40 %) with the cursor at 12.5 Gy give ratio 2.5 / 10 = 0.25 and
                        // yValue 80 * 0.75 + 40 * 0.25 = 70 %. At the last point its own volume is
                        // used.
                        double ratio = (x - dataset.getXValue(series, pos))/(dataset.getXValue(series, pos+1) - dataset.getXValue(series, pos));
                        yValue = yValue * (1.0 - ratio) + dataset.getYValue(series, pos+1)*ratio;
                    }
                    y = plot.getRangeAxis().valueToJava2D(yValue,dataArea, RectangleEdge.BOTTOM);
                }
                // The x crosshair stays at the cursor's dose while the y crosshair moves to the
                // curve's volume.
                xCrosshair.setValue(xValue);
                yCrosshair.setValue(yValue);
                xCrosshair.setVisible(true);
                yCrosshair.setVisible(true);
            }
            else
            {
                xCrosshair.setVisible(false);
                yCrosshair.setVisible(false);
            }
        }
        else
        {
            x = Double.NaN;
            xCrosshair.setVisible(false);
            yCrosshair.setVisible(false);
        }
    }

    /**
     * Only rebuilds the dataset; unlike redraw it leaves the axis range, label and crosshair unit
     * as they are.
     */
    public void setData(List<MultiSliceObjectInfo> multiSliceObjectInfos) {
        createDataset(multiSliceObjectInfos);
    }
}
