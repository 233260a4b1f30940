/*
 * Modal dialog for the messages of the first header in the given list. It shows a title banner
 * with clipboard and drag export, a creation panel that appears only if the user may add messages,
 * and a listing panel. A stored preference orders the two panels. The dialog listens for note and
 * message events, applies those for its own study to the document, and rebuilds the listing on add
 * or delete. Closing it queues a command that marks unread messages as read. Every path reads
 * headers.get(0), so the list must be non-empty and its first element an ElMM.
 */
package lorratec.notes.tmr.gui.messages;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lorratec.awt.AbstractDialog;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.MessagesPermission;
import lorratec.notes.NoteMessage;
import lorratec.notes.NotesMessagesTransferHandler;
import lorratec.notes.command.UpdateReadStatusNoteMessageCommand;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.events.ClientMessageAddedEvent;
import lorratec.notes.tmr.events.ClientMessageDeletedEvent;
import lorratec.notes.tmr.events.ClientNoteAndMessageEvent;
import lorratec.om.structuredReport.gui.StructuredReportViewer;
import lorratec.util.Condition;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;

public class MessagesWindow extends JDialog implements IEventListener
{

// Static Attributes
// ///////////////////////////////////////////////////////////////////////////

	private static final long									serialVersionUID			= 1L;
	/**
	 * The preference key is read once in the constructor, and the default is newest first.
	 */
	private static final String									SORT_ORDER_PROPERTY			= "messagesOrderingLastFirst";

	/** Window title. */
	public final static String									WINDOW_TITLE				= Language.translate("Messages");
	/** File path used for messages export. */
	private final static String									TXT_TEMPLATE_PATH			= "messages" + File.separator + "messages.txt";

// Attributes
// ///////////////////////////////////////////////////////////////////////////

	private JFrame												parent;
	/**
	 * Only element 0 is ever read, and it is cast to ElMM for the study identifier.
	 */
	private List<basicElHeader>									headers;
	
	/** Messages are displayed newest one first by default. */
	private boolean												displayLastFirst			= true;

	private MessagesCreationPanel								creationPanel;
	private MessagesListingPanel								listing;

// Constructor
// ///////////////////////////////////////////////////////////////////////////

	public MessagesWindow(JFrame parent, List<basicElHeader> headers)
	{

		super(parent, WINDOW_TITLE);
		this.parent = parent;
		this.headers = headers;

		// Read before buildGUI because the grid rows of both panels depend on it.
		displayLastFirst = thisLorratecApplication.getBooleanProperty(SORT_ORDER_PROPERTY, true);

		buildGUI();

		addWindowListener(new WindowAdapter()
		{

			@Override
			public void windowClosing(WindowEvent e)
			{
				// windowClosing fires on a user close request, so unread messages are marked only
				// when the window is closed that way.
				markAllMessagesAsRead();
			}
		});
		
		// Listens for note and message events
		ClientNotesAndMessagesNotifier.getInstance().getEventProducer().addEventListener(new WeakEventListener(this)); 
	}

// Private Methods
// ///////////////////////////////////////////////////////////////////////////

	private void buildGUI()
	{
		setPreferredSize(new Dimension(600, 800));
		// Being modal, setVisible(true) blocks the caller until the dialog closes.
		setModal(true);

		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());
		
		// Title Panel
		
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new GridBagLayout());
		titlePanel.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
		// The banner takes row 0. The creation and listing panels share rows 1 and 2.
		GBC gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(10).setFill(GridBagConstraints.HORIZONTAL);
		contentPane.add(titlePanel, gbc);

		// Title label

		JLabel title = new JLabel(WINDOW_TITLE, ImageIconManager.getInstance().retrieveDefaultIcon("message_32.png"), SwingConstants.LEFT);
		title.setHorizontalAlignment(SwingConstants.LEFT);
		title.setFont(title.getFont().deriveFont(20f).deriveFont(Font.BOLD));
		title.setOpaque(true);
		title.setIconTextGap(15);
		title.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
		title.setForeground(UIManager.getColor("Lorratec.dialog.title.banner.foreground"));
		title.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GridBagConstraints.LINE_START).setFill(GridBagConstraints.HORIZONTAL);
		titlePanel.add(title, gbc);
		
		// Handle export via clipboard
		
		JLabel copyIconLabel = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon("copy_16.png"));
		copyIconLabel.setToolTipText(Language.translate("Copy all messages to clipboard"));
		gbc = new GBC(1, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(5);
		titlePanel.add(copyIconLabel, gbc);
		
		copyIconLabel.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mousePressed(MouseEvent me)
			{
				// The text is built at click time, so it reflects the messages as they are then.
				StringSelection selection = new StringSelection(getDataToExport());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(selection, selection);
			}
		});
		
		// Export via drag
		
		JLabel dragIconLabel = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon("hand_16.png"));
		dragIconLabel.setToolTipText(Language.translate("Drag to an external application to export all messages"));
		
		// Starts with empty data. The real text is set on each press just before the drag begins.
		dragIconLabel.setTransferHandler(new NotesMessagesTransferHandler(""));
		dragIconLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		gbc = new GBC(2, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(5);
		titlePanel.add(dragIconLabel, gbc);
		
		dragIconLabel.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mousePressed(MouseEvent me)
			{
				JComponent comp = (JComponent) me.getSource();
				
				NotesMessagesTransferHandler handler = (NotesMessagesTransferHandler) comp.getTransferHandler();
				// Fresh export text is loaded into the shared handler on every press, then a MOVE
				// drag starts from the icon.
				handler.setData(getDataToExport());
				handler.exportAsDrag(comp, me, TransferHandler.MOVE);
			}
		});
		
		// Messages creation
		
		creationPanel = new MessagesCreationPanel(parent, ((ElMM) headers.get(0)).getStudyIdentifier(), displayLastFirst);
		creationPanel.setPreferredSize(new Dimension(400, 600));
		creationPanel.setVisible(MessagesPermission.isCurrentUserAllowedTo(MessagesPermission.ADD));
		
		// Newest first puts the composer in row 1, above the list. Otherwise it goes in row 2,
		// below the list, so it always sits next to the newest messages.
		gbc = new GBC(0, displayLastFirst ? 1 : 2).setWeight(1, 0).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.BOTH);
		contentPane.add(creationPanel, gbc);
		
		// Messages listing

		listing = new MessagesListingPanel(parent, ((ElMM) headers.get(0)).getStudyIdentifier(), creationPanel, displayLastFirst);
		listing.setPreferredSize(new Dimension(600, 600));
		listing.setAvailableMessages(getMessagesList());

		// The listing alone has vertical weight, so it absorbs any extra height when the dialog
		// grows.
		gbc = new GBC(0, displayLastFirst ? 2 : 1).setWeight(1, 1).setFill(GridBagConstraints.BOTH).setInsets(10, 0, 10, 0);
		contentPane.add(listing, gbc);
		
		// IMPORTANT : Packing !!!
		
		pack();
		
		// Positioning comes after pack so the final size is known.
		AbstractDialog.positionRelativeToOwner(this, parent);		
	}

	private List<NoteMessage> getMessagesList()
	{
		// Only messages the current user may see are listed or exported.
		List<NoteMessage> msgs = headers.get(0).getNoteMessages();
		msgs = MessagesPermission.filterNoteMessagesForCurrentUser(msgs);
		return msgs;
	}
	
	private void markAllMessagesAsRead()
	{
		// Works on the header's full message list, not the permission-filtered one used for
		// display.
		List<NoteMessage> noteMessages = headers.get(0).getNoteMessages();

		final UserInstance currentUserInstance = thisLorratecApplication.getCurrentUserInstance();
		List<NoteMessage> toUpdate = VectorUtilities.collect(noteMessages, new Condition<NoteMessage>()
		{
			@Override
			public boolean test(NoteMessage msg)
			{
				// Read status is kept per user, and is checked by the current user's id.
				return !msg.isRead(currentUserInstance.getId());
			}
		});

		// No command is queued when every message is already read.
		if (!toUpdate.isEmpty())
		{

			ElMM.StudyIdentifier studyIdentifier = ((ElMM) headers.get(0)).getStudyIdentifier();
			// The update runs as a normal-priority command on the browser DM manager, not on this
			// thread.
			DMManager.getBrowserDMManager().setCommand(new UpdateReadStatusNoteMessageCommand(toUpdate, studyIdentifier, true, parent), CommandPriority.PRIORITY_NORMAL);
		}
	}

	@Override
	public void eventReceived(final Event event)
	{
		if (event instanceof ClientNoteAndMessageEvent)
		{
			ClientNoteAndMessageEvent evt = ((ClientNoteAndMessageEvent) event);
			// Events for any other study end here.
			if (!evt.getStudy().isSameStudy(((ElMM) headers.get(0)).getStudyIdentifier())) return;
			// Every note or message event for this study updates the document. Only additions and
			// deletions rebuild the listing.
			evt.updateDocument((ElMM) headers.get(0));
			
			SwingUtilities.invokeLater(new Runnable()
			{

				@Override
				public void run()
				{
					if (event instanceof ClientMessageAddedEvent || event instanceof ClientMessageDeletedEvent)
					{
						listing.setAvailableMessages(getMessagesList());
					}
				}
			});
		}
	}
	
	private String getDataToExport()
	{
		
		// Initialize template
		if (headers == null || headers.isEmpty()) return null;
		
		basicElHeader header = headers.get(0);
		PropertiesObjects propertiesObjects = new PropertiesObjects();
		propertiesObjects.put("messages", new VectorPropertiesAdapter<NoteMessage> (header != null ? getMessagesList() : null)); 
		propertiesObjects.put("document", header); 

		FileTemplate fileTemplate = new FileTemplate(propertiesObjects);
		
		// Generate the txt
		String result = ""; 
		
		File txtTemplateFile;
		try
		{
			txtTemplateFile = new File(StructuredReportViewer.getTemplateDirectory(), TXT_TEMPLATE_PATH);
			result = fileTemplate.generateFromFile(txtTemplateFile); 		
		}
		catch (HeadlessException | FileTemplateException | LorratecProperties.NoSuchPropertyException e)
		{
			System_Out_Display.addSaveError(e); 
		} 
		
		return result; 
	}

}
