package com.lorratec.report;

import com.lorratec.evolution.EvolutionComputer;
import com.lorratec.exception.MeasureTrackerReportException;
import com.lorratec.model.MeasureTrackerDataModel;

/**
 * Interface to implement for all the report that are generated in the Measure Tracker module panel (entity)
 */
public interface MeasureTrackerReportGenerator
{
	/**
	 * Gets the name of the report generator;
	 * @return The name
	 */
	String getName();

	/**
	 * Displays the report in the Client Viewer
	 */
	void displayReport();

	/**
	 * Exports the report to a file of the given type
	 * @param rep The type of report
	 * @return true if the operation successful, false else
	 * @throws MeasureTrackerReportException 
	 */
	boolean exportReport(ReportType rep) throws MeasureTrackerReportException;

	/**
	 * Sends the report to Picture Archiving and Communication System
	 * @return true if the operation successful, false else
	 * @throws MeasureTrackerReportException 
	 */
	boolean sendReport() throws MeasureTrackerReportException;

	/**
	 * Create the report generator for the current datas
	 * @param _dataModel dataModel from the current tracking
	 * @param _evoComputer evolution computer
	 * @return The report generator
	 */
	MeasureTrackerReportGenerator createGenerator(MeasureTrackerDataModel _dataModel, EvolutionComputer _evoComputer);

	/**
	 * Tests if this generator is acceptable to generates report of the current tracking state
	 * @return true if acceptable, false else
	 */
	boolean isAcceptable(MeasureTrackerDataModel _dataModel, EvolutionComputer _evoComputer);
}
