/*
 * Shows a two-list recipient picker: the left list holds user names from the default userManager,
 * the right list holds the chosen entries, and the arrow buttons or a double-click move the
 * selected entries between them. The String Vector address mirrors the right list; every move and
 * delete updates it, and validation reads it. The constructor fills the left list before calling
 * initChoice, so preselected recipients can be taken out of it. On validation, updateAddress turns
 * address into UserParam objects stored in oldAddress, which getAddress and
 * getElUserAccessAddresses later read.
 */
package lorratec.awt.forward;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.NewUser;
import lorratec.db.ElUserAccess;
import lorratec.db.UserParam;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.userManager;

public class ChooseAUser extends AbstractDialogOld 
{
  /**
   * The chosen recipients.
   */
  private List<UserParam> oldAddress;

  /**
   * Set from userManager.getDefaultInstance() in the constructor; the address book contents, all
   * lookups and all deletions go through it.
   */
  public userManager um;
  /**
   * Holds the same strings as receiversLM: initChoice adds TmAddress values, while add_action adds
   * user names taken from the address book.
   */
  private Vector address = new Vector();
  
  /**
   * Backs the left list; it holds user names from um that are not currently chosen.
   */
  private DefaultListModel addressBookLM;
  private JList addressList;  
  private DefaultListModel receiversLM;
  private JList receiversList;
  
  /**
   * Owner of the delete confirmation dialog and of the NewUser dialog.
   */
  private Frame parent;


  /**************************
   * Constructor
   * 
   */
  public ChooseAUser(Frame owner, List<UserParam> recipients) 
  {
    super(owner, Language.translate("Select recipient user group(s)"));
    parent = owner;
    buildMainPane();
    buildTheGui();
    
    // um must be set before instantiateUserManager and the recipient lookup below, since both read
    // its users.
    um=userManager.getDefaultInstance();
    instantiateUserManager();
    // address is still empty at this point, so this call only clears the right list.
    redrawSelection();
    
    // Each element is normalised to a UserParam. A UserParam is kept as it is. A String goes to
    // the first user in um.getUsers() whose TmAddress or name equals it, ignoring case. An
    // unmatched String becomes a new UserParam whose name and TmAddress are both that string, so
    // "alice" with no match yields a recipient named and addressed "alice". Any other type maps to
    // null.
    recipients = VectorUtilities.transform(recipients, new Operation(){
      public Object perform(Object object) {
        if(object instanceof UserParam)return object;
        if(object instanceof String)
        {
          String name = (String) object;
          for(Object user : um.getUsers())
          {
            UserParam up = (UserParam)user;
            if(StringUtils.equalsIgnoreCase(up.getTmAddress(),name))
            {
              return up;
            }
            if(StringUtils.equalsIgnoreCase(up.getName(),name))
            {
              return up;
            }
          }
          UserParam up = new UserParam();
          up.setName(name);
          up.setTmAddress(name);
          return up;
        }
        return null;
      }});
    // Runs after instantiateUserManager so that chosen entries can be removed from the already
    // filled address book.
    initChoice(recipients);
    // If validateInput is never reached, getAddress returns this normalised initial list.
    oldAddress = recipients;
  }


  /*****************
   * 
   * Build the Graphical User Interface
   * 
   */
  private void buildTheGui()
  {
    // One adapter serves both lists and tells them apart by event source.
    MyMouseAdapter mouseAdapter = new MyMouseAdapter();
    
    JPanel centralPanel = new JPanel();
    GridBagLayout gblCentral = new GridBagLayout(); 
    centralPanel.setLayout(gblCentral);
    // This constraints object is reused for all three columns, so the 10-pixel insets set below
    // for the address book also apply to the arrows and the chosen list.
    GridBagConstraints c = new GridBagConstraints();
    
    // LEFT SIDE - Address book
    JPanel addressBookP = new JPanel();
    addressBookP.setLayout(new BorderLayout());
    
    addressBookLM = new DefaultListModel();
    addressList = new JList(addressBookLM);
    // Single-interval selection limits a pick to one contiguous range, which add_action and
    // delete_action walk from its minimum to its maximum index.
    addressList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    addressList.addMouseListener(mouseAdapter);

    JScrollPane addressBookS = new JScrollPane(addressList);
    addressBookS.setMinimumSize(new Dimension(160, 160));
    addressBookP.add("Center", addressBookS);
    
    JLabel addressBookLabel = new JLabel(Language.translate("Address book"));
    addressBookP.add("North", addressBookLabel);

    c.gridheight=1; c.gridwidth=1;
    c.gridx=0;c.gridy=0;
    c.weightx=1; c.weighty=1;
    c.insets=new Insets(10,10,10,10);
    c.fill=GridBagConstraints.BOTH;
    gblCentral.setConstraints(addressBookP, c);
    centralPanel.add(addressBookP);
   
    // MIDDLE SIDE - Arrows
    JPanel arrowsP = new JPanel();
    GridLayout arrowsLayout = new GridLayout(0, 1);
    arrowsLayout.setVgap(30);
    arrowsP.setLayout(arrowsLayout);
    JButton add = new JButton("=>");
    add.addActionListener(new java.awt.event.ActionListener() {
    public void actionPerformed(java.awt.event.ActionEvent e) {
      add_action();
      }
      }); 
    arrowsP.add(add);
   
    JButton remove = new JButton("<=");
    remove.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
      remove_action();
      }
      }); 
    arrowsP.add(remove);
    
    c.gridheight=1; c.gridwidth=1;
    c.gridx=1;c.gridy=0;
    // Zero horizontal weight and no fill keep the arrow column at its preferred width, so the two
    // lists, each with weight 1, share extra width equally.
    c.weightx=0; c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    gblCentral.setConstraints(arrowsP,c);
    centralPanel.add(arrowsP);
  
    // RIGHT SIDE - Chosen names
   
    JPanel receiversP = new JPanel();
    receiversP.setLayout(new BorderLayout());
    
    receiversLM = new DefaultListModel();
    receiversList = new JList(receiversLM);
    receiversList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    receiversList.addMouseListener(mouseAdapter);
    JScrollPane receiversS = new JScrollPane(receiversList);
    receiversS.setMinimumSize(new Dimension(160, 160));
    receiversP.add("Center", receiversS);
    
    JLabel receiversLabel = new JLabel(Language.translate("Selected recipient(s)"));
    receiversP.add("North", receiversLabel);

    c.gridheight=1; c.gridwidth=1;
    c.gridx=2;c.gridy=0;
    c.weightx=1; c.weighty=1;
    c.fill=GridBagConstraints.BOTH;
    gblCentral.setConstraints(receiversP, c);
    centralPanel.add(receiversP);
    
    JPanel mainPane = getMainPanel();
    mainPane.setLayout(new BorderLayout());
    mainPane.add(BorderLayout.CENTER,centralPanel);
    
    pack();
  }

  /**
   * Adds the New recipient and Delete recipient buttons to the panel that the superclass hook
   * passes in.
   */
  @Override
  protected void addButtonsAfterOKCancel(JPanel buttonsPanel)
  {
    JButton ne = new JButton(Language.translate("New recipient"));
    ne.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
      new_action();
      }
    }); 
    buttonsPanel.add(ne);

    JButton del = new JButton(Language.translate("Delete recipient"));
    del.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
      delete_action();
      }
    
    }); 
    buttonsPanel.add(del);
  }
  
  
  
  /**************************
   * Instantiate User Manager
   *  
   */ 
  public void instantiateUserManager()
      {
          // Clearing first lets this method be called again to rebuild the left list from um; a
          // rebuild lists every user's name, including names already on the right side.
          addressBookLM.clear();
    
      for(int i=0;i<um.getUsers().size();i++)
      addressBookLM.addElement(((UserParam)um.getUsers().get(i)).getName());
    
      }
  
  
  /**************************
   * Redraw what the user selected in the right list
   * 
   */
  private void redrawSelection()
  {
  receiversLM.clear();
  
  for(int i=0; i<address.size(); i++)
    addressBookLM.addElement(address.elementAt(i));
  }
  
  //------------------------------------------------------------
  // If recipient is not in adressBookList add it    
  private Vector updateAddress()
  {
  String name;
  // Each entry of address is compared case-sensitively with user names, and the first equal name
  // is used. An entry with no match, such as a TmAddress from initChoice that is not also a user
  // name, becomes a new UserParam with that string as both name and TmAddress.
  Vector toReturn = new Vector();
        
  for(int i=0; i<address.size(); i++)
  {
    name = (String)address.elementAt(i);
    UserParam up = null;
    for(int j=0; j<um.getUsers().size(); j++)
    { 
      if(((UserParam)um.getUsers().get(j)).getName().compareTo(name)==0)
      {
        up=(UserParam)um.getUsers().get(j);
        break;
      } 
    }
    if(up==null)
    {
      up = new UserParam();
      up.setTmAddress(name);
      up.setName(name);
      toReturn.addElement(up);
    }
    else
    {
      // A known name may resolve to several users through findUser; each one gives a UserParam
      // carrying its name and TmAddress.
      Vector users =um.findUser(up.getName());
      for(int u=0; u<users.size(); u++)
      {
         UserParam eua = new UserParam();
         up = (UserParam)users.elementAt(u);
         eua.setName(up.getName());
         eua.setTmAddress(up.getTmAddress());
         toReturn.addElement(eua);
      }
    }  
  }
  
  return toReturn;
  }
  
  
  /**
   * Unlike updateAddress, every user with an exactly equal name adds its TmAddress, so a name
   * shared by two users yields two addresses and an unmatched name yields none.
   */
  private Vector convertItToAddressVector()//convert vector containing names into a vector of tm addresses
  {
  String name;
  Vector toReturn = new Vector();
        
  for(int i=0; i<address.size(); i++)
  {
    name = (String)address.elementAt(i);

    for(int j=0; j<um.getUsers().size(); j++)
    { 
      if(((UserParam)um.getUsers().get(j)).getName().compareTo(name)==0)
        toReturn.addElement(((UserParam)um.getUsers().get(j)).getTmAddress());
    }
  }

  return toReturn;
  }
  

  //################################################################################
  private class MyMouseAdapter extends MouseAdapter{

    /**
     * Only a double-click press acts; it moves whatever is currently selected in the clicked list,
     * just as the arrow buttons do.
     */
    public void mousePressed(MouseEvent e) 
    {
      if(e.getSource()==addressList)
      {
        if(e.getClickCount()!=2)return;
        add_action();
      }
      else if (e.getSource()==receiversList)
      {
        if(e.getClickCount()!=2)return;
        remove_action();
      }
    }

  }
    

private void new_action() 
{
  // Opens NewUser with this dialog and the parent frame; this method itself does not reload the
  // address book afterwards.
  NewUser nu = new NewUser(this, parent, false);
  nu.setVisible(true);
}

/***********************
 * 
 * Delete one or many users from the address book.
 * 
 */
private void delete_action() 
{
  if(!LorratecDialog.okCancelDialog(
      Language.translate("Delete recipients"), 
      Language.translate("Permanently delete the selected recipients from address book?"),
      parent, LorratecDialog.ICON_WARNING)) return;
  // With no selection both indexes are -1, so the loop checks only index -1, finds it unselected
  // and deletes nothing.
  int minIndex = addressList.getSelectionModel().getMinSelectionIndex();
  int maxIndex = addressList.getSelectionModel().getMaxSelectionIndex();
  for(int i=minIndex; i<=maxIndex; i++)
  {
    if(addressList.getSelectionModel().isSelectedIndex(i))
    {
      String name = (String)addressBookLM.getElementAt(i);
      um.removeUser(name);
    }
  }

  // Both lists are walked from the end so that removing an entry does not shift indexes not yet
  // visited. Any entry for which findUser returns null is dropped, whether or not it was selected.
  for(int i=addressBookLM.size()-1;i>=0;i--)
  {
    String name = (String)addressBookLM.getElementAt(i);
    if(um.findUser(name)==null)
      addressBookLM.removeElementAt(i);
  }
  for(int i=receiversLM.size()-1;i>=0;i--)
  {
    String name = (String)receiversLM.getElementAt(i);
    if(um.findUser(name)==null)
    {
      // The entry is dropped from address as well, keeping address in step with the right list.
      address.removeElement(name);
      receiversLM.removeElementAt(i);
    }
  }
}

//***********************
// Initialize the choice
  private void initChoice(List<UserParam> recipients)
  {
    for (UserParam recipient : recipients) 
    {
      // The right list shows the TmAddress, not the name, and an address-book entry is removed
      // only when its text equals that TmAddress.
      String name = recipient.getTmAddress();
      address.addElement(name);
      receiversLM.addElement(name);
      
      for(int i=0; i<addressList.getModel().getSize(); i++)
      {
        if(addressList.getModel().getElementAt(i).equals(name))
          addressBookLM.removeElementAt(i);
      }
    }
  }

  



//***********************
private void add_action() 
{
  int i;
  Vector namesToRemoveFromAddressBook = new Vector();
  
  int minIndex = addressList.getSelectionModel().getMinSelectionIndex();
  int maxIndex = addressList.getSelectionModel().getMaxSelectionIndex();
  // Selected indexes are collected in ascending order while their names are copied to the right
  // side.
  for(i=minIndex; i<=maxIndex; i++)
  {
    if(addressList.getSelectionModel().isSelectedIndex(i))
    {
      String name = (String)addressBookLM.getElementAt(i);
      address.addElement(name);
      receiversLM.addElement(name);
      namesToRemoveFromAddressBook.addElement(i);
    }
  }
  // Removing from the highest collected index downward keeps the lower indexes valid; for a
  // selection of 2 to 4, the entries at 4, 3 and 2 are removed in that order.
  for(i=namesToRemoveFromAddressBook.size()-1;i>=0;i--)
  {
    int index = (Integer) namesToRemoveFromAddressBook.elementAt(i);
    addressBookLM.removeElementAt(index);
  }
  namesToRemoveFromAddressBook=null;
}

//***********************
private void remove_action() 
{
  int i;
  Vector namesToRemoveFromRecipients = new Vector();
  int minIndex = receiversList.getSelectionModel().getMinSelectionIndex();
  int maxIndex = receiversList.getSelectionModel().getMaxSelectionIndex();
  for(i=minIndex; i<=maxIndex; i++)
  {
    if(receiversList.getSelectionModel().isSelectedIndex(i))
    {
      String name = (String)receiversLM.getElementAt(i);
      address.removeElement(name);
      // A returned entry is appended to the end of the address book, not put back at its former
      // position.
      addressBookLM.addElement(name);
      namesToRemoveFromRecipients.addElement(i);
        
    }
  }
  for(i=namesToRemoveFromRecipients.size()-1;i>=0;i--)
  {
    int index = (Integer) namesToRemoveFromRecipients.elementAt(i);
    receiversLM.removeElementAt(index);
  }
  namesToRemoveFromRecipients=null;
}

@Override
protected boolean validateInput() {
  // Chosen entries are resolved into UserParam objects only here, and this check never rejects
  // input.
  oldAddress = updateAddress();
  return true;
}

public List<UserParam> getAddress() 
{
  return oldAddress;
}

/**
 * For each chosen recipient, every user that findUser returns for that name gives one ElUserAccess
 * carrying only its TmAddress, so the result is a Vector of ElUserAccess objects.
 */
public Vector getElUserAccessAddresses() 
{
  List<UserParam> recipients = getAddress();
  Vector result = new Vector();
  for (UserParam recipient : recipients) 
  {
    UserParam up = recipient;
    Vector users =um.findUser(up.getName());
    for(int u=0; u<users.size(); u++)
    {
       ElUserAccess eua = new ElUserAccess();
       up = (UserParam)users.elementAt(u);
       eua.setUserTmAddress(up.getTmAddress());
       result.addElement(eua);
    }
  }
  return result;
}

}
