/*
 * Shows one rounded button per displayed lesion type in a width-limited flow and keeps their
 * highlight in step with the selected type. A click only asks the lesion type manager to select
 * that type; the highlight changes when a ChangeSelectedLesionTypeEvent arrives from the client's
 * event producer, which leads to selectType and then refreshContent. reloadContent rebuilds the
 * buttons from a list of identifiers and then reapplies the current selection, so a type that is
 * still present stays highlighted.
 */
package com.lorratec.gui;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.event.ChangeSelectedLesionTypeEvent;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lorratec.awt.LimitedWidthFlowLayout;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class LesionTypeSelectorView extends JPanel implements IEventListener {
	public static final int H_GAP = 5;
    public static final int V_GAP = 5;
    
    /**
     * The lesion type manager.
     */
    private MeasureTrackerLesionTypeManager lesionTypeManager;
    
    /**
     * The view of each lesion types.
     */
    private List<LesionTypeView> lesionTypeViews = new ArrayList<LesionTypeView>();
    
    /**
     * The selected type.
     */
    private MeasureTrackerLesionTypeIdentifier selectedType = null;
    
    /**
     * Default constructor.
     * @param lesionTypeManager the lesion type manager.
     */
    public LesionTypeSelectorView(JPanel parentPanel, MeasureTrackerLesionTypeManager lesionTypeManager) {
    	// Registration comes before the buttons are built; selectType tolerates an empty button
    	// list, so an early event only records selectedType.
    	MeasureTrackerClient.getInstance().getEventProducer().addEventListener(new WeakEventListener(this));
    	this.lesionTypeManager = lesionTypeManager;
        LimitedWidthFlowLayout lfl = new LimitedWidthFlowLayout(this, parentPanel);
        lfl.setAlignment(0);
        lfl.setHgap(H_GAP);
        lfl.setVgap(V_GAP);
        setLayout(lfl);
        reloadContent(this.lesionTypeManager.getDisplayedIdentifiers());
    }
    
    /**
     * Constructs the components that enables the selection of the displayed
     * lesions type.
     * @param identifiers The list of the lesion type to display.
     */
    public void reloadContent(List<MeasureTrackerLesionTypeIdentifier> identifiers) {
        // Old buttons are removed even when the new list is null or empty, leaving the panel
        // empty; revalidate, repaint and the selection refresh run only when at least one
        // identifier is given.
        removeAll();
        lesionTypeViews.clear();

    	if((identifiers != null) && !identifiers.isEmpty()) {
	        for(MeasureTrackerLesionTypeIdentifier identifier : identifiers) {
	        	addLesionTypeView(identifier);
	        }
	        revalidate();
	        repaint();
	        refreshContent();
    	}
    }
    
    /**
     * The button must go into both the Swing container and lesionTypeViews, because refreshContent
     * walks only the list.
     */
    private void addLesionTypeView(MeasureTrackerLesionTypeIdentifier identifier) {
    	LesionTypeView view = new LesionTypeView(identifier);
    	this.add(view);
    	lesionTypeViews.add(view);
    }
     
    /**
     * Select a type of lesion.
     * @param identifier The lesion type identifier to select.
     */
    public void selectType(MeasureTrackerLesionTypeIdentifier identifier) {
    	// Compares references, so the same identifier object skips the refresh, while a distinct
    	// but equal object counts as a change; passing null clears every highlight.
    	if(selectedType != identifier) {
    		selectedType = identifier;
    		refreshContent();
    	}
    }
    
    /**
     * Refreshes the content of this display to be compliant with the selected identifier.
     */
    private void refreshContent() {
    	for(LesionTypeView view : lesionTypeViews) {
    		view.setSelected(selectedType);
    	}
    }
    
    @Override
	public void eventReceived(Event<?> event) {
		// All other event types are ignored.
		if(event instanceof ChangeSelectedLesionTypeEvent) {
			ChangeSelectedLesionTypeEvent cslte = (ChangeSelectedLesionTypeEvent) event;
			selectType(cslte.getIdentifier());
		}
	}
    
    /**
     * Represents the visual of a lesion type.
     */
    private class LesionTypeView extends JButton {
    	private MeasureTrackerLesionTypeIdentifier identifier;
    	/**
    	 * Hover state sets the border thickness and selection state sets the fill colour, both
    	 * read in paintComponent.
    	 */
    	private boolean isMouseOver = false;
    	private boolean isSelected = false;
    	
    	public LesionTypeView(MeasureTrackerLesionTypeIdentifier identifier) {
    		this.identifier = identifier;
    		buildGui();
    	}
    	
    	private void buildGui() {
    		setForeground(MeasureTrackerLookAndFeel.FOREGROUND);
    		setFocusPainted(false);
    		setText(identifier.getLabel());
			setContentAreaFilled(false);
			setIconTextGap(0);
			// Define a margin between the text and the component borders.
			setMargin(new Insets(H_GAP, V_GAP, H_GAP, V_GAP));
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			setOpaque(false);
			setBorder(new EmptyBorder(H_GAP, V_GAP, H_GAP, V_GAP));
			setFont(getFont().deriveFont(Font.BOLD));
			setForeground(MeasureTrackerLookAndFeel.TYPE_SELECTOR_FOREGROUND);
			
			addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					isMouseOver = true;
					repaint();
				}
				public void mouseExited(MouseEvent e) {
					isMouseOver = false;
					repaint();
				}
			});
			
			addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// The button does not mark itself selected here; its highlight only changes
					// once the selection event reaches eventReceived.
					lesionTypeManager.selectLesionType(identifier);
				}
			});
		}

		/**
		 * Keeps the state in the isSelected field without calling the JButton implementation, so
		 * the button model's selected flag is left untouched; repaint happens only on an actual
		 * change.
		 */
		@Override
		public void setSelected(boolean isSelected) {
			if(this.isSelected != isSelected) {
				this.isSelected = isSelected;
				repaint();
			}
		}
		
		public void setSelected(MeasureTrackerLesionTypeIdentifier identifier) {
			// Matches by reference, and a null identifier always yields unselected.
			setSelected(identifier != null && this.identifier == identifier);
		}
		
		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			
  		  	//Turn on antialiasing
	  		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	  				RenderingHints.VALUE_ANTIALIAS_ON);
	        g2.setColor(isSelected ? 
	        				MeasureTrackerLookAndFeel.TYPE_SELECTOR_SELECTED_BACKGROUND_COLOR : 
	        				MeasureTrackerLookAndFeel.TYPE_SELECTOR_NORMAL_BACKGROUND_COLOR);
  		  	// Width and height are reduced by one so the right and bottom edges of the outline
  		  	// stay inside the component; corners use a 10-pixel arc.
  		  	g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
  		  	// The outline is 2 pixels wide while the pointer is over the button and 1 pixel
  		  	// otherwise.
  		  	g2.setStroke(new BasicStroke(isMouseOver ? 2 : 1));
  		  	g2.setColor(MeasureTrackerLookAndFeel.TYPE_SELECTOR_FOREGROUND);
	        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
	        // Called last so the label text is drawn over the custom background; content area
	        // filling is off, so the button paints no background of its own.
	        super.paintComponent(g);
		}
    }    
}
