/*
 * Plots the global evolution for the current lesion type over entry dates, in one of two display
 * modes. In RELATIVE mode each point is 100 plus the computed global evolution, the axis is
 * labelled "%", and a red dotted horizontal marker shows the base entry's level. In ABSOLUTE mode,
 * the default, each point is the sum of the entry's measures, and the axis carries the computer's
 * global unit. Every update clears and refills the series, resets the range bounds, re-applies the
 * date markers and then picks the chart card or the "Not available" card. setDisplayMode
 * recomputes right away.
 */
package com.lorratec.gui.evolution;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.evolution.EvolutionComputer;
import com.lorratec.gui.MeasureTrackerLookAndFeel;
import com.lorratec.model.MeasureTrackerEntry;

import java.awt.Color;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

public class GlobalEvolutionChart extends EvolutionChart
{
    private EvolutionDisplayMode displayMode = EvolutionDisplayMode.ABSOLUTE;

    public GlobalEvolutionChart(MeasureTrackerEvolutionManager evolutionManager, MeasureTrackerLesionTypeManager lesionTypeManager)
    {
        super(evolutionManager, lesionTypeManager);
        
        // Runs after the super constructor, so displayMode has already been initialized when
        // updateEvolution is called.
        customizeGUI();
    }

    private void customizeGUI()
    {
        XYPlot plot = (XYPlot) chart.getPlot();
        ValueAxis rangeAxis = plot.getRangeAxis();
        rangeAxis.setLabel("%");

        updateEvolution();
        
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
        // This colours the data series drawn by the plot's renderer.
        renderer.setPaint(Color.YELLOW);
    }

    @Override
    public void updateEvolution()
    {
        datas.clear();

        // Resetting before the loop makes the axis bounds depend only on the values added below.
        resetRangeBound();

        EvolutionComputer evolutionComputer = evolutionManager.getEvolutionComputer();

        boolean displayChart = true;

        if ((MeasureTrackerClient.getInstance().getEntries() != null) && (evolutionComputer != null))
        {
            for (MeasureTrackerEntry entry : MeasureTrackerClient.getInstance().getEntries())
            {
                if (displayMode == EvolutionDisplayMode.RELATIVE)
                {
                    // The check does not depend on the entry. If global evolution is unavailable
                    // for the lesion type, no points are added and the chart is hidden, though the
                    // loop keeps running.
                    if (evolutionComputer.isGlobalEvolutionAvailable(lesionTypeManager.getCurrentIdentifier()))
                    {
                        // Offsets by 100 so unchanged equals 100; for example, a global evolution
                        // of -30 is plotted at 70.
                        double value = 100 + evolutionComputer.getGlobalEvolution(entry, lesionTypeManager.getCurrentIdentifier());
                        datas.add(entry.getEntryDate().getTimeInMillis(), value);
                        updateRangeBound(value);
                    }
                    else
                    {
                        displayChart = false;
                    }
                }
                else if (displayMode == EvolutionDisplayMode.ABSOLUTE)
                {
                    double value = evolutionComputer.computeEntryMeasuresSum(entry, lesionTypeManager.getCurrentIdentifier());

                    datas.add(entry.getEntryDate().getTimeInMillis(), value);

                    updateRangeBound(value);
                }
            }

            XYPlot plot = (XYPlot) chart.getPlot();
            // Removes the previous base-level marker so only the current mode's marker remains.
            plot.clearRangeMarkers();

            if (displayMode == EvolutionDisplayMode.RELATIVE)
            {
                if (plot != null)
                {
                    if (evolutionComputer.getBaseEntry(lesionTypeManager.getCurrentIdentifier()) != null)
                    {
                        // Uses the same +100 offset as the plotted points, so the marker lines up
                        // with the base entry's own point.
                        double value = 100 + evolutionComputer.getGlobalEvolution(evolutionComputer.getBaseEntry(lesionTypeManager.getCurrentIdentifier()),
                                        												lesionTypeManager.getCurrentIdentifier());
                        ValueMarker marker = new ValueMarker(value, new Color(255,0,0,150),MeasureTrackerLookAndFeel.CHART_DOTTED_STROKE);
                        plot.addRangeMarker(marker);
                    }

                    plot.getRangeAxis().setLabel("%");
                }
            }
            else if (displayMode == EvolutionDisplayMode.ABSOLUTE && plot != null && evolutionComputer != null)
            {
                plot.getRangeAxis().setLabel(evolutionComputer.getGlobalUnit(lesionTypeManager.getCurrentIdentifier()));
            }

            applyDomainMarkers();
        }
        else
        {
            // With no entries or no evolution computer, nothing is plotted and the empty card is
            // shown.
            displayChart = false;
        }

        setChartAvailable(displayChart);
    }

    public void setDisplayMode(EvolutionDisplayMode mode)
    {
        // Setting the mode triggers a full recompute right away, so the chart and axis label
        // always match the mode.
        displayMode = mode;
        
        updateEvolution();
    }

    public EvolutionDisplayMode getDisplayMode()
    {
        return displayMode;
    }

}
