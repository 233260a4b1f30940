/*
 * Event carrying a series count; getNbSelectedSeries returns the constructor's nbSeries unchecked,
 * so zero or negative values pass through.
 */
package lorratec.om.image.oneclickcompare.events;

import lorratec.util.event.Event;

public class SelectSeriesMultiComparisonEvent extends Event
{
	private int nbOfSeriesInTheList;

	public SelectSeriesMultiComparisonEvent(Object source, int nbSeries)
	{
		super(source);
		this.nbOfSeriesInTheList = nbSeries;
	}
	
	public int getNbSelectedSeries()
	{
		return nbOfSeriesInTheList;
	}
}
