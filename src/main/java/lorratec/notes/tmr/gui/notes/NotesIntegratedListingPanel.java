/*
 * Shows a notes section for the selected browser item: a title banner, a scrollable list of that
 * item's notes and a creation panel, each shown only if the current user has the matching view or
 * add permission. Both setAvailableNotes overloads store the item's header list, which the
 * creation panel and eventReceived share; the first header supplies the study identifier. For note
 * events about that study, the first header's document is updated and, on the Swing thread, the
 * listing is reloaded after an addition or deletion.
 */
package lorratec.notes.tmr.gui.notes;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.notes.NotesPermission;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.events.ClientNoteAddedEvent;
import lorratec.notes.tmr.events.ClientNoteAndMessageEvent;
import lorratec.notes.tmr.events.ClientNoteDeletedEvent;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class NotesIntegratedListingPanel extends JPanel implements IEventListener {
	
	/** The list of available notes */
	private NotesListingScrollPanel listing;
	
	/** The note creation panel */
	private NotesCreationPanel creation;
	
	/** The list of available notes headers */
	private List<basicElHeader> headers;
	
	/**
	 * Title banner; it is hidden along with the listing when the user lacks view permission.
	 */
	private JPanel titlePanel;
	
	/**
	 * The constructor
	 * @param parent 						The parent JFrame which contains this panel
	 * @param displayLastFirst 				True to whows the last note first, false otherwise
	 */
	public NotesIntegratedListingPanel(JFrame parent,boolean displayLastFirst) {
		// Both children start without a study, and setAvailableNotes fills them later;
		// alignOnTop=false puts a stretching filler above the notes, so they sit at the bottom of
		// the listing.
		listing=new NotesListingScrollPanel(parent,null,displayLastFirst,false);
		creation=new NotesCreationPanel(parent,null,true);
		creation.setCreatNoteDirectly(true);
		// Registration happens before headers is set, so an early event finds headers null and
		// eventReceived returns early.
		ClientNotesAndMessagesNotifier.getInstance().getEventProducer().addEventListener(new WeakEventListener(this));
		buildGUI();
		
	}
	
	/**
	 * Initializes the panel
	 */
	private void buildGUI() {
		// Starts hidden, and only a call with a usable element makes the panel visible; the
		// empty-input branches hide the children but never hide the panel again.
		setVisible(false);
		setLayout(new GridBagLayout());
		GBC gbc=new GBC(0,0).setFill(GridBagConstraints.BOTH).setWeight(1.0,1.0).setAnchor(GridBagConstraints.PAGE_END);
		add(Box.createRigidArea(new Dimension(1,1)),gbc);

		titlePanel=new JPanel();
		titlePanel.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
		titlePanel.setLayout(new GridBagLayout());
		titlePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,30));
		
		// Shares cell (0,0) with the filler; with horizontal-only fill and a PAGE_END anchor, the
		// banner sits at the bottom of that stretched row, just above the listing.
		gbc=new GBC(0,0).setFill(GridBagConstraints.HORIZONTAL).setWeight(1.0,1.0).setAnchor(GridBagConstraints.PAGE_END);
		add(titlePanel,gbc);

		JLabel title=new JLabel(Language.translate("Notes"),ImageIconManager.getInstance().retrieveDefaultIcon("note_16.png"),JLabel.LEFT);
		title.setHorizontalAlignment(JLabel.LEFT);
		title.setFont(title.getFont().deriveFont(16f).deriveFont(Font.BOLD));
		title.setOpaque(true);
		title.setIconTextGap(15);
		title.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
		title.setForeground(UIManager.getColor("Lorratec.dialog.title.banner.foreground"));
		title.setBorder(new EmptyBorder(5,5,5,5));
		gbc=new GBC(0,0).setWeight(1.0,0.0).setAnchor(GridBagConstraints.LINE_START).setFill(GridBagConstraints.HORIZONTAL);
		titlePanel.add(title,gbc);		
		
		gbc=new GBC(0,1).setFill(GridBagConstraints.BOTH).setWeight(1.0,0.0);
		add(listing,gbc);
		// The listing's preferred viewport height is capped at this panel's height minus 80, so a
		// 500-pixel-high panel lets the list ask for at most 420.
		listing.setContainer(this,80);
		listing.setMinimumSize(new Dimension(0,100));		
		
		gbc=new GBC(0,2).setFill(GridBagConstraints.HORIZONTAL).setWeight(1.0,0.0).setAnchor(GridBagConstraints.PAGE_END).setInsets(3,3,0,3);
		add(creation,gbc);
	}
	
	/**
	 * Sets the current header
	 * @param elt 						The header browser element
	 */
	public void setAvailableNotes(BrowserElement elt) {
		// On missing input the children are hidden, but headers keeps its previous value, so
		// events for the last study are still applied.
		if(elt==null || elt.getElement()==null) {
			titlePanel.setVisible(false);
			creation.setVisible(false);
			listing.setVisible(false);
			return;
		}
		setVisible(true);
		// Headers come from the element's parent, while the listing shows the element itself.
		headers=elt.getParent().getBasicElHeaders();
		listing.setAvailableNotes(elt.getElement());
		creation.reset();
		creation.setHeaders(headers);
		/** Check the permissions */
		titlePanel.setVisible(NotesPermission.isCurrentUserAllowedTo(NotesPermission.VIEW));
		creation.setVisible(NotesPermission.isCurrentUserAllowedTo(NotesPermission.ADD));
		listing.setVisible(NotesPermission.isCurrentUserAllowedTo(NotesPermission.VIEW));
		revalidate();
	}
	
	/**
	 * Sets the current header
	 * @param elt 						The header browser element
	 */
	public void setAvailableNotes(BrowserExam elt) {
		// This variant needs a non-empty header list, because the creation panel and eventReceived
		// use its first entry.
		if(elt==null || elt.getBasicElHeaders()==null || elt.getBasicElHeaders().isEmpty()) {
			titlePanel.setVisible(false);
			creation.setVisible(false);
			listing.setVisible(false);
			return;
		}
		setVisible(true);
		headers=elt.getBasicElHeaders();
		listing.setAvailableNotes(elt.getBasicElHeader());
		creation.reset();
		creation.setHeaders(headers);
		/** Check the permissions */
		titlePanel.setVisible(NotesPermission.isCurrentUserAllowedTo(NotesPermission.VIEW));
		creation.setVisible(NotesPermission.isCurrentUserAllowedTo(NotesPermission.ADD));
		listing.setVisible(NotesPermission.isCurrentUserAllowedTo(NotesPermission.VIEW));
		revalidate();
	}
	
	public void eventReceived(final Event event) {
		if(!(event instanceof ClientNoteAndMessageEvent)) {
			return ;
		}
		
		/** We get the associated study */
		ClientNoteAndMessageEvent evt=(ClientNoteAndMessageEvent)event;
		// Ignores events that have no study, arrive before any headers are stored, or concern a
		// different study than the first header's.
		if(evt.getStudy()==null || headers==null || headers.isEmpty() || !evt.getStudy().isSameStudy(((ElMM)headers.get(0)).getStudyIdentifier())) {
				return;
		}
			
			/** We update the document */
		evt.updateDocument((ElMM)headers.get(0));
		SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Other event kinds only update the document; headers is read when the task
					// runs, so it may reflect a newer selection.
					if(event instanceof ClientNoteAddedEvent || event instanceof ClientNoteDeletedEvent) {
						listing.setAvailableNotes(headers.get(0));
						revalidate();
						return;
					}
				}
		});
	}
	
}
