/*
 * Shows a small evolution chart inside a panel that can switch to a "Not available" message
 * instead. The constructor puts two series into one dataset and builds both views as CardLayout
 * cards. Subclasses refill the datas series in updateEvolution, widening the running bounds with
 * updateRangeBound and resetting them with resetRangeBound. They then call applyDomainMarkers and
 * setChartAvailable. The value axis uses an EvolutionRange whose bounds are computed from those
 * running bounds each time they are read, so resetting them and updating them per value controls
 * the vertical scale.
 */
package com.lorratec.gui.evolution;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.evolution.EvolutionComputer;
import com.lorratec.gui.MeasureTrackerLookAndFeel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.report.MeasureTrackerReportEvolutionChartUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import lorratec.util.LanguageCommon;

public abstract class EvolutionChart extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Card names; setChartAvailable picks one of them to show either the chart or the "Not
     * available" label.
     */
    private static final String CHART_AVAILABLE = "CHART";
    private static final String CHART_UNAVAILABLE = "EMPTY";

    protected MeasureTrackerEvolutionManager evolutionManager;
    protected MeasureTrackerLesionTypeManager lesionTypeManager;

    protected JFreeChart chart;
    /**
     * Holds datas as series 0 and datasDummy as series 1, in the order the constructor adds them.
     */
    private XYSeriesCollection dataset;
    protected XYSeries datas;
    protected XYSeries datasDummy;

    /**
     * Running bounds of the plotted values. Both start at 0, so zero always lies inside the range.
     * EvolutionRange reads them live.
     */
    private double upperRange = 0;
    private double lowerRange = 0;

    public EvolutionChart(MeasureTrackerEvolutionManager evolutionManager, MeasureTrackerLesionTypeManager lesionTypeManager)
    {
        dataset = new XYSeriesCollection();
        datas = new XYSeries("values");
        datasDummy = new XYSeries("dummy");

        dataset.addSeries(datas);
        dataset.addSeries(datasDummy);

        this.evolutionManager = evolutionManager;
        this.lesionTypeManager = lesionTypeManager;

        // buildGUI runs last because it hands the already filled dataset to the chart. It also
        // runs inside this superclass constructor, before any subclass field initializers.
        buildGUI();
    }

    void buildGUI()
    {
        // Configure Component
        setLayout(new CardLayout());
        setPreferredSize(new Dimension(150, 188));
        setOpaque(false);

        // Configure Chart
        Color color = MeasureTrackerLookAndFeel.CHART_INFORMATIONS_FOREGROUND;
        // The background colour has alpha 0, so the chart is transparent. The EvolutionRange
        // instance ties the chart's bounds to upperRange and lowerRange.
        chart = MeasureTrackerReportEvolutionChartUtilities.createReportChart( dataset, null, null,
                                                                               new Color(255, 255, 255, 0),
                                                                               color, MeasureTrackerLookAndFeel.CHART_LANDMARK_GRID_COLOR, true,
                                                                               new EvolutionRange());

        ChartPanel chartPanel = new ChartPanel(chart);

        chartPanel.setOpaque(false);
        chartPanel.setBackground( new Color( 255, 255, 255, 0));
        // Zooming and the popup menu are turned off, so the user cannot change the computed range
        // or open chart actions.
        chartPanel.setDomainZoomable(false);
        chartPanel.setRangeZoomable(false);
        chartPanel.setPopupMenu( null);

        add(chartPanel, CHART_AVAILABLE);

        // Configure empty content
        JPanel emptyPanel = new JPanel();
        emptyPanel.setOpaque(false);
        emptyPanel.setLayout(new BorderLayout());

        JLabel emptyLabel = new JLabel(LanguageCommon.translate("Not available"));
        // We take label default font and derive it in order to
        // get bigger and italic
        emptyLabel.setFont(emptyLabel.getFont().deriveFont(18f).deriveFont(Font.BOLD).deriveFont(Font.ITALIC));
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);

        emptyPanel.add(emptyLabel, BorderLayout.CENTER);

        add(emptyPanel, CHART_UNAVAILABLE);

        // The chart card is shown first; subclasses switch to the empty card when they have
        // nothing to plot.
        setChartAvailable(true);
    }

    /**
     * Widens the running bounds to include value. Since lowerRange is never above 0 and upperRange
     * never below it, one value can move at most one bound. For example, values 40, -10 and 120
     * leave upperRange at 120 and lowerRange at -10.
     */
    protected void updateRangeBound(double value)
    {
        if (value > upperRange)
        {
            upperRange = value;
        }
        else if (value < lowerRange)
        {
            lowerRange = value;
        }
    }

    /**
     * Must be called before a new fill; otherwise bounds from the previous data keep the axis too
     * wide.
     */
    protected void resetRangeBound()
    {
        upperRange = 0;
        lowerRange = 0;
    }

    /**
     * Rebuilds the vertical time markers on the plot. Their x values are entry dates in epoch
     * milliseconds, the same unit used for the series' x values.
     */
    protected void applyDomainMarkers()
    {
        XYPlot plot = (XYPlot) chart.getPlot();

        if (plot != null)
        {
            // Clearing first lets the method run after every update without markers piling up.
            plot.clearDomainMarkers();

            if (evolutionManager != null)
            {
                EvolutionComputer evoComputer = evolutionManager.getEvolutionComputer();

                // When the evolution computer has both a base and a compared entry for the current
                // lesion type, the span between their dates is shaded as an interval marker.
                if ((evoComputer != null) && evoComputer.isBaseAndTargetDefined(lesionTypeManager.getCurrentIdentifier()))
                {
                    long base = evoComputer.getBaseEntry(lesionTypeManager.getCurrentIdentifier()).getEntryDate().getTimeInMillis();
                    long target = evoComputer.getComparedEntry().getEntryDate().getTimeInMillis();

                    IntervalMarker marker =
                        new IntervalMarker(base,
                                           target,
                                           MeasureTrackerLookAndFeel.CHART_BACKGROUND_SELECTION,
                                           MeasureTrackerLookAndFeel.CHART_LINE_STROKE,
                                           MeasureTrackerLookAndFeel.CHART_MARKER_SELECTION,
                                           MeasureTrackerLookAndFeel.CHART_LINE_STROKE,
                                           0.2f);

                    plot.addDomainMarker(marker);
                }
                else if (MeasureTrackerClient.getInstance().getEvolutionManager().getBaseEntry() != null)
                {
                    ValueMarker marker =
                        new ValueMarker(MeasureTrackerClient.getInstance().getEvolutionManager().getBaseEntry().getEntryDate()
                                                            .getTimeInMillis(), MeasureTrackerLookAndFeel.CHART_MARKER_SELECTION, MeasureTrackerLookAndFeel.CHART_LINE_STROKE, MeasureTrackerLookAndFeel.CHART_MARKER_SELECTION, MeasureTrackerLookAndFeel.CHART_LINE_STROKE, 0.4f);
                    plot.addDomainMarker(marker);
                }
            }

            // Baseline and nadir markers are added separately, with the hyphenated stroke, whether
            // or not a selection marker was drawn. The nadir is looked up for the current lesion
            // type.
            MeasureTrackerEntry baseline = MeasureTrackerClient.getInstance().getBaseline();

            if (baseline != null)
            {
                ValueMarker marker =
                    new ValueMarker(baseline.getEntryDate().getTimeInMillis(), MeasureTrackerLookAndFeel.CHART_MARKER_BASELINE,
                                    MeasureTrackerLookAndFeel.CHART_HYPHENATED_STROKE);
                plot.addDomainMarker(marker);
            }

            MeasureTrackerEntry nadir = MeasureTrackerClient.getInstance().getNadir(lesionTypeManager.getCurrentIdentifier());

            if (nadir != null)
            {
                ValueMarker marker =
                    new ValueMarker(nadir.getEntryDate().getTimeInMillis(), MeasureTrackerLookAndFeel.CHART_MARKER_NADIR,
                                    MeasureTrackerLookAndFeel.CHART_HYPHENATED_STROKE);
                plot.addDomainMarker(marker);
            }

        }

    }

    public void setChartAvailable(boolean isAvailable)
    {
        // display the panel depending on the available status
        CardLayout cl = (CardLayout) getLayout();

        // Flips the CardLayout to the chart or to the "Not available" card; the chart's data is
        // left as it is.
        cl.show(this, (isAvailable ? CHART_AVAILABLE : CHART_UNAVAILABLE));
    }

    /**
     * GlobalEvolutionChart implements this by clearing datas and resetting the bounds, adding one
     * point per entry, then applying markers and availability.
     */
    public abstract void updateEvolution();

    /**
     * Range whose bounds are computed from the outer running bounds each time they are read; the 0
     * and 100000 passed to super are not what its bound getters return.
     */
    private class EvolutionRange extends Range
    {

        public EvolutionRange()
        {
            super(0, 100000);
        }

        public double getLowerBound()
        {
            // Extends a negative lower bound by 20% and returns 0 when no value went below zero.
            // For example, lowerRange -50 gives -60.
            return (lowerRange < 0 ? lowerRange + (lowerRange != 0 ? lowerRange * 0.2 : -20) : 0);
        }

        public double getUpperBound()
        {
            // Adds 20% headroom above the largest value, or 20 when nothing was positive. For
            // example, upperRange 150 gives 180, and 0 gives 20.
            return upperRange + (upperRange != 0 ? upperRange * 0.2 : 20);
        }

    }

}
