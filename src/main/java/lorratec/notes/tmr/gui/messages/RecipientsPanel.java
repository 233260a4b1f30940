/*
 * Swing panel for picking message recipients: a completing text field over a copy of the message
 * address book, a button that opens an address book dialog, and a flow of RecipientView items for
 * the chosen users. Typed text becomes a recipient only when it exactly equals a user's "name
 * <login>" string; Enter, Tab and a completer selection all send it to addRecipient. Adding,
 * removing and clearing each update the view panel, clear any reply mode on the ReplyManager and
 * fire a RECIPIENTS_CHANGE property event. The recipients list and the user-to-view map are shared
 * state, and updateSelectedRecipients rebuilds them together.
 */
package lorratec.notes.tmr.gui.messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lorratec.awt.GBC;
import lorratec.awt.LimitedWidthFlowLayout;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.LightActionButton;
import lorratec.awt.completer.CompleterElementSelectedEvent;
import lorratec.awt.completer.CompleterTextField;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.tmr.ClientMessageAddressBookManager;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Panneau permettant de saisir un ou plusieurs destinataires pour un nouveau message
 */
public class RecipientsPanel extends JPanel
  implements RecipientsManager
{
  /**
   * Fired with old value 0 and new value 1 by notifyListeners after every change to the selection.
   */
  public static final String PROPERTY_CHANGE_NAME = "RECIPIENTS_CHANGE";
  /**
   * Fired by addRecipient with the added user as new value, and only when that user was not
   * already in the list.
   */
  public static final String ADD_RECIPIENT_PROPERTY_NAME = "RECIPIENT_ADDED";
  /**
   * Colors of the "clear" link come from UIManager keys, with gray and light gray used when the
   * look and feel defines none.
   */
  private static Color NORMAL_FOREGROUND ;
  private static Color HIGHLIGHT_FOREGROUND ;

  static
  {
    NORMAL_FOREGROUND = UIManager.getColor("Lorratec.messages.recipient.clear.normal.foreground");
    HIGHLIGHT_FOREGROUND = UIManager.getColor("Lorratec.messages.recipient.clear.highlighted.foreground");
    if (NORMAL_FOREGROUND == null)
      NORMAL_FOREGROUND = Color.GRAY;
    if (HIGHLIGHT_FOREGROUND == null)
      HIGHLIGHT_FOREGROUND = Color.LIGHT_GRAY;
  }

  /**
   * Fenetre parent
   */
  private JFrame parent;

  /**
   * Annuaire de tous les utilisateurs
   */
  private List<UserInstance> addressBook;

  /**
   * Champ de saisie d'un destinataire
   */
  private CompleterTextField recipientInputField;

  /**
   * Liste des destinataires
   */
  private List<UserInstance> recipients;

  /**
   * Panneau affichage des destinataires sélectionnés
   */
  private JPanel selectedPanel;

  /**
   * Label "Aucun destinataire sélectionné"
   */
  private JLabel noRecipientLabel;

  /**
   * Shown after the recipient views, and only while the list is non-empty.
   */
  private JButton clearRecipientsButton;

  /**
   * Table de correspondance entre un utilisateur et sa vue "RecipientView"
   */
  private Map<UserInstance,RecipientView> viewMapping;

  /**
   * May be null; when set, its reply mode is cleared on every add, remove or clear.
   */
  private ReplyManager replyManager;


  /**
   * Fields are set before buildGUI because it reads addressBook and calls
   * updateSelectedRecipients, which needs viewMapping and recipients to be non-null.
   */
  public RecipientsPanel(JFrame parent, ReplyManager replyManager)
  {
    this.parent = parent;
    this.replyManager = replyManager;

    // récupère l'annuaire des utilisateurs
    addressBook = new ArrayList<UserInstance>(ClientMessageAddressBookManager.getInstance().getMessageAdressBook());
    viewMapping = new HashMap<UserInstance, RecipientView>();
    recipients = new ArrayList<UserInstance>();
    buildGUI();
  }

  private void buildGUI()
  {
    // layout général
    setLayout(new GridBagLayout());
    setOpaque(false);

    Action addAction = new AddRecipientAction();

    // construction de la partie destinataire
    JPanel addRecipientPanel = new JPanel();
    addRecipientPanel.setOpaque(false);
    addRecipientPanel.setLayout(new GridBagLayout());
    GBC gbc = new GBC(0,0).setWeight(1,0).setAnchor(GBC.FIRST_LINE_START).setFill(GBC.HORIZONTAL).setInsets(5,10,5,10);
    add(addRecipientPanel, gbc);

    // label "recipient"
    JLabel recipientLabel = new JLabel(Language.translate("Recipient")+" :");
    gbc = new GBC(0,0).setWeight(0,1).setAnchor(GBC.CENTER);
    addRecipientPanel.add(recipientLabel, gbc);

    // champ de saisie
    String[] book = new String[addressBook.size()];
    // Entries keep addressBook order and use the same "name <login>" form that
    // addSelectedRecipient compares against.
    for (int i = 0; i < addressBook.size(); i++)
      book[i] = getNameLoginFromUser(addressBook.get(i));
    recipientInputField = new CompleterTextField(book,15);
    // With no forward traversal keys, Tab no longer moves focus, so the Tab binding below reaches
    // the add action.
    recipientInputField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
    recipientInputField.setAutoComplete(false);
    recipientInputField.setCorrectCase(false);
    recipientInputField.setCompleterMatchCondition(new RecipientCompleterMatchCondition());
    recipientInputField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "addRecipient");
    recipientInputField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "addRecipient");
    recipientInputField.getActionMap().put("addRecipient", addAction);
    // Choosing an entry from the completer list adds it straight away; unlike the Enter and Tab
    // path, this path leaves the text in the field.
    recipientInputField.getEventProducer().addEventListener(new IEventListener() {
      @Override
      public void eventReceived(Event event)
      {
        if (event instanceof CompleterElementSelectedEvent)
          addSelectedRecipient();
      }});
    gbc = new GBC(1,0).setWeight(1,1).setAnchor(GBC.CENTER).setFill(GBC.HORIZONTAL).setInsets(0,5,0,0);
    addRecipientPanel.add(recipientInputField, gbc);

    // bouton "ouvrir le carnet d'adresse"
    LightActionButton bookAction = new LightActionButton(new OpenAddressBookAction(), new Dimension(16, 16));
    gbc = new GBC(4,0).setWeight(0,1).setAnchor(GBC.CENTER).setInsets(0,5,0,0);
    addRecipientPanel.add(bookAction, gbc);

    // construction de la partie destinataires sélectionnés
    selectedPanel = new JPanel();
    LimitedWidthFlowLayout layout = new LimitedWidthFlowLayout(selectedPanel, this);
    layout.setAlignment(FlowLayout.LEFT);
    layout.setHgap(10);
    layout.setVgap(5);
    selectedPanel.setLayout(layout);
    selectedPanel.setOpaque(false);
    gbc = new GBC(0,1).setWeight(1,1).setFill(GBC.BOTH);
    add(selectedPanel, gbc);

    // bouton "effacer la liste des destinataires"
    clearRecipientsButton = new JButton(new ClearRecipientsAction());
    clearRecipientsButton.setBorder(null);
    clearRecipientsButton.setForeground(NORMAL_FOREGROUND);
    clearRecipientsButton.setContentAreaFilled(false);
    clearRecipientsButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
    clearRecipientsButton.setFont(clearRecipientsButton.getFont().deriveFont(Font.ITALIC).deriveFont(11.0f));
    // Hover effect: the link is lightened while the mouse is over it.
    clearRecipientsButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e)
      {
        clearRecipientsButton.setForeground(HIGHLIGHT_FOREGROUND);
      }
      @Override
      public void mouseExited(MouseEvent e)
      {
        clearRecipientsButton.setForeground(NORMAL_FOREGROUND);
      }
    });

    // construction du label par défaut s'il n'y a aucun destinataire
    noRecipientLabel = new JLabel(Language.translate("No selected recipient"));
    noRecipientLabel.setFont(noRecipientLabel.getFont().deriveFont(Font.ITALIC).deriveFont(11.0f));
    selectedPanel.add(noRecipientLabel);
    // With the list still empty, this clears the panel and adds the label back, so the panel
    // starts in the same state any later rebuild gives.
    updateSelectedRecipients();
  }

  /**
   * Keeps the caller's list itself rather than a copy, so later adds, removes and the in-place
   * sort act on that list; listeners are notified before the views are rebuilt.
   */
  public void setSelectedRecipients(List<UserInstance> recipients)
  {
    this.recipients = recipients;
    notifyListeners();
    updateSelectedRecipients();
  }

  /**
   * Met à jour la liste des destinataires sélectionnés
   */
  private void updateSelectedRecipients()
  {
    // Rebuilds everything each time: a new view and map entry is made for every recipient.
    selectedPanel.removeAll();
    viewMapping.clear();
    if ((recipients != null) && (!recipients.isEmpty()))
    {
      // Sorts the held list in place, so getSelectedRecipients also returns it in sorted order.
      Collections.sort(recipients, new RecipientComparator());
      for (UserInstance user : recipients)
      {
        RecipientView view = new RecipientView(user, this);
        viewMapping.put(user, view);
        selectedPanel.add(view);
      }
      selectedPanel.add(clearRecipientsButton);
    }
    else
    {
      selectedPanel.add(noRecipientLabel);
    }
    selectedPanel.revalidate();
  }

  /**
   Ajoute le destinataire actuellement saisi dans le champ dédié
   */
  private void addSelectedRecipient()
  {
    String receiver = recipientInputField.getText();
    // Empty text is ignored; non-empty text that matches no entry exactly (case included) is
    // ignored too.
    if ((receiver == null) || (receiver.isEmpty()))
      return;
    for (UserInstance user : addressBook)
    {
      if (getNameLoginFromUser(user).equals(receiver))
      {
        addRecipient(user);
        return;
      }
    }
  }

  /**
   Ajoute l'utilisateur passé en paramètre dans la liste de destinataire sélectionnés
   */
  @Override
  public void addRecipient(final UserInstance recipient)
  {
    // Calls made off the Swing event thread are re-posted to it and return at once, so the change
    // takes effect later.
    if (!SwingUtilities.isEventDispatchThread())
    {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run()
        {
          addRecipient(recipient);
        }
      });
      return;
    }
    // Duplicate detection uses UserInstance equality; a null or already present user adds nothing,
    // but the reply is still cleared and listeners are still notified below.
    if ((recipient != null) && (!recipients.contains(recipient)))
    {
      recipients.add(recipient);
      updateSelectedRecipients();
      firePropertyChange(ADD_RECIPIENT_PROPERTY_NAME, null, recipient);
    }

    if (replyManager != null)
    {
      replyManager.clearReply();
    }

    notifyListeners();
  }

  /**
   Supprime le destinataire fourni en paramètre
   */
  @Override
  public void removeRecipient(final UserInstance recipient)
  {
    if (!SwingUtilities.isEventDispatchThread())
    {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run()
        {
          removeRecipient(recipient);
        }
      });
      return;
    }
    // Only users that have a view are removed; for any other user the panel is only revalidated,
    // and the reply clearing and notification still run.
    RecipientView view = viewMapping.get(recipient);
    if (view != null)
    {
      selectedPanel.remove(view);
      viewMapping.remove(recipient);
      recipients.remove(recipient);
      // Removing the last user empties the whole panel, which also takes out the clear button,
      // before the placeholder label goes back in.
      if (recipients.isEmpty())
      {
        selectedPanel.removeAll();
        selectedPanel.add(noRecipientLabel);
      }
    }
    selectedPanel.revalidate();
    selectedPanel.repaint();

    if (replyManager != null)
    {
      replyManager.clearReply();
    }

    notifyListeners();
  }

  public void clearSelection()
  {
    // Empties the held list in place, which also empties a list the caller passed to
    // setSelectedRecipients.
    recipients.clear();
    updateSelectedRecipients();
    // A click leaves the hover color that mouseEntered set; resetting it here means the link shows
    // its normal color when it next appears.
    clearRecipientsButton.setForeground(NORMAL_FOREGROUND);
    if (replyManager != null)
    {
      replyManager.clearReply();
    }
    notifyListeners();
    recipientInputField.requestFocus();
  }

  public void setRecipients(List<UserInstance> recipients)
  {
    // Unlike setSelectedRecipients, this copies the list and fires no change event.
    this.recipients = new ArrayList<UserInstance>(recipients);
    updateSelectedRecipients();
  }

  @Override
  public List<UserInstance> getSelectedRecipients()
  {
    // Returns the live list, not a copy.
    return recipients;
  }

  private static String getNameLoginFromUser(UserInstance user)
  {
    // For example, name "First Last" and login "flast" give "First Last <flast>".
    return user.getName()+" <"+user.getLogin()+">";
  }

  private static String getNameLoginHTMLFromUser(UserInstance user)
  {
    return user.getName()+" &lt;"+user.getLogin()+"&gt;";
  }

  private void notifyListeners()
  {
    // The old and new values differ, so the property change event is always sent; listeners react
    // to the name only.
    firePropertyChange(PROPERTY_CHANGE_NAME, 0, 1);
  }

  public void reset()
  {
    recipientInputField.setText("");
    // Clearing the text first means the field is empty when clearSelection gives it focus.
    clearSelection();
  }

  private class AddRecipientAction extends Action
  {
    public AddRecipientAction()
    {
      super("AddRecipientAction", Language.translate("Add recipient"), "add_image.png");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The field is emptied even when the text matched no user.
      addSelectedRecipient();
      recipientInputField.setText("");
    }
  }

  private class ClearRecipientsAction extends Action
  {
    public ClearRecipientsAction()
    {
      super("ClearRecipientsAction", Language.translate("Clear"), "delete.png");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      clearSelection();
    }
  }

  /**
   * Action "ouvrir le carnet d'adresses"
   */
  private class OpenAddressBookAction extends Action
  {
    public OpenAddressBookAction()
    {
      super("OpenAddressBook",
            Language.translate("Open address book"),
            "addressbook_16.png");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Users who are already recipients are left out of the dialog's list.
      List<UserInstance> allUsers = new ArrayList<UserInstance>(addressBook);
      allUsers.removeAll(recipients);
      AddressBookDialog dialog = new AddressBookDialog(parent, allUsers, RecipientsPanel.this);
      dialog.setVisible(true);
    }
  }

  /**
   * Compare le texte saisi à chaque mot du nom et du login
   */
  private static class RecipientCompleterMatchCondition implements CompleterTextField.CompleterMatchCondition
  {
    /**
     * Splits an entry at whitespace and angle brackets, so each word of the name and the login can
     * be matched on its own.
     */
    private static final Pattern pattern = Pattern.compile("[\\s<>]");

    @Override
    public boolean equals(String typedText, String completerText)
    {
      // "First Last <flast>" splits into "First", "Last", an empty token between the space and
      // "<", and "flast"; typed "LAST" equals the second token, ignoring case.
      String[] tokens = pattern.split(completerText);

      for (String string : tokens)
      {
        if (string.equalsIgnoreCase(typedText.trim()))
          return true;
      }
      return false;
    }

    @Override
    public boolean matches(String typedText, String completerText)
    {
      String[] tokens = pattern.split(completerText);
      for (String string : tokens)
      {
        // Typed "fl" matches the login token "flast"; blank typed text trims to "", which every
        // token starts with, so it matches every entry.
        if (string.toLowerCase().startsWith(typedText.trim().toLowerCase()))
          return true;
      }
      return false;
    }
  }

}
