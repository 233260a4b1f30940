package lorratec.notes.tmr.gui.messages;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.db.ElMM;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.NoteMessage;
import lorratec.notes.command.AddNoteMessageCommand;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

/**
 * Panel to create a new message.<br>
 * A message needs a list of recipients and a content to be valid and sent
 *
 */
public class MessagesCreationPanel extends JPanel implements ReplyManager {
    /**
     * Public and non-final, so it can be replaced from outside; the static block only fills it
     * when the look-and-feel key is unset.
     */
    public static Color LINE_COLOR = UIManager.getColor("Lorratec.messages.separator.color");
    
    static {
        if (LINE_COLOR == null) {
            LINE_COLOR = Color.GRAY;
        }
    }
    
    /**
     * parent frame, required for modality reasons
     */
	private JFrame parent;
	
	/**
	 * Panel displaying all recipients matches
	 */
	private RecipientsPanel recipientsPanel;
	
	/**
	 * Content of the new message
	 */
	private MessageContentField text;
	
	/**
     * <code>JButton</code> to send the new message
     */
	private JButton sendButton;
	
	private ElMM.StudyIdentifier studyIdentifier;
	private NoteMessage     replyMessage;
	
	private boolean displayLastFirst = true;
	
	/**
	 * 
	 * @param parent             parent frame, required for modality reasons
	 * @param studyIdentifier    study identifier of the study this new message is attached to
	 * @param displayLastFirst   true to display the last first, in this class it puts the border at the bottom of this panel instead of the top
	 */
	public MessagesCreationPanel(JFrame parent, ElMM.StudyIdentifier studyIdentifier, boolean displayLastFirst) {
	    this.parent = parent;
	    this.displayLastFirst = displayLastFirst;
	    this.studyIdentifier = studyIdentifier;
		buildGUI();
	}
	
	/**
	 * Utility method to buid the <code>GUI</code>
	 */
	private void buildGUI() {
		setOpaque(false);
		setLayout(new GridBagLayout());
	    // One-pixel separator line, drawn at the bottom when the newest entries come first and at
	    // the top otherwise.
	    setBorder(BorderFactory.createMatteBorder((displayLastFirst ? 0 : 1), 0, (displayLastFirst ? 1 : 0), 0, LINE_COLOR));
		
	    
	    PropertyChangeListener listener = new PropertyChangeListener() {
				
			public void propertyChange(PropertyChangeEvent evt) {
				// Either content or recipient changes re-check whether sending is allowed; adding
				// a recipient moves focus to the text.
				if (evt.getPropertyName().equals("MESSAGE_CONTENT_CHANGE") || evt.getPropertyName().equals("RECIPIENTS_CHANGE")) {
				    manageSendButton();
				} else if (evt.getPropertyName().equals("RECIPIENT_ADDED")) {
				    text.requestFocus();
				}
			}
		};
	    //panel to search and select user
		recipientsPanel = new RecipientsPanel(parent, this);
		recipientsPanel.addPropertyChangeListener(listener);
		GBC gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.HORIZONTAL);
		add(recipientsPanel, gbc);
		
		
		text = new MessageContentField();
		text.addPropertyChangeListener(listener);
		gbc = new GBC(0, 1).setWeight(1, 1).setFill(GridBagConstraints.HORIZONTAL).setInsets(5, 10, 5, 10).setAnchor(GridBagConstraints.FIRST_LINE_START);
		add(text, gbc);
		//button to send message
		sendButton = new JButton(new SendMessageAction());
		sendButton.setHorizontalAlignment(SwingConstants.RIGHT);
		gbc = new GBC(0, 2).setWeight(1, 0).setAnchor(GridBagConstraints.LINE_END).setInsets(5, 10, 5, 10);
		add(sendButton, gbc);
		
		// Run once here so the send button starts disabled while both fields are empty.
		manageSendButton();
	}

	/**
	 * Method to reset this view, all recipients and text written are removed
	 */
	public void reset() {
		recipientsPanel.reset();
		text.setText("");
		replyMessage = null;
	}
	
	@Override
	public void replyToAll(NoteMessage reply) {
	    onReply(reply, true);
	}
	
	@Override
	public void replyToCreator(NoteMessage reply) {
	    onReply(reply, false);
	}
	
    /**
     * Method to reply to a message
     * 
     * @param reply     message to be replied to
     * @param toAll     true to replies to all recipients and not only the creator
     */
	private void onReply(NoteMessage reply, boolean toAll) {
	    if (reply == null) {
	        //this is a programmer's error
	        throw new IllegalArgumentException("The provided base message used for a reply cannot be null");
	    }
	    // reset clears replyMessage, so the reply target must be assigned after it, not before.
	    reset();
	    replyMessage = reply;
	    List<UserInstance> recipients = new ArrayList<UserInstance>();
	    if (!reply.comesFromMe()) {
	        //only add the creator in case it is not the current user
	        try {
                UserInstance creator = new UserInstance(reply.getUserId(), "dummyGroup", "login", UserInstance.UserInstanceStatus.Active, UserInstance.TMHomeUserStatus.Active, false);
                creator.setName(reply.getUser());
                recipients.add(creator);
            } catch (UserInstance.InvalidUserLogin e) {
                //not critical as group is not needed to reply but should not fail
                System_Out_Display.addSaveError(e);
            }
	    }

	    // For an own message the creator is me, so its recipients are always added, even for a
	    // single reply.
	    if (toAll || reply.comesFromMe()) {
	        //in case a reply to all or the creator is the current user, aslo add all recipients
	        recipients.addAll(reply.getMessageRecipientsWithoutMe());
	    }
	    
	    //remove potential doubles
	    VectorUtilities.removeDoubleEntries(recipients, new Comparator<UserInstance>() {
	        // Duplicates are matched by user id; a null paired with a non-null always gives -1, so
	        // such a pair is never treated as equal.
	        public int compare(UserInstance o1, UserInstance o2) {
	            if (o1 == null && o2 == null) {
	                return 0;
	            } else if (o1 != null && o2 != null) {
	                return o1.getId().compareTo(o2.getId());
	            }
	            return -1;
	        }
        });
	    
	    recipientsPanel.setSelectedRecipients(recipients);
	    text.requestFocus();
	}
	
	@Override
	public void clearReply() {
	    replyMessage = null;
	}
	
	/**
	 * Method creating new message from the informations provided in this panel 
	 *  
	 * @param message    the message actually being replied to, can be null
	 */
	private void createMessage(NoteMessage message) {
		List<UserInstance> recipients = recipientsPanel.getSelectedRecipients();
		UserInstance currentUser = thisLorratecApplication.getCurrentUserInstance();
		// Trimmed text decides validity, so whitespace-only content sends nothing and keeps the
		// panel as is.
		String messageText = text.getText().trim();
		if (!messageText.isEmpty() && recipients != null && !recipients.isEmpty()) {
			DMManager manager = DMManager.getBrowserDMManager();
			if (manager != null) {
				List<NoteMessage.RecipientInformation> recipientsInformation = VectorUtilities.collect(recipients, new Operation<UserInstance, NoteMessage.RecipientInformation>() {
					@Override
					public NoteMessage.RecipientInformation perform(UserInstance user) {
						return new NoteMessage.RecipientInformation(user);
					}
				});
				
				// A reply joins the thread of the message answered; with no reply target the
				// thread id is null.
				String threadID = message != null ? message.getThreadId() : null;
				NoteMessage newMessage = new NoteMessage(currentUser.getId(), currentUser.getLogin(), messageText, recipientsInformation, threadID, false);
				manager.setCommand(new AddNoteMessageCommand(newMessage, studyIdentifier, parent), CommandPriority.PRIORITY_NORMAL);
				reset();
			}
		}
	}
	
	/**
	 * disabled send message button in case no recipients are selected or no content is currently set
	 */
	private void manageSendButton() {
		boolean isOk = true;
		// Both recipients and content must be present for the button to be enabled.
		isOk &= !recipientsPanel.getSelectedRecipients().isEmpty();
		isOk &= !text.isEmtpy();
		sendButton.setEnabled(isOk);
	}
    
	/**
	 * Action to create the message 
	 *
	 */
    private class SendMessageAction extends Action {
    	public SendMessageAction() {
    		super("SendMEssageAction", Language.translate("Send"));
    	}
    	
    	public void actionPerformed(ActionEvent e) {
    		//recorder stuff
    		List<Extension> extensions = ExtensionManager.getExtension("tm-metrics.recorder");
    		// Recorder failures are logged and swallowed so they can never stop the message from
    		// being sent.
    		for (Extension ext : extensions) {
    			try {
    				ext.execute(new RecordedItemEvent("Action new message", "new message"));
    			} catch (Throwable t) {
    				System_Out_Display.addSaveError(t);
    			}
    		}
    		//end of recorder stuff
    		createMessage(replyMessage);
        }
    }

}
