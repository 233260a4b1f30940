package lorratec.notes.tmr.gui.messages;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;

import lorratec.awt.CallOutBorder;
import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.LightActionButton;
import lorratec.db.ElMM;
import lorratec.db.util_2;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.MessagesPermission;
import lorratec.notes.NoteMessage;
import lorratec.notes.command.DeleteNoteMessageCommand;
import lorratec.util.Language;

/**
 * Class used to display a message in the list of the messages
 *
 */
public class MessageView extends JPanel {
    /**
     * Each look-and-feel key may be unset, so every colour can be null until the static block
     * below gives it a default.
     */
    private static Color BACKGROUND_COLOR = UIManager.getColor("Lorratec.message.background");
    private static Color HIGHLIGHT_BACKGROUND_COLOR = UIManager.getColor("Lorratec.message.highlight.background");
    private static Color UNREAD_BACKGROUND_COLOR = UIManager.getColor("Lorratec.message.unread.background");
    private static Color META_INFO_FOREGROUND = UIManager.getColor("Lorratec.message.metainfos.foreground");
    private static Color BORDER_COLOR = UIManager.getColor("Lorratec.message.border.color");
    private static Color UNREAD_BORDER_COLOR = UIManager.getColor("Lorratec.message.border.unread.color");
    static {
        // This block must run before the borders below are built, since they read BORDER_COLOR and
        // UNREAD_BORDER_COLOR; static initialisers run in textual order.
        if (BACKGROUND_COLOR == null) {
            BACKGROUND_COLOR = Color.DARK_GRAY;
        }
        if (HIGHLIGHT_BACKGROUND_COLOR == null) {
            HIGHLIGHT_BACKGROUND_COLOR = Color.BLACK;
        }
        if (UNREAD_BACKGROUND_COLOR == null) {
            UNREAD_BACKGROUND_COLOR = Color.GRAY;
        }
        if (BORDER_COLOR == null) {
            BORDER_COLOR = Color.GRAY;
        }
        if (UNREAD_BORDER_COLOR == null) {
            UNREAD_BORDER_COLOR = Color.WHITE;
        }
        if (META_INFO_FOREGROUND == null) {
            META_INFO_FOREGROUND = Color.GRAY;
        }
    }
    
    /**
     * border for displaying a message to current user
     */
    private static final Border TO_ME_BORDER = new CallOutBorder(CallOutBorder.PinPosition.LEFT, 14, 10, 5, BORDER_COLOR, 1);
    
    /**
     * border for displaying a message from current user
     */
    private static final Border FROM_ME_BORDER = new CallOutBorder(CallOutBorder.PinPosition.RIGHT, 14, 10, 5, BORDER_COLOR, 1);
    /**
     * border for displaying an unread message to current user
     */
    private static final Border UNREAD_TO_ME_BORDER = new CallOutBorder(CallOutBorder.PinPosition.LEFT, 14, 10, 5, UNREAD_BORDER_COLOR, 1);
    
    /**
     * border for displaying an unread message from current user
     */
    private static final Border UNREAD_FROM_ME_BORDER = new CallOutBorder(CallOutBorder.PinPosition.RIGHT, 14, 10, 5, UNREAD_BORDER_COLOR, 1);
    
    /**
     * message this view refers to
     */
    private NoteMessage message;
    
    /**
     * Text displayed for the message
     */
    private JTextArea text;
    
    /**
     * parent frame, required for modality reasons
     */
    private JFrame parent;

    /**
     * study identifier of the study the message is attached to
     */
    private ElMM.StudyIdentifier studyIdentifier;
    
    /**
     * indicated if this message can be manged (delete,reply..) from this view 
     */
    private boolean isManageable = true;
    
    /**
     * button to reply to creator
     */
    private JButton replyButton;
    /**
     * button to reply to all users related to this message
     */
    private JButton replyAllButton;
    /**
     * button to delete this message and all replies
     */
    private JButton deleteButton;
    
    /**
     * an instance used to reply to a message
     */
    private ReplyManager replyManager;
    
    /**
     * 
     * Creates new message view for an existing note message, determining rendering for message belonging to the current user or not<br>
     * Button are added if the <b>manageable</b> option is set to true and if an instance of a {@link ReplyManager} class is given
     * 
     * @param message                   message this view is representing, should not be null
     * @param parent                    parent frame, required for modality reasons
     * @param studyIdentifier           study identifier this message is attached to
     * @param replyManager              manager to handle reply, maybe null to disabled reply in this view
     * @param isManageable              if true, this note is manageble from this view (add replies, remove), this implies a not null {@link ReplyManager} for replies
     */
    public MessageView(NoteMessage message, JFrame parent, ElMM.StudyIdentifier studyIdentifier, ReplyManager replyManager, boolean isManageable) {
        // Only stores the arguments; message must be non-null because buildGUI dereferences it
        // straight away.
        this.message = message;
        this.parent = parent;
        this.studyIdentifier = studyIdentifier;
        this.replyManager = replyManager;
        this.isManageable = isManageable;
        
        buildGUI();
    }
    
    /**
     * method to build the <code>GUI</code>
     */
	private void buildGUI() {
	    // Read state is taken once here for the border and font; a later change of read state does
	    // not update them, only the background in manageHighlight.
	    boolean comesFromMe = message.comesFromMe();
	    boolean isRead = message.isRead(thisLorratecApplication.getCurrentUserInstance().getId());
	    // A throwaway JLabel supplies the look-and-feel default label font, reduced to a 10 point
	    // plain font for the meta labels.
	    Font fontLabel = new JLabel().getFont().deriveFont(Font.PLAIN).deriveFont(10.0f);
	    Font fontValue = fontLabel.deriveFont(Font.ITALIC);
	    //default view layout display differently in case the messages comes from the current user or not
	    setBorder(comesFromMe ? (isRead ? FROM_ME_BORDER : UNREAD_FROM_ME_BORDER) : isRead ? TO_ME_BORDER : UNREAD_TO_ME_BORDER);
	    // Own messages go in grid column 1 and others in column 0, with a single column in use
	    // that is enough to keep one cell per row.
	    setLayout(new GridBagLayout());
	    
	    //the mouse listener which forward mouse events to this panel
	    ForwardMousAdapter forwardMouseAdapter = new ForwardMousAdapter();
	    
	    //build message content
	    text = new JTextArea();
	    text.setEditable(false);
	    text.setOpaque(false);
	    text.setLineWrap(true);
	    text.setWrapStyleWord(true);
	    text.setBorder(null);
	    // Child components receive their own mouse events, so without forwarding the panel would
	    // see mouseExited on entering the text and drop the highlight.
	    text.addMouseListener(forwardMouseAdapter);
	    text.setText(message.getContent());
	    text.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
	    // Unread messages use a bold font, derived from this panel's font rather than the label
	    // font.
	    text.setFont(getFont().deriveFont(isRead ? Font.PLAIN : Font.BOLD));
	    GBC gbc = new GBC(comesFromMe ? 1 : 0, 0).setWeight(1, 1).setFill(GridBagConstraints.BOTH);
	    add(text, gbc);
	    
	    //create the information panel
	    JPanel metaPanel = new JPanel();
	    metaPanel.setOpaque(false);
	    metaPanel.setLayout(new GridBagLayout());
	    metaPanel.addMouseListener(forwardMouseAdapter);
	    gbc = new GBC(comesFromMe ? 1 : 0, 1).setWeight(1, 0).setFill(GridBagConstraints.HORIZONTAL).setInsets(15, 0, 0, 0);
	    add(metaPanel, gbc);
	    
	    if (!comesFromMe) {
	        //display from entry
	        JLabel from = new JLabel(Language.translate("From") + ":");
	        from.setForeground(META_INFO_FOREGROUND);
	        from.setFont(fontLabel);
	        from.addMouseListener(forwardMouseAdapter);
	        gbc = new GBC(0, 0).setWeight(0, 0).setAnchor(GridBagConstraints.LINE_START);
	        metaPanel.add(from, gbc);
	        
	        JLabel fromValue = new JLabel(message.getUser());
	        fromValue.setForeground(META_INFO_FOREGROUND);
	        fromValue.setFont(fontValue);
	        fromValue.addMouseListener(forwardMouseAdapter);
	        gbc = new GBC(1, 0).setWeight(0, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(0, 2, 0, 15);
	        metaPanel.add(fromValue, gbc);
	    }
	    
	    //display to entry
        JLabel to = new JLabel(Language.translate("To") + ":");
        to.setForeground(META_INFO_FOREGROUND);
        to.setFont(fontLabel);
        to.addMouseListener(forwardMouseAdapter);
        // Both branches give column 2, so the recipients label keeps the same place whether or not
        // the sender columns 0 and 1 are filled.
        gbc = new GBC(comesFromMe ? 2 : 2, 0).setWeight(0, 0).setAnchor(GridBagConstraints.LINE_START);
        metaPanel.add(to, gbc);
        
        JLabel toValue = new JLabel(generateRecipientsString());
        // A fixed 120 pixel width keeps long recipient lists from widening the row; the full list
        // is still shown in the tooltip.
        toValue.setPreferredSize(new Dimension(120, toValue.getPreferredSize().height));
        toValue.setForeground(META_INFO_FOREGROUND);
        toValue.setFont(fontValue);
        toValue.setToolTipText(generateRecipientsString());
        toValue.addMouseListener(forwardMouseAdapter);
        gbc = new GBC(comesFromMe ? 3 : 3, 0).setWeight(0, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(0, 2, 0, comesFromMe ? 0 : 15).setFill(GridBagConstraints.NONE);
        metaPanel.add(toValue, gbc);
		
        //display date entry, the location change depending user
        JLabel date = new JLabel(util_2.getStringFromCalendar(message.getCreationDate(), 0));
        date.setForeground(META_INFO_FOREGROUND);
        date.setFont(fontLabel);
        date.addMouseListener(forwardMouseAdapter);
        // For own messages the date moves to column 1, left of the recipients, with its weight
        // taking spare space; for others it sits in column 4 pushed to the line end.
        gbc = new GBC(comesFromMe ? 1 : 4, 0).setWeight(1, 0).setAnchor(comesFromMe ? GridBagConstraints.LINE_START : GridBagConstraints.LINE_END).setInsets(0, comesFromMe ? 0 : 15, 0, comesFromMe ? 15 : 0);
        metaPanel.add(date, gbc);
        
        if (isManageable) {
	        //add buttons if the message is manageable
	        JPanel buttonsPanel = new JPanel();
	        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));
	        buttonsPanel.addMouseListener(forwardMouseAdapter);
	        buttonsPanel.setOpaque(false);
	        // The buttons go in column 0 for own messages and column 5 otherwise, so they sit on
	        // the outer side of the bubble.
	        gbc = new GBC(comesFromMe ? 0 : 5, 0).setWeight(0, 1).setFill(GridBagConstraints.BOTH).setInsets(0, comesFromMe ? 0 : 5, 0, comesFromMe ? 5 : 0);
	        metaPanel.add(buttonsPanel, gbc);
	        
	        //add actions
	        Dimension buttonSize = new Dimension(16, 16);
	        // Width adds 16 per button shown, e.g. two buttons give a 32 by 16 preferred size, so
	        // the space stays reserved while the buttons are hidden.
	        int width = 0;
	        Action replyAction = new ReplyAction();
	        // A button is built only when its action is both valid and enabled, so the button
	        // fields may stay null.
	        if (replyAction.isValid() && replyAction.isActionEnabled()) {
	            replyButton = new LightActionButton(replyAction, buttonSize);
	            replyButton.addMouseListener(forwardMouseAdapter);
	            buttonsPanel.add(replyButton);
	            width += buttonSize.width;
	        }
	        
            Action replyAllAction = new ReplyAllAction();
            if (replyAllAction.isValid() && replyAllAction.isActionEnabled()) {
                replyAllButton = new LightActionButton(replyAllAction, buttonSize);
                replyAllButton.addMouseListener(forwardMouseAdapter);
                buttonsPanel.add(replyAllButton);
                width += buttonSize.width;
            }
            
            Action deleteAction = new DeleteMessageAction();
            if (deleteAction.isValid() && deleteAction.isActionEnabled()) {
                deleteButton = new LightActionButton(deleteAction, buttonSize);
                deleteButton.addMouseListener(forwardMouseAdapter);
                buttonsPanel.add(deleteButton);
                width += buttonSize.width;
            }
            
            buttonsPanel.setPreferredSize(new Dimension(width, buttonSize.height));
	    }
	    
	    // The inner listener calls back through this captured reference to switch highlight on
	    // mouse enter and exit.
	    final MessageView THIS = this; 
	    addMouseListener(new MouseAdapter() {
           public void mouseEntered(MouseEvent e) {
               THIS.manageHighlight(true);
           };
           
           public void mouseExited(MouseEvent e) {
               THIS.manageHighlight(false);
           }
        });
	    
	    // Sets the starting background and hides the buttons until the pointer enters.
	    manageHighlight(false);
	}
	
	/**
	 * highlight this component to cover a mouse over
	 * 
	 * @param isHighlighted     if true the component is in "highlighted" mode, revert to normal mode otherwise 
	 */
	private void manageHighlight(boolean isHighlighted) {
	    // Read state is fetched again on each call, so the background follows any change since the
	    // view was built.
	    boolean isRead = message.isRead(thisLorratecApplication.getCurrentUserInstance().getId());
        setBackground(isHighlighted ? HIGHLIGHT_BACKGROUND_COLOR : isRead ? BACKGROUND_COLOR : UNREAD_BACKGROUND_COLOR);
        // Buttons are shown only while highlighted, and each is null when its action was not
        // available.
        if (replyButton != null) {
            replyButton.setVisible(isHighlighted);
        }
        if (replyAllButton != null) {
            replyAllButton.setVisible(isHighlighted);
        }
        if (deleteButton != null) {
            deleteButton.setVisible(isHighlighted);
        }
        repaint();
	}
	
	/**
	 * utility method, gather the recipient of this message as a comma string
	 * 
	 * @return  a string with the recipient names spearated by comas 
	 */
	private String generateRecipientsString() {
	    // With no recipients this returns an empty string; e.g. names A and B give "A, B".
	    StringBuilder sb = new StringBuilder();
	    boolean isFirst = true;
	    for (UserInstance user : message.getMessageRecipients()) {
	        if (!isFirst) {
	            sb.append(", ");
	        }
	        sb.append(user.getName());
	        isFirst = false;
	    }
	    return sb.toString();
	}
	
	/**
	 * Action to reply to the creator of a message only
	 *
	 */
	private class ReplyAction extends Action {
        public ReplyAction() {
            super("ReplyAction", Language.translate("Reply"), (MessageView.this.message.comesFromMe() ? "arrow-right.png" : "arrow-left.png"));
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (MessageView.this.replyManager != null) {
                MessageView.this.replyManager.replyToCreator(MessageView.this.message);
            }
        };
        
        //no reply is available in case the application does not provide a reply manager, or the current user is not allowed to add a new message
        //or the message comes from the current user and does not have exactly one recipient (other than me)
        public boolean isValid() {
            // Reply is valid for messages from others, or for own messages with exactly one
            // recipient besides the current user.
            return MessageView.this.replyManager != null 
                    && MessagesPermission.isCurrentUserAllowedTo(MessagesPermission.ADD)
                    && (MessageView.this.message.getMessageRecipientsWithoutMe().size() == 1 || !MessageView.this.message.comesFromMe());
        }
	}
	
    /**
     * Action to reply all users
     * 
     */
	private class ReplyAllAction extends Action {
	    public ReplyAllAction() {
	        super("ReplyAllAction", Language.translate("Reply all"), (MessageView.this.message.comesFromMe() ? "double-arrow-right.png" : "double-arrow-left.png"));
	    }
	    
	    public void actionPerformed(java.awt.event.ActionEvent e) {
	        if (MessageView.this.replyManager != null) {
	            MessageView.this.replyManager.replyToAll(MessageView.this.message);
	        }
	    };
	    
	    //no reply all is available in case the application does not provide a reply manager, or the current user is not allowed to add a new message
	    //or the message as only one recipient (other than me)
	    public boolean isValid() {
	        // Reply all needs more than one recipient besides the current user, so it never
	        // overlaps the single-recipient own-message reply.
	        return MessageView.this.replyManager != null 
	                && MessagesPermission.isCurrentUserAllowedTo(MessagesPermission.ADD)
	                && MessageView.this.message.getMessageRecipientsWithoutMe().size() > 1;
	    }
	}
	
	/**
	 * Action to remove the current message and all his replies
	 * 
	 */
	private class DeleteMessageAction extends Action {
	    public DeleteMessageAction() {
	        super("RemoveMessage", Language.translate("Delete this message and all replies"), "cancel_16.png");
	    }
	    
	    public void actionPerformed(java.awt.event.ActionEvent e) {
	        DMManager manager = DMManager.getBrowserDMManager();
	        if (manager != null) {
	            // The delete goes through the browser command manager; when no manager exists the
	            // click does nothing.
	            manager.setCommand(new DeleteNoteMessageCommand(MessageView.this.message, MessageView.this.studyIdentifier, MessageView.this.parent), CommandPriority.PRIORITY_NORMAL);
	        }
	    };
	    
	    //delete is only available when the current user is allowed to manage all messages (includes deleting a message)
	    public boolean isValid() {
	        // Delete needs the MANAGE permission and, unlike the reply actions, does not require a
	        // reply manager.
	        return MessagesPermission.isCurrentUserAllowedTo(MessagesPermission.MANAGE);
	    }
	}
	
	/**
	 * mouse listener to forward mouse events to this component
	 *
	 */
	private class ForwardMousAdapter extends MouseAdapter {
        /**
         * Each event is dispatched again with the child still as its source, so its coordinates
         * stay in the child's space.
         */
        public void mouseEntered(MouseEvent e) {
            MessageView.this.dispatchEvent(e);
        }
        
        public void mouseExited(MouseEvent e) {
            MessageView.this.dispatchEvent(e);
        }
        
        public void mouseMoved(MouseEvent e) {
            MessageView.this.dispatchEvent(e);
        }
    }
}
