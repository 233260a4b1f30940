/*
 * Places lesion columns side by side at a fixed 256-pixel pitch plus a gap, and full-width
 * category separators at heights derived from each category's first lesion row. Components are
 * sorted when added into a column list or a separator list by type, and any other component is
 * neither tracked nor positioned. preferredLayoutSize reads the current bounds of the rightmost
 * column, so it reflects the previous layoutContainer pass. Separator rows are compressed by
 * skipping earlier rows that the lesion type manager reports as non-empty but with no available
 * lesion.
 */
package com.lorratec.gui;

import com.lorratec.client.MeasureTrackerLesionTypeManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class MeasureTrackerContentLayout implements LayoutManager2 {

    private List<ColumnMeasureTrackerComponent> columns;
    private List<LesionCategorySeparator> separators;
    private MeasureTrackerLesionTypeManager lesionTypeManager;

    public MeasureTrackerContentLayout(MeasureTrackerLesionTypeManager lesionTypeManager) {
        this.lesionTypeManager = lesionTypeManager;
        this.columns = new ArrayList<ColumnMeasureTrackerComponent>();
        this.separators = new ArrayList<LesionCategorySeparator>();
    }

    /**
     * Constraints are ignored; only the component's type decides which list it joins.
     */
    public void addLayoutComponent(Component comp, Object constraints) {
        if(comp instanceof ColumnMeasureTrackerComponent) {
            columns.add((ColumnMeasureTrackerComponent) comp);
        } else if(comp instanceof LesionCategorySeparator) {
            separators.add((LesionCategorySeparator) comp);
        }
    }

    public void removeLayoutComponent(Component comp) {
        // Removes from both lists, which is a no-op for a list that does not hold the component.
        columns.remove(comp);
        separators.remove(comp);
    }
    
    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension result = new Dimension(0, 0);
        if(columns != null && columns.isEmpty() == false) {
            // Starts from the first column, so the null branch in the loop is reached only if the
            // list holds a null entry.
            ColumnMeasureTrackerComponent rightestColumn = columns.get(0);
            int maxHeight = 0;
            for(ColumnMeasureTrackerComponent column : columns) {
            	maxHeight = Math.max(maxHeight, column.getPreferredSize().height);
                if(rightestColumn == null) {
                    rightestColumn = column;
                } else {
                    // The rightmost column is the one with the largest current x; on a tie the
                    // earlier column is kept.
                    if(rightestColumn.getBounds().getX() < column.getBounds().getX()) {
                        rightestColumn = column;
                    }
                }
            }
            if(rightestColumn != null) {
            	Rectangle rightestBounds = rightestColumn.getBounds();
            	result.height += maxHeight;
            	// Width is the right edge of the rightmost column as last laid out, for example x
            	// 780 plus width 256 gives 1036; before any layout a component's bounds are zero,
            	// which gives width 0.
            	result.width = (int) rightestBounds.getX() + (int) rightestBounds.getWidth();
            }
        }
        return result;
    }

// CHECKSTYLE OFF
    @Override
    public void layoutContainer(Container parent) {
        for(ColumnMeasureTrackerComponent column : columns) {
        	
            Dimension preferredSize = column.getPreferredSize();
            // For column number 2 this gives 2 * 256 + 2 * HORIZONTAL_GAP; the 256 matches
            // LesionView.LESION_VIEW_SIZE.
            int x = column.getColumnNumber() * 256 + column.getColumnNumber() * ColumnMeasureTrackerComponent.HORIZONTAL_GAP;
            int y = 0;

            if(parent!= null)
            {
                // Each column is stretched to at least the parent's preferred height, which equals
                // the tallest column's preferred height when the parent's preferred size comes
                // from this layout.
                preferredSize.height = Math.max(preferredSize.height,
                			parent.getPreferredSize().height);
            }
            
            Rectangle bounds = new Rectangle(x, y, preferredSize.width, preferredSize.height);
            
            column.setBounds(bounds);
        }
        for(LesionCategorySeparator separator : separators) {
        	// Visibility is reapplied on every pass, and a separator that is not displayed keeps y
        	// at 0.
        	separator.setVisible(separator.mustBeDisplayed());
            Dimension preferredSize = separator.getPreferredSize();
        	// The compressed row index is reduced by one before it is turned into a pixel offset.
        	int position = computeYPositionOfSeparator(separator) - 1;
        	int x = 0;
        	int y = 0;
        	
        	if(separator.mustBeDisplayed()) {
        		// For a compressed row of 3 the position is 2, so y = 256 * 2 + 2 * VERTICAL_GAP +
        		// 75, plus 60 on the next line.
        		y = LesionView.LESION_VIEW_SIZE * position + Math.max(0, position) * ColumnMeasureTrackerComponent.VERTICAL_GAP + 75;
        		y += 60;
        	}
        	
        	// The separator spans the parent's full preferred width at its own preferred height.
        	Rectangle bounds = new Rectangle(x, y, parent.getPreferredSize().width, preferredSize.height);
        	separator.setBounds(bounds);
        }
    }
// CHECKSTYLE ON
    
    /**
     * Compute the real Y position of the separator.
     * @param separator The LesionCategorySeparator.
     * @return The real Y position of the separator.
     */
    private int computeYPositionOfSeparator(LesionCategorySeparator separator) {
	    // Compute the real y position of the separator.
	    // So, we decrement to subtract the number of lines that don't exists.
	    int originalPosition = separator.getPositionOfFirstLesion();
	    // For a first lesion in row 4 where rows 1 and 3 are non-empty without any available
	    // lesion, the counter reaches 2 and the method returns 2.
	    int decrementCounter = 0;
	    for(int i=0;i<originalPosition;i++){
	    	// A non-empty line without any available lesion is not displayed yet.
	    	if(!lesionTypeManager.isLineEmpty(i) && !lesionTypeManager.isLesionAvailable(i)) {
	    		decrementCounter++;
	    	}
	    }
	    return originalPosition - decrementCounter; 
    }

    public void addLayoutComponent(String name, Component comp) {
        // The name is passed on as the constraints object, which is then ignored.
        this.addLayoutComponent(comp, name);
    }

    public Dimension minimumLayoutSize(Container parent) {
        // The minimum size is a fixed 50 by 50 whatever the content.
        return new Dimension(50, 50);
    }

    public Dimension maximumLayoutSize(Container target) {
        // The maximum size equals the preferred size, so the container is not meant to grow beyond
        // its content.
        return preferredLayoutSize(target);
    }

    public float getLayoutAlignmentX(Container target) {
        return 0;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0;
    }

    /**
     * Nothing is cached between passes, so there is nothing to clear.
     */
    public void invalidateLayout(Container target) { }
}
