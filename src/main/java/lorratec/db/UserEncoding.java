/*
 * Provides an AWT dialog that creates, modifies or deletes one row of the User table, and builds
 * or re-encrypts that user's key pair and profile file. The constructors lay out the controls,
 * fill the choices, set the starting mode and resolve creationPath, where new private keys and
 * .profile files are written. Modify and delete take two presses of the action button: the first
 * looks up the typed tmAddress through fillUserData and moves mode on, and the second runs the
 * UPDATE or DELETE. Creation and modification may call createProfile, changePassword and
 * SaveProfileOnDisk before the database write, and Users.initialize is called afterwards. Failures
 * are kept in SQLerror for the caller to read through getSQLerror once the dialog closes.
 */
package lorratec.db;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import lorratec.entity.admin.DBadmin;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.profile;
import lorratec.profile.userProfile;
import lorratec.security.EncryptionException;
import lorratec.security.SecurityCodec;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;

public class UserEncoding extends Dialog
{
	/**
	 * Owner frame for every error and confirmation dialog this class opens.
	 */
	private Frame parentFrame =null;
	private LorratecSQL mLorratecSQL =null;
	/**
	 * Last error or cancel message. Failing steps set it, setVisible(true) clears it, and the
	 * caller reads it through getSQLerror.
	 */
	private String SQLerror =null;
	/**
	 * Public key from the last createProfile or loadProfile call in this dialog. It stays null if
	 * neither ran, and it is copied into the inserted user or into the UPDATE.
	 */
	private byte[] publicKey =null;
	/**
	 * Optional progress and error reporter. Most uses check it for null first, and it is set to
	 * null when the dialog finishes or is cancelled.
	 */
	private DBadmin mDBadmin =null;
	/**
	 * User loaded by fillUserData. While it is null, btnSearch_MouseReleased skips the
	 * existing-address check and always inserts.
	 */
	private UserParam modifiedUser =null;
	private String originalUserTmAddress =null;	// last tmAddress for which a load was done
    /**
     * The three public modes are the values callers pass to the constructor.
     */
    public static final int MODE_CREATE =0;
    public static final int MODE_DELETE =1;
    public static final int MODE_MODIFY =2;
    /**
     * The two private modes are waiting states. The first action-button press moves them to MODIFY
     * or DELETE once the user has been found.
     */
    private static final int MODE_GET_TO_MODIFY =3;
    private static final int MODE_GET_TO_DELETE =4;
	/**
	 * -1 means no mode. It stays -1 when the constructor gets an unknown value, and it is set back
	 * to -1 after a completed action.
	 */
	private int mode =-1;
	/**
	 * Directory where createProfile writes the private key and SaveProfileOnDisk writes the
	 * profile file; the constructor resolves it.
	 */
	private String creationPath =null;

	/**
	 * Builds only the layout, placing every control at absolute bounds with a null layout manager.
	 * The public constructors chain through it before setting the mode.
	 */
	private UserEncoding(Frame parent)
	{
		super(parent);
		parentFrame =parent;
		//{{INIT_CONTROLS
    	setLayout(null);
	    setBackground(new Color(182, 182, 173));
	    setForeground(Color.black);
		setSize(422,405);
		setVisible(false);
		lblName.setText("Real name :");
		add(lblName);
		lblName.setBounds(12,12,84,24);
		add(txtName);
		txtName.setBounds(96,12,216,24);
		lblTmAddress.setText("tmAddress :");
		add(lblTmAddress);
		lblTmAddress.setBounds(12,48,80,27);
		add(txtTmAddress);
		txtTmAddress.setBounds(96,48,216,24);
		label3.setText("login@domain");
		add(label3);
		label3.setForeground(Color.darkGray);
		label3.setBounds(108,72,195,19);
		txtOldPassword.setEchoChar('*');
		add(txtOldPassword);
		txtOldPassword.setBounds(108,108,195,24);
		lblOldPassword.setText("old password :");
		add(lblOldPassword);
		lblOldPassword.setBounds(12,108,84,24);
		// The old-password row stays hidden until modify mode: fillUserData or
		// chkBuildKeys_ItemStateChanged shows it.
		txtOldPassword.setVisible(false);
		lblOldPassword.setVisible(false);
		lblPassword1.setText("password :");
		add(lblPassword1);
		lblPassword1.setBounds(12,144,86,25);
		add(txtPassword1);
		txtPassword1.setBounds(120,144,195,24);
		txtPassword1.setEchoChar('*');
		add(txtPassword2);
		txtPassword2.setBounds(120,180,195,24);
		txtPassword2.setEchoChar('*');
		lblPassword2.setText("retype password :");
		add(lblPassword2);
		lblPassword2.setBounds(12,180,96,24);
		lblSkillTMR.setText("skill level TMR :");
		add(lblSkillTMR);
		lblSkillTMR.setBounds(12,216,97,23);
		add(chcSkillTMR);
		chcSkillTMR.setBounds(120,216,192,25);
		add(chcSkillTMA);
		chcSkillTMA.setBounds(120,252,192,25);
		lblSkillTMA.setText("skill level TMA :");
		add(lblSkillTMA);
		lblSkillTMA.setBounds(12,252,97,23);
		lblSkillAdmin.setText("skill level Admin:");
		add(lblSkillAdmin);
		lblSkillAdmin.setBounds(12,288,95,24);
		add(chcSkillAdmin);
		chcSkillAdmin.setBounds(120,288,192,25);
		lblReferenceTMS.setText("reference TMS :");
		add(lblReferenceTMS);
		lblReferenceTMS.setBounds(12,324,96,24);
		add(txtReferenceTms);
		txtReferenceTms.setBounds(108,324,228,24);
		lblLanguage.setText("Language :");
		add(lblLanguage);
		lblLanguage.setBounds(12,360,80,27);
		add(chcLanguage);
		chcLanguage.setBounds(96,360,100,27);
		btnSearch.setLabel("Search");
		add(btnSearch);
		btnSearch.setBackground(java.awt.Color.lightGray);
		btnSearch.setBounds(324,12,90,26);
		btnCancel.setLabel("Cancel");
		add(btnCancel);
		btnCancel.setBackground(java.awt.Color.lightGray);
		btnCancel.setBounds(324,48,90,26);
		btnLoad.setLabel("Load from disk");
		add(btnLoad);
		btnLoad.setBackground(java.awt.Color.lightGray);
		btnLoad.setBounds(324,96,90,26);
		chkBuildKeys.setLabel("Build keys");
		add(chkBuildKeys);
		chkBuildKeys.setBounds(336,192,84,28);
		setTitle("User creation/modification");
        //}}       
		//{{REGISTER_LISTENERS
		SymWindow aSymWindow = new SymWindow();
	    addWindowListener(aSymWindow);
	    SymMouse aSymMouse = new SymMouse();
	    btnSearch.addMouseListener(aSymMouse);
	    btnSearch.addKeyListener(lSymKey);
	    btnCancel.addMouseListener(aSymMouse);
	    btnCancel.addKeyListener(lSymKey);
	    btnLoad.addMouseListener(aSymMouse);
	    btnLoad.addKeyListener(lSymKey);
	    chkBuildKeys.addItemListener(lSymItem);
		//}}
	}

	////////////////////////////////////////////////////////
	public UserEncoding(Frame parent, LorratecSQL pLorratecSQL,boolean isModal, DBadmin pDBadmin,int pMode)
	////////////////////////////////////////////////////////
	{
		// fillChoices runs before the mode switch so that the choices are filled before any field
		// is enabled or disabled.
		this(parent);
		this.mLorratecSQL =pLorratecSQL;
		mDBadmin =pDBadmin;
		setModal(isModal);
		fillChoices();
        // Delete and modify start in a waiting mode with every field but tmAddress disabled, so
        // only the address can be typed before "Get User". An unknown pMode matches no case and
        // leaves mode at -1.
        switch(pMode)
        {
            case MODE_CREATE:
                mode =MODE_CREATE;
                btnSearch.setLabel("Create");
                // Create mode checks "Build keys" by default, so a new user gets a key pair unless
                // the box is cleared.
                this.chkBuildKeys.setState(true);
		        this.chkBuildKeys.setVisible(true);
		        this.btnLoad.setVisible(true);

                break;
            case MODE_DELETE:
                mode =MODE_GET_TO_DELETE;
                btnSearch.setLabel("Get User");
                this.txtName.setEnabled(false);
		        this.txtReferenceTms.setEnabled(false);
		        this.txtPassword1.setEnabled(false);
		        this.txtPassword2.setEnabled(false);
		        this.chcLanguage.setEnabled(false);
		        this.chcSkillTMR.setEnabled(false);
		        this.chcSkillTMA.setEnabled(false);
		        this.chcSkillAdmin.setEnabled(false);
		        this.chkBuildKeys.setVisible(false);
		        this.btnLoad.setVisible(false);
                break;
            case MODE_MODIFY:
                mode =MODE_GET_TO_MODIFY;
                btnSearch.setLabel("Get User");
                this.txtName.setEnabled(false);
		        this.txtReferenceTms.setEnabled(false);
		        this.txtPassword1.setEnabled(false);
		        this.txtPassword2.setEnabled(false);
		        this.chcLanguage.setEnabled(false);
		        this.chcSkillTMR.setEnabled(false);
		        this.chcSkillTMA.setEnabled(false);
		        this.chcSkillAdmin.setEnabled(false);
                this.chkBuildKeys.setState(false);
		        this.chkBuildKeys.setVisible(true);
                this.btnLoad.setVisible(false);
                break;
        }
        try
        {
            // creationPath is the place where the private keys should be created
            // if not defined, we'll use the same path as the private keys
            // if defined, we will use it... but it must exist or be creatable
            creationPath =thisLorratecApplication.getProperties("profileCreationPath");
            boolean pathOK =true;
            // An empty property falls back to the private key path. If the lookup gives null,
            // isEmpty throws and the catch below makes the same fallback.
            if(creationPath.isEmpty())
            {
                pathOK =false;
            }
            else
            {
                File f =new File(creationPath);
                // A missing directory is created with mkdirs. Only when that fails does the code
                // fall back.
                if(!f.exists())
                {
                    System_Out_Display.addSaveError("UserEncoding: creationPath [" + creationPath + "] doesn't exist");
                    if(f.mkdirs() == false)
                    {
                        System_Out_Display.addSaveError("UserEncoding: creationPath [" + creationPath + "] impossible to create. Using privateKeyPath instead");
                        pathOK =false;
                    }
                    else
                        System_Out_Display.addSaveMsg("UserEncoding: creationPath [" + creationPath + "] successfully created");
                }
            }
            if(pathOK == false)
                creationPath =thisLorratecApplication.getPrivateKeyPath();
        }
        catch(Throwable t)
        {
            System_Out_Display.addSaveError(t,"UserEncoding: trying to decode the creation directory");
            creationPath =thisLorratecApplication.getPrivateKeyPath();
        }
    }

    ////////////////////////////////////////////////////////
    public UserEncoding(Frame parent,LorratecSQL pLorratecSQL,boolean isModal,DBadmin pDBadmin,int pMode,UserParam user,String password)
    ////////////////////////////////////////////////////////
    {
        // Pre-fills name, address, reference TMS and admin skill from user. Language and the
        // TMR/TMA skills keep their defaults.
        this(parent,pLorratecSQL, isModal, pDBadmin, pMode);
        this.txtName.setText(user.getName());
        this.txtTmAddress.setText(user.getTmAddress());
        this.txtReferenceTms.setText(user.getReferenceTms());
        this.chcSkillAdmin.select(user.getSkillLevelAdmin());
        // The password goes into both boxes so that the equality check in btnSearch_MouseReleased
        // passes. A null or empty password leaves both boxes blank.
        if(password != null && password.isEmpty() == false)
        {
            this.txtPassword1.setText(password);
            this.txtPassword2.setText(password);
        }
    }

	// double the single quotes so that a value can be put inside a quoted SQL literal
	////////////////////////////////////////////////////////
	private static String escapeSql(String value)
	////////////////////////////////////////////////////////
	{
		// Example: O'Brien becomes O''Brien, so the quote no longer ends the literal; null stays
		// null.
		return value == null ? null : value.replace("'", "''");
	}

	////////////////////////////////////////////////////////
    private void fillUserData(UserParam pModifiedUser)
	{
        try
        {
            if(pModifiedUser != null)
                modifiedUser =pModifiedUser;
            else
                modifiedUser =Users.getUserParams(txtTmAddress.getText());
            originalUserTmAddress =modifiedUser.getTmAddress();
            txtName.setText(modifiedUser.getName());
            this.txtTmAddress.setText(modifiedUser.getTmAddress());
            this.txtTmAddress.setEditable(true);
            txtReferenceTms.setText(modifiedUser.getReferenceTms());
            // Language is always reset to EN and both TMR and TMA to their first entry; they are
            // not read from the user.
            this.chcLanguage.select("EN");
            this.chcSkillTMR.select(0);
            this.chcSkillTMA.select(0);
            this.chcSkillAdmin.select(modifiedUser.getSkillLevelAdmin());
            this.txtName.setEnabled(true);
		    this.txtReferenceTms.setEnabled(true);
		    this.txtPassword1.setEnabled(true);
		    this.txtPassword2.setEnabled(true);
		    this.chcLanguage.setEnabled(true);
		    this.chcSkillTMR.setEnabled(true);
		    this.chcSkillTMA.setEnabled(true);
		    this.chcSkillAdmin.setEnabled(true);
            // Only the two waiting modes change here. CREATE, MODIFY and DELETE pass through
            // unchanged.
            switch(mode)
            {
                case MODE_GET_TO_MODIFY:
                    mode = MODE_MODIFY;
                    btnSearch.setLabel("Update");
                    this.txtOldPassword.setVisible(true);
                    this.lblOldPassword.setVisible(true);
                    this.btnLoad.setVisible(false);
                    break;
                case MODE_GET_TO_DELETE:
                    mode = MODE_DELETE;
                    btnSearch.setLabel("Delete");
                    break;
            }
            
            // fill the rest of the modified User object...
            String request ="SELECT userI FROM User WHERE tmAddress='"+escapeSql(modifiedUser.getTmAddress())+"';"; 
            // If no row matches, userI keeps whatever value the UserParam already had.
            ResultSet rs =mLorratecSQL.executeQuery(request);
            if(rs.next())
                modifiedUser.setUserI(rs.getInt("userI"));
        } catch(Exception e)
        {
            SQLerror = "Error during the reading of the user parameters: "+e.toString();
            return;
        }
   }

	////////////////////////////////////////////////////////
	private void fillChoices()
	////////////////////////////////////////////////////////
	{
	    // Fills the language choice with three fixed codes and the skill choices from
	    // Correspondancies. The admin choice's index is later stored as the skill level, so the
	    // list order decides the stored number. A failure stops the filling and sets SQLerror,
	    // which setVisible(true) clears when the dialog is shown.
	    try
    	{
			chcLanguage.addItem("EN");
			chcLanguage.addItem("FR");
			chcLanguage.addItem("NL");
            
            List<String> skillLevelsTMRs = Correspondancies.getListOfSkillLevelTMR();
            for(String skillLevel : skillLevelsTMRs)
            {
				chcSkillTMR.addItem(skillLevel);
            }

            List<String> skillLevelsTMAs = Correspondancies.getListOfSkillLevelTMA();
            for(String skillLevel : skillLevelsTMAs)
            {
				chcSkillTMA.addItem(skillLevel);
            }

            List<String> skillLevelsAdmin = Correspondancies.getListOfSkillLevelAdmin();
            for(String skillLevel : skillLevelsAdmin)
            {
				chcSkillAdmin.addItem(skillLevel);
            }

		} catch (Throwable tse)
		{
		    SQLerror = "Error getting the skill levels:" + tse.toString();
	        return;
        }
    }

	////////////////////////////////////////////////////////
	public void setVisible(boolean b)
	////////////////////////////////////////////////////////
	{
	    // Showing the dialog clears SQLerror, so only errors raised while it is open reach
	    // getSQLerror. For a modal dialog, super.setVisible(true) blocks until the dialog is
	    // hidden.
	    if(b)
		{
			this.SQLerror = null;
			this.setLocation(50,50); // fixed position near the top-left corner
	    }
		super.setVisible(b);
	}

	////////////////////////////////////////////////////////
	public void addNotify()
	////////////////////////////////////////////////////////
	{
		// Record the size of the window prior to calling parents addNotify.
		Dimension d = getSize();
		super.addNotify();
		// addNotify can run again, for example after a dispose and re-show, and the flag stops the
		// offsets from being added twice.
		if(this.fComponentsAdjusted)
			return;
		// Adjust components according to the insets
		Insets insets = getInsets();
	    setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
	    Component components[] = getComponents();
	    for(Component component : components)
		{
	    	Point p = component.getLocation();
		    p.translate(insets.left, insets.top);
		  	component.setLocation(p);
		}
	 	fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	private boolean fComponentsAdjusted = false;

	////////////////////////////////////////////////////////
	//{{DECLARE_CONTROLS
	private java.awt.Label lblName = new java.awt.Label();
	private java.awt.TextField txtName = new java.awt.TextField();
	private java.awt.Label lblTmAddress = new java.awt.Label();
	private java.awt.TextField txtTmAddress = new java.awt.TextField();
	private java.awt.Label label3 = new java.awt.Label();
	private java.awt.Label lblLanguage = new java.awt.Label();
	private java.awt.Choice chcLanguage = new java.awt.Choice();
	private java.awt.Label lblPassword1 = new java.awt.Label();
	private java.awt.TextField txtPassword1 = new java.awt.TextField();
	private java.awt.TextField txtPassword2 = new java.awt.TextField();
	private java.awt.Label lblPassword2 = new java.awt.Label();
	private java.awt.Label lblSkillTMR = new java.awt.Label();
	private java.awt.Choice chcSkillTMR = new java.awt.Choice();
	private java.awt.Choice chcSkillTMA = new java.awt.Choice();
	private java.awt.Label lblSkillTMA = new java.awt.Label();
	private java.awt.Label lblSkillAdmin = new java.awt.Label();
	private java.awt.Choice chcSkillAdmin = new java.awt.Choice();
	private java.awt.Label lblReferenceTMS = new java.awt.Label();
	private java.awt.TextField txtReferenceTms = new java.awt.TextField();
	private java.awt.Button btnSearch = new java.awt.Button();
	private java.awt.Button btnCancel = new java.awt.Button();
	private java.awt.Button btnLoad = new java.awt.Button();
	private java.awt.Checkbox chkBuildKeys = new java.awt.Checkbox();
	private java.awt.TextField txtOldPassword = new java.awt.TextField();
	private java.awt.Label lblOldPassword = new java.awt.Label();
	//}}

	////////////////////////////////////////////////////////
	private class SymWindow extends java.awt.event.WindowAdapter
	////////////////////////////////////////////////////////
	{
	    /**
	     * Closing the window asks the same confirmation as Cancel. If the user declines, the
	     * window stays open.
	     */
	    public void windowClosing(java.awt.event.WindowEvent event) 
		{
	    	Object object = event.getSource();
	    	if(object == UserEncoding.this)
				btnCancel_MouseReleased(null);
	    }
	}

	////////////////////////////////////////////////////////
	private class SymMouse extends java.awt.event.MouseAdapter
	////////////////////////////////////////////////////////
	{
		/**
		 * Sends each release to the handler of the button it came from.
		 */
		public void mouseReleased(java.awt.event.MouseEvent event)
		{
		    Object object = event.getSource();
			if(object == btnSearch)
				btnSearch_MouseReleased(event);
			else if(object == btnCancel)
				btnCancel_MouseReleased(event);
            else if(object == btnLoad)
				btnLoad_MouseReleased(event);
        }
	}

	////////////////////////////////////////////////////////
	private class SymText implements java.awt.event.TextListener
	////////////////////////////////////////////////////////
	{
		int i=0;
		/**
		 * During a modify with a loaded user, turns the label of an edited text field red.
		 */
		public void textValueChanged(java.awt.event.TextEvent event)
		{
			Object object = event.getSource();
			if(modifiedUser != null && mode == MODE_MODIFY)
			{
				if (object == txtName)
					lblName.setForeground(java.awt.Color.red);
				else if (object == txtReferenceTms)
					lblReferenceTMS.setForeground(java.awt.Color.red);
				else if (object == txtPassword1)
					lblPassword1.setForeground(java.awt.Color.red);
				else if (object == txtPassword2)
						lblPassword2.setForeground(java.awt.Color.red);
			}
		}
	}

	////////////////////////////////////////////////////////
	private SymItem lSymItem = new SymItem();
	////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////
	private class SymItem implements java.awt.event.ItemListener
	////////////////////////////////////////////////////////
	{
		int i=0;
		/**
		 * With no loaded user in MODIFY mode, a change on one of the four choices turns its label
		 * red. In any other state only chkBuildKeys events go on to chkBuildKeys_ItemStateChanged.
		 * A chkBuildKeys event in the first state is not forwarded.
		 */
		public void itemStateChanged(java.awt.event.ItemEvent event)
		{
			Object object = event.getSource();
			if(modifiedUser == null && mode == MODE_MODIFY)
		    {
                if (object == chcLanguage)
					lblLanguage.setForeground(java.awt.Color.red);
				else if (object == chcSkillTMR)
						lblSkillTMR.setForeground(java.awt.Color.red);
				else if (object == chcSkillTMA)
							lblSkillTMA.setForeground(java.awt.Color.red);
				else if (object == chcSkillAdmin)
							lblSkillAdmin.setForeground(java.awt.Color.red);
            }
            else if(object == chkBuildKeys )
				chkBuildKeys_ItemStateChanged(event);
		}
	}

	////////////////////////////////////////////////////////
	private SymKey lSymKey = new SymKey();
	////////////////////////////////////////////////////////

	private class SymKey implements java.awt.event.KeyListener
	////////////////////////////////////////////////////////
	{
		/**
		 * Enter on a focused button acts as a click. The handlers get a null event and never read
		 * it.
		 */
		public void keyPressed(java.awt.event.KeyEvent event)
		{
			if(event.getKeyCode() != KeyEvent.VK_ENTER )
				return; // only treat the Enter key!
			Object object = event.getSource();
			if(object == btnSearch)
				btnSearch_MouseReleased(null);
			else if(object == btnCancel)
				btnCancel_MouseReleased(null);
            else if(object == btnLoad)
				btnLoad_MouseReleased(null);
		}
		 
		public void keyTyped(java.awt.event.KeyEvent event)
		{
		}
		 
		public void keyReleased(java.awt.event.KeyEvent event)
		{
		}
	}

	/////////////////////////////////////////////////////////////////////
	private void btnSearch_MouseReleased(java.awt.event.MouseEvent event)
	/////////////////////////////////////////////////////////////////////
	{
        // Kept outside the try blocks so that error messages can quote the statement that failed.
        String sql =null;
        switch (this.mode)
        {
        case MODE_CREATE:
        case MODE_MODIFY:
            
            // first, of all verify that all the data is set
            if (this.txtName.getText().isEmpty() || this.txtTmAddress.getText().isEmpty()
                    || this.txtReferenceTms.getText().isEmpty() 
                    || ((this.txtPassword1.getText().isEmpty() || this.txtPassword2.getText().isEmpty()) && this.chkBuildKeys.getState() == true ))
            {
                LorratecDialog.forceDialog(Language.translate("Error"),
                                          Language.translate("No field can be empty."),
                                          Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
                return;
            }

            // then, verify that the two passwords are the same
            if (this.txtPassword1.getText().compareTo(txtPassword2.getText()) != 0)
            {
                LorratecDialog.forceDialog(Language.translate("Error"),
                                          Language.translate("The two passwords are not equal."),
                                          Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
                return;
            }
        
            // Only checks that an '@' is present; "a@" would pass.
            if(this.txtTmAddress.getText().contains("@") ==false)
            {
                LorratecDialog.forceDialog(Language.translate("Error"),
                                          Language.translate("The tmAddress is not valid.")+"\n"
                                          + Language.translate("Format is login@domain"),
                                          Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
                return;
            }

            // if it's MODIFY and there is a modifiedUser, maybe we will need to create a new user
            boolean isNewUser =true;
            if (modifiedUser != null )
            {
                try
                {
                    // Finding the typed address means an update of that row, using the userI just
                    // read. If the address belongs to another existing user, that row is the one
                    // updated.
                    sql ="SELECT userI FROM User WHERE tmAddress='"+escapeSql(txtTmAddress.getText())+"';";
                    ResultSet rs =mLorratecSQL.executeQuery(sql);
                    if (rs.next())
                    {
                        // existing tmAddress => modify
                        isNewUser =false;
                        modifiedUser.setUserI(rs.getInt("userI"));
                    }
                    else if ( this.txtTmAddress.getText() != null && this.modifiedUser.getTmAddress() != null && !this.txtTmAddress.getText().equals(this.modifiedUser.getTmAddress()))
                    {
                        // this tmAddress doesn't exist in the DB
                        // it could be a new one but the tmAddress of the existing user has been changed
                        LorratecDialog createOrModifyDialog =new LorratecDialog("Create or modify?","You've changed the tmAddress of the user. Do you want to update the existing user or to create a new one?",  parentFrame, true);
                        Vector<String> buttons =new Vector<String>();
                        buttons.addElement("Create");   // result 0
                        buttons.addElement("Modify");   // result 1
                        buttons.addElement("Cancel");   // results 2
                        createOrModifyDialog.setButtons(buttons);
                        createOrModifyDialog.setVisible(true);

                        switch(createOrModifyDialog.getResult())
                        {
                            case 0 :
                                // create a new user!
                                isNewUser =true;
                                break;
                            case 1 :
                                // modify existing one
                                isNewUser =false;
                                break;
                            default:
                                // cancel!
                                return;
                        }
                    }
                    else
                    {
                        // unknown tmAddress that was not changed, so it's a new one
                        isNewUser =true;
                    }
                }
                catch (SQLException | NoDBconnectionException tse)
                {
                    SQLerror = "Error during the modification of the user [" +sql+"] : " + tse.toString();
                    setVisible(false);
		            dispose();
                    return;
                }
            }
            // Inserts a user built from the fields. The TMR/TMA selections are not copied; only
            // the admin choice's index is stored, as a byte.
            if(isNewUser)
            {
                // create new
                UserParam newUser =new UserParam();
                newUser.setName(this.txtName.getText());
                newUser.setTmAddress(this.txtTmAddress.getText());
                newUser.setReferenceTms(this.txtReferenceTms.getText());
                newUser.setLanguage(chcLanguage.getSelectedItem());
                newUser.setSkillLevelAdmin((byte)chcSkillAdmin.getSelectedIndex());
                
                // Keys are built before the insert. If that fails, the error is reported and the
                // dialog stays open.
                if(chkBuildKeys.getState())		// create new private/public keys
                {
                    if(createProfile(newUser.getName(),newUser.getTmAddress(),txtPassword1.getText()) ==false)
                    {
                        if(mDBadmin !=null)
                            mDBadmin.report("ERROR CREATING PROFILE: "+SQLerror,0);
                        return;
                	}
                }
                newUser.setPublicKey(this.publicKey);
              
                // The profile file is written before the insert, so it exists even if the insert
                // fails.
                SaveProfileOnDisk(newUser);				// save the public part and the user parameters in a profile file

                try
                {
                    LorratecSqlHelper.addUser( mLorratecSQL, newUser, true, null);
                }
                catch (Exception e)
                {
                    // A failed insert stores the message, logs it and closes the dialog.
                    SQLerror  ="Error in adding a user : "+"["+e.toString()+"]";
                    System_Out_Display.addSaveError("UserEncoding.btnSearch_MouseReleased: adding new user: SQLerror = [" + SQLerror + "]");
                    setVisible(false);
		            dispose();
                    return;
                }
            }
            else
            {
                // modify existing
                sql="";
                if( !sql.isEmpty() ) sql += ",";
			    sql += " name='"+escapeSql(txtName.getText())+"'";
                modifiedUser.setName(txtName.getText());

                if( !sql.isEmpty() ) sql += ",";
			    sql += " referenceTMS='"+escapeSql(txtReferenceTms.getText())+"'";
                modifiedUser.setReferenceTms(txtReferenceTms.getText());

                if( !sql.isEmpty() ) sql += ",";
			    sql += " tmAddress='"+escapeSql(txtTmAddress.getText())+"'";
                modifiedUser.setTmAddress(txtTmAddress.getText());
                
                if( !sql.isEmpty() ) sql += ",";
			    sql += " language='"+escapeSql(chcLanguage.getSelectedItem())+"'";
                modifiedUser.setLanguage(chcLanguage.getSelectedItem());
                
                if( !sql.isEmpty() ) sql += ",";
			    sql += " skillLevelAdmin="+chcSkillAdmin.getSelectedIndex();
                modifiedUser.setSkillLevelAdmin((byte)chcSkillAdmin.getSelectedIndex());
                
                // Runs only when a new password was typed. changePassword returns true at once if
                // "Build keys" is checked, and it may check the box itself, which sends this flow
                // into createProfile below.
                if( !txtPassword1.getText().isEmpty() && changePassword(txtOldPassword.getText(),txtPassword1.getText())==false)
                    return;
                
                if (chkBuildKeys.getState() == true) // create new private/public keys
				{
			        // New keys are written under the address now in the text field, and the new
			        // public key replaces the stored one.
			        if (!createProfile(txtName.getText(),modifiedUser.getTmAddress(),txtPassword1.getText()))
					{
						if(mDBadmin !=null)
							mDBadmin.report("ERROR CREATING PROFILE: "+SQLerror,0);
                        return;
                    }
                    if( !sql.isEmpty() ) sql += ",";
			        sql += " publicKey="+util_2.byteArrayToHexaString(publicKey);
                    modifiedUser.setPublicKey(publicKey);
                }
                else
                {
                    // Without new keys, the existing public key is written back unchanged.
                    if( !sql.isEmpty() ) sql += ",";
			        sql += " publicKey="+util_2.byteArrayToHexaString(modifiedUser.getPublicKey());
                }
                        
                // The clause always holds at least the name assignment, so the update and the
                // profile save run on each pass.
                if( !sql.isEmpty() )
                {
        	        try
        	        {
        		        // The row is chosen by the userI set in fillUserData or in the address
        		        // lookup above.
        		        sql ="UPDATE User SET"+sql+" WHERE userI="+modifiedUser.getUserI();
        		        mLorratecSQL.executeUpdate(sql);
            	    }
        	        catch (SQLException| NoDBconnectionException tse)
        	        {
        		        SQLerror  ="Error during the modification of the user ["+sql+"] : " + tse.toString();
        		        setVisible(false);
				        dispose();
				        return;
        	        }
                    // save the (new) profile on disk
                    SaveProfileOnDisk(modifiedUser);
                }
            }
            break;	// modify/create
		
        case MODE_DELETE:
            // The second button, Cancel, returns 1 and keeps the dialog open without deleting.
            if(LorratecDialog.forceDialog(Language.translate("Warning"),
                    Language.translate("Are you sure that you want to delete user")+"\n["+txtTmAddress.getText()+"] ?",
                    Language.translate("OK"), Language.translate("Cancel"), parentFrame, LorratecDialog.ICON_QUESTION) == 1)
            {
                return;
            }
    		// Deletes by the userI that fillUserData read on the first press.
    		sql="DELETE FROM User WHERE userI="+modifiedUser.getUserI();
	        try
    	    {
			    mLorratecSQL.executeUpdate(sql); 
    		} catch (SQLException | NoDBconnectionException tse)
    		{
	    		SQLerror  ="Error during the deletion of the user ["+sql+"] : " + tse.toString();
                setVisible(false);
                dispose();
                return;
	        }
	        break;
        
	    case MODE_GET_TO_MODIFY:
        case MODE_GET_TO_DELETE:
            // Here we receive only the tmAddress of the user to modify. 
            // we the fill in all other fields with the data from the user in the DB
            this.fillUserData(null);		// the real treatment is done after the second detection Modify/delete/create
            if(SQLerror != null )
            {
                mDBadmin.report(this.SQLerror, 64);
                SQLerror =null;
                LorratecDialog.forceDialog(Language.translate("Error"),
                    Language.translate("The user tmAddress is not valid"),
                    Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
            }
	        return; // don't close the window after the first "GetUser(es)"!
        }
        // When mode is -1 the switch above does nothing, so the dialog just closes without
        // reloading users.
        if(mode != -1) // normal modification
        {
            try
			{
                // Reloads users from the database after an insert, update or delete.
                Users.initialize(null,true); // reload all users, forcing all from DB because the modification is already in DB;
			}
			catch (LorratecDBException | NoDBconnectionException tse)
			{
				SQLerror = "Error during the reloading of the Users : " + tse.toString();
                setVisible(false);
                dispose();
                return;
			}
		}
        // Clearing the reporter and setting mode to -1 lets getMode show the action has completed.
        mDBadmin =null;
        mode =-1;
        setVisible(false);
        dispose();
    }

	/////////////////////////////////////////////////////////////////////
	private void btnCancel_MouseReleased(java.awt.event.MouseEvent event)
	/////////////////////////////////////////////////////////////////////
	{
		// Answer 1 (Cancel) keeps the dialog open. Confirming stores a cancel message, so the
		// caller sees a non-null SQLerror.
		if(LorratecDialog.forceDialog(Language.translate("Cancel"),
			Language.translate("Are you sure that you want to cancel this user creation ?"),
			Language.translate("OK"), Language.translate("Cancel"), parentFrame, LorratecDialog.ICON_QUESTION) == 1)
		{
			return;
		}
		SQLerror = "User creation/modification cancelled";
		mDBadmin =null;
		setVisible(false);
		dispose();
	}

	// return the last error
	////////////////////////////////////////////////////////
	public String getSQLerror()
	////////////////////////////////////////////////////////
	{
		// After a cancel this holds the cancel text; otherwise it holds the message of the failure
		// that closed or stopped the dialog.
		return SQLerror;
	}

	////////////////////////////////////////////////////////
	public void setLorratecSQL(LorratecSQL pLorratecSQL)
	////////////////////////////////////////////////////////
	{
		mLorratecSQL =pLorratecSQL;
	}

	////////////////////////////////////////////////////////
	public int getMode()
	////////////////////////////////////////////////////////
	{
		// Returns -1 after btnSearch_MouseReleased completes; otherwise returns the current step,
		// including the private waiting values.
		return mode;
	}

	// generate a key pair: the encrypted private key is saved in creationPath, the public key is kept for the DB
	////////////////////////////////////////////////////////
	private boolean createProfile(String name, String tmAddress, String pass)
	////////////////////////////////////////////////////////
	{
        try
        {
            SecurityCodec.GeneratedKeys keys =SecurityCodec.generateKeys();
            this.publicKey =keys.publicKey;
            // save the encrypted private key in the creation path
            byte[] cryptedPK = SecurityCodec.encryptPrivateKey(keys.privateKey, pass);
	        if (cryptedPK != null)
	        {
                String login =txtTmAddress.getText();
                if(login.contains("@"))
                    login =login.substring(0,login.indexOf("@"));
                SecurityCodec.savePrivateKeyToFile(creationPath, login, cryptedPK);
	        }
        }
        catch (Exception e)
        {
            this.SQLerror = e.toString();
            return false;
        }

        if (mDBadmin !=null)
            mDBadmin.report("Private key part saved.",2);

        return true;
    }

	////////////////////////////////////////////////////////
	private void SaveProfileOnDisk(UserParam userP)
	////////////////////////////////////////////////////////
	{
        // Wraps saveAsProfile for creationPath and reports the outcome when a reporter is set.
        if(mDBadmin !=null)
            mDBadmin.report("Saving profile.",2);

        if (saveAsProfile(this.creationPath, userP))
        {
            if(mDBadmin !=null)
                mDBadmin.report("Profile saved.",2);
        }
        else 
        {
            if(mDBadmin !=null)
                mDBadmin.report("Profile not saved.",2);
        }
    }

	/////////////////////////////////////////////////////////////////////
	public static boolean saveAsProfile(String path, UserParam user)
	/////////////////////////////////////////////////////////////////////
	{ 
        // Builds a userProfile and writes it to path/<convertName(login)>.profile, where login is
        // the address before '@'. The address must contain '@': with none, indexOf gives -1 and
        // substring throws before the try, so the exception reaches the caller. Only save errors
        // return false.
        userProfile up =new userProfile();
        up.setAddress(user.getTmAddress());
        up.setLogin(user.getTmAddress().substring(0,user.getTmAddress().indexOf('@')));
        up.setName(user.getName());
        up.setPublicKey(user.getPublicKey());
        up.setSkillLevelAdmin(user.getSkillLevelAdmin());
        try
        {
            up.saveToPrecisePath(path + File.separator + profile.convertName(up.getLogin()) + ".profile");
            return true;
        }
        catch(Exception e)
        {
            System_Out_Display.addSaveError("UserEncoding.SaveProfileOnDisk: can't save profile on disk: error : " + e.toString());
            return false;
        }
    }
	
	/////////////////////////////////////////////////////////////////////
	private boolean  changePassword(String oldPass, String newPass)
	/////////////////////////////////////////////////////////////////////
	{ 
        // no need to check the old password when new keys are built
        if (this.chkBuildKeys.getState() == true) // create new private/public keys
            return true;
        
        // With no old password the private key can't be read. OK checks "Build keys" and returns
        // true so that the caller builds new keys; Cancel (1) returns false and stops the update.
        if( (oldPass == null || oldPass.isEmpty() == true) && this.chkBuildKeys.getState() == false)
        {
           int result =LorratecDialog.forceDialog(Language.translate("New password"),
				Language.translate("No old password has been entered.")+"\n"
                +Language.translate("Rebuild the keys ?"),
				Language.translate("OK"), Language.translate("Cancel"), parentFrame, LorratecDialog.ICON_QUESTION);
            if(result == 1)
                return false;
            else
                chkBuildKeys.setState(true);
            return true;
       }
        
        // The key file is named by the address before '@', as in createProfile.
        String login =txtTmAddress.getText();
        int index =login.indexOf("@");
        if (index != -1)
            login =login.substring(0, index);

        byte[] privateKeyBytes =null;
        // Reads and rewrites the key in the privateKeyPath property, not in creationPath.
        String privateKeyPath =thisLorratecApplication.getProperties("privateKeyPath");
        // Only an IOException on reading goes round the loop again; every other path returns.
        for(;;)
        {
            if (mDBadmin !=null)
                mDBadmin.report("Reading your private key...",2);
            try
            {
                // decode the old private key with the old password 
                privateKeyBytes = SecurityCodec.getOldPrivateKeyBytesFromFile(privateKeyPath, login, oldPass);
                // A null result is thrown as a RuntimeException, which the generic Exception catch
                // below turns into the encryption message in SQLerror.
                if(privateKeyBytes == null )
                    throw new RuntimeException("Could not load the private key or password incorrect!");
            }
            catch (IOException e)
            {
                // Asks the operator to insert the user's private floppy. OK tries the read again;
                // Cancel reports the missing file and returns false.
                int result =LorratecDialog.forceDialog(Language.translate("Password changing"),
                    Language.translate("Insert the user's private floppy"),
                    Language.translate("OK"), Language.translate("Cancel"), parentFrame, LorratecDialog.ICON_QUESTION);
                if(result == 1)
                {
                    if(mDBadmin !=null)
                        mDBadmin.report("can't find the private key file for the user "+txtTmAddress.getText()+" at "+privateKeyPath,0);
                    return false;
                }
                // try to get a private key again
                continue;
            }
            catch (EncryptionException e)
            {
                // A wrong old password is reported and returns false.
                if(mDBadmin !=null)
                    mDBadmin.report("The old password is not correct.",0);
	            return false;
            }
            catch (Exception e)
            {
                SQLerror = "impossible to generate the DES from password keys: encryption error!";

                return false;
            }

            // The profile must be on the personal disk or found by findUserProfile; if neither
            // finds it, no new key is written.
            profile prof =profile.readFromPersonnalDisk(txtTmAddress.getText());
            if(prof ==null)
                prof =profile.findUserProfile(txtTmAddress.getText());
            if (prof==null)
            {
                if(mDBadmin !=null)
                    mDBadmin.report("can't find the user profile "+txtTmAddress.getText(),0);
				return false;
            }
		
            if(mDBadmin !=null)
                mDBadmin.report("Old password successfully checked.",2);
            try
            {
                // Re-encrypts the same private key with the new password and overwrites the file
                // it was read from, so the public key in the database stays valid.
                byte[] cryptBytes = SecurityCodec.encryptPrivateKey(privateKeyBytes, newPass);
                SecurityCodec.savePrivateKeyToFile(privateKeyPath, login,cryptBytes);
            }
            catch (IOException e)
            {
                if(mDBadmin !=null)
                    mDBadmin.report("Impossible to write the private key: "+e.getMessage(),0);
                return false;
            }
            catch (Exception e)
            {
                SQLerror = "impossible to generate the keys: encryption error!";
                return false;
            }
            if(mDBadmin !=null) mDBadmin.report("Writing private key cipthered with new password",2);
            return true;
        }
    }
	
	/////////////////////////////////////////////////////////////////////
	void createDBProfileFromDiskProfile(String login, boolean admin)
	/////////////////////////////////////////////////////////////////////
	{
        // Inserts a User row from the disk profile found by login. admin picks skill index 2,
        // otherwise 0, and the language is EN. A null profile makes up.getName throw outside the
        // try. Insert errors only set SQLerror.
        userProfile up =(userProfile)profile.findUserProfile(login);
        UserParam newUser =new UserParam();
        newUser.setName(up.getName());
        newUser.setTmAddress(up.getAddress());
        if(admin)
            newUser.setSkillLevelAdmin((byte)2);
        else
            newUser.setSkillLevelAdmin((byte)0);
        newUser.setLanguage("EN");
        newUser.setPublicKey(up.getPublicKey());

        try
        {
            LorratecSqlHelper.addUser( mLorratecSQL, newUser, true, null);
        }
        catch (Exception e)
        {
            SQLerror  ="Error in adding a user : "+"["+e.toString()+"]";
            return;
        }
    }

	/////////////////////////////////////////////////////////////////////
    private void btnLoad_MouseReleased(java.awt.event.MouseEvent event)
	/////////////////////////////////////////////////////////////////////
	{
	    // The chooser starts in localBasePath/../tms/profile, then in "profile" under the working
	    // directory, then in "." when neither exists.
	    File currentDirectoryFile = new File(thisLorratecApplication.getProperties("localBasePath") + File.separator + ".." + File.separator + "tms" + File.separator + "profile");
        if(currentDirectoryFile.exists() ==false)
            currentDirectoryFile =new File("profile");
        if(currentDirectoryFile.exists() ==false)
	        currentDirectoryFile =new File(".");
	    FileChooserOneFile fileChooser = new FileChooserOneFile(parentFrame, currentDirectoryFile,".profile");
	    File file = fileChooser.open();
	
		// A null file means the chooser was cancelled.
		if(file == null)
			return;
	
	    loadProfile(file.getPath());
    }
    
	/////////////////////////////////////////////////////////////////////
	public void loadProfile(String file)
	/////////////////////////////////////////////////////////////////////
    {
        // A file that can't be read, or isn't a userProfile, fails the cast inside the try and
        // shows the error box. up then stays null and the method returns.
        userProfile up = null;
        try {
            up = (userProfile) profile.readFromSpecificFile(file);
        } catch (Exception e) {
            LorratecDialog.forceDialog(Language.translate("Error"),
                    Language.translate("The file that you selected in not a valid USER profile"),
                    Language.translate("OK"), null, parentFrame, LorratecDialog.ICON_ERROR);
        }
        if (up == null)
            return;
        UserParam newUser =new UserParam();
        newUser.setName(up.getName());
        newUser.setTmAddress(up.getAddress());
        newUser.setLanguage("EN");
        newUser.setSkillLevelAdmin((byte)up.getSkillLevelAdmin());
        newUser.setPublicKey(up.getPublicKey());
        // Kept so that a create without building keys stores this loaded key.
        publicKey =up.getPublicKey(); // keep the loaded public key
        // The reference TMS comes from the defaultServer property, since the profile has none.
        newUser.setReferenceTms(thisLorratecApplication.getProperties("defaultServer"));

        // The waiting mode makes fillUserData switch to MODIFY. In btnSearch_MouseReleased, an
        // address not yet in the database then leads to an insert and an existing one to an
        // update.
        this.mode=MODE_GET_TO_MODIFY; // so that fillUserData switches to modify mode
        fillUserData(newUser);
        this.btnSearch.setLabel("Store");
        this.chkBuildKeys.setVisible(true);
        this.chkBuildKeys.setState(false);
    }

	/////////////////////////////////////////////////////////////////////
    private void chkBuildKeys_ItemStateChanged(java.awt.event.ItemEvent event)
	/////////////////////////////////////////////////////////////////////
	{
        // The old-password row is shown only in MODIFY with "Build keys" cleared, because building
        // new keys needs no old password.
        if(this.chkBuildKeys.getState() ==false && this.mode == MODE_MODIFY)
        {
            this.txtOldPassword.setVisible(true);
            this.lblOldPassword.setVisible(true);
        }
        else
        {
            this.txtOldPassword.setVisible(false);
            this.lblOldPassword.setVisible(false);            
        }
	}
}
