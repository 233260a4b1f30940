/*
 * Provides a text area for writing a new note, showing an italic placeholder while empty and
 * switching between idle, hover and editing states. manageEditionMode holds isEditing and decides
 * which buttons are visible, the font and colour, and whether the text is editable. Enter or the
 * OK button runs ValidateAction.validate. That first notifies every "tm-metrics.recorder"
 * extension. Then, when createNoteDirectly is set, it builds a Note from the text and the current
 * user and sends an AddNoteCommand for the first header's study to the browser DMManager.
 * Otherwise it only leaves edition mode, so a caller can fetch the note with getCreatedNote or
 * createNote.
 */
package lorratec.notes.tmr.gui.notes;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.LightActionButton;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.Note;
import lorratec.notes.command.AddNoteCommand;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

public class NotesCreationPanel extends JPanel {

	/**
	 * The placeholder is compared case-insensitively everywhere, so it is never taken as note
	 * content.
	 */
	private static final String DEFAULT_TEXT = "<"
			+ Language.translate("click to add a note") + ">";
	/**
	 * Static and captured from the first text area built, then used to restore normal text colour
	 * when editing starts.
	 */
	private static Color DEFAULT_FOREGROUND = null;
	private static Color DISABLED_FOREGROUND = UIManager
			.getColor("Lorratec.general.disabled.foreground");

	/**
	 * createNote casts the first element to ElMM to get the study identifier, so the list must be
	 * non-empty and start with an ElMM.
	 */
	private List<basicElHeader> headers;
	private JFrame parent;

	private JPanel textPanel;
	private JTextArea text;
	private JButton validateButton;
	private JButton cancelButton;
	private JButton editButton;
	/**
	 * Stays false until the first focus gain, which is handled differently from all later ones.
	 */
	private boolean isInitialized = false;
	/**
	 * Read by highlightText, which does nothing while editing.
	 */
	private boolean isEditing = false;
	private boolean displayLastFirst;
	/**
	 * When false, validating only leaves edition mode and does not send any command.
	 */
	private boolean createNoteDirectly = false;

	public NotesCreationPanel(JFrame parent, List<basicElHeader> headers,
			boolean displayLastFirst) {
		super();
		this.parent = parent;
		this.headers = headers;
		this.displayLastFirst = displayLastFirst;
		buildGUI();
	}

	private void buildGUI() {
		setLayout(new GridBagLayout());

		// Hover only has a visible effect when the area holds real text and is not being edited;
		// see highlightText.
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent e) {
				highlightText(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				highlightText(false);
			}
		});

		GBC gbc;
		final MouseAdapter forwardMouseAdapter = new ForwardMousAdapter();

		textPanel = new JPanel();
		textPanel.setLayout(new GridBagLayout());
		// Children forward their enter, exit and move events here so the hover state holds over
		// the text area and the buttons.
		textPanel.addMouseListener(forwardMouseAdapter);
		gbc = new GBC(0, 0).setWeight(1d, 1d).setFill(GBC.BOTH).setSpan(1, 2);
		add(textPanel, gbc);

		text = new JTextArea();
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setCursor(new Cursor(Cursor.TEXT_CURSOR));
		text.addMouseListener(forwardMouseAdapter);
		// Matching colours mean that when highlightText makes the panel opaque, it blends with the
		// text area.
		textPanel.setBackground(text.getBackground());
		if (DEFAULT_FOREGROUND == null) {
			DEFAULT_FOREGROUND = text.getForeground();
		}
		text.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
			}

			@Override
			public void focusGained(FocusEvent e) {
				// The first focus the area receives hands focus back to the parent and stays idle,
				// so the placeholder is not cleared. Later focus gains start editing.
				if (isInitialized) {
					manageEditionMode(true);
				} else {
					// le premier focus recu ne passe pas en mode edition:
					isInitialized = true;
					if (getParent() != null) {
						getParent().requestFocusInWindow();
					}
					manageEditionMode(false);
				}
			}
		});
		text.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Alt+Enter insere un retour a la ligne, Enter valide la note:
				if (e.getKeyCode() == KeyEvent.VK_ENTER
						&& (e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) {
					text.append(" \r\n");
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					e.consume();
					// A fresh instance is fine because validate uses only the panel's state.
					ValidateAction msgAction = new ValidateAction();
					msgAction.validate();
					text.transferFocusBackward();
				}
			}
		});

		gbc = new GBC(0, 0).setWeight(1d, 1d).setFill(GBC.BOTH);
		textPanel.add(text, gbc);
		// Sits inside the text panel at its top-right corner and is shown only by highlightText.
		editButton = new LightActionButton(new EditAction(), new Dimension(16,
				16));
		editButton.setVisible(false);
		editButton.addMouseListener(forwardMouseAdapter);
		gbc = new GBC(1, 0).setWeight(0d, 0d).setAnchor(GBC.FIRST_LINE_END)
				.setInsets(2, 5, 0, 5);
		textPanel.add(editButton, gbc);
		// Validate sits at column 1, row 0, and cancel below it in row 1; both are visible only in
		// edition mode.
		validateButton = new LightActionButton(new ValidateAction(),
				new Dimension(16, 16));
		validateButton.addMouseListener(forwardMouseAdapter);
		gbc = new GBC(1, 0).setWeight(0d, 1d).setAnchor(GBC.LAST_LINE_END)
				.setInsets(0, 5, 0, 0);
		add(validateButton, gbc);
		cancelButton = new LightActionButton(new CancelAction(), new Dimension(
				16, 16));
		cancelButton.addMouseListener(forwardMouseAdapter);
		gbc = new GBC(1, 1).setWeight(0d, 0d).setAnchor(GBC.LAST_LINE_END)
				.setInsets(2, 5, 0, 0);
		add(cancelButton, gbc);

		// Starts idle, which with empty text shows the placeholder.
		manageEditionMode(false);
	}

	/**
	 * Returns true only when there is real text and a browser DMManager exists. The command
	 * targets the study of the first header.
	 */
	public boolean createNote() {
		Note note = getCreatedNote();
		if (note != null) {
			// on envoie une commande d'ajout au DMManager:
			DMManager manager = DMManager.getBrowserDMManager();
			if (manager != null) {
				ElMM.StudyIdentifier studyIdentifier = ((ElMM) headers.get(0))
						.getStudyIdentifier();
				manager.setCommand(
						new AddNoteCommand(note, studyIdentifier, parent),
						CommandPriority.PRIORITY_NORMAL);
				return true;
			}
		}
		return false;
	}

	public Note getCreatedNote() {
		// Returns null for null, empty or placeholder text. Otherwise it needs a current user
		// instance to take the id and login from.
		if (text.getText() != null && !text.getText().isEmpty()
				&& !text.getText().equalsIgnoreCase(DEFAULT_TEXT)) {
			UserInstance currentUserInstance = thisLorratecApplication
					.getCurrentUserInstance();
			Note note = new Note(currentUserInstance.getId(),
					currentUserInstance.getLogin(), text.getText());
			return note;
		}
		return null;
	}

	/**
	 * Takes one of three states. Editing shows the buttons, uses plain font and clears the
	 * placeholder. Idle with no real text shows the italic placeholder in the disabled colour.
	 * Idle with real text makes it read-only.
	 */
	private void manageEditionMode(boolean isEditing) {
		this.isEditing = isEditing;
		validateButton.setVisible(isEditing);
		cancelButton.setVisible(isEditing);
		editButton.setVisible(false);
		textPanel.setOpaque(false);
		if (isEditing) {
			text.setEditable(true);
			text.setForeground(DEFAULT_FOREGROUND);
			text.setFont(getFont().deriveFont(Font.PLAIN));
			text.getCaret().setVisible(true);
			if (text.getText().trim().equalsIgnoreCase(DEFAULT_TEXT)) {
				text.setText("");
			}
		} else if (text.getText() == null || text.getText().isEmpty()
				|| text.getText().trim().equalsIgnoreCase(DEFAULT_TEXT)) {
			text.setForeground(DISABLED_FOREGROUND);
			text.setFont(getFont().deriveFont(Font.ITALIC));
			text.setText(DEFAULT_TEXT);

			// The placeholder state is left editable, unlike the read-only state used for real
			// text below.
			text.setEditable(true);
		} else {
			text.setEditable(false);
		}
	}

	private void highlightText(boolean highlight) {
		// Only acts on real text outside edition mode. While hovered it makes the text editable,
		// shows the edit button and paints the panel background.
		if (!isEditing && text.getText() != null && !text.getText().isEmpty()
				&& !text.getText().trim().equalsIgnoreCase(DEFAULT_TEXT)) {

			text.setEditable(highlight);
			editButton.setVisible(highlight);

			textPanel.setOpaque(highlight);
		}
	}

	public void setCreatNoteDirectly(boolean createDirectly) {
		createNoteDirectly = createDirectly;
	}

	/**
	 * Takes effect on the next createNote; the panel is not rebuilt.
	 */
	public void setHeaders(List<basicElHeader> headers) {
		this.headers = headers;
	}

	/**
	 * Clearing the text before leaving edition mode makes manageEditionMode show the placeholder
	 * again.
	 */
	public void reset() {
		text.setText("");
		manageEditionMode(false);
	}

	private class ValidateAction extends Action {

		public ValidateAction() {
			super("validateInputAction", Language.translate("OK"),
					"check_16.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			this.validate();
		}

		/**
		 * Each extension runs inside its own try block, and any Throwable is logged, so a failing
		 * extension cannot stop the note from being handled.
		 */
		public void validate() {
			{
				List<Extension> extensions = ExtensionManager
						.getExtension("tm-metrics.recorder");
				for (Extension ext : extensions) {
					try {
						ext.execute(new RecordedItemEvent("Action new note",
								"new note"));
					} catch (Throwable t) {
						System_Out_Display.addSaveError(t);
					}
				}
			}
			if (createNoteDirectly) {
				if (createNote()) {
					reset();
				} else {
					// When the note cannot be sent, the text is kept and only edition mode ends.
					manageEditionMode(false);
				}
			} else {
				manageEditionMode(false);
			}

		}

	}

	private class CancelAction extends Action {

		public CancelAction() {
			super("cancelInputAction", Language.translate("Cancel"),
					"cancel_16.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Discards the typed text, so the idle state shows the placeholder.
			text.setText("");
			manageEditionMode(false);
		}
	}

	private class EditAction extends Action {

		public EditAction() {
			super("editAction", Language.translate("Edit"), "edit.png");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Enters edition mode directly, without waiting for a focus change.
			manageEditionMode(true);
		}
	}

	/**
	 * Forwards child enter, exit and move events to the panel, the same way NoteView does.
	 */
	private class ForwardMousAdapter extends MouseAdapter {
		@Override
		public void mouseEntered(MouseEvent e) {
			NotesCreationPanel.this.dispatchEvent(e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			NotesCreationPanel.this.dispatchEvent(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			NotesCreationPanel.this.dispatchEvent(e);
		}
	}
}
