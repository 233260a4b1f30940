/*
 * Displays a single note as a panel with its content, creator and creation date, plus a delete
 * button that is shown only while the mouse is over the note. Hover highlighting and the button's
 * visibility are switched together in highlightNote. Mouse events from child components are
 * forwarded to the panel so that the highlight holds while the pointer is over them. Deleting asks
 * for confirmation, then sends a DeleteNoteCommand to the browser DMManager. It is allowed for
 * manageable views when the user has the MANAGE permission, or for the note's own creator within a
 * configurable time after creation.
 */
package lorratec.notes.tmr.gui.notes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.LightActionButton;
import lorratec.db.ElMM;
import lorratec.db.util_2;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.Note;
import lorratec.notes.NotesPermission;
import lorratec.notes.command.DeleteNoteCommand;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class NoteView extends JPanel {

	/**
	 * Static and filled from the first NoteView's own background, so every later view restores
	 * that same colour when unhighlighted.
	 */
	public static Color DEFAULT_BACKGROUND = null;
	/**
	 * Name of the duration property that limits how long after creation a creator may still delete
	 * their own note. The default value is used when the property is not set.
	 */
	public static String TIMEOUT_TO_REMOVE_PROPERTY_NAME = "timeoutToRemoveNoteByCreator";
	public static String TIMEOUT_TO_REMOVE_DEFAULT_VALUE = "30 min";

	public static Color HIGHLIGHT_BACKGROUND;
	public static Color SEPARATOR_COLOR;
	public static Color META_INFOS_COLOR;

	static {
		// Colours come from UIManager keys, and each one falls back to a fixed colour when the
		// look and feel does not define it.
		HIGHLIGHT_BACKGROUND = UIManager
				.getColor("Lorratec.notes.highlight.background");
		SEPARATOR_COLOR = UIManager.getColor("Lorratec.notes.separator.color");
		META_INFOS_COLOR = UIManager
				.getColor("Lorratec.notes.metainfos.foreground");
		if (HIGHLIGHT_BACKGROUND == null) {
			HIGHLIGHT_BACKGROUND = Color.BLACK;
		}
		if (SEPARATOR_COLOR == null) {
			SEPARATOR_COLOR = Color.GRAY;
		}
		if (META_INFOS_COLOR == null) {
			META_INFOS_COLOR = Color.GRAY;
		}
	}
	private Note note;
	private JFrame parent;
	private JButton deleteButton;
	private ElMM.StudyIdentifier studyIdentifier;
	/**
	 * Only matters for users with the MANAGE permission; the creator's timeout rule ignores it.
	 */
	private boolean isManageable = true;

	public NoteView(Note note, JFrame parent, ElMM.StudyIdentifier studyIdentifier,
			boolean isManageable) {
		super();
		this.note = note;
		this.parent = parent;
		this.studyIdentifier = studyIdentifier;
		this.isManageable = isManageable;
		buildGUI();
	}

	private void buildGUI() {
		final MouseAdapter forwardMouseAdapter = new ForwardMousAdapter();
		if (DEFAULT_BACKGROUND == null) {
			DEFAULT_BACKGROUND = getBackground();
		}
		// graphics config:
		setLayout(new GridBagLayout());

		// A 1-pixel separator line above and below, with 10 pixels of vertical padding inside.
		setBorder(new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 1,
				0, SEPARATOR_COLOR), new EmptyBorder(10, 0, 10, 0)));

		// Entering the panel highlights it and shows the delete button, and leaving it undoes
		// both.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				highlightNote(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				highlightNote(false);
			}
		});

		GBC gbc;

		// delete button:
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		// The panel keeps a fixed 16x16 slot, so the layout reserves the same space whether the
		// delete button is hidden or shown.
		buttonPanel.setPreferredSize(new Dimension(16, 16));
		buttonPanel.setOpaque(false);
		gbc = new GBC(2, 0).setWeight(0d, 1d).setAnchor(GBC.LAST_LINE_END)
				.setSpan(1, 2).setInsets(0, 0, 0, 2);
		add(buttonPanel, gbc);
		// Without a study identifier no delete button is created, since DeleteNoteCommand needs
		// one.
		if (studyIdentifier != null) {
			Action deleteAction = new DeleteNoteAction();
			// Java evaluates this as (valid and enabled) or within-timeout, so a creator's recent
			// note gets the button even when the action is not enabled.
			if (deleteAction.isValid() && deleteAction.isActionEnabled() || checkTimeoutToRemove()) {
				LightActionButton delete = new LightActionButton(deleteAction,
						new Dimension(16, 16));
				delete.setEnabled(true);
				// Leaving the panel for a child fires mouseExited on the panel. The child's
				// forwarded mouseEntered then re-highlights it, so the highlight survives.
				delete.addMouseListener(forwardMouseAdapter);
				// Hidden until highlightNote(true) shows it on hover.
				delete.setVisible(false);
				deleteButton = delete;
				buttonPanel.add(delete);
			}
		}
		// label contenant la note:
		JTextArea content = new JTextArea();
		content.setEditable(false);
		content.setOpaque(false);
		content.setBorder(null);
		content.setText(note.getContent());
		content.setLineWrap(true);
		content.setWrapStyleWord(true);
		content.addMouseListener(forwardMouseAdapter);
		// Fills columns 0 and 1 of row 0 and takes all extra space. The creator and date labels
		// share row 1 below it.
		gbc = new GBC(0, 0).setWeight(1d, 1d).setFill(GBC.BOTH).setSpan(2, 1)
				.setInsets(0, 5, 5, 0);
		add(content, gbc);
		// label contenant le nom du créateur:
		JLabel creator = new JLabel();
		creator.setFont(creator.getFont().deriveFont(10f));
		creator.setText(note.getUser());
		creator.setForeground(META_INFOS_COLOR);
		creator.setHorizontalAlignment(SwingConstants.RIGHT);
		creator.addMouseListener(forwardMouseAdapter);
		gbc = new GBC(0, 1).setWeight(1, 0).setAnchor(GBC.PAGE_START)
				.setFill(GBC.HORIZONTAL).setInsets(0, 0, 0, 10);
		add(creator, gbc);
		// label contenant la date de creation:
		JLabel date = new JLabel();
		date.setFont(date.getFont().deriveFont(10f));
		date.setText(util_2.getStringFromCalendar(note.getCreationDate(),
				0));
		date.setHorizontalAlignment(SwingConstants.RIGHT);
		date.setForeground(META_INFOS_COLOR);
		date.addMouseListener(forwardMouseAdapter);
		gbc = new GBC(1, 1).setWeight(0, 0).setAnchor(GBC.PAGE_END)
				.setFill(GBC.HORIZONTAL).setInsets(0, 0, 0, 5);
		add(date, gbc);
	}

	private void highlightNote(boolean highlight) {
		// With no delete button, for example when studyIdentifier is null, only the background
		// changes.
		setBackground(highlight ? HIGHLIGHT_BACKGROUND : DEFAULT_BACKGROUND);
		if (deleteButton != null) {
			deleteButton.setVisible(highlight);
		}
	}

	/**
	 * Returns true only when the logged-in user created the note and its age is below the timeout.
	 * For example, with a timeout of 1,800,000 ms and a note created 600,000 ms ago, 600,000 <
	 * 1,800,000 gives true.
	 */
	private boolean checkTimeoutToRemove() {
		long timeoutInMillis = thisLorratecApplication.getDurationProperty(
				TIMEOUT_TO_REMOVE_PROPERTY_NAME,
				TIMEOUT_TO_REMOVE_DEFAULT_VALUE);
		UserInstance currentUser = thisLorratecApplication
				.getCurrentUserInstance();

		// on ne verifie que si la note est propre a l'utilisateur connecte:
		if (currentUser != null
				&& note.getUserId().equals(currentUser.getId())) {
			// The comparison is strict, so a note exactly as old as the timeout can no longer be
			// deleted by this rule.
			return System.currentTimeMillis()
					- note.getCreationDate().getTimeInMillis() < timeoutInMillis;
		}
		return false;
	}

	private class DeleteNoteAction extends Action {

		public DeleteNoteAction() {
			super("DeleteNoteAction", Language.translate("Delete this note"),
					"cancel_16.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String title = Language.translate("Warning");
			String msg = Language
					.translate("Are you sure that you want delete this note?");
			// Nothing is sent unless the user confirms the dialog.
			boolean delete = LorratecDialog.okCancelDialog(title, msg, parent,
					LorratecDialog.ICON_QUESTION);
			if (delete) {
				// on envoie une commande de suppression au DMManager:
				DMManager manager = DMManager.getBrowserDMManager();
				// When there is no browser DMManager the deletion is silently dropped.
				if (manager != null) {
					manager.setCommand(new DeleteNoteCommand(note,
							studyIdentifier, parent),
							CommandPriority.PRIORITY_NORMAL);
				}
			}
		}

		@Override
		public boolean isValid() {
			// Evaluated on each call, combining the same two permission paths used when deciding
			// whether to create the button.
			return (isManageable && NotesPermission
					.isCurrentUserAllowedTo(NotesPermission.MANAGE))
					|| checkTimeoutToRemove();
		}
	}

	/**
	 * Re-dispatches enter, exit and move events from child components to the NoteView, so its own
	 * hover listener reacts to them.
	 */
	private class ForwardMousAdapter extends MouseAdapter {

		@Override
		public void mouseEntered(MouseEvent e) {
			NoteView.this.dispatchEvent(e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			NoteView.this.dispatchEvent(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			NoteView.this.dispatchEvent(e);
		}
	}
}
