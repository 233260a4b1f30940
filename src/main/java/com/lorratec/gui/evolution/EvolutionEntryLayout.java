/*
 * Places EvolutionView components in one column, one 256-pixel row slot per evolution position.
 * addLayoutComponent keeps only EvolutionView components; others are never positioned. When every
 * lesion type is shown, each view goes to its own position. Otherwise positions are walked in
 * order and rows whose lesion is unavailable close up, using the lesion-type manager's line
 * queries. preferredLayoutSize runs the layout first and then measures from the lowest placed
 * view.
 */
package com.lorratec.gui.evolution;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class EvolutionEntryLayout implements LayoutManager2
{
    private List<EvolutionView> evolutions;
    private MeasureTrackerEvolutionManager evoManager;
    private MeasureTrackerLesionTypeManager lesionTypeManager;
    
    /**
     * Both managers are read on every layout pass, so their current state decides which rows
     * appear.
     */
    public EvolutionEntryLayout(MeasureTrackerEvolutionManager evoManager,
    							MeasureTrackerLesionTypeManager lesionTypeManager)
    {
        this.evoManager = evoManager;
        this.lesionTypeManager = lesionTypeManager;
        
    	evolutions = new ArrayList<EvolutionView>();
    }
    
    public void addLayoutComponent(Component comp, Object constraints)
    {
        if (comp instanceof EvolutionView)
        {
            evolutions.add((EvolutionView) comp);
        }
    }

    public void removeLayoutComponent(Component comp)
    {
        // Removal uses List.remove, so it only affects views that were tracked.
        evolutions.remove(comp);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        Dimension result = new Dimension(0, 0);
        // Bounds are computed here first, so the lowest-view search below sees current positions
        // rather than stale ones.
        layoutContainer(parent);
        EvolutionView lastEvolution = null;

        for (EvolutionView evolution : evolutions)
        {
            // Tracks the view placed lowest by the layoutContainer pass above.
            if ((lastEvolution == null) || (evolution.getBounds().y > lastEvolution.getBounds().y))
            {
                lastEvolution = evolution;
            }

            // The width is the widest preferred width among tracked views, not the 256-pixel width
            // that setBounds assigns.
            result.width = Math.max(result.width, evolution.getPreferredSize().width);
        }

        if (lastEvolution != null)
        {
            // Height is the bottom of the lowest row plus half of the leftover space in its
            // 256-pixel slot.
            result.height = lastEvolution.getBounds().y + lastEvolution.getPreferredSize().height +
            				((256 - lastEvolution.getPreferredSize().height)/2);
        }

        return result;
    }

    public void layoutContainer(Container parent)
    {
        // All lesion types are shown, all lines are displayed
        if (lesionTypeManager.getCurrentIdentifier() == MeasureTrackerLesionTypeIdentifier.ALL)
        {
        	for (EvolutionView evolution : evolutions)
            {
                // The row is the view's own position, so gaps in positions stay as empty rows.
                setBounds(evolution, evolution.getPosition());
            }
        }
        else
        {
        	// Counts non-empty lines whose lesion is not available; each such line moves every
        	// later view up one row. Empty lines are skipped without counting. For example, with 0
        	// available, 1 unavailable and 2 available, the view at position 2 lands in row 1.
        	int decrementCounter = 0;
        	
        	// The bound is inclusive, so the maximum evolution position itself is laid out.
        	for (int i=0; i<=evoManager.getMaxEvolutionPosition(); i++)
        	{
        		if (!lesionTypeManager.isLineEmpty(i))
        			if ( !lesionTypeManager.isLesionAvailable(i))
        				decrementCounter++;
        			else
        			{
        				EvolutionView view = getEvolutionViewByPosition(i);
        				
        				if (view != null)
        				setBounds(view, i - decrementCounter);
        			}
        	}
        }
    }

    /**
     * Row pitch works out to 275 pixels (256 + 20 - 1). The view is centred in its 256-pixel slot,
     * and non-target positions drop 100 pixels more. For example, row 2 with a height of 188 and a
     * target position gives y = 550 + 128 - 94 = 584.
     */
    private void setBounds(EvolutionView evolution, int yPosition)
    {
        Dimension preferredSize = evolution.getPreferredSize();
        
        // all lines have the same width 
        int x = 0;
        boolean isTarget = !MeasureTrackerClient.getInstance().isNonTargetPosition(evolution.getPosition());
        int gapTarget = isTarget? 0 : 100;
        
        // distance between columns = size column + size gap
        int y = (yPosition * 256) +
                (yPosition * 20) +
        		(256/2) - (preferredSize.height/2) - yPosition +
        		gapTarget;
        
        Rectangle bounds = new Rectangle(x, y, 256, preferredSize.height);
        evolution.setBounds(bounds);
    }

    /**
     * Returns the first tracked view with that position, or null when none has it; the caller then
     * skips the row.
     */
    private EvolutionView getEvolutionViewByPosition(int position)
    {
        for (EvolutionView view : evolutions)
        {
            if (view.getPosition() == position)
            {
                return view;
            }
        }

        return null;
    }

    public void addLayoutComponent(String name, Component comp)
    {
        // Name-based adds go through the same filter, with the name as an ignored constraint.
        addLayoutComponent(comp, name);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return new Dimension(50, 50);
    }

    @Override
    public Dimension maximumLayoutSize(Container target)
    {
        // The maximum size equals the preferred size, so the container is not stretched past the
        // laid-out rows.
        return preferredLayoutSize(target);
    }

    @Override
    public float getLayoutAlignmentX(Container target)
    {
        return 0;
    }

    @Override
    public float getLayoutAlignmentY(Container target)
    {
        return 0;
    }

    @Override
    public void invalidateLayout(Container target)
    {
    }

}
