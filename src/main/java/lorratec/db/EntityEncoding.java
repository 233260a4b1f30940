/*
 * Builds an AWT dialog that creates, modifies or deletes rows of the Entity table and can generate
 * a key pair, writing the encrypted private part and a public .profile file under a creation
 * directory. The constructor sets a starting mode. For modify and delete, the first Search press
 * only looks the entity up by tmAddress through fillEntityData, which then advances the mode so
 * the next press updates or deletes. Loading a profile file follows the modify path with the
 * file's data. The fields mode, modifiedEntity and publicKey carry state between these steps, and
 * SQLerror holds the outcome that the caller reads through getSQLerror after the dialog closes.
 */
package lorratec.db;

import com.lorratec.core.EntityType;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;

import lorratec.entity.admin.DBadmin;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.profile.profile;
import lorratec.security.SecurityCodec;
import lorratec.util.Language;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/**
 * Extends java.awt.Dialog, so the buttons and the checkbox are AWT components while the labelled
 * input rows are Swing components placed in Swing panels.
 */
public class EntityEncoding extends Dialog 
{
  /**
   * Owner given to super, and used as the parent of every message box and of the file chooser.
   */
  private Frame parentFrame = null;

  /** The object used to make the SQL queries. */
  private LorratecSQL mLorratecSQL = null;

  /**
   * Null after a successful run and whenever the dialog is shown; otherwise a text describing the
   * last failure or the cancellation, read by the caller through getSQLerror.
   */
  private String SQLerror = null;

  /** Public key of the last generated or loaded key pair. */
  private byte[] publicKey = null;

  private DBadmin mDBadmin = null;
  /**
   * Entity loaded for modify or delete, or built from a loaded profile; null in create mode until
   * a profile is loaded, and btnSearch treats null as a new entity.
   */
  private EntityParam modifiedEntity = null;

  /**
   * Public modes accepted by the constructor; values 3 and 4 are intermediate states in which
   * Search only fetches the entity.
   */
  public final static int MODE_CREATE = 0;
  public final static int MODE_DELETE = 1;
  public final static int MODE_MODIFY = 2;
  private final static int MODE_GET_TO_MODIFY = 3;
  private final static int MODE_GET_TO_DELETE = 4;

  /**
   * Holds -1 until the constructor sets it; a value outside the five constants makes Search skip
   * every case and go straight to reloading the entity list and closing.
   */
  private int mode = -1;

  public String getSQLerror()
  {
    return SQLerror;
  }

  public void setLorratecSQL(LorratecSQL pLorratecSQL)
  {
    mLorratecSQL = pLorratecSQL;
  }

  /**
   * Can return one of the private lookup states 3 or 4 if the entity has not yet been fetched.
   */
  public int getMode()
  {
    return mode;
  }

  /**
   * Directory that receives both the encrypted private key file and the .profile file; resolved in
   * the public constructor, with the private key path as fallback.
   */
  private String creationPath = null;

  /**
   * Set once addNotify has shifted the components by the insets, so a later addNotify does not
   * shift them a second time.
   */
  private boolean fComponentsAdjusted = false;
  private JLabel lblName = new JLabel();
  private JTextField txtName = new JTextField(20);
  private JLabel lblTmAddress = new JLabel();
  private JTextField txtTmAddress = new JTextField(20);
  private Button btnSearch = new Button();
  private Button btnCancel = new Button();


  JLabel label3 = new JLabel();

  private JLabel lblReferenceTMS = new JLabel();
  private JTextField txtReferenceTms = new JTextField(20);

  private JLabel lblIP = new JLabel();
  private JTextField txtIP = new JTextField(15);
  private JTextField txtPort = new JTextField(5);
  private JLabel lblPort = new JLabel();

  private JLabel label1 = new JLabel();

  /**
   * Index 0 holds the empty entry added by fillEntityTypes, and btnSearch rejects that selection.
   */
  private Choice chcEntityTypes = new Choice();
  private Button btnLoad = new Button();

  /** Flag that indicates if the private and public keys of the entity must be created. */
  private Checkbox chkBuildKeys = new Checkbox();
  private JLabel lblProfileVersion = null;
  private JComboBox cbProfileVersion = null;
  private JButton btnCheckPorts = null;

  /**
   * Single Enter-key handler shared by btnCancel and btnLoad.
   */
  private SymKey lSymKey = new SymKey();

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  
  /**
  * Show the ports already used by the entities.
  * @param event Event concerning the mouse (MouseEvent).
  */
  private void btnCheckPorts_MouseReleased(java.awt.event.MouseEvent event)
  {
    // Rows arrive ordered, but the grouping below sorts again at each level, so the final order
    // does not depend on this clause.
    String sql = "SELECT port, ip, tmAddress FROM entity ORDER BY port, ip, tmAddress;";
    // Two-level grouping: each port text maps to a table keyed by ip text, which maps to a sorted
    // Vector of tmAddress values.
    Hashtable<String, Hashtable> ports = new Hashtable<String, Hashtable>();
    
    try
    {
      ResultSet rs = mLorratecSQL.executeQuery(sql);
      
      while(rs.next())
      {
        String port = rs.getString("port");
        Hashtable<String, Vector> ips = ports.get(port);
        if(ips == null)
        {
          ips = new Hashtable<String, Vector>();
          ports.put(port, ips);
        }

        String ip = rs.getString("ip");
        Vector<String> tmAddresses = ips.get(ip);
        if(tmAddresses == null)
        {
          tmAddresses = new Vector<String>();
          ips.put(ip, tmAddresses);
        }

        // Sorted insertion keeps each tmAddress list ordered as rows arrive; for example "b.x"
        // followed by "a.x" gives [a.x, b.x].
        VectorUtilities.addInSortedVector(tmAddresses, rs.getString("tmAddress"), new VectorUtilities.StringComparator());
      }

    }
    catch(Throwable tse)
    {
      // Any failure, including a null port or ip, which Hashtable rejects as a key, records the
      // message and returns without showing a dialog.
      SQLerror = "Error during the selection of the already used ports: " + tse.toString();
      return;
    }

    // port (ip:ip [tmAddress, tmAddress], ip:ip [tmAddress])
    Vector<String> sortedPorts = new Vector<String>(ports.keySet());
    // Ports are sorted as strings, so "10000" comes before "9000".
    Collections.sort(sortedPorts);

    String result = "";
    for(String port : sortedPorts)
    {
      result += port + " (";
      Hashtable<String, Vector> ips = ports.get(port);
      Vector<String> sortedIPs = new Vector<String>(ips.keySet());
      Collections.sort(sortedIPs);
      int index = 0;
      for(String ip : sortedIPs)
      {
        result += ((index++ > 0) ? ", " : "") + "ip:" + ip + " " + ips.get(ip);
      }
      result += ")\n";
    }

    // Shown even when no rows were found; an empty table gives only the fixed heading text.
    LorratecDialog.okDialog("List of already used ports", "These ports are already in use.\nYou should choose another one\n\n" + result, parentFrame, LorratecDialog.ICON_INFORMATION, true);
  }

  public void setVisible(boolean b)
  {
    if (b)
    {
      // Clearing on show keeps a message from an earlier use of the same dialog out of the next
      // result.
      SQLerror = null;
      setLocation(50, 50);
    }
    super.setVisible(b);
  }

  public void addNotify()
  {
    // Record the size of the window prior to calling parents addNotify.
    Dimension d = getSize();

    // The size is read before super.addNotify because the insets are only known once the native
    // peer exists.
    super.addNotify();

    if (fComponentsAdjusted)
      return;

    // Adjust components according to the insets
    Insets insets = getInsets();
    // Grows the window by the insets so the content area keeps the recorded size; a 400x300 size
    // with a top inset of 30 and 4 on each other side becomes 408x334.
    setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
    Component components[] = getComponents();

    for (int i = 0; i < components.length; i++)
    {
      Point p = components[i].getLocation();
      // Moves each top-level component down and right by the insets so that it is not drawn under
      // the window decorations.
      p.translate(insets.left, insets.top);
      components[i].setLocation(p);
    }
    fComponentsAdjusted = true;
  }

  /**
   * Private base constructor that only builds the components; the public constructors add the SQL
   * object, the mode and the creation path.
   */
  private EntityEncoding(java.awt.Frame parent)
  {
    super(parent);
    parentFrame = parent;
    buildGUI();
  }
  
  private void buildGUI()
  {
    setLayout(new BorderLayout());
    setBackground(new Color(182, 182, 173));
    setForeground(Color.black);

    
    // -------------------------------------------------------------------------
    // Center panel (main part of the dialog)
    // -------------------------------------------------------------------------
    JPanel mainPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    
    lblProfileVersion = new JLabel("Profile version:");
    // Item order matters: isTrueAnAcceptableBuildKeysStatus tests for index 1, the "Version 2"
    // entry, and the default selection is index 0.
    cbProfileVersion = new JComboBox<String>(new String[] {"Version 3 (no files.keys)", "Version 2 (with files.keys)"});
    cbProfileVersion.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent arg0)
      {
        if(chkBuildKeys != null)
        {
          // Re-evaluated on each selection change, so choosing Version 2 enables Build keys and
          // returning to Version 3 disables it.
          chkBuildKeys.setEnabled(isTrueAnAcceptableBuildKeysStatus());
        }
      }
    });
    
    // One GridBagConstraints object is reused for every cell, so each add must reset the gridx,
    // gridy, anchor and gridwidth it depends on; the insets set here carry over to all later
    // cells.
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.insets = new Insets(3,3,3,3);
    c.anchor = GridBagConstraints.EAST;
    mainPanel.add(lblProfileVersion, c);
    c.gridx = 1;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    mainPanel.add(cbProfileVersion, c);

    // Row 1
    label1.setText("kind of entity :");
    c.gridx = 0;
    c.gridy = 1;
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    mainPanel.add(label1, c);
    c.gridx = 1;
    c.gridy = 1;
    c.anchor = GridBagConstraints.WEST;
    // Input controls span two columns so they line up with row 5, where the port field and the
    // check ports button share that width.
    c.gridwidth = 2;


    mainPanel.add(chcEntityTypes, c);

    // Row 2
    lblName.setText("Real name :");
    lblName.setAlignmentX(1.0f);


    c.gridx = 0;
    c.gridy = 2;
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    mainPanel.add(lblName, c);
    txtName.setMinimumSize(new Dimension(25, 150));

    c.gridx = 1;
    c.gridy = 2;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 2;
    mainPanel.add(txtName, c);

    // Row 3
    lblTmAddress.setText("tmAddress :");
    lblTmAddress.setToolTipText("TMapplication.domain");
    c.gridx = 0;
    c.gridy = 3;
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    mainPanel.add(lblTmAddress, c);
    

    c.gridx = 1;
    c.gridy = 3;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 2;
    mainPanel.add(txtTmAddress, c);

    // Row 4
    lblIP.setText("IP/DNS address :");
    c.gridx = 0;
    c.gridy = 4;
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    mainPanel.add(lblIP, c);

    c.gridx = 1;
    c.gridy = 4;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 2;
    mainPanel.add(txtIP, c);

    c.gridx = 0;
    c.gridy = 5;
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    mainPanel.add(lblPort, c);
    lblPort.setText("Port :");
    c.gridx = 1;
    c.gridy = 5;
    c.anchor = GridBagConstraints.WEST;
    // The port field takes a single column so the check ports button can sit in column 2 of the
    // same row.
    c.gridwidth = 1;
    mainPanel.add(txtPort, c);
    
    btnCheckPorts = new JButton("check ports");
    c.gridx = 2;
    c.gridy = 5;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 1;
    mainPanel.add(btnCheckPorts, c);

    // Row 6
    lblReferenceTMS.setText("reference TMS :");
    c.gridx = 0;
    c.gridy = 6;
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    mainPanel.add(lblReferenceTMS, c);
    c.gridx = 1;
    c.gridy = 6;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 2;
    mainPanel.add(txtReferenceTms, c);

    add(mainPanel, BorderLayout.CENTER);

    // -------------------------------------------------------------------------
    // East panel (buttons)
    // -------------------------------------------------------------------------
    JPanel buttonsPanel = new JPanel();
    // Buttons stack vertically with fixed struts between them, and the glue added at the bottom
    // absorbs any extra height.
    buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));
    
    btnSearch.setLabel("Search");
    buttonsPanel.add(btnSearch);
    buttonsPanel.add(Box.createVerticalStrut(10));
    btnSearch.setBackground(Color.lightGray);

    btnCancel.setLabel("Cancel");
    buttonsPanel.add(btnCancel);
    buttonsPanel.add(Box.createVerticalStrut(10));
    btnCancel.setBackground(Color.lightGray);

    btnLoad.setLabel("Load from disk");
    buttonsPanel.add(btnLoad);
    buttonsPanel.add(Box.createVerticalStrut(10));
    btnLoad.setBackground(Color.lightGray);
    
    buttonsPanel.add(Box.createVerticalStrut(25));
    
    // Starts disabled because the profile version combo defaults to Version 3.
    chkBuildKeys.setLabel("Build keys");
    buttonsPanel.add(chkBuildKeys);
    // If this is not the right version to do that, the checkbox is not enabled
    chkBuildKeys.setEnabled(isTrueAnAcceptableBuildKeysStatus());
    
    buttonsPanel.add(Box.createVerticalGlue());

    add(buttonsPanel, BorderLayout.EAST);

    // -------------------------------------------------------------------------
    // Other stuff
    // -------------------------------------------------------------------------
    setTitle("Entity creation/modification");

    // Closing the window goes through btnCancel_MouseReleased, so it asks for the same
    // confirmation as the Cancel button.
    SymWindow aSymWindow = new SymWindow();
    this.addWindowListener(aSymWindow);
    // Actions fire on mouse release and are dispatched by source in SymMouse; btnSearch gets no
    // key listener here.
    SymMouse aSymMouse = new SymMouse();
    btnSearch.addMouseListener(aSymMouse);
    btnCancel.addMouseListener(aSymMouse);
    btnCancel.addKeyListener(lSymKey);
    btnLoad.addMouseListener(aSymMouse);
    btnLoad.addKeyListener(lSymKey);
    btnCheckPorts.addMouseListener(aSymMouse);

    // pack sizes the dialog to the preferred sizes of its panels before addNotify adjusts the
    // result for the insets.
    pack();
  }

  /**
   * Only the version 2 has the option to save a private key part (files.keys).
   * It is the only version understanding these files.
   * @return true if the "Build keys" option can be enabled, else false.
   */
  private boolean isTrueAnAcceptableBuildKeysStatus()
  {
    // Index 1 is "Version 2 (with files.keys)"; any other selection disables key building.
    return (cbProfileVersion.getSelectedIndex() == 1);
  }
  
  /**
  * Constructor of the dialog.
  * @param pLorratecSQL The object used to make the SQL queries.
  * @param isModal True if the window is modal.
  * @param pMode		The mode of the dialog (MODE_CREATE, MODE_DELETE, MODE_MODIFY)
  */
  public EntityEncoding(Frame parent, LorratecSQL pLorratecSQL, boolean isModal, DBadmin pDBadmin, int pMode)
  {
    // The base constructor builds the GUI first, so the mode switch below can relabel and disable
    // components that already exist.
    this(parent);
    mLorratecSQL = pLorratecSQL;
    mDBadmin = pDBadmin;
    fillEntityTypes();
    setModal(isModal);

    // An unknown pMode leaves mode at -1 and keeps the default layout from buildGUI.
    switch (pMode)
    {
      case MODE_CREATE:
        mode = MODE_CREATE;
        btnSearch.setLabel("Create");
        // Build keys is checked for creation, but btnSearch only builds keys when the checkbox is
        // also enabled, which requires Version 2 in the combo.
        chkBuildKeys.setState(true);
        chkBuildKeys.setVisible(true);
        btnLoad.setVisible(true);
        break;

      case MODE_DELETE:
        // Delete and modify start in a lookup state in which only tmAddress stays editable, and
        // the first press of "Get Entity" fetches the entity.
        mode = MODE_GET_TO_DELETE;
        btnSearch.setLabel("Get Entity");
        chcEntityTypes.setEnabled(false);
        txtName.setEnabled(false);
        txtReferenceTms.setEnabled(false);
        txtIP.setEnabled(false);
        txtPort.setEnabled(false);
        chkBuildKeys.setState(false);
        chkBuildKeys.setVisible(true);
        btnLoad.setVisible(false);
        break;

      case MODE_MODIFY:
        mode = MODE_GET_TO_MODIFY;
        btnSearch.setLabel("Get Entity");
        chcEntityTypes.setEnabled(false);
        txtName.setEnabled(false);
        txtReferenceTms.setEnabled(false);
        txtIP.setEnabled(false);
        txtPort.setEnabled(false);
        chkBuildKeys.setState(false);
        chkBuildKeys.setVisible(true);
        btnLoad.setVisible(false);
        break;
    }

    try
    {
      // Any Throwable from the lookup, the empty test or directory creation falls back to the
      // private key path.
      creationPath = thisLorratecApplication.getProperties("profileCreationPath");
      
      boolean pathOK = true;
      // An empty property skips the directory checks and uses the private key path.
      if(creationPath.isEmpty())
      {
        pathOK = false;
      }
      else
      {
        File f = new File(creationPath);
        if(!f.exists())
        {
          LOGGER.error("CreationPath [{}] doesn't exist", creationPath);
          // A missing directory is created together with its parents; if creation fails, the
          // private key path is used instead.
          if(!f.mkdirs())
          {
            LOGGER.error("CreationPath [{}] impossible to create. Using privateKeyPath instead", creationPath);
            pathOK = false;
          }
          else
          {
            LOGGER.info("CreationPath [{}] successfully created", creationPath);
          }
        }
      }
      if(!pathOK)
        creationPath = thisLorratecApplication.getPrivateKeyPath();
    }
    catch (Throwable t)
    {
      LOGGER.error("Could not decode the creation directory", t);
      creationPath = thisLorratecApplication.getPrivateKeyPath();
    }
  }

  /**
   * Prefills the fields from entity without setting modifiedEntity; in modify or delete mode the
   * first Search therefore looks the entity up by the prefilled tmAddress.
   */
  public EntityEncoding(Frame parent, LorratecSQL pLorratecSQL, boolean isModal, DBadmin pDBadmin, int pMode, EntityParam entity)
  {
    this(parent, pLorratecSQL, isModal, pDBadmin, pMode);
    // The type code is mapped to its name because the Choice holds names, not codes.
    chcEntityTypes.select(EntityType.fromId(entity.getEntityTypeCode()).getName());
    txtName.setText(entity.getName());
    txtTmAddress.setText(entity.getTmAddress());
    txtReferenceTms.setText(entity.getReferenceTms());
    txtIP.setText(entity.getIp());
    // Concatenating with "" turns the int port into text.
    txtPort.setText(entity.getPort() + "");
  }

  /**
  * Fill the choice component chcEntityTypes with the possible entity supported in the LorraTec system
  */
  private void fillEntityTypes()
  {
    EntityType[] list = EntityType.values();
    // Enum arrays sort by declaration order, so the list follows the order of the EntityType
    // constants.
    Arrays.sort(list);
    // The leading empty entry at index 0 stands for no selection, and btnSearch checks for it.
    chcEntityTypes.addItem("");
    for (EntityType type : list)
    {
      // Only types that need a profile are offered.
      if(type.isNeedProfile())
        chcEntityTypes.addItem(type.getName());
    }
  }

  /**
  * Fill the components of the dialog according to the parameters of the entity object
  * @param pModifiedEntity	if not null, the object that contains the parameters of the entity (if null, get them in the entity part of the database)
  * @return true if OK else false (in this case, SQLerror has been set
  */
  private boolean fillEntityData(EntityParam pModifiedEntity)
  {
    try
    {
      // With null, the entity is fetched from EntityList using the text currently in the tmAddress
      // field.
      if (pModifiedEntity != null)
        modifiedEntity = pModifiedEntity;
      else
        modifiedEntity = EntityList.getEntityParams(txtTmAddress.getText());

      // An entity without a type selects the empty entry, which btnSearch refuses; the Choice is
      // disabled here and only loadProfile re-enables it.
      if (modifiedEntity.getEntityType() != null)
        chcEntityTypes.select(EntityType.fromId(modifiedEntity.getEntityTypeCode()).getName());
      else
        chcEntityTypes.select(0);
      chcEntityTypes.setEnabled(false);

      txtName.setText(modifiedEntity.getName());
      txtTmAddress.setText(modifiedEntity.getTmAddress());
      // tmAddress is the lookup key for this entity and for the SELECT in btnSearch, so it is
      // locked once loaded.
      txtTmAddress.setEditable(false);
      txtReferenceTms.setText(modifiedEntity.getReferenceTms());
      txtIP.setText(modifiedEntity.getIp());
      txtPort.setText(modifiedEntity.getPort() + "");
      txtReferenceTms.setText(modifiedEntity.getReferenceTms());

      // Advances a lookup state to its action state; for example MODE_GET_TO_DELETE (4) becomes
      // MODE_DELETE (1) and the button reads Delete.
      switch (mode)
      {
        case MODE_GET_TO_MODIFY:
          mode = MODE_MODIFY;
          btnSearch.setLabel("Update");
          btnLoad.setVisible(false);
          break;

        case MODE_GET_TO_DELETE:
          mode = MODE_DELETE;
          btnSearch.setLabel("Delete");
          btnLoad.setVisible(false);
          break;
      }
      // Re-enables the fields the constructor disabled, so the user can edit them before Update or
      // Delete.
      txtName.setEnabled(true);
      txtReferenceTms.setEnabled(true);
      txtIP.setEnabled(true);
      txtPort.setEnabled(true);
    }
    catch (Exception e)
    {
      // A failure stops at the failing step and is reported through SQLerror; btnSearch tests
      // SQLerror, while loadProfile tests the return value.
      SQLerror = "Error during the reading of the entity parameters: " + e.toString();
      return false;
    }
    return true;
  }

  private class SymWindow extends java.awt.event.WindowAdapter
  {
    public void windowClosing(java.awt.event.WindowEvent event)
    {
      Object object = event.getSource();
      // Only the closing of this dialog starts the cancel flow.
      if (object == EntityEncoding.this)
        btnCancel_MouseReleased(null);
    }
  }

  /**
  * Manage which method is executed when a component is clicked.
  * @see #btnSearch_MouseReleased
  * @see #btnCancel_MouseReleased
  * @see #btnLoad_MouseReleased
  */
  private class SymMouse extends java.awt.event.MouseAdapter
  {
    /**
     * Handlers are also called with null from the keyboard and window-closing paths, so none of
     * them may rely on the event.
     */
    public void mouseReleased(java.awt.event.MouseEvent event)
    {
      Object object = event.getSource();

      if (object == btnSearch)
        btnSearch_MouseReleased(event);

      else if (object == btnCancel)
        btnCancel_MouseReleased(event);

      else if (object == btnLoad)
        btnLoad_MouseReleased(event);

      else if (object == btnCheckPorts)
        btnCheckPorts_MouseReleased(event);
    }
  }

  class SymKey implements KeyListener
  {
    public void keyPressed(KeyEvent event)
    {
      Object object;

      // Only Enter acts; the other two key methods do nothing.
      if (event.getKeyCode() == KeyEvent.VK_ENTER)
      {
        object = event.getSource();

        if (object == btnSearch)
          btnSearch_MouseReleased(null);

        else if (object == btnCancel)
          btnCancel_MouseReleased(null);

        else if (object == btnLoad)
          btnLoad_MouseReleased(null);
      }
    }

    public void keyTyped(KeyEvent event)
    {
    }

    public void keyReleased(KeyEvent event)
    {
    }
  }

  /**
  * Execute the corresponding action according to the current mode of the dialog.
  * @param event Event concerning the mouse (MouseEvent).
  * @see #btnCancel_MouseReleased
  */
  private void btnSearch_MouseReleased(java.awt.event.MouseEvent event)
  {
    String sql = null;

    // State machine: the lookup states fetch the entity, MODIFY and CREATE validate and then
    // update or insert, and DELETE removes the row; every path that leaves the switch with break
    // reloads EntityList and closes the dialog.
    switch (mode)
    {
      case MODE_MODIFY:
      case MODE_CREATE:
        if(chcEntityTypes.getSelectedIndex() == 0)
        {
          LorratecDialog.forceDialog(Language.translate("Error"), Language.translate("You must specify the type of entity"), Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
          return;
        }
        // All five text fields must be non-empty; text made only of spaces counts as filled.
        if (txtName.getText().isEmpty() ||
            txtTmAddress.getText().isEmpty() ||
            txtReferenceTms.getText().isEmpty() ||
            txtIP.getText().isEmpty() ||
            txtPort.getText().isEmpty())
        {
          LorratecDialog.forceDialog(Language.translate("Error"), Language.translate("No field can be empty."), Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
          return;
        }

        // Only a dot is required, so "app.domain" passes and "app" is rejected.
        if(!txtTmAddress.getText().contains("."))
        {
          LorratecDialog.forceDialog(Language.translate("Error"), 
              Language.translate("The tmAddress is not valid.") + "\n" + Language.translate("Format is TMapplication.domain"), Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
          return;
        }

        try
        {
          // Parsed only to validate: "80a" is rejected, while a negative value such as "-1"
          // passes.
          Integer.parseInt(txtPort.getText());
        }
        catch(NumberFormatException nfe)
        {
          LorratecDialog.forceDialog(Language.translate("Error"), 
              Language.translate("The port is not a valid number"), Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
          return;
        }

        // In create mode modifiedEntity is null, so the insert path is taken; after a lookup or a
        // profile load, the Entity table decides.
        boolean isNewEntity = true;
        if (modifiedEntity != null)
        {
          try
          {
            // Looks the row up by the tmAddress held in modifiedEntity rather than the field text;
            // fillEntityData locks the field to that same value.
            sql = "SELECT entityI FROM Entity WHERE tmAddress=" + util_2.Quote(modifiedEntity.getTmAddress()) + ";";
            ResultSet rs = mLorratecSQL.executeQuery(sql);
            if(rs.next())
            {
              // Copying entityI lets the UPDATE below target the existing row.
              modifiedEntity.setEntityI(rs.getInt("entityI"));
              // If we can get the entityI of this tmAddress, we assume that it is an entity update
              isNewEntity = false;
            }
          }
          catch (SQLException | NoDBconnectionException tse)
          {
            // A database failure closes the dialog at once with SQLerror set and skips the
            // EntityList reload.
            SQLerror = "Error during the modification of the entity [" + sql + "] : " + tse.toString();
            dispose();
            return;
          }
        }

        if(isNewEntity)
        {
          EntityParam newEntity = new EntityParam();
          // fromName resolves the Choice text; index 0 was rejected above, so the name is a real
          // type.
          newEntity.setEntityTypeCode(EntityType.fromName(chcEntityTypes.getSelectedItem()).getId());
          newEntity.setName(txtName.getText());
          newEntity.setTmAddress(txtTmAddress.getText());
          newEntity.setReferenceTms(txtReferenceTms.getText());
          newEntity.setIp(txtIP.getText());
          newEntity.setPort(Integer.valueOf(txtPort.getText()));
          // Keys are built only when the box is both checked and enabled; otherwise publicKey
          // keeps whatever an earlier createProfile or loadProfile left, or null.
          if (chkBuildKeys.getState() && chkBuildKeys.isEnabled())
          {
            // On failure the dialog stays open with SQLerror holding the key or file error, so the
            // user can retry or cancel.
            if (!createProfile(newEntity.getName(), newEntity.getTmAddress(), newEntity.getIp(), newEntity.getPort(), "PRIVATE_KEY_PASSPHRASE_PLACEHOLDER", newEntity.getEntityTypeCode()))
            {
              if (mDBadmin != null)
                mDBadmin.report("ERROR CREATING PROFILE: " + SQLerror, 0);
              return;
            }
          }

          // publicKey here is either the key just generated or the one taken from a loaded
          // profile.
          newEntity.setPublicKey(publicKey);
          
          try
          {
            LorratecSqlHelper.addEntity(mLorratecSQL, newEntity, true);
          }
          catch (Exception e)
          {
            SQLerror = "Error in adding an entity : [" + e.toString() + "]";
            dispose();
            return;
          }
          // The profile is written to creationPath only after the insert succeeds.
          saveProfileOnDisk(newEntity);
          break;
        }
        else
        {
          // We have to update the entity
          sql = "";
          // Builds the SET list piece by piece, adding a comma before each part after the first;
          // the finished statement reads "UPDATE Entity SET name=..., referenceTMS=..., ip=...,
          // port=8080, publicKey=... WHERE entityI=12".
          if (!sql.isEmpty())
            sql += ",";
          sql += " name=" + util_2.Quote(txtName.getText());
          // modifiedEntity is updated in step with the SQL so that saveProfileOnDisk writes the
          // edited values.
          modifiedEntity.setName(txtName.getText());

          if (!sql.isEmpty())
            sql += ",";
          sql += " referenceTMS=" + util_2.Quote(txtReferenceTms.getText());
          modifiedEntity.setReferenceTms(txtReferenceTms.getText());

          if (!sql.isEmpty())
            sql += ",";
          sql += " ip=" + util_2.Quote(txtIP.getText());
          modifiedEntity.setIp(txtIP.getText());

          if (!sql.isEmpty())
            sql += ",";
          // The port is inserted unquoted, having passed the integer check above.
          sql += " port=" + txtPort.getText();
          modifiedEntity.setPort(Integer.valueOf(txtPort.getText()));

          // Same rule as for creation: a new key pair replaces the stored public key only if Build
          // keys is checked and enabled.
          if (chkBuildKeys.getState() && chkBuildKeys.isEnabled())
          {
            // The type comes from the Choice, which is disabled after a lookup but re-enabled
            // after a profile load.
            if (!createProfile(txtName.getText(), modifiedEntity.getTmAddress(), txtIP.getText(), Integer.valueOf(txtPort.getText()), "PRIVATE_KEY_PASSPHRASE_PLACEHOLDER", 
                               EntityType.fromName(chcEntityTypes.getSelectedItem()).getId()))
            {
              if (mDBadmin != null)
                mDBadmin.report("ERROR CREATING PROFILE: " + SQLerror, 0);
              return;
            }

            if (!sql.isEmpty())
              sql += ",";
            sql += " publicKey=" + util_2.byteArrayToHexaString(publicKey);
            modifiedEntity.setPublicKey(publicKey);
          }
          else
          {
            if (!sql.isEmpty())
              sql += ",";
            // Without new keys, the current public key of the entity is written back unchanged.
            sql += " publicKey=" + util_2.byteArrayToHexaString(modifiedEntity.getPublicKey());
          }

          // Always true here, since the name part is always added.
          if (!sql.isEmpty())
          {
            sql = "UPDATE Entity SET" + sql + " WHERE entityI=" + modifiedEntity.getEntityI();
            try
            {
              mLorratecSQL.executeUpdate(sql);
            }
            catch (SQLException | NoDBconnectionException tse)
            {
              SQLerror = "Error during the modification of the entity [" + sql + "] : " + tse.toString();
              dispose();
              return;
            }
            // The profile file is rewritten only after the UPDATE succeeds.
            saveProfileOnDisk(modifiedEntity);
          }
          break;
        }

      case MODE_DELETE:
        // A result of 1, the Cancel button, leaves the dialog open with nothing deleted.
        if (LorratecDialog.forceDialog(Language.translate("Warning"), Language.translate("Are you sure that you want to delete entity") + "[" + txtTmAddress.getText() + "] ?",
                                     Language.translate("OK"), Language.translate("Cancel"), parentFrame, LorratecDialog.ICON_QUESTION) == 1)
          return;

        // Deletes by the entityI of the entity fetched in the lookup step.
        sql = "DELETE FROM Entity WHERE entityI=" + modifiedEntity.getEntityI();
        try
        {
          mLorratecSQL.executeUpdate(sql);
        }
        catch (SQLException | NoDBconnectionException tse)
        {
          SQLerror = "Error during the deletion of the entity [" + sql + "] : " + tse.toString();
          dispose();
          return;
        }
        break;

      case MODE_GET_TO_MODIFY:
      case MODE_GET_TO_DELETE:
        // The return value is not used; a failure is detected through SQLerror instead.
        fillEntityData(null);
        if (SQLerror != null)
        {
          if (mDBadmin != null)
            mDBadmin.report(SQLerror, 64);
          // SQLerror is cleared so the dialog stays usable in its lookup state and a later success
          // does not report the old message.
          SQLerror = null;
          LorratecDialog.forceDialog(Language.translate("Error"), Language.translate("The user tmAddress is not valid"), Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
        }
        // Returns without closing, so the user can correct the tmAddress and press the button
        // again.
        return;
    }

    /** Reinitialize the Entityliste. */
    try
    {
      // Rebuilds the entity list so that later lookups see the insert, update or delete.
      EntityList.initialize(null, true);
    }
    catch (LorratecDBException tse)
    {
      // A reload failure is recorded, but the dialog still closes in the finally block.
      SQLerror = "Error during the reloading of the EntiyList : " + tse.toString();
    }
    catch (NoDBconnectionException nce)
    {
      SQLerror = "Error during the reloading of the EntiyList : " + nce.toString();
    }
    finally
    {
      mDBadmin = null;
      dispose();
    }
  }

  /**
  * Ask for confirmation, then cancel and close the dialog.
  * @param event Event concerning the mouse (MouseEvent).
  * @see #btnSearch_MouseReleased
  */
  private void btnCancel_MouseReleased(java.awt.event.MouseEvent event)
  {
    // Asks for confirmation first; a result of 1 keeps the dialog open.
    if (LorratecDialog.forceDialog(Language.translate("Cancel"), Language.translate("Are you sure that you want to cancel this entity creation ?"), Language.translate("OK"), Language.translate("Cancel"), parentFrame, LorratecDialog.ICON_QUESTION) == 1)
      return;

    // Setting SQLerror lets the caller tell a cancellation from a success.
    SQLerror = "Entity creation/modification cancelled";
    mDBadmin = null;
    setVisible(false);
    dispose();
  }

  /**
   * Crée une paire de clés, garde la clé publique et stocke la partie privée
   * chiffrée dans un fichier du répertoire de création.
   *
   * @param pass String contenant la passphrase qui sert à la cryptographie symétrique pour encrypter/décrypter le fichier contenant la clé privée.
  * @param entityType The type of the entity CERBERE, EMIM, UDB,...
   * @return True si on ne voit pas d'exception lors du stockage du fichier contenant la clé privée.
   */
  private boolean createProfile(String name, String tmAddress, String ip, int port, String pass, int entityType)
  {
    // Generates a key pair and keeps the public half in publicKey for btnSearch to store. The
    // private half is encrypted with pass and written to creationPath under a name derived from
    // tmAddress through profile.getNickName.
    try
    {
      byte[] cryptedPK;
      SecurityCodec.GeneratedKeys keys = SecurityCodec.generateKeys();
      // Set before encryption, so it is updated even if saving the private key then fails; in that
      // case btnSearch returns without using it.
      publicKey = keys.publicKey;
      cryptedPK = SecurityCodec.encryptPrivateKey(keys.privateKey, pass);
      // A null encryption result writes no file, yet the method still returns true.
      if (cryptedPK != null)
        SecurityCodec.savePrivateKeyToFile(creationPath, profile.getNickName(tmAddress), cryptedPK);
    }
    catch (Exception e)
    {
      // Any exception becomes SQLerror and a false result, which btnSearch reports before
      // stopping.
      SQLerror = e.toString();
      return false;
    }

    if (mDBadmin != null)
      mDBadmin.report("Private key part saved.", 2);
    return true;

  } // Fin de createProfile

  /** Save the public key of the entity as a profile on the disk. */
  private void saveProfileOnDisk(EntityParam entity)
  {
    // Progress is reported only when a DBadmin was given; saveAsProfile also logs a failure on its
    // own.
    if (mDBadmin != null)
      mDBadmin.report("Saving profile.", 2);

    if (saveAsProfile(creationPath, entity))
    {
      if (mDBadmin != null)
        mDBadmin.report("Profile saved.", 2);
    }
    else
    {
      if (mDBadmin != null)
        mDBadmin.report("Profile not saved.", 2);
    }
  }

  /**
   * Save an entity as a profile.
  * @param path		The path where to store the profile
  * @param entity		The entity that is saved on disk.
   */
  public static boolean saveAsProfile(String path, EntityParam entity)
  {
    entityProfile ep = new entityProfile();
    ep.setAddress(entity.getIp() + ":" + entity.getPort());
    ep.setLogin(entity.getTmAddress());
    ep.setName(entity.getName());
    ep.setPublicKey(entity.getPublicKey());
    ep.setType(entity.getEntityTypeCode());
    try
    {
      // The file is path + separator + converted tmAddress + ".profile".
      ep.saveToPrecisePath(path + File.separator + profile.convertName(entity.getTmAddress()) + ".profile");
    }
    catch (Exception e)
    {
      // Any save error is logged and returned as false, never thrown.
      LOGGER.error("Can't save profile on disk: error : " + e.toString());
      return false;
    }
    return true;
  }

  /**
  * Load a profile onto the fields of the dialog.
  * @param event Event concerning the mouse (MouseEvent).
  */
  private void btnLoad_MouseReleased(java.awt.event.MouseEvent event)
  {
    // The starting directory is localBasePath/../tms/profile, then ./profile if that is missing,
    // then the working directory.
    File currentDirectoryFile = new File(thisLorratecApplication.getProperties("localBasePath") + File.separator + ".." + File.separator + "tms" + File.separator + "profile");

    if (!currentDirectoryFile.exists())
    {
      currentDirectoryFile = new File("profile");
    }
    if (!currentDirectoryFile.exists())
    {
      currentDirectoryFile = new File(".");
    }

    // The chooser is filtered on ".profile", and open returns null when nothing is chosen.
    FileChooserOneFile fileChooser = new FileChooserOneFile(parentFrame, currentDirectoryFile, ".profile");
    File file = fileChooser.open();
    if (file != null)
    {
      loadProfile(file.getPath());
    }
  }

  /**
  * Load the specified profile and set all fields.
  * @param file The specified profile file pathname.
  */
  public void loadProfile(String file)
  {
    entityProfile ep = null;
    try
    {
      // A profile of another kind fails the cast and ends in the same error dialog as a read
      // failure.
      ep = (entityProfile) profile.readFromSpecificFile(file);
    }
    catch (Exception e)
    {
      LorratecDialog.forceDialog(Language.translate("Error"), Language.translate("The file that you selected in not a valid ENTITY profile"), Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
    }
    // After the error dialog ep is still null, so nothing in the dialog changes.
    if (ep == null)
    {
      return;
    }

    EntityParam newEntity = new EntityParam();
    newEntity.setName(ep.getName());
    newEntity.setTmAddress(ep.getLogin());
    newEntity.setEntityTypeCode(ep.getType());
    newEntity.setIp(ep.getAddress().substring(0, ep.getAddress().indexOf(":")));
    newEntity.setPort(Integer.valueOf(ep.getAddress().substring(ep.getAddress().indexOf(":") + 1)));
    newEntity.setPublicKey(ep.getPublicKey());
    // Kept in the field so Store can insert it, or write it into an existing row, without building
    // new keys.
    publicKey = ep.getPublicKey(); // In case it has to be stored
    // The reference TMS comes from the defaultServer property, not from the file.
    newEntity.setReferenceTms(thisLorratecApplication.getProperties("defaultServer"));
    // Setting the lookup state first makes fillEntityData switch to MODE_MODIFY, so Store follows
    // the modify path: update if the tmAddress exists in Entity, insert otherwise.
    mode = MODE_GET_TO_MODIFY;
    if (!fillEntityData(newEntity))
      LOGGER.error("Cannot load profile. SQLerror = [" + SQLerror + "]");
    // Replaces the "Update" label that fillEntityData has just set.
    btnSearch.setLabel("Store");
    // Re-enabled after fillEntityData disabled it, so the user can correct or choose the type.
    chcEntityTypes.setEnabled(true);
    chkBuildKeys.setVisible(true);
    // Unchecked so the loaded public key is stored as it is unless the user asks for new keys.
    chkBuildKeys.setState(false);
    lblName.setForeground(Color.black);
    lblReferenceTMS.setForeground(Color.black);
    lblIP.setForeground(Color.black);
    lblPort.setForeground(Color.black);
  }

} // Fin de la classe EntityEncoding
