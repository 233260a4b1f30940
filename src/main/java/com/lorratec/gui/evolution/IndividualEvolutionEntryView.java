package com.lorratec.gui.evolution;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.event.AddNewLesionEvent;
import com.lorratec.event.EditLesionNameEvent;
import com.lorratec.event.RemoveLesionEvent;
import com.lorratec.event.TargetLesionEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import lorratec.util.event.Event;

/**
 * Holds one IndividualEvolutionView per lesion position, keyed by position, kept in sync with
 * lesion availability.
 */
public class IndividualEvolutionEntryView extends EvolutionEntryView 
{
	
	private Map<Integer, IndividualEvolutionView> evolutionMapping;
	
	public IndividualEvolutionEntryView(MeasureTrackerEvolutionManager evoManager, MeasureTrackerLesionTypeManager lesionTypeManager)
	{
		super(evoManager, lesionTypeManager, EvolutionMode.INDIVIDUAL);
		evolutionMapping = new HashMap<Integer, IndividualEvolutionView>();
		
		consolidateEvolutions();
	}


	public void updateEvolutionInformations()
    {
		if(evolutionMapping == null || evolutionMapping.isEmpty())
			return;
		
		Iterator<IndividualEvolutionView> it = evolutionMapping.values().iterator();
		while(it.hasNext())
		{
			IndividualEvolutionView currentView = it.next();
			currentView.updateEvolution();
			// The name is re-read from the client on each update so the view matches the current
			// name.
			currentView.setLesionName(MeasureTrackerClient.getInstance().getLesionNameAtPosition(currentView.getPosition()));
		}
    }
	
	private void updateLesionName(String newName, int position)
	{
		if(evolutionMapping == null || evolutionMapping.isEmpty())
			return;
		
		Iterator<IndividualEvolutionView> it = evolutionMapping.values().iterator();
		while(it.hasNext())
		{
			IndividualEvolutionView currentView = it.next();
			
			if(currentView.getPosition() == position)
				currentView.setLesionName(newName);
		}
	}
	
	/**
	 * The non-target flag of each position is passed as the isTarget argument of the chart, so
	 * non-target positions get the full colors and the others are greyed.
	 */
	private void updateDisplayingStatus()
	{
		//On vérifie que la map n'est pas vide
		if(evolutionMapping == null || evolutionMapping.isEmpty())
			return;
		
		// Itération sur les graphiques
		for (IndividualEvolutionView evo : evolutionMapping.values())
		{
			//Détermination du statut non cible de la position
			boolean isNonTarget = MeasureTrackerClient.getInstance().isNonTargetPosition(evo.getPosition());
			
			//Mise à jour de l'évolution
			evo.updateDisplayingStatus(isNonTarget);
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lorratec.gui.evolution.EvolutionEntryView#consolidateEvolutions()
	 */
	public void consolidateEvolutions()
	{
		/*
		 * si la position est dans l'évolution mais que celle-ci n'est plus disponible, on retire la vue.
		 * si la position n'est pas dans la map mais maintenant disponible, on ajoute la vue.
		 * si la position est dans la map, on ne fait rien.
		 * si la position n'est pas dans la map et n'est pas disponible, on ne fait rien.
		 * 
		 */
		
		int nbOfElements = Math.max(MeasureTrackerClient.getInstance().getMaxPosition(),getBiggestEvolutionPosition());
		
		// Scans up to the larger of the client's highest position and the highest mapped position,
		// so views past a shrunk maximum are still found and removed. Example: client max 3,
		// mapped 5 scans 0..5.
		for (int i = 0; i <= nbOfElements; i++)
		{
			IndividualEvolutionView view = null;
			
			if(evolutionMapping != null && !evolutionMapping.isEmpty())
				view = evolutionMapping.get(i);
			
			boolean isAvailable = lesionTypeManager.isLesionAvailable(i);
			
			if(view == null)
			{
				if(isAvailable)
				{
					//On ajoute une nouvelle lésion
					IndividualEvolutionView evo = new IndividualEvolutionView(evoManager, lesionTypeManager, i, MeasureTrackerClient.getInstance().getLesionNameAtPosition(i));
					// Views are appended in scan order, so newly available positions go after the
					// existing views, not by position.
					content.add(evo);
					evolutionMapping.put(i, evo);
				}
			}
			else
			{
				if(!isAvailable)
				{
					//On enlève la lésion		
					evolutionMapping.remove(i);
					content.remove(view);
				}
			}
		}
		
		// Swing needs validate and repaint after adding or removing children for the layout to
		// update.
		updateButton();
		validate();
		repaint();

		
	}
	
	private int getBiggestEvolutionPosition()
	{
		// -1 means the map is empty, so with a client maximum of -1 the scan loop does not run.
		int result = -1;
		
		for(int i : evolutionMapping.keySet())
		{
			if(i > result)
				result = i;
		}
		
		return result;
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.lorratec.gui.evolution.EvolutionEntryView#eventReceived(lorratec.util.event.Event)
	 */
	public void eventReceived(final Event event)
	{	
		// Events may arrive on any thread; handling is moved onto the Swing event thread because
		// it changes components.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable(){

				public void run()
                {
					eventReceived(event);
                }

			});
			return;
		}
		
		if (event instanceof EditLesionNameEvent)
		{
			EditLesionNameEvent elne = (EditLesionNameEvent)event;
			updateLesionName(elne.getNewName(), elne.getLesion().getPosition());
		}
		else if(event instanceof TargetLesionEvent)
		{
			// Colors are refreshed first, and then the set of views is consolidated, since target
			// changes can also change availability.
			updateDisplayingStatus();
			consolidateEvolutions();
		}
		else if(event instanceof AddNewLesionEvent)
		{
			consolidateEvolutions();
		}
		else if(event instanceof RemoveLesionEvent)
		{
			consolidateEvolutions();
		}
	}
	

}
