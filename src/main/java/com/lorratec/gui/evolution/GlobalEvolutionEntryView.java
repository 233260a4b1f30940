/*
 * Places a single GlobalEvolutionView in the content panel of an evolution column set to the
 * GLOBAL mode. updateEvolutionInformations forwards refresh requests to that view.
 */
package com.lorratec.gui.evolution;

import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;

import javax.swing.SwingUtilities;

import lorratec.util.event.Event;

public class GlobalEvolutionEntryView extends EvolutionEntryView
{
	private GlobalEvolutionView view;
	
    public GlobalEvolutionEntryView(MeasureTrackerEvolutionManager evoManager,
    								MeasureTrackerLesionTypeManager lesionTypeManager)
    {
        super(evoManager, lesionTypeManager, EvolutionMode.GLOBAL);
        
        // Runs after the super constructor has built content, so the view is added to an existing
        // panel.
        view = new GlobalEvolutionView( this.evoManager, lesionTypeManager);
        
        content.add( view);
    }

	@Override
	public void updateEvolutionInformations() 
	{
		view.updateEvolution();
	}

    public void eventReceived(final Event event)
    {
        // Events arriving off the Swing event thread are re-posted through invokeLater, so
        // handling happens on the event dispatch thread.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    eventReceived(event);
                }
            });

            return;
        }
    }

}
