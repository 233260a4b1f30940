package lorratec.notes.tmr.gui.notes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lorratec.awt.GBC;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.Note;
import lorratec.notes.command.AddNoteCommand;
import lorratec.util.Language;

/**
 * Panel whic can be used to create notes
 *
 */
public class NotesCreationPanelWithButton extends JPanel {
	
	/** The list of available notes headers */
	private List<basicElHeader> headers;
	
	/** The parent JFrame which contains this panel */
	private JFrame parent;
	
	/** Panel for the creation button */
	private JPanel addPanel;
	/** Panel for the creation of a new note */
	private JPanel creationPanel;
	/** Text area */
	private JTextArea text;
	
	/**
	 * Constructor
	 * @param parent 						The parent JFrame which contains this panel
	 * @param headers 						The list of headers
	 */
	public NotesCreationPanelWithButton(JFrame parent,List<basicElHeader> headers) {
		this.parent=parent;
		this.headers=headers;
		buildGUI();
	}
	
	/**
	 * Initializes the panel
	 */
	private void buildGUI() {
		
		setLayout(new BorderLayout());
		
		addPanel=new JPanel();
		addPanel.setLayout(new BorderLayout());
		add(addPanel,BorderLayout.NORTH);
		
		JButton addButton=new JButton(Language.translate("New note"));	
		addButton.setFont(addButton.getFont().deriveFont((float) 16));
		addButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				setEditing(true);
			}
		});
		addPanel.add(addButton,BorderLayout.EAST);

		creationPanel=new JPanel();
		creationPanel.setLayout(new GridBagLayout());
		add(creationPanel,BorderLayout.CENTER);
		
		
		/** Note text */
		text=new JTextArea();
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		JScrollPane scroll=new JScrollPane(text);
		scroll.setMinimumSize(new Dimension(0,60));
		GBC gbc =new GBC(0,0).setWeight(1.0,1.0).setSpan(2,1).setFill(GridBagConstraints.BOTH).setInsets(0,0,10,0);
		creationPanel.add(scroll,gbc);
		
		JButton cancel=new JButton(Language.translate("Cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setEditing(false);
			}
		});
		gbc =new GBC(0,1).setWeight(1.0,0.0).setAnchor(GridBagConstraints.LINE_END).setInsets(0,0,0,10);
		creationPanel.add(cancel,gbc);
		
		JButton ok=new JButton(Language.translate("OK"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The note is created before editing is switched off, because setEditing clears
				// the text area that createNote reads.
				createNote();
				setEditing(false);
			}
		});
		gbc =new GBC(1,1).setWeight(0.0,0.0).setAnchor(GridBagConstraints.LINE_END);
		creationPanel.add(ok,gbc);
		// The panel starts collapsed, showing only the "New note" button until the user asks to
		// write.
		setEditing(false);
	}
	
	/**
	 * Activate/Deactivate editing
	 * @param isEditing 		True to active, false otherwise
	 */
	private void setEditing(boolean isEditing) {
		addPanel.setVisible(!isEditing);
		creationPanel.setVisible(isEditing);
		// The text is cleared on every switch, so cancelling discards the draft and a new editing
		// session always starts empty.
		text.setText("");
		if(isEditing) {
			text.requestFocus();
		}
	}
	
	/**
	 * Creates the note
	 */
	private boolean createNote() {
		// Empty text creates nothing; whitespace-only text is not empty and still produces a note.
		if(text.getText()==null || text.getText().isEmpty()) {
			return false;
		}
		DMManager manager=DMManager.getBrowserDMManager();
		// Without a browser manager there is nowhere to queue the command, so no note is created
		// and false is returned.
		if(manager==null) {
			return false;
		}
		
		UserInstance currentUserInstance=thisLorratecApplication.getCurrentUserInstance();
		Note note=new Note(currentUserInstance.getId(), currentUserInstance.getLogin(), text.getText());
		/** Study identifier */
		ElMM.StudyIdentifier studyIdentifier=((ElMM)headers.get(0)).getStudyIdentifier();
		// The note is queued as a command rather than saved here; the result arrives later through
		// note events.
		manager.setCommand(new AddNoteCommand(note,studyIdentifier,parent), CommandPriority.PRIORITY_NORMAL);
		return true;
	}
	
	/**
	 * Update the headers
	 * @param headers 					The new headers
	 */
	public void setHeaders(List<basicElHeader> headers) {
		this.headers=headers;
	}
	
}
