package lorratec.notes.tmr.gui.notes;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import lorratec.db.ElMM;
import lorratec.db.basicElHeader;

public class NotesListingScrollPanel extends JPanel {
	
	/** The current header */
	private basicElHeader header;
	
	/** The list of available notes */
	private NotesListingPanel listing;
	
	/** The scroll panel */
	private JScrollPane scroll;
	/** Set to true to display the last note first, false otherwise */
	private boolean displayLastFirst=true;
	
	/**
	 * Constructor
	 * @param parent 						The parent JFrame which contains this panel
	 * @param studyIdentifier 				The study identifier
	 * @param displayLastFirst 				True to display the last note first
	 * @param alignOnTop 					True to align vertically on top
	 */
	public NotesListingScrollPanel(JFrame parent,ElMM.StudyIdentifier studyIdentifier,boolean displayLastFirst,boolean alignOnTop) {
		listing=new NotesListingPanel(parent,studyIdentifier,displayLastFirst,alignOnTop);
		this.displayLastFirst=displayLastFirst;
		buildGUI();
	}
	
	/**
	 * Constructor
	 * @param parent 						The parent JFrame which contains this panel
	 * @param studyIdentifier 				The study identifier
	 * @param displayLastFirst 				True to display the last note first
	 */
	public NotesListingScrollPanel(JFrame parent,ElMM.StudyIdentifier studyIdentifier,boolean displayLastFirst) {
		this(parent,studyIdentifier,displayLastFirst,true);
	}
	
	/**
	 * Initializes the panel
	 */
	private void buildGUI() {
		setLayout(new BorderLayout());
		scroll=new JScrollPane(listing,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getViewport().setOpaque(false);
		scroll.setBorder(null);
		// With oldest first the newest note is at the bottom, so a resize scrolls to the end to
		// keep it visible.
		scroll.setAutoscrolls(!displayLastFirst);
		scroll.getVerticalScrollBar().setBlockIncrement(20);
		scroll.getVerticalScrollBar().setUnitIncrement(20);
		scroll.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				if(!displayLastFirst) {
					scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getMaximum());
				}
			}
		});
		add(scroll,BorderLayout.CENTER);
	}
	
	/**
	 * Sets the container of this panel
	 * @param container 			The container
	 * @param extraHeight 			Extra height to remove from the container height
	 */
	public void setContainer(Container container,int extraHeight) {
		listing.setContainer(container,extraHeight);
	}
	
	/**
	 * Sets the current header
	 * @param header 					The header
	 */
	public void setAvailableNotes(final basicElHeader header) {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setAvailableNotes(header);
				}
			});
			return;
		}
		// The header is stored only once on the event thread, so a call from another thread takes
		// effect later.
		this.header=header;
		listing.setAvailableNotes(header!=null ? header.getNotes() : null);
		listing.revalidate();
		// The layout is forced now so that the scroll bar maximum reflects the new notes.
		scroll.doLayout();
		// The scroll position is set in a later event so it runs after the pending revalidation
		// has settled the scroll range.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The view scrolls to where the newest note is: the top when the newest is first,
				// the bottom otherwise.
				scroll.getVerticalScrollBar().setValue(displayLastFirst ? 0 : scroll.getVerticalScrollBar().getMaximum());
			}
		});
	}
	
	
	/**
	 * Set the panel manageable
	 * @param manageable 							True to activate management of notes
	 */
	public void setManageable(boolean manageable) {
		listing.setManageable(manageable);
	}
}
