package com.lorratec.gui.evolution;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.gui.MeasureTrackerLookAndFeel;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.Color;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;

/**
 * Chart of the main measure value of the lesion at one position, across all entries.
 */
public class IndividualEvolutionChart extends EvolutionChart
{
	
	private int position;

	/**
	 * Constructeur par défaut
	 * 
	 * @param evolutionManager le gestionnaire de l'évolution
	 */
	public IndividualEvolutionChart(MeasureTrackerEvolutionManager evolutionManager, MeasureTrackerLesionTypeManager lesionTypeManager, int position)
	{
		super(evolutionManager, lesionTypeManager);
		this.position = position;
		customizeGUI();
	}

	/**
	 * Cette méthode est une customisation spécifique pour l'évolution unitaire.
	 */
	private void customizeGUI()
    {

	    XYPlot plot = (XYPlot)chart.getPlot();
	    
	    ValueAxis rangeAxis = plot.getRangeAxis();
	    
	    // The range axis label is the measure unit of this position.
	    rangeAxis.setLabel(evolutionManager.getMeasureUnit(position));
	    updateDataset();
	    
	    // Non-target positions start in the full chart colors; other positions keep the defaults
	    // until updateDisplayingStatus is called.
	    if(MeasureTrackerClient.getInstance().isNonTargetPosition(position))
	    {
	    	updateDisplayingStatus(true);
	    }

    }

	
    public void updateEvolution()
    {
    	updateDataset();
    	applyDomainMarkers();
    }
    
    private void updateDataset()
    {
    	//On s'assure que la liste des données est vide.
		datas.clear();
		datasDummy.clear();
		
		
		
		//Pour chaque entrée on recherche la mesure correspondante à la position et on réccupère le résultat de sa mesure principale.
		for(MeasureTrackerEntry entry : MeasureTrackerClient.getInstance().getEntries())
		{
		
			MeasureTrackerLesion lesion = entry.getLesionAtPosition(position);
			
			// A missing or non-computable lesion is plotted at 0.0 in the dummy series so the
			// entry's date still appears on the time axis, and 0.0 still widens the range.
			if(lesion == null || !lesion.getLesionTypeIdentifier().isComputable())
			{
				datasDummy.add(entry.getEntryDate().getTimeInMillis(), 0.0);
				updateRangeBound(0.0);
				continue;
			}
			
			MeasureDataModel data = lesion.getMeasure();
			
			double value = data.getMainDoubleValue();
			
			datas.add(entry.getEntryDate().getTimeInMillis(), value);
			updateRangeBound(value);
		}
    }
    
    /**
     * True paints axes in the chart information color; false greys them out.
     */
    public void updateDisplayingStatus(boolean isTarget)
    {
    	Color fontColor = isTarget ? MeasureTrackerLookAndFeel.CHART_INFORMATIONS_FOREGROUND : Color.GRAY;

    	XYPlot plot = (XYPlot)chart.getPlot();
	    
	    // Get a reference to the Domain axis
    	NumberAxis domainAxis = (NumberAxis)plot.getDomainAxis();
    	domainAxis.setAxisLinePaint(fontColor);
    	domainAxis.setTickLabelPaint(fontColor);
    	
    	// Get a reference to the Range axis
    	ValueAxis rangeAxis = plot.getRangeAxis();
    	rangeAxis.setAxisLinePaint(fontColor);
    	rangeAxis.setTickLabelPaint(fontColor);
    	rangeAxis.setLabelPaint(fontColor);
    	rangeAxis.setTickMarkPaint(fontColor);
    	
    }


}
