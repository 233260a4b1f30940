package com.lorratec.report;

import com.lorratec.evolution.EvolutionComputer;
import com.lorratec.evolution.EvolutionComputerFactory;
import com.lorratec.model.MeasureTrackerDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the first registered generator that accepts the tracker state, so the order of
 * registration is the order of priority.
 */
public class MeasureTrackerReportGeneratorFactory
{
    /** The list of all available report generators */
    private static List<MeasureTrackerReportGenerator> generators;

    /**
     * Static block
     */
    static
    {
        // The list is filled once when the class loads and is never changed afterwards.
        generators = new ArrayList<MeasureTrackerReportGenerator>();

        // -- add free mode report generator --
        generators.add(new FreeReportGenerator());
    }

    /**
     * Get the report generator for the given tracker state
     * @param _dataModel The tracker
     * @return the report generator, null if not found
     */
    public static MeasureTrackerReportGenerator getReportGenerator(MeasureTrackerDataModel _dataModel)
    {
        // -- Get evolution computer for the tracking state --
        EvolutionComputer evoComputer = EvolutionComputerFactory.getReportEvolutionComputer(_dataModel);

        // -- Loop in the report generator --
        for (MeasureTrackerReportGenerator generator : generators)
        {
            // Each generator is asked with the same evolution computer that it then receives in
            // createGenerator.
            if (generator.isAcceptable(_dataModel, evoComputer))
            {
                return generator.createGenerator(_dataModel, evoComputer);
            }
        }
        // -- Not found --
        return null;
    }
}
