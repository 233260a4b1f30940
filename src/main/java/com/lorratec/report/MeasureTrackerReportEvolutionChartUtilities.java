package com.lorratec.report;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.evolution.EvolutionComputer;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.awt.Color;
import java.awt.Image;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import lorratec.util.Language;

/**
 * Builds the lesion evolution charts for the measure tracker report and renders them to images of
 * a fixed size. Every method is static.
 */
public class MeasureTrackerReportEvolutionChartUtilities
{
    ////////////////////////////////////////////////////////////
    // Static members
    ////////////////////////////////////////////////////////////

    /**
     * The desired width of the chart image.
     */
    public static final int CHART_WIDTH = 600;

    /**
     * The desired height of the chart image.
     */
    public static final int CHART_HEIGHT = 140;

    ////////////////////////////////////////////////////////////
    // Static Methods
    ////////////////////////////////////////////////////////////

    /**
     * Create a Chart containing the evolution of a lesion
     * 
     * @param _tracker
     *            The tracker
     * @param _lesionPosition
     *            The lesion position
     * @return The chart
     */
    public static JFreeChart createIndividualChart(MeasureTrackerDataModel _tracker, int _lesionPosition)
    {
        XYSeriesCollection dataset = new XYSeriesCollection();

        // Series 0 holds the measured values. createReportChart draws it with lines and filled
        // dots, so it must be added first.
        XYSeries datas = new XYSeries("values");
        dataset.addSeries(datas);

        // -- Dummy serie to have all data on chart domain --
        XYSeries datasDummy = new XYSeries("dummy");
        // Series 1 gets a zero for every entry that has no measure for this lesion. It is drawn
        // with no lines and no shapes, so its only effect is to stretch the domain axis over all
        // entry dates.
        dataset.addSeries(datasDummy);

        // The chart keeps the unit of the last entry that has a measure. If no entry has one, the
        // unit stays null and the range axis keeps its default label.
        String unit = null;
        String lesionName = _tracker.getLesionNameAtPosition(_lesionPosition);

        for (MeasureTrackerEntry entry : _tracker.getEntries())
        {
            MeasureTrackerLesion lesion = entry.getLesionAtPosition(_lesionPosition);

            if (lesion != null)
            {
                MeasureDataModel measure = lesion.getMeasure();
                double value = measure.getMainDoubleValue();
                unit = measure.getMasterUnit();

                // The x value is the entry date in epoch milliseconds. It is a plain number
                // because the domain axis is a value axis with its tick labels hidden.
                datas.add(entry.getEntryDate().getTimeInMillis(), value);
            }
            else
            {
                // -- Not measure for this entry --
                datasDummy.add(entry.getEntryDate().getTimeInMillis(), 0);
            }
        }

        // The background argument is null, so the chart keeps the JFreeChart default background.
        // Gridlines are off and no range is forced.
        return createReportChart(dataset, Language.translate("Individual evolution") + ": " + lesionName, unit, null, new Color(200, 200, 200),
                new Color(200, 200, 200), false, null);
    }

    /**
     * Create a Chart containing the evolution of all the lesions
     * 
     * @param _tracker
     *            The tracker
     * @param _evoComputer
     *            The evolution computer
     * @return The chart
     */
    public static JFreeChart createGlobalChart(MeasureTrackerDataModel _tracker, EvolutionComputer _evoComputer,
            MeasureTrackerLesionTypeIdentifier _identifier, boolean _isTarget)
    {
        // Dataset
        XYSeriesCollection dataset = new XYSeriesCollection();

        // -- Target/Non target Values --
        XYSeries datas = new XYSeries("values");
        // This chart has only series 0. Renderer settings for series 1 in createReportChart have
        // nothing to apply to here.
        dataset.addSeries(datas);

        // -- Measure demanded available? --
        boolean isLesionAvailable = false;
        // The chart is drawn only if some position holding this lesion type matches the requested
        // target flag. Otherwise the method returns null, and callers must handle that.
        for (int position : _tracker.getPositionContainingLesionTypeIdentifier(_identifier))
        {
            if (_tracker.isTargetPosition(position) == _isTarget)
            {
                isLesionAvailable = true;
                break;
            }
        }
        if (!isLesionAvailable)
        {
            // Nothing to draw
            return null;
        }

        // Fill dataset
        for (MeasureTrackerEntry entry : _tracker.getEntries())
        {

            // Every entry gets a point, even one whose sum comes out as zero, so the line covers
            // all entry dates.
            double sum = _evoComputer.computeEntryMeasuresSum(entry, _identifier, _isTarget);

            // add the informations in the model
            datas.add(entry.getEntryDate().getTimeInMillis(), sum);
        }

        return createReportChart(dataset, Language.translate("Global evolution") + " : "
                + (_isTarget ? Language.translate("Target") : Language.translate("Non-target")), _evoComputer.getGlobalUnit(_identifier), null, new Color(
                200, 200, 200), new Color(200, 200, 200), false, null);
    }

    /**
     * Create a JFreeChart chart
     * 
     * @param _dataset
     *            The dataset
     * @param _title
     *            The title
     * @param _unit
     *            The unit
     * @param _backgroundPaintColor
     *            The background color
     * @param _thresholdGridlinePaintColor
     *            The threshold gridline color
     * @param _informationForegroundColor
     *            The foreground color
     * @param _thresholdGridlinesVisible
     *            True if threshold gridlines are visible
     * @param _range
     *            The range
     * @return The JFreeChart chart
     */
    public static JFreeChart createReportChart(XYDataset _dataset, String _title, String _unit, Color _backgroundPaintColor,
            Color _thresholdGridlinePaintColor, Color _informationForegroundColor, boolean _thresholdGridlinesVisible, Range _range)
    {
        // A null dataset gives a null chart rather than an exception.
        if (_dataset == null)
        {
            // Nothing to draw
            return null;
        }

        // The axis labels set here are placeholders. The domain label is cleared below and the
        // range label becomes the unit when one is given. Legend, tooltips and URLs are all off.
        JFreeChart chart = ChartFactory.createXYLineChart("Evolution", "Dates", "Values", _dataset, PlotOrientation.VERTICAL, false, // include legend
                false, // tooltips
                false); // urls

        // Chart Settings
        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);
        chart.setBorderVisible(false);

        if (_title != null)
        {
            chart.setTitle(new TextTitle(_title));
        }
        else
        {
            // The cast picks the TextTitle overload, and passing null removes any title.
            chart.setTitle((TextTitle) null);
        }

        if (_backgroundPaintColor != null)
        {
            chart.setBackgroundPaint(_backgroundPaintColor);
        }

        // Plot Settings
        XYPlot plot = (XYPlot) chart.getPlot();
        // The plot background is fully transparent (alpha 0), so the chart background shows
        // through.
        plot.setBackgroundPaint(new Color(255, 255, 255, 0));
        plot.setOutlineVisible(false);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinePaint(_thresholdGridlinePaintColor);
        plot.setRangeGridlinesVisible(_thresholdGridlinesVisible);

        // -- Dot renderer --
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
        // Series index 0 is the value series, so datasets passed in must put their values first.
        renderer.setSeriesLinesVisible(0, true);
        renderer.setSeriesShapesVisible(0, true);
        renderer.setSeriesShapesFilled(0, true);
        // -- Dummy renderer --
        renderer.setSeriesLinesVisible(1, false);
        renderer.setSeriesShapesVisible(1, false);
        renderer.setSeriesShapesFilled(1, false);

        // Domain axis Settings
        ValueAxis domainAxis = plot.getDomainAxis();
        domainAxis.setLabel(null); // No visible label
        domainAxis.setAxisLineVisible(true);
        domainAxis.setAxisLinePaint(_informationForegroundColor);
        domainAxis.setTickLabelPaint(_informationForegroundColor);
        domainAxis.setTickLabelsVisible(false);
        domainAxis.setTickMarksVisible(false);

        // Range axis Settings
        ValueAxis rangeAxis = plot.getRangeAxis();
        if (_unit != null)
        {
            rangeAxis.setLabel(_unit);
        }
        rangeAxis.setLabelPaint(_informationForegroundColor);
        rangeAxis.setAxisLinePaint(_informationForegroundColor);
        rangeAxis.setTickLabelPaint(_informationForegroundColor);
        rangeAxis.setTickMarkPaint(_informationForegroundColor);
        rangeAxis.setTickMarksVisible(true);
        rangeAxis.setTickMarkOutsideLength(2);
        // Without an explicit range, the range axis auto-scales to the data, including the zeros
        // of the dummy series.
        if (_range != null)
        {
            rangeAxis.setRange(_range);
        }
        return chart;
    }

    /**
     * Transform a chart to a image
     * 
     * @param _chart
     *            The chart
     * @return The image
     */
    public static Image transformChartToImage(JFreeChart _chart)
    {
        if (_chart != null)
        {
            // The image is always CHART_WIDTH x CHART_HEIGHT (600 x 140). A null chart gives a
            // null image.
            return _chart.createBufferedImage(CHART_WIDTH, CHART_HEIGHT);
        }
        return null;
    }

}
