package lorratec.notes.tmr.gui.notes;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import lorratec.awt.GBC;
import lorratec.db.ElMM;
import lorratec.notes.Note;
import lorratec.util.Language;

/**
 * Panel which can be used to display a listing of notes
 *
 */
public class NotesListingPanel extends JPanel implements Scrollable {
	/** The parent JFrame which contains this panel */
	private JFrame parent;
	/** The study identifier */
	private ElMM.StudyIdentifier studyIdentifier;
	
	/** Set to true to display the last note first, false otherwise */
	private boolean displayLastFirst=true;
	/** Set to true to align on top the notes, false otherwise */
	private boolean alignOnTop=true;
	/** Set to true to activate management of notes */
	private boolean isManageable=true;
	
	/** Container */
	private Container container=null;
	/** The extra height to remove */
	private int extraHeightToRemove=0;
	
	/**
	 * Constructor
	 * @param parent 						The parent JFrame which contains this panel
	 * @param studyIdentifier 				The study identifier
	 * @param displayLastFirst 				True to display the last note first
	 * @param alignOnTop 					True to align vertically on top
	 */ 
	public NotesListingPanel(JFrame parent,ElMM.StudyIdentifier studyIdentifier,boolean displayLastFirst,boolean alignOnTop) {
		this.parent=parent;
		this.studyIdentifier=studyIdentifier;
		this.displayLastFirst=displayLastFirst;
		this.alignOnTop=alignOnTop;
		buildGUI();
	}
	
	
	/**
	 * Constructor
	 * @param parent 						The parent JFrame which contains this panel
	 * @param studyIdentifier 				The study identifier
	 * @param displayLastFirst 				True to display the last note first
	 */
	public NotesListingPanel(JFrame parent,ElMM.StudyIdentifier studyIdentifier,boolean displayLastFirst) {
		this(parent,studyIdentifier,displayLastFirst,true);
	}
	
	/**
	 * Initializes the panel
	 */
	private void buildGUI() {
		setOpaque(false);
		setLayout(new GridBagLayout());
	}
	
	/**
	 * Sets the container of this panel
	 * @param container 			The container
	 * @param extraHeight 			Extra height to remove from the container height
	 */
	public void setContainer(Container container,int extraHeight) {
		this.container=container;
		extraHeightToRemove=extraHeight;
	}
	
	/**
	 * Update the list of notes
	 * @param notes 					The list of notes
	 */
	public void setAvailableNotes(final List<Note> notes) {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setAvailableNotes(notes);
				}
			});
			return;
		}
		// Every call rebuilds the panel from scratch, so no views from the previous list remain.
		removeAll();
		if(notes==null || notes.isEmpty()) {
			// When notes are not aligned on top, a stretchable filler placed first pushes the
			// content to the bottom.
			if(!alignOnTop) {
				GBC constraint=new GBC(0,0).setWeight(1.0,1.0).setFill(GridBagConstraints.BOTH);
				add(Box.createRigidArea(new Dimension(1,1)),constraint);
			}
			JLabel emptyMsg=new JLabel(Language.translate("There are no notes")+"...");
			emptyMsg.setFont(emptyMsg.getFont().deriveFont((float) 12).deriveFont(Font.ITALIC));
			GBC gbc=new GBC(0,1).setWeight(1.0,0.0);
			add(emptyMsg,gbc);
			return;
		}
		/** Create a new list */
		List<Note> listing=new ArrayList<Note>(notes);
		/** Sort the list of notes */
		Collections.sort(listing,new Comparator<Note>() {
			public int compare(Note o1, Note o2) {
				// Null notes always compare as smaller, which is inconsistent in both directions
				// and may make the sort order unpredictable.
				if(o1==null || o2==null) {
					return -1;
				}
				// Dates are compared in reverse, so a factor of 1 puts the newest note first and
				// -1 puts the oldest first.
				return (displayLastFirst ? 1 : -1)*(o2.getCreationDate().compareTo(o1.getCreationDate()));
			}
		});
		
		GBC gbc=new GBC(0,0).setWeight(1.0,0.0).setAnchor(GridBagConstraints.PAGE_START).setFill(GridBagConstraints.HORIZONTAL);
		if(!alignOnTop) {
			GBC constraint=new GBC(0,0).setWeight(1.0,1.0).setFill(GridBagConstraints.BOTH);
			add(Box.createRigidArea(new Dimension(1,1)),constraint);
			// The filler takes row 0, so the notes start at row 1.
			gbc.gridy++;
		}
		for(Note note : listing) {
			add(new NoteView(note,parent,studyIdentifier,isManageable),gbc);
			gbc.gridy++;
		}
		
		if(alignOnTop) {
			// The trailing filler takes the spare height, keeping the notes at the top.
			GBC constraint=new GBC(0,gbc.gridy).setWeight(1.0,1.0).setFill(GridBagConstraints.BOTH);
			add(Box.createRigidArea(new Dimension(1,1)),constraint);
		}
		revalidate();
	}
	
	/**
	 * Set the panel manageable
	 * @param manageable 							True to activate management of notes
	 */
	public void setManageable(boolean manageable) {
		isManageable=manageable;
	}

	public Dimension getPreferredScrollableViewportSize() {
		Dimension preferredDim=getPreferredSize();
		if(container!=null) {
			Dimension containerDim=container.getSize();
			// The viewport height is the smaller of the preferred height and the container height
			// minus the extra; for example 500 preferred in a 300-pixel container with 80 extra
			// gives 220.
			return new Dimension(preferredDim.width,Math.min(preferredDim.height,(containerDim.height-extraHeightToRemove)));
		}
		return preferredDim;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,int orientation,int direction) {
		return 10;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,int orientation,int direction) {
		return 10;
	}

	public boolean getScrollableTracksViewportWidth() {
		// Tracking the viewport width lets notes wrap instead of scrolling sideways.
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
