/*
 * Builds and drives a Swing window for administering the database: a menu bar, an SQL input strip,
 * a result table and a colour-coded report area. Most menu handlers collect input through dialogs
 * or file choosers, then pass a command code and a Vector of parameters to the DBadminExecute
 * worker that the public constructor creates. User and entity handlers instead open encoding
 * dialogs directly on the worker's SQL connection. The public constructor queues a connect, opens
 * a client session to identify the user, and maps the admin skill level onto rights, which
 * setRights turns into enabled or disabled menu items. Closing goes through a confirmation, a stop
 * command and a wait until the worker reports STOPPED.
 */
package lorratec.entity.admin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilenameFilter;
import java.rmi.RemoteException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import lorratec.awt.AdminUpdateUrlGUI;
import lorratec.db.AdminBackupElements;
import lorratec.db.AdminBackupElementsManually;
import lorratec.db.AdminDBtoHeaders;
import lorratec.db.Correspondancies;
import lorratec.db.DBmaintenance;
import lorratec.db.EntityEncoding;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecKeyGenerator;
import lorratec.db.UserEncoding;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.entity.BasicEntity;
import lorratec.entity.tms.tms;
import lorratec.generic.RebootThread;
import lorratec.generic.onlineinfo.OnlineInfoGui;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.profile.profile;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.Language;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;
import lorratec.util.VectorUtilities;

/**
 * This administration tool serves to administrate the database.
 */
public class DBadmin extends JFrame 
{
	/**
	 * Worker that runs queued commands. Only the public constructor creates it, so handlers that
	 * call it need that constructor to have run. Every call to setCommand is wrapped so that an
	 * IllegalAccessException is reported as a command already booked for execution.
	 */
	protected DBadminExecute mDBadminExecute = null;
    
	/**
	 * Set by the public constructor from the normalized login of the identified profile. Its admin
	 * skill level decides which rights the window gets.
	 */
	private UserParam connectedUser = null;
	
	/**
	 * Client session opened by userIdentification. ExitDBAdmin closes it and getClientSession
	 * exposes it.
	 */
	ClientSession thisSe = null;
	/**
	 * Number of characters appended to the current report line while messages are chained in
	 * SUB_PROGRESS mode. report uses it to wrap past 130 characters, and every mode except
	 * SUB_PROGRESS resets it to 0.
	 */
	int lineWidth = 0;
	
	/**
	 * Rights levels passed to setRights. RIGHTS_NONE is the starting value and does not touch any
	 * menu item.
	 */
	public static final int RIGHTS_NONE      = 1000;
	public static final int RIGHTS_NORMAL    = 1001;
	public static final int RIGHTS_ADMIN     = 1002;

	/**
	 * Stays RIGHTS_NONE until the constructor maps the user's skill level, so until then every
	 * menu item keeps its default enabled state.
	 */
	private int rights = DBadmin.RIGHTS_NONE;
    
	/**
	 * Character limit of the report area, checked only when the previous report was PROGRESS.
	 * Going past it removes the oldest 50000/3 = 16666 characters.
	 */
	private int REPORT_AREA_MAX_LENGTH = 50000;
    
	/**
	 * Report modes. They pick the text colour and, through reportLastMode on the next call,
	 * whether new text replaces, follows on a new line or continues the current line.
	 */
	public static final int ERROR = 0;
	public static final int MESSAGE = 1;
	public static final int PROGRESS = 2;
	public static final int SUB_PROGRESS = 3;
	/**
	 * The mode of the previous report call. -1 matches none of the modes, so the first report
	 * always replaces the area's text.
	 */
	private int reportLastMode = -1;

	// SQL related
	static final int SQL_UPDATE = 100;
	/**
	 * SQL_UPDATE above and these values choose what the send button does in sendSQL_MouseReleased.
	 * The SQL menu sets only update and query; the edit modes come in only through setSQLmode.
	 */
	static final int SQL_QUERY = 101;
	static final int SQL_EDIT_ELEMENT = 102;
	static final int SQL_EDIT_PATIENT = 103;
	static final int SQL_EDIT_PATIENT_FROM_EL = 104;

	/**
	 * 0 matches no SQL mode, but the constructor calls SQLquery_ActionPerformed, so the window
	 * starts in query mode.
	 */
	private int SQLmode = 0;
    
	/**
	 * Builds the widgets, menus and listeners only. It neither creates the worker nor connects, so
	 * on its own it leaves every handler that touches mDBadminExecute unusable.
	 */
	protected DBadmin()
	{
		// **************************
		// INITIALISATIONS AND CREATIONS
		// **************************
		setLayout(new BorderLayout());
		// addNotify records this size before the native peer exists and then enlarges the frame by
		// its insets.
		setSize(886,561);
		setVisible(false);
		// Closing is left to the window listener, which asks for confirmation first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		reportArea.setForeground(Color.black);
		reportArea.setRows(4);
		reportArea.setEditable(false);
		add(new JScrollPane(reportArea), BorderLayout.SOUTH);
		JPanel inputPanel = new JPanel();
		SQLinput.setRows(4);
		inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.X_AXIS));
		inputPanel.add(new JScrollPane(SQLinput));
		sendSQL.setBackground(Color.lightGray);
		inputPanel.add(sendSQL);
		cancelSQL.setBackground(Color.lightGray);
		inputPanel.add(cancelSQL);
		// Called with a null event only to label the buttons "Query"/"Cancel" and set SQL_QUERY.
		// That method does not use the worker, which does not exist yet at this point.
		SQLquery_ActionPerformed(null);
		add(inputPanel,BorderLayout.NORTH);
		SQLoutput.setBackground(Color.white);
		add(new JScrollPane(SQLoutput),BorderLayout.CENTER);
		File.setText("File");
		File.add(connect);
		connect.setText("Connect to DB server");
		File.add(disconnect);
		disconnect.setText("Disconnect from DB");
		rebootSQL.setText("reboot the DB server");
		File.addSeparator();
		File.add(Exit);
		Exit.setText("Exit");
		// The File menu, with connect, disconnect and exit, appears only when the running
		// reference entity is not a tms. In that case the window is closed through the window
		// close box.
		if(!(thisLorratecApplication.getReferenceEntity() instanceof tms)) adminDBmenuBar.add(File);
		DBmaint.setText("DB maintenance");
		DBmaint.add(doBackup);
		doBackup.setText("backup the DB");
		DBmaint.add(restoreBackup);
		restoreBackup.setText("restore the DB");
		DBmaint.add(optimize);
		optimize.setText("optimize DB tables");
		DBmaint.add(removeDoublePatients);
		removeDoublePatients.setText("Remove from DB patients double entries");
		DBmaint.addSeparator();
		DBmaint.add(mnuCryptedFile);
		mnuCryptedFile.setText("Ciphered File");
		DBmaint.addSeparator();
		storageCleaning.setText("Force storage cleaning");
		Migrate.setText("Import documents 3.3");
		DBmaint.add(backupElements);
		backupElements.setText("Backup elements to storage Lib");
		DBmaint.add(backupElementsManually);
		backupElementsManually.setText("Backup manually elements to file system");
		DBmaint.add(ImportEM);
		ImportEM.setText("Dicomize elements without header");
		DBmaint.add(tmeToDB);
		tmeToDB.setText("Create DB entry for el. without header");
		DBmaint.add(doReorganise);
		doReorganise.setText("Reorganise url/urlbackup/iconUrl - Storage paths");
		DBmaint.add(doCheckStoragePathFiles);
		doCheckStoragePathFiles.setText("Check all storagePath files against URLs and files size");
		DBmaint.add(updateURL);
		updateURL.setText("Update URL - URLBACKUP - ICONURL");
		
		DBmaint.add(doFillUrlBackup);
		doFillUrlBackup.setText("fill-in urlBackup from DVD");
		DBmaint.add(doFillDBFromHeader);
		doFillDBFromHeader.setText("Fill DB from header files");
		DBmaint.add(DBtoHeaders);
		DBtoHeaders.setText("DB docs to files.header");
		adminDBmenuBar.add(DBmaint);
		userEntity.setText("users/entities");
		userEntity.add(addUser);
		addUser.setText("add a user");
		userEntity.add(modifyUser);
		modifyUser.setText("modify a user");
		userEntity.add(deleteUser);
		deleteUser.setText("Delete a user");
		userEntity.add(createUsersFromFile);
		createUsersFromFile.setText("Create users from file");
		userEntity.add(loadUsersFromProfiles);
		loadUsersFromProfiles.setText("Load users from profiles");
		userEntity.addSeparator();
		userEntity.add(addEntity);
		addEntity.setText("add entity");
		userEntity.add(modifyEntity);
		modifyEntity.setText("modify entity");
		userEntity.add(deleteEntity);
		deleteEntity.setText("Delete entity");
		userEntity.add(createEntitiesFromFile);
		createEntitiesFromFile.setText("Create entities from file");
		userEntity.add(loadEntitiesFromProfiles);
		loadEntitiesFromProfiles.setText("Load entities from profiles");
		adminDBmenuBar.add(userEntity);
		SQLcommands.setText("SQL commands");
		SQLcommands.add(SQLupdate);
		SQLupdate.setText("SQL update");
		SQLcommands.add(SQLquery);
		SQLquery.setText("SQL query");
		adminDBmenuBar.add(SQLcommands);
		help.setText("Help");
		help.add(showLogs);
		help.add(showInfo);
		showLogs.setText("Show Error log");
		showInfo.setText("Online Info...");
		help.add(about);
		about.setText("About DB admin");
		adminDBmenuBar.add(help);
		setJMenuBar(adminDBmenuBar);

		// listeners registration
		SymWindow aSymWindow = new SymWindow();
		// With DO_NOTHING_ON_CLOSE, this listener is the only route from the close box to the exit
		// confirmation.
		addWindowListener(aSymWindow);
		SymAction lSymAction = new SymAction();
		Exit.addActionListener(lSymAction);
		rebootSQL.addActionListener(lSymAction);
		doBackup.addActionListener(lSymAction);
		doReorganise.addActionListener(lSymAction);
		doCheckStoragePathFiles.addActionListener(lSymAction);
		updateURL.addActionListener(lSymAction);
		removeDoublePatients.addActionListener(lSymAction);
		doFillUrlBackup.addActionListener(lSymAction);
		doFillDBFromHeader.addActionListener(lSymAction);
		optimize.addActionListener(lSymAction);
		restoreBackup.addActionListener(lSymAction);
		storageCleaning.addActionListener(lSymAction);
		addUser.addActionListener(lSymAction);
		modifyUser.addActionListener(lSymAction);
		deleteUser.addActionListener(lSymAction);
		createUsersFromFile.addActionListener(lSymAction);
		loadUsersFromProfiles.addActionListener(lSymAction);
		addEntity.addActionListener(lSymAction);
		modifyEntity.addActionListener(lSymAction);
		deleteEntity.addActionListener(lSymAction);
		createEntitiesFromFile.addActionListener(lSymAction);
		loadEntitiesFromProfiles.addActionListener(lSymAction);
		SQLupdate.addActionListener(lSymAction);
		SQLquery.addActionListener(lSymAction);
		about.addActionListener(lSymAction);
		connect.addActionListener(lSymAction);
		disconnect.addActionListener(lSymAction);
		// The SQL buttons listen for mouse releases rather than action events, so only a mouse
		// click on them sends or cancels.
		SymMouse aSymMouse = new SymMouse();
		sendSQL.addMouseListener(aSymMouse);
		cancelSQL.addMouseListener(aSymMouse);
		Migrate.addActionListener(lSymAction);
		backupElements.addActionListener(lSymAction);
		backupElementsManually.addActionListener(lSymAction);
		DBtoHeaders.addActionListener(lSymAction);
		ImportEM.addActionListener(lSymAction);
		tmeToDB.addActionListener(lSymAction);
		showLogs.addActionListener(lSymAction);
		showInfo.addActionListener(lSymAction);
		mnuCryptedFile.addActionListener(lSymAction);
	}
	
	/**
	 * Order matters here. The worker must exist before connect_ActionPerformed queues CMD_CONNECT,
	 * and the session opened in userIdentification must exist before the user's parameters are
	 * read. Every failure path shows a forced dialog and then leaves through ExitDBAdmin or
	 * ExitDoor.
	 */
	public DBadmin(String title)
	{
		this();
		profile user = null;
		setTitle(title);
		// line below launches the connexion
		try
		{
			// Creating the worker can throw RemoteException, as can userIdentification. The outer
			// catch turns either into a "Connection failed" dialog and an exit.
			mDBadminExecute = new DBadminExecute(this);
			// try connexion by default to the server
			connect_ActionPerformed(null);
			// authenticate the Admin user
			user = userIdentification();
			// A null profile means no session could be created or a non-remote error occurred. The
			// process then exits with the NO_ADMINISTRATIVE_RIGHTS code instead of going through
			// ExitDBAdmin.
			if (user == null)
			{
				LorratecDialog.forceDialog(
					Language.translate("No administrative rights"),
					Language.translate("Only an identified Lorratec user can run the Administration tool"),
					Language.translate("OK"), null, this, LorratecDialog.ICON_WARNING);
				// The return keeps the rest of the constructor from running if ExitDoor.exit comes
				// back.
				ExitDoor.exit(ExitCode.NO_ADMINISTRATIVE_RIGHTS.getExitCode(), getClass().getName(), null,
						"No administrative rights");
				return;
			}
			try
			{
				// The profile login is normalized against the defaultServer property before
				// lookup, so the same user is found however the login was typed.
				String login = UserParam.normalizeUserLoginName(
					user.getLogin(),
					thisLorratecApplication.getProperties("defaultServer"));
				connectedUser = Users.getUserParams(login);
				// Only the "Normal" and "Admin" skill levels give access. Normal disables the
				// maintenance, user/entity and SQL menus; Admin enables them. Any other level
				// exits.
				if(connectedUser.getSkillLevelAdmin() == Correspondancies.getIFromSkillLevelAdmin("Normal"))
				{
					setRights(RIGHTS_NORMAL);
				}
				else if(connectedUser.getSkillLevelAdmin() == Correspondancies.getIFromSkillLevelAdmin("Admin"))
				{
					setRights(RIGHTS_ADMIN);
				}
				else
				{
					// A user whose level is neither Normal nor Admin gets a warning and the tool
					// shuts down through the normal stop sequence.
					LorratecDialog.forceDialog(
						Language.translate("No administrative rights"),
						Language.translate("Only an identified admin Lorratec user can run the Administration tool"),
						Language.translate("OK"), null, this, LorratecDialog.ICON_WARNING);
					ExitDBAdmin();
				}
			}
			catch (LorratecDBException tdbe)
			{
				// A database error while reading the user's parameters is logged and treated as
				// having no rights.
				System_Out_Display.addSaveError("DBadmin.constructor: " + tdbe.toString());
				LorratecDialog.forceDialog(
					Language.translate("No administrative rights"),
					Language.translate("Only an identified Lorratec user can run the Administration tool"),
					Language.translate("OK"), null, this, LorratecDialog.ICON_WARNING);
				ExitDBAdmin();
			}
			catch (NoDBconnectionException ndbe)
			{
				System_Out_Display.addSaveError("DBadmin.constructor: " + ndbe.toString());
				LorratecDialog.forceDialog(
						Language.translate("No administrative rights"),
						Language.translate("The Lorratec Server can't reach its"
											+ "database.") + "\n" +
						Language.translate("No authentication possible"),
						Language.translate("OK"),
						null, this, LorratecDialog.ICON_WARNING);
				ExitDBAdmin();
			}
		}
		catch (RemoteException re)
		{
			// The remote error message is appended to the dialog text so the cause is shown before
			// the tool exits.
			LorratecDialog.forceDialog(Language.translate("Connection failed"), 
					Language.translate("No authentication possible") + "\n" +
					re.getMessage(),
					Language.translate("Exit"),
					null, this, LorratecDialog.ICON_ERROR);
			ExitDBAdmin();
		}
	}
	
	
	/**
	 * Stores the level and switches menu items on or off to match it. RIGHTS_NORMAL disables the
	 * maintenance, user/entity and SQL groups. RIGHTS_ADMIN enables them. Any other value changes
	 * only the stored field.
	 */
	protected void setRights(int pRights)
	{
		rights = pRights;
		if (pRights == RIGHTS_NORMAL)
		{
			rebootSQL.setEnabled(false);
			DBmaint.setEnabled(false);
			doBackup.setEnabled(false);
			doReorganise.setEnabled(false);
			doCheckStoragePathFiles.setEnabled(false);
			updateURL.setEnabled(false);
			removeDoublePatients.setEnabled(false);
			doFillUrlBackup.setEnabled(false);
			doFillDBFromHeader.setEnabled(false);
			restoreBackup.setEnabled(false);
			optimize.setEnabled(false);
			storageCleaning.setEnabled(false);
			userEntity.setEnabled(false);
			addUser.setEnabled(false);
			modifyUser.setEnabled(false);
			deleteUser.setEnabled(false);
			createUsersFromFile.setEnabled(false);
			loadUsersFromProfiles.setEnabled(false);
			userEntity.setEnabled(false);
			modifyEntity.setEnabled(false);
			deleteEntity.setEnabled(false);
			createEntitiesFromFile.setEnabled(false);
			loadEntitiesFromProfiles.setEnabled(false);
			SQLcommands.setEnabled(false);
			SQLupdate.setEnabled(false);
			SQLquery.setEnabled(false);
		}
		else if (pRights == RIGHTS_ADMIN)
		{
			rebootSQL.setEnabled(true);
			DBmaint.setEnabled(true);
			doBackup.setEnabled(true);
			doReorganise.setEnabled(true);
			doCheckStoragePathFiles.setEnabled(true);
			updateURL.setEnabled(true);
			removeDoublePatients.setEnabled(true);
			doFillUrlBackup.setEnabled(true);
			doFillDBFromHeader.setEnabled(true);
			restoreBackup.setEnabled(true);
			optimize.setEnabled(true);
			storageCleaning.setEnabled(true);
			userEntity.setEnabled(true);
			addUser.setEnabled(true);
			modifyUser.setEnabled(true);
			deleteUser.setEnabled(true);
			createUsersFromFile.setEnabled(true);
			loadUsersFromProfiles.setEnabled(true);
			userEntity.setEnabled(true);
			modifyEntity.setEnabled(true);
			deleteEntity.setEnabled(true);
			createEntitiesFromFile.setEnabled(true);
			loadEntitiesFromProfiles.setEnabled(true);
			SQLcommands.setEnabled(true);
			SQLupdate.setEnabled(true);
			SQLquery.setEnabled(true);
		}
	}
	
	public int getRights()
	{
		return rights;
	}
	
	
	/**
	 * Lets other code switch the send button into one of the SQL_EDIT modes. The SQL menu handlers
	 * set only SQL_UPDATE and SQL_QUERY.
	 */
	public void setSQLmode(int mode)
	{
		SQLmode = mode;
	}
	
	/**
	 * @return The UserParam object of the connected user under which the 
	 * current DBAdmin session is running.
	 */
	public UserParam getConnectedUser()
	{
		return connectedUser;
	}
	
	/**
	 * Each time the window is shown it is moved back to screen position 50,50.
	 */
	public void setVisible(boolean b)
	{
		if(b)
		{
			setLocation(50, 50);
		}
		super.setVisible(b);
	}

	/**
	 * Grows the frame by its native insets so that the content keeps the size set in the
	 * constructor, and shifts the top-level components by the same offsets.
	 */
	public void addNotify()
	{
		// Record the size of the window prior to calling parents addNotify.
		Dimension d = getSize();

		// The size must be read before super.addNotify, because the insets are only known once the
		// peer exists.
		super.addNotify();

		// addNotify can run again when the frame is re-displayed. The flag keeps the insets from
		// being added a second time.
		if (fComponentsAdjusted)
			return;
		// Adjust components according to the insets
		Insets insets = getInsets();
		// With insets of 30 top, 4 left, 4 right and 4 bottom, an 886 by 561 frame becomes 894 by
		// 595.
		setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
		Component components[] = getComponents();
		for (Component component : components)
		{
			Point p = component.getLocation();
			p.translate(insets.left, insets.top);
			component.setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

	// **************************************
	// DECLARATION OF DESIGNING DE CONTROLS
	// **************************************
	JTextArea reportArea = new JTextArea();

	JTextArea SQLinput = new JTextArea();
	JButton sendSQL = new JButton();
	JButton cancelSQL = new JButton();
	JTable SQLoutput = new JTable();

	JMenuBar adminDBmenuBar = new JMenuBar();
	JMenu File = new JMenu();
	JMenuItem connect = new JMenuItem();
	JMenuItem disconnect = new JMenuItem();
	JMenuItem rebootSQL = new JMenuItem();
	JMenuItem Exit = new JMenuItem();
	JMenu DBmaint = new JMenu();
	JMenuItem doBackup = new JMenuItem();
	JMenuItem doReorganise = new JMenuItem();
	JMenuItem doCheckStoragePathFiles = new JMenuItem();
	JMenuItem updateURL = new JMenuItem();
	JMenuItem removeDoublePatients = new JMenuItem();
	JMenuItem doFillUrlBackup = new JMenuItem();
	JMenuItem doFillDBFromHeader = new JMenuItem();
	JMenuItem restoreBackup = new JMenuItem();
	JMenuItem optimize = new JMenuItem();
	JMenuItem mnuCryptedFile = new JMenuItem();
	JMenuItem storageCleaning = new JMenuItem();
	JMenuItem Migrate = new JMenuItem();
	JMenuItem backupElements = new JMenuItem();
	JMenuItem backupElementsManually = new JMenuItem();
	JMenuItem DBtoHeaders = new JMenuItem();
	JMenuItem ImportEM = new JMenuItem();
	JMenuItem tmeToDB = new JMenuItem();
	JMenu userEntity = new JMenu();
	JMenuItem addUser = new JMenuItem();
	JMenuItem modifyUser = new JMenuItem();
	JMenuItem deleteUser = new JMenuItem();
	JMenuItem createUsersFromFile = new JMenuItem();
	JMenuItem loadUsersFromProfiles = new JMenuItem();
	JMenuItem addEntity = new JMenuItem();
	JMenuItem modifyEntity = new JMenuItem();
	JMenuItem deleteEntity = new JMenuItem();
	JMenuItem createEntitiesFromFile = new JMenuItem();
	JMenuItem loadEntitiesFromProfiles = new JMenuItem();
	JMenu SQLcommands = new JMenu();
	JMenuItem SQLupdate = new JMenuItem();
	JMenuItem SQLquery = new JMenuItem();
	JMenu help = new JMenu();
	JMenuItem showLogs = new JMenuItem();
	JMenuItem showInfo = new JMenuItem();
	JMenuItem about = new JMenuItem();

	/**
	 * Routes the close box only when the event comes from this frame, which leads to the same
	 * confirmation as the Exit menu item.
	 */
	class SymWindow extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			if (object == DBadmin.this)
				DBadmin_WindowClosing(event);
		}
	}

	void DBadmin_WindowClosing(WindowEvent event)
	{
		Exit_ActionPerformed();
	}

	/**
	 * One listener serves every menu item and dispatches by comparing the event source with each
	 * field by identity. A source that matches no branch is ignored.
	 */
	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == Exit)
				Exit_ActionPerformed();
			else if (object == rebootSQL)
				rebootSQL_ActionPerformed();
			else if (object == doBackup)
				doBackup_ActionPerformed(event);
			else if (object == optimize)
				optimize_ActionPerformed(event);
			else if (object == doReorganise)
				doReorganise_ActionPerformed(event);
			else if (object == doCheckStoragePathFiles)
				doCheckStoragePathFiles_ActionPerformed(event);
			else if (object == updateURL)
				updateURL_ActionPerformed(event);
			else if (object == removeDoublePatients)
				removeDoublePatients_ActionPerformed(event);
			else if (object == doFillUrlBackup)
				fillInUrlBackup_ActionPerformed(event);
			else if (object == doFillDBFromHeader)
				doFillDBFromHeader_ActionPerformed(event);
			else if (object == restoreBackup)
				restoreBackup_ActionPerformed(event);
			else if (object == storageCleaning)
				storageCleaning_ActionPerformed(event);
			else if (object == addUser)
				addUser_ActionPerformed(event);
			else if (object == modifyUser)
				modifyUser_ActionPerformed(event);
			else if (object == deleteUser)
				deleteUser_ActionPerformed(event);
			else if (object == createUsersFromFile)
				createUsersFromFile_ActionPerformed(event);
			else if (object == loadUsersFromProfiles)
				loadUsersFromProfiles_ActionPerformed(event);
			else if (object == addEntity)
				addEntity_ActionPerformed(event);
			else if (object == modifyEntity)
				modifyEntity_ActionPerformed(event);
			else if (object == deleteEntity)
				deleteEntity_ActionPerformed(event);
			else if (object == createEntitiesFromFile)
				createEntitiesFromFile_ActionPerformed(event);
			else if (object == loadEntitiesFromProfiles)
				loadEntitiesFromProfiles_ActionPerformed(event);
			else if (object == SQLupdate)
				SQLupdate_ActionPerformed(event);
			else if (object == SQLquery)
				SQLquery_ActionPerformed(event);
			else if (object == about)
				about_ActionPerformed(event);
			else if (object == connect)
				connect_ActionPerformed(event);
			else if (object == disconnect)
				disconnect_ActionPerformed(event);
			else if (object == Migrate)
				Migrate_ActionPerformed(event);
			else if (object == backupElements)
				backupElements_ActionPerformed();
			else if (object == backupElementsManually)
				backupElementsManually_ActionPerformed();
			else if (object == ImportEM)
				ImportEM_ActionPerformed(event);
			else if (object == tmeToDB)
				tmeToDB_ActionPerformed(event);
			else if (object == showLogs)
				showLogs_ActionPerformed(event);
			else if (object == showInfo)
				showInfo_ActionPerformed(event);
			else if (object == mnuCryptedFile)
				mnuCryptedFile_ActionPerformed(event);
			else if (object == DBtoHeaders)
				DBtoHeaders_ActionPerformed(event);
		}
	}


	/**
	 * forceDialog returns the index of the pressed button, so 1 means "Cancel" and the window
	 * stays open. Any other result proceeds to shut down.
	 */
	protected void Exit_ActionPerformed()
	{
		if (LorratecDialog.forceDialog(
				Language.translate("Exit"),
				StringUtilities.formatMessage(
						Language.translate(
								"Are you sure that you want to exit the {0} ?"),
						new String[]{thisLorratecApplication.getReferenceEntity().getName() + ": " + thisLorratecApplication.getProfile().getLogin()}),
				Language.translate("OK"),
				Language.translate("Cancel"),
				thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION)
				== 1)
			return;
		// Marks the shutdown as requested by the user before the stop sequence starts.
		BasicEntity.getInstance().setActionMadeByUser(true);
		report("Waiting for execution thread to shutdown ...", PROGRESS);
		ExitDBAdmin();
	}

	/**
	 * Exit the DBAdmin by setting the 'EXIT' command in the receiving queue of
	 * the mDBadminExecute thread, waiting for the thread to exit, then
	 * starting the rebooter thread.
	 */
	protected void ExitDBAdmin()
	{
		try
		{
			// The stop command is queued before the session is closed. If booking fails or closing
			// throws, the error is reported and the wait below still runs.
			mDBadminExecute.setCommand(DBadminExecute.CMD_STOP);
			thisSe.closeSession();
		}
		catch (IllegalAccessException e)
		{
			report("The DB administration tool has already one command booked for execution.", ERROR);
		}
		catch (Throwable t)
		{
			report("Error closing the session with the TMS: " + t.toString(), ERROR);
		}
		// wait until the execution thread is stopped
		while (mDBadminExecute.getThreadState() != DBadminExecute.STOPPED)
		{
			try
			{
				// Polls the worker every 200 ms and ignores interrupts. The frame is hidden and
				// disposed only after the worker reports STOPPED.
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{}
		}
		setVisible(false);
		dispose();
		try
		{
			// The reboot thread is started with false and true. If starting it throws, the error
			// is logged and the process exits with the DBADMIN_ERROR_IN_STOPPING_ENTITY code.
			new RebootThread(false, true).start();
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("DBAdmin.ExitDBAdmin: error in stoping entity ==> suicide: " + e.toString());
			ExitDoor.exit(ExitCode.DBADMIN_ERROR_IN_STOPPING_ENTITY.getExitCode(), getClass().getName(), e, "DBAdmin.ExitDBAdmin: error in stoping entity");
		}
	}

	void rebootSQL_ActionPerformed()
	{
	}

	/**
	 * Asks for confirmation first. Button index 1 ("Cancel") aborts; otherwise CMD_BACKUP is
	 * queued with no parameters.
	 */
	void doBackup_ActionPerformed(ActionEvent event)
	{
		if (LorratecDialog.forceDialog(Language.translate("Backup"), 
				Language.translate("Are you sure that you want to backup the "+"database ?"), Language.translate("OK"), Language.translate("Cancel"), thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION)
				== 1)
			return;
		try
		{
			mDBadminExecute.setCommand(DBadminExecute.CMD_BACKUP);
		}
		catch (IllegalAccessException e) 
		{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
	}

	/**
	 * Collects two directories, the backup to restore and the TMS header directory. It then queues
	 * CMD_RESTORE with their absolute paths in that order. Cancelling either chooser aborts
	 * without a report.
	 */
	void restoreBackup_ActionPerformed(ActionEvent event)
	{
		// A null SQL connection means the connect command has not completed, so nothing is
		// started.
		if (mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."+
			" Connect or wait end of connection process", ERROR);
			return;
		}
		report("Select the directory containing the backup.", PROGRESS);
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(
		new File(DBmaintenance.getInstance().getMainBackupPath()));
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The filter accepts only directories, and the "All files" entry is removed, so no plain
		// file can be picked.
		fileChooser.setFileFilter(new FileFilter()
		{
			public boolean accept(File pathname)
			{
				return pathname.isDirectory();
			}
			public String getDescription()
			{
				return Language.translate("Directories containing zip files");
			}
		});
		fileChooser.setAcceptAllFileFilterUsed(false);
		int res = fileChooser.showOpenDialog(null);
		if (res != JFileChooser.APPROVE_OPTION)
			return;
		File backupPath = fileChooser.getSelectedFile();
		// Now chooses the directory in the TMS repository where the 
		// headers will be stored.
		report("Select the directory containing the headers temporarily stored by the TMS.", PROGRESS);
		String headersDir = null;
		JFileChooser tmsHeaderDirChooser = new JFileChooser();
		// The chooser starts in the rm/header directory beside the localBasePath directory,
		// reached through "..".
		tmsHeaderDirChooser.setCurrentDirectory(
			new File(thisLorratecApplication.getProperties("localBasePath")
					 + java.io.File.separator + ".." + java.io.File.separator + "rm" + 
			         java.io.File.separator + "header"));
		tmsHeaderDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		tmsHeaderDirChooser.setDialogTitle(
			"Restore: Choose the dir. containing the TMS headers");
		int showOpenDialog = tmsHeaderDirChooser.showOpenDialog(null);
		if (showOpenDialog != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		headersDir = tmsHeaderDirChooser.getSelectedFile().getAbsolutePath();
		
		// Now really restore the documents inside the TMS Storage Library.
		try
		{
			// The worker reads the parameters by position: the backup path first, then the header
			// directory.
			Vector<java.io.Serializable> parameters = new Vector<java.io.Serializable>();
			parameters.addElement(backupPath.getAbsolutePath());
			parameters.addElement(headersDir);
			
			mDBadminExecute.setCommand(DBadminExecute.CMD_RESTORE, parameters);
		}
		catch (IllegalAccessException e) 
		{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
	}

	void storageCleaning_ActionPerformed(ActionEvent event)
	{
	}

	void optimize_ActionPerformed(ActionEvent event)
	{
		if (LorratecDialog.forceDialog(Language.translate("Optimize"), 
				Language.translate("Are you sure that you want to optimize the database tables ?"), Language.translate("OK"), Language.translate("Cancel"), thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION)
				== 1)
			return;

		try
		{
			mDBadminExecute.setCommand(DBadminExecute.CMD_OPTIMIZE);
		}
		catch (IllegalAccessException e) 
		{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
	}

	/**
	 * Opens the reorganisation dialog with this frame as owner and reads its settings after
	 * setVisible returns. Unless it was cancelled, CMD_REORGANISE is queued with four parameters
	 * in this order: kind of URL, DB prefix, tapes list file and the step-2 flag.
	 */
	void doReorganise_ActionPerformed(ActionEvent event)
	{
		AdminReorganizeUrlsGui gui = new AdminReorganizeUrlsGui(this, "Reorganize", "Reorganize");
		gui.setVisible(true);
		if (gui.isCancelResult())
		{
			return;
		}
		else
		{
			try
			{
				Vector params = new Vector();
				params.add(gui.getKindOfUrl());
				params.add(gui.getDbPrefix());
				params.add(gui.getFileOfListOfTapes());
				params.add(gui.isStep2Selected());
				mDBadminExecute.setCommand(DBadminExecute.CMD_REORGANISE, params);
			}
			catch (IllegalAccessException e)
			{
				report("The DB administration tool has already one command booked for execution.", ERROR);
			}
		}
	}

	/**
	 * Explains in the report area where missing files and size mismatches are logged. It then asks
	 * which URL column to check and queues CMD_CHECK_STORAGE_PATH with that column name as the
	 * only parameter.
	 */
	void doCheckStoragePathFiles_ActionPerformed(ActionEvent event)
	{
		report("For each url, iconUrl or urlBackup, check that the corresponding file really exists on disk\n" +
			   " and has the same size as the MMel.blobSize fields pretends.\n" +
			   "If some files are missing, the sysinfo/checkStoragePathsAgainst[Icon]Url[backup]Missing.log file contains one\n" +
			   "line per missing file with elID <TAB> url.\n" +
			   "If some files have a bad length, the sysinfo/checkStoragePathsAgainst[Icon]Url[backup]BadLength.log file contains one\n" +
			   "line per missing file with elID <TAB> url <TAB> file size in DB <TAB> file size on disk." , MESSAGE);
		
		LorratecDialog dialog = new LorratecDialog("Check Storage Path files",
												 "You are about to check, for all URL/URLbackup of the DB, if the corresponding file exists in the StoragePaths",
												 thisLorratecApplication.getReferenceFrame(),
												 true);
		java.util.Vector JButtons = VectorUtilities.toVector(new String [] {"URL", "URLbackup", "IconURL", "Cancel"});
		dialog.setButtons(JButtons);
		dialog.setIcon(LorratecDialog.ICON_QUESTION);
		dialog.setForced(true); //modal dialog
		dialog.setVisible(true);

		try
		{
			// Button indexes follow the order of the button vector: 0 "url", 1 "urlBackup", 2
			// "iconUrl". Index 3, "Cancel", and any other result queue nothing.
			switch (dialog.getResult())
			{
			case 0: // url
				mDBadminExecute.setCommand(DBadminExecute.CMD_CHECK_STORAGE_PATH, VectorUtilities.newVector("url"));
				return;
			case 1: // urlbackup
				mDBadminExecute.setCommand(DBadminExecute.CMD_CHECK_STORAGE_PATH, VectorUtilities.newVector("urlBackup"));
				return;
			case 2: // iconurl
				mDBadminExecute.setCommand(DBadminExecute.CMD_CHECK_STORAGE_PATH, VectorUtilities.newVector("iconUrl"));
				break;
			case 3: // cancel
			default:
				return;
			}
		}
		catch (IllegalAccessException e) 
		{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
	}
	
	/**
	 * Reads three settings from the update dialog after setVisible returns, unless it was
	 * cancelled: the URL type, the replacement descriptor and the file path. CMD_UPDATE_URL is
	 * queued with them in that order.
	 */
	void updateURL_ActionPerformed(ActionEvent event)
	{
		// Update the MM.url, MM.urlBackup or MM.iconUrl field with the given
		// value, which can be any value or a file name.
		AdminUpdateUrlGUI	updateUrlGUI = new AdminUpdateUrlGUI (this);
		
		updateUrlGUI.setVisible(true);
		if(updateUrlGUI.isCancelResult())
		{
			return;
		}
		else
		{   // update the MM.url according to the user's settings.
			try
			{
			Vector parameters = new Vector();
			// type of URL : basic, backup or icon
			parameters.addElement(updateUrlGUI.getTypeOfUrl());
			// the description text of the replacing URL
			parameters.addElement(updateUrlGUI.getUrlDescriptor());
			// the path of the file containing the new URL
			parameters.addElement(updateUrlGUI.getFilePathName());
			mDBadminExecute.setCommand(DBadminExecute.CMD_UPDATE_URL, parameters);
			}
			catch (IllegalAccessException e) {  report("The DB administration tool has already one command booked for execution.", ERROR);  }
		}
	}

	/**
	 * The same warning text is written to the report area and shown in an OK/Cancel dialog. A
	 * false result from okCancelDialog aborts before anything is queued.
	 */
	void removeDoublePatients_ActionPerformed(ActionEvent event)
	{
		report("This method will remove all multiple entries in table Patient, having the\n" +
				" same patient name, id and birthdate. The entry that is kept will have the\n" +
				" highest status and vipStatus, and if exists a defined 'sex' and otherPatientID.\n" +
				" It will start by backuping the database tables.\n" +
				" THE TMS MUST RUN WITH 'refuseIncomingConnections=true' FOR THIS FUNCTION !!", PROGRESS);
		if(!LorratecDialog.okCancelDialog(
				"Remove Patients double entries",
				"This method will remove all multiple entries in table Patient, having the\n" +
				" same patient name, id and birthdate. The entry that is kept will have the\n" +
				" highest status and vipStatus, and if exists a defined 'sex' and otherPatientID.\n" +
				" It will start by backuping the database tables.\n" +
				" THE TMS MUST RUN WITH 'refuseIncomingConnections=true' FOR THIS FUNCTION !!",
				thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION, true))
			return;

		try
		{
			// The command takes no parameters, so null is passed instead of a Vector.
			mDBadminExecute.setCommand(DBadminExecute.CMD_REMOVE_PATIENTS_DOUBLE_ENTRIES, null);
		}
		catch (IllegalAccessException e) 
		{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
	}

	/**
	 * Reads a user-chosen text file line by line and queues CMD_FILL_IN_URL_BACKUP with one
	 * parameter per line. An empty file queues an empty vector. Failures to open or read are
	 * logged and reported, and nothing is queued.
	 */
	void fillInUrlBackup_ActionPerformed(ActionEvent event)
	{
		report("Select the file containing the list of directories where the " +
			   "Storage Library has stored the files.tme.", PROGRESS);
		String backupFile = null;
		// select one file with the standard Java swing object
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle("Fill-in urlBackup: Choose file");
		int res = fileChooser.showOpenDialog(null);
		if (res != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		backupFile = fileChooser.getSelectedFile().getAbsolutePath();
		DataInputStream inFile = null;
		try
		{
			// A DataInputStream over a 128-byte BufferedInputStream wrapping
			// SentinelFileInputStream. Any Throwable while opening is reported as "Impossible to
			// open the file".
			inFile = new DataInputStream(
						 new BufferedInputStream(
							 new SentinelFileInputStream(
									 backupFile), 128));
		}
		catch (Throwable e)
		{
			inFile = null;
			System_Out_Display.addSaveError("Reading file [" + backupFile + "]");
			report("Impossible to open the file", ERROR);
			return;
		}
		// read the filenames one at a time..
		boolean done = false;
		String n = "";
		Vector<java.io.Serializable> parameters = new Vector<java.io.Serializable>();
		try
		{
			// Stops when readLine returns null at end of stream or when EOFException sets done.
			// Each non-null line, including empty ones, becomes one parameter. For a file with
			// "a", "" and "b", three parameters are queued.
			while (n != null && !done)
			{
				try
				{
					n = inFile.readLine();
				}
				catch (EOFException e)  {	done = true;   }
				if (n != null)
					parameters.addElement(n);
			}
		}
		catch (Throwable e)
		{
			// On a read failure, the stream is closed quietly and the method returns without
			// queuing anything.
			try
			{
				inFile.close();
			}
			catch (Exception e1) 
			{  }
			inFile = null;
			System_Out_Display.addSaveError("Reading file [" + backupFile + "]");
			report("Impossible to read the file", ERROR);
			return;
		}
		try
		{
			inFile.close();
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("Closing file [" + backupFile + "]");
			report("Impossible to close the file", ERROR);
		}
		inFile = null;
		// transmit the whole list to the admin thread, which will do the rest
		try
		{
			// The worker receives the whole list at once and does the rest of the work.
			mDBadminExecute.setCommand(DBadminExecute.CMD_FILL_IN_URL_BACKUP, parameters);
		}
		catch (IllegalAccessException e) 
		{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
	}

	/**
	 * Uses the same read-all-lines pattern as fillInUrlBackup_ActionPerformed, but queues
	 * CMD_FILL_DB_FROM_HEADERS. It also reports the chosen path before reading.
	 */
	void doFillDBFromHeader_ActionPerformed(ActionEvent event)
	{
		report("Select the file containing the list of directories where the " +
			   "headers are stored.", PROGRESS);
		String backupFile = null;
		// select one file with the standard Java swing object
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle("Fill DB from file.header: Choose file");
		int res = fileChooser.showOpenDialog(null);
		if (res != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		backupFile = fileChooser.getSelectedFile().getAbsolutePath();
		report("Reading file [" + backupFile + "]", PROGRESS);

		DataInputStream inFile = null;
		try
		{
			inFile = new DataInputStream(
						 new BufferedInputStream(
							 new SentinelFileInputStream(
									 backupFile), 128));
		}
		catch (Throwable e)
		{
			inFile = null;
			System_Out_Display.addSaveError("Reading file [" + backupFile + "]");
			report("Impossible to open the file", ERROR);
			return;
		}
		// read the filenames one at a time..
		boolean done = false;
		String n = "";
		Vector<java.io.Serializable> parameters = new Vector<java.io.Serializable>();
		try
		{
			while (n != null && !done)
			{
				try
				{
					n = inFile.readLine();
				}
				catch (EOFException e)  {	done = true;   }
				if (n != null)
					parameters.addElement(n);
			}
		}
		catch (Throwable e)
		{
			try
			{
				inFile.close();
			}
			catch (Exception e1) 
			{  }
			inFile = null;
			System_Out_Display.addSaveError("Reading file [" + backupFile + "]");
			report("Impossible to read the file", ERROR);
			return;
		}
		try
		{
			inFile.close();
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("Closing file [" + backupFile + "]");
			report("Impossible to close the file", ERROR);
		}
		inFile = null;
		// transmit the whole list to the admin thread, which will do the rest
		try
		{
			mDBadminExecute.setCommand(DBadminExecute.CMD_FILL_DB_FROM_HEADERS, parameters);
		}
		catch (IllegalAccessException e) 
		{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
	}

	/**
	 * Opens UserEncoding on the worker's SQL connection with a final argument of 0. The modify and
	 * delete handlers pass 2 and 1. The outcome is read from getSQLerror and getMode after
	 * setVisible returns.
	 */
	void addUser_ActionPerformed(ActionEvent event)
	{
		if (mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."+
			" Connect or wait end of connection process", ERROR);
			return;
		}

		report("Creating the user dialog box", PROGRESS);
		UserEncoding userEncoding = new UserEncoding(
			this,
			mDBadminExecute.getLorratecSQL(),
			true,
			this,
			0);
		userEncoding.setVisible(true);
		
		// An error text containing "cancel" is shown in black as a message rather than logged as
		// an error. Any error text stops the success report.
		if (userEncoding.getSQLerror() != null)
		{
			if (userEncoding.getSQLerror().contains("cancel"))
			{
				report(userEncoding.getSQLerror(), MESSAGE);
			}
			else
			{
				report(userEncoding.getSQLerror(), ERROR);
			}
			return;
		}
		
		// getMode 0 gets the "new user" success text. Any other mode gets the text for a profile
		// stored from disk.
		if(userEncoding.getMode() == 0)
		report("New user correcly added to the database.\n"+
		"Profile and private key created on the floppy", MESSAGE);
		else report("Disk profile user correcly stored into the database.", MESSAGE);
		
	}

	/**
	 * Same flow as adding a user, with 2 as the final UserEncoding argument and a single success
	 * message.
	 */
	void modifyUser_ActionPerformed(ActionEvent event)
	{
		if(mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed." +
				   " Connect or wait end of connection process", ERROR);
			return;
		}
		
		report("Creating the user dialog box", PROGRESS);
		UserEncoding userEncoding = new UserEncoding(this,
		mDBadminExecute.getLorratecSQL(), true, this, 2);
		userEncoding.setVisible(true);

		if(userEncoding.getSQLerror() != null)
		{
			if (userEncoding.getSQLerror().contains("cancel"))
			{
				report(userEncoding.getSQLerror(), MESSAGE);
			}
			else
			{
				report(userEncoding.getSQLerror(), ERROR);
			}
			return;
		}

		report("User modification correctly encoded into the database.\n",
		MESSAGE);
	}

	/**
	 * Same flow as adding a user, with 1 as the final UserEncoding argument.
	 */
	void deleteUser_ActionPerformed(ActionEvent event)
	{
		if(mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."+
			" Connect or wait end of connection process", ERROR);
			return;
		}
		
		report("Creating the user dialog box", PROGRESS);
		UserEncoding userEncoding = new UserEncoding(this,
		mDBadminExecute.getLorratecSQL(), true, this, 1);
		userEncoding.setVisible(true);
		
		if(userEncoding.getSQLerror() != null)
		{
			if (userEncoding.getSQLerror().contains("cancel"))
			{
				report(userEncoding.getSQLerror(), MESSAGE);
			}
			else
			{
				report(userEncoding.getSQLerror(), ERROR);
			}
			return;
		}
		
		report("User correcly deleted from the database.", MESSAGE);
	}

	/**
	 * Hands this frame, the SQL connection and this frame again to
	 * LorratecKeyGenerator.generateUserKeys. Any Throwable it raises is reported by its message.
	 */
	void createUsersFromFile_ActionPerformed(ActionEvent event)
	{
		if(mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."+
			" Connect or wait end of connection process", ERROR);
			return;
		}

		try
		{
			(new LorratecKeyGenerator()).generateUserKeys(
			this, mDBadminExecute.getLorratecSQL(), this);
		}
		catch(Throwable e)
		{
			report(e.getMessage(), ERROR);
		}
	}

	/**
	 * Opens one UserEncoding dialog per .profile file found in the chosen directory, each
	 * preloaded with loadProfile. Each dialog's error or success is reported before the next file,
	 * and a directory with no profiles opens no dialog.
	 */
	void loadUsersFromProfiles_ActionPerformed(ActionEvent event)
	{
		if(mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."+
			" Connect or wait end of connection process", ERROR);
			return;
		}

		// chooses a directory
		File [] files = chooseFiles();
		if (files == null)
			return;

		// Files are handled in the order returned by File.list, which has no defined sort.
		for (File file : files) 
		{
			report("Creating the user dialog box", PROGRESS);
			UserEncoding userEncoding = new UserEncoding(this, mDBadminExecute.getLorratecSQL(),
			true, this, 0);
			userEncoding.loadProfile(file.getAbsolutePath());
			userEncoding.setVisible(true);

			if (userEncoding.getSQLerror() != null)
			{
				if (userEncoding.getSQLerror().contains("cancel"))
				{
					report(userEncoding.getSQLerror(), MESSAGE);
				}
				else
				{
					report(userEncoding.getSQLerror(), ERROR);
				}
			}
		
			if(userEncoding.getMode() == 0)
			report("New user correcly added to the database.\n"+
			"Profile and private key created on the floppy", MESSAGE);
			else report("Disk profile user correcly stored into the database.",
			MESSAGE);
		}
	}

	/*
	 * Choses all files corresponding to the .profile extension.
	 */
	private File[] chooseFiles()
	{
		// The user picks a file in the wanted directory. Only the directory of the choice is used,
		// and every .profile file in it is returned.
		FileDialog fd = new FileDialog(
			this, "Select profiles directory", FileDialog.LOAD);
		fd.setDirectory(thisLorratecApplication.getProperties("localBasePath"));
		fd.setVisible(true);
		// getDirectory is null when the dialog is cancelled, and the method then returns null.
		String dirs = fd.getDirectory();
		File dir = null;
		if (dirs != null)
		{
			dir = new File(dirs);
			if (dir != null && dir.isDirectory())
			{
				// The match is case-sensitive on the ".profile" suffix. If the directory has none,
				// an empty array is returned instead of null.
				String[] files = dir.list(new FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						return name.endsWith(".profile");
					}
				});
				File[] result = new File[files.length];
				for (int i = 0; i < files.length; i++)
				{
					result[i] = new File(dir, files[i]);
				}
				return result;
			}
			else return null;
		}
		else
			return null;
	}

	/**
	 * Entity counterpart of addUser_ActionPerformed. EntityEncoding gets a final argument of 0,
	 * while modify passes 2 and delete passes 1, and results are read after setVisible returns.
	 */
	void addEntity_ActionPerformed(ActionEvent event)
	{
		if(mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."+
			" Connect or wait end of connection process", ERROR);
			return;
		}

		report("Creating the entity dialog box", PROGRESS);
		EntityEncoding entityEncoding = new EntityEncoding(this,
		mDBadminExecute.getLorratecSQL(), true, this, 0);
		entityEncoding.setVisible(true);
		
		if(entityEncoding.getSQLerror() != null)
		{
			if (entityEncoding.getSQLerror().contains("cancel"))
			{
				report(entityEncoding.getSQLerror(), MESSAGE);
			}
			else
			{
				report(entityEncoding.getSQLerror(), ERROR);
			}
			return;
		}
		
		if(entityEncoding.getMode() == 0)
		report("New entity correcly added to the database.\n"+
		"Profile and private key created on the floppy", MESSAGE);
		else report("Disk profile entity correcly stored into the database.",
		MESSAGE);

	}

	void modifyEntity_ActionPerformed(ActionEvent event)
	{
		if(mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed." +
			" Connect or wait end of connection process", ERROR);
			return;
		}
		
		report("Creating the entity dialog box", PROGRESS);
		EntityEncoding entityEncoding = new EntityEncoding(
			this, mDBadminExecute.getLorratecSQL(), 
			true, this, 2);
		entityEncoding.setVisible(true);
		
		if(entityEncoding.getSQLerror() != null)
		{
			if (entityEncoding.getSQLerror().contains("cancel"))
			{
				report(entityEncoding.getSQLerror(), MESSAGE);
			}
			else
			{
				report(entityEncoding.getSQLerror(), ERROR);
			}
			return;
		}
		
		report("Entity modification correctly encoded into the database.\n", MESSAGE);

	}

	void deleteEntity_ActionPerformed(ActionEvent event)
	{
		if(mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."+
			" Connect or wait end of connection process", ERROR);
			return;
		}

		report("Creating the entity dialog box", PROGRESS);
		EntityEncoding entityEncoding = new EntityEncoding(this,
		mDBadminExecute.getLorratecSQL(), true, this, 1);
		entityEncoding.setVisible(true);

		if(entityEncoding.getSQLerror() != null)
		{
			if (entityEncoding.getSQLerror().contains("cancel"))
			{
				report(entityEncoding.getSQLerror(), MESSAGE);
			}
			else
			{
				report(entityEncoding.getSQLerror(), ERROR);
			}
			return;
		}
		
		report("Entity correctly deleted from the database.", MESSAGE);
	}

	void createEntitiesFromFile_ActionPerformed(ActionEvent event)
	{
		if(mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."+
			" Connect or wait end of connection process", ERROR);
			return;
		}

		try
		{
			(new LorratecKeyGenerator()).generateEntityKeys(
			this, mDBadminExecute.getLorratecSQL(), this);
		}
		catch(Throwable e)
		{
			report(e.getMessage(), ERROR);
		}
	}

	void loadEntitiesFromProfiles_ActionPerformed(ActionEvent event)
	{
		if(mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."+
			" Connect or wait end of connection process", ERROR);
			return;
		}

		// chooses a directory
		File [] files = chooseFiles();
		// Unlike the user version, an empty array also returns early. The loop would have done
		// nothing in that case anyway.
		if (files == null || files.length == 0)
			return;
			
		for (File file : files) 
		{
			report("Creating the entity dialog box", PROGRESS);
			EntityEncoding entityEncoding = new EntityEncoding(
			this, mDBadminExecute.getLorratecSQL(), 
			true, this, 0);
			entityEncoding.loadProfile(file.getAbsolutePath());
			entityEncoding.setVisible(true);
			if (entityEncoding.getSQLerror() != null)
			{
				if (entityEncoding.getSQLerror().contains("cancel"))
				{
					report(entityEncoding.getSQLerror(), MESSAGE);
				}
				else
				{
					report(entityEncoding.getSQLerror(), ERROR);
				}
			}
			
			if(entityEncoding.getMode() == 0)
			report("New entity correcly added to the database.\n"+
			"Profile and private key created on the floppy", MESSAGE);
			else report("Disk profile entity correcly stored into the database.",
			MESSAGE);
		}
	}

	/**
	 * Only relabels the send button and switches SQLmode. Nothing is sent until the button is
	 * clicked.
	 */
	void SQLupdate_ActionPerformed(ActionEvent event)
	{
		sendSQL.setText("Update");
		cancelSQL.setText("Cancel");
		SQLmode = SQL_UPDATE;
		report(
			"Enter the SQL update command in the text area and press the [Update] JButton",
			MESSAGE);
		SQLinput.requestFocus(); 
	}

	void SQLquery_ActionPerformed(ActionEvent event)
	{
		sendSQL.setText("Query");
		cancelSQL.setText("Cancel");
		SQLmode = SQL_QUERY;
		report(
		"Enter the SQL query command in the text area and press the [Query] JButton", MESSAGE);
		SQLinput.requestFocus(); 
	}

	void about_ActionPerformed(ActionEvent event)
	{
	}

	/**
	 * Queues CMD_CONNECT. The constructor calls it with a null event, and the handlers that need a
	 * connection check getLorratecSQL for null until the worker has finished connecting.
	 */
	void connect_ActionPerformed(ActionEvent event)
	{
		try
		{
			mDBadminExecute.setCommand(DBadminExecute.CMD_CONNECT);
		}
		catch (IllegalAccessException e) 
		{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
	}

	/**
	 * Queues CMD_DISCONNECT, after which handlers guarded by getLorratecSQL report that there is
	 * no connection, if the worker clears it.
	 */
	void disconnect_ActionPerformed(ActionEvent event)
	{
		try
		{
			mDBadminExecute.setCommand(DBadminExecute.CMD_DISCONNECT);
		}
		catch (IllegalAccessException e) 
		{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
	}

	/**
	 * The current mode sets the colour: red for ERROR, which is also logged; black for MESSAGE;
	 * blue for PROGRESS and SUB_PROGRESS. The previous mode decides placement: after PROGRESS the
	 * text goes on a new line, after SUB_PROGRESS it continues the line, and after anything else
	 * it replaces the whole area.
	 */
	public void report(String reportText, int mode)
	{
		// **************************************
		// REPORTING ROUTINES
		// **************************************
    
		// colour initial configuration
		switch (mode)
		{
			case ERROR  :
			{
				reportArea.setForeground(Color.red);
				System_Out_Display.addSaveError("DBadmin.report: " + reportText);
				lineWidth = 0;
			}
			break;
			case MESSAGE  :
			{
				reportArea.setForeground(Color.black);
				lineWidth = 0;
			}
			break;
			// Falls through on purpose, so PROGRESS resets the line width and also gets the blue
			// colour of SUB_PROGRESS.
			case PROGRESS:
				lineWidth = 0;
			case SUB_PROGRESS  :
			{
				reportArea.setForeground(Color.blue);
			}
			break;
		}

		// content configuration
		if (reportLastMode == PROGRESS)
		{
			// Trimming happens only on this path. The area can grow past the limit while it keeps
			// being replaced or continued.
			if ( reportArea.getDocument().getLength() > REPORT_AREA_MAX_LENGTH )
			{
				Document doc = reportArea.getDocument();
				try { doc.remove( 0, (REPORT_AREA_MAX_LENGTH/3) );  }
				catch (BadLocationException e)
				{
					System_Out_Display.addSaveError(
						e,
						"DBAdmin.report: impossible to clean the report area");
				}
			}
			reportArea.append("\n" + reportText);
		}
		else if (reportLastMode == SUB_PROGRESS)
		{
			// Wraps at 130 characters. With lineWidth 120 and a 20-character text, 140 exceeds
			// 130, so the text starts a new line and lineWidth becomes 20.
			lineWidth += reportText.length();
			if(lineWidth > 130)
			{
				reportArea.append("\n"+reportText);
				lineWidth = reportText.length();
			}
			else
			{
				reportArea.append(reportText);
			}
		}
		else
		{
			// ERROR or MESSAGE as the previous mode, or no report yet, replaces all earlier text.
			reportArea.setText(reportText);
		}
		// Recorded last, so this call's mode decides how the next text is placed.
		reportLastMode = mode;
	}

	/**
	 * Dispatches mouse releases on the two SQL buttons to their handlers by source identity.
	 */
	class SymMouse extends MouseAdapter
	{
		public void mouseReleased(MouseEvent event)
		{
			Object object = event.getSource();
			if (object == sendSQL)
				sendSQL_MouseReleased(event);
			else if (object == cancelSQL)
				cancelSQL_MouseReleased(event);
		}
	}

	/**
	 * In update or query mode, sends the typed lines to the worker. In element or patient edit
	 * mode, sends the first cell of the selected result row. SQL_EDIT_PATIENT_FROM_EL only reports
	 * an error, and any other mode does nothing.
	 */
	void sendSQL_MouseReleased(MouseEvent event)
	{
		if ((SQLmode == SQL_UPDATE) || (SQLmode == SQL_QUERY))
		{
			try
			{
				Vector<java.io.Serializable> parameters = new Vector<java.io.Serializable>(); 
				// Splits the input on newlines, and each non-empty line becomes a separate
				// parameter. StringTokenizer skips empty tokens, so "a\n\nb" gives two parameters.
				StringTokenizer cmdTk = new StringTokenizer(
					SQLinput.getText(), "\n");
				while (cmdTk.hasMoreTokens())
					parameters.addElement(cmdTk.nextToken());
				if (SQLmode == SQL_UPDATE)
					mDBadminExecute.setCommand(DBadminExecute.CMD_SQL_UPDATE, parameters);
				else if (SQLmode == SQL_QUERY)
				{	parameters.insertElementAt(SQLmode, 0);
					// For queries the mode is inserted at index 0 as an Integer, ahead of the
					// command lines. Updates are sent without it.
					mDBadminExecute.setCommand(DBadminExecute.CMD_SQL_QUERY, parameters);
				}
			}
			catch (IllegalAccessException e) 
			{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
		}
		else if (SQLmode == SQL_EDIT_ELEMENT)
		{
			// getSelectedRow returns -1 when no row is selected. Column 0 of the selected row is
			// taken as the identifier to edit.
			if (SQLoutput.getSelectedRow() == -1)
			{
				report(
					"You must select a row and then click on the 'Edit' JButton",
					ERROR);
				return;
			}
			try
			{
				Vector parameters = new Vector();
				parameters.addElement(
					SQLoutput.getValueAt(SQLoutput.getSelectedRow(), 0) );
				mDBadminExecute.setCommand(DBadminExecute.CMD_EDIT_ELEMENT, parameters); 
			}
			catch (IllegalAccessException e) 
			{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
		}
		else if (SQLmode == SQL_EDIT_PATIENT)
		{
			if (SQLoutput.getSelectedRow() == -1)
			{
				report(
					"You must select a row and then click on the 'Edit' JButton",
					ERROR);
				return;
			}
			try
			{
				Vector parameters = new Vector();
				parameters.addElement(
					SQLoutput.getValueAt(SQLoutput.getSelectedRow(), 0));
				mDBadminExecute.setCommand(DBadminExecute.CMD_EDIT_PATIENT, parameters); 
			}
			catch (IllegalAccessException e) 
			{  report("The DB administration tool has already one command booked for execution.", ERROR);  }
		}
		else if (SQLmode == SQL_EDIT_PATIENT_FROM_EL)
		{
			// This method is deprecated
			report("This method is deprecated.", ERROR);
		}
	}

	/**
	 * Only reports the cancellation. The SQL mode and the typed text stay as they are.
	 */
	void cancelSQL_MouseReleased(MouseEvent event)
	{
		report("SQL command canceled.", MESSAGE);
	}

	/**
	 * displays the results of the operations in the JTable
	 */
	void fillSQLresults(Vector results)
	{
		int j;
		Vector title;
		int [] colSizes;
		int [] maxSizes;
		// The results vector holds a header row at index 0 followed by data rows. Null or fewer
		// than two entries, meaning no data row, clears the table with an empty model.
		if ((results == null) || ((results != null) && (results.size() < 2)))
		{
			SQLoutput.setModel(new DefaultTableModel());
			return;
		}
		try
		{
			// Every header and cell is cast to String. A null header vector returns early and
			// leaves the previous table in place.
			title = (Vector) results.elementAt(0);
			if (title == null)
				return;
			String [] headings 	= new String [ title.size() ];
			colSizes  			= new int    [ title.size() ];
			maxSizes  			= new int    [ title.size() ];
			for (j=0; j < title.size(); j++)
			{
				headings [j]	= (String)  title.elementAt(j);
				colSizes [j]	= ((String) title.elementAt(j)).length();
			}
			SQLoutput.invalidate();
			// The model gets one row per data entry, excluding the header, and cells are filled by
			// row and column. Any exception, such as a row with more cells than headers, is
			// reported as an error.
			SQLoutput.setModel(new DefaultTableModel(headings, results.size()-1));
			SQLoutput.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			for (int i=1; i < results.size(); i++)
			{
				Vector line = (Vector) results.elementAt(i);
				for (j = 0; j < line.size(); j++)
				{
					SQLoutput.setValueAt(
							(String) line.elementAt(j), 
							i-1, 
							j);
					if (line.elementAt(j) != null  && 
						((String) line.elementAt(j)).length() > maxSizes[j])
					{
						maxSizes[j] = ((String) line.elementAt(j)).length();
					}     
				}
			}
			for (j = 0; j < title.size(); j++)
			{
				// Width is 10 times the average of the header length and the longest cell. A
				// 4-character header with a 12-character longest cell gives 10*(12+4)/2 = 80
				// pixels, and null cells do not count toward the longest.
				int size = 10 * (maxSizes[j] + colSizes[j]) / 2;
				SQLoutput.getColumnModel().getColumn(j).setPreferredWidth(size);
			}
			SQLoutput.validate();
		}
		catch (Exception e)
		{
			report("Exception generated during display of resultset : " +
				   e.toString(), ERROR);
		}
	}

	/**
	 * Logs into the Session Manager and returns the profile of the
	 * identified user, or null if no session could be created.
	 */
	private profile userIdentification() throws RemoteException
	{
		profile login = null;
		try
		{
			// The reference frame is set before the connection is created. The profile is read
			// from the application only once createAConnection has returned a session.
			thisLorratecApplication.setReferenceFrame(this);
			/* session server */
			thisSe = ClientSessionManager.createAConnection(null, null);
			if(thisSe != null)
			{
				login = thisLorratecApplication.getProfile();
			}
		}
		catch (RemoteException re)
		{
			System_Out_Display.addSaveError("DBadmin.userIdentification: " 
											+ re.toString());
			// RemoteException is logged and rethrown, so the constructor shows "Connection
			// failed". Other exceptions return null and lead to the "No administrative rights"
			// exit.
			throw re;
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("DBadmin.userIdentification: " 
											+ e.toString());
			return null;
		}
		if (thisSe == null)
		{
			System_Out_Display.addSaveError("DBadmin.userIdentification: ERROR :"
											  + " session = null");
			return null;
		}
		return login;
	}

	/**
	 * @return The ClientSession corresponding to the TMS/admin connexion.
	 */
	public ClientSession getClientSession()
	{
		return thisSe;
	}

	/**
	 * Picks a headers directory, starting from the parent of localBasePath, and queues CMD_IMPORT
	 * with its path as the only parameter. According to the prompt, the elements must sit in an
	 * "em" directory below or beside the chosen one.
	 */
	void Migrate_ActionPerformed(ActionEvent event)
	{
		if(mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."+
			" Connect or wait end of connection process", ERROR);
			return;
		}
		report(
			"Select the directory containing the headers of the documents to import.\n"+
			"The elements must be in a 'em' directory, either subdirectory of the "+
			"selected one, or at the same level.", 
			PROGRESS);
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(
			new File(thisLorratecApplication.getProperties("localBasePath")
					 + java.io.File.separator + ".."));
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle("Choose the headers directory");
		int res = fileChooser.showOpenDialog(null);
		if (res != JFileChooser.APPROVE_OPTION)
			return;
		File file = fileChooser.getSelectedFile();
		try
		{
			Vector<java.io.Serializable> parameters = new Vector<java.io.Serializable>();
			parameters.addElement(file.getPath());
			mDBadminExecute.setCommand(DBadminExecute.CMD_IMPORT, parameters);
		}
		catch (IllegalAccessException e) 
		{  report("The DB administration tool has already one command booked for execution.", ERROR);  }		
	}

	/**
	 * The dialog reports its own failures. isCancelResult set right after construction means it
	 * could not start, and its SQL error is shown. After setVisible returns, cancel and error are
	 * checked again, and nothing is reported on success.
	 */
	void backupElements_ActionPerformed()
	{
		if (mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."
						+ " Connect or wait end of connection process", ERROR);
			return;
		}
		report("Creating the backup dialog box", PROGRESS);
		AdminBackupElements adminBE = new AdminBackupElements(this, 
				mDBadminExecute.getLorratecSQL(), this);
		if (adminBE.isCancelResult())
		{
			report("Impossible to start the backup tool ("+adminBE.getSQLerror()+")", ERROR);
			return;
		}
		adminBE.setVisible(true);
		if (adminBE.isCancelResult())
		{
			report("Backup cancelled", MESSAGE);
			return;
		}
		
		if (adminBE.getSQLerror() != null)
		{
			report(adminBE.getSQLerror(), ERROR);
			return;
		}
	}

	/**
	 * Same flow as backupElements_ActionPerformed, using the manual backup dialog.
	 */
	void backupElementsManually_ActionPerformed()
	{
		if (mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed."
						+ " Connect or wait end of connection process", ERROR);
			return;
		}
		report("Creating the backup dialog box", PROGRESS);
		AdminBackupElementsManually adminBEM = new AdminBackupElementsManually(
			this, mDBadminExecute.getLorratecSQL(), this);
		if (adminBEM.isCancelResult())
		{
			report("Impossible to start the backup tool ("+adminBEM.getSQLerror()+")", ERROR);
			return;
		}
		adminBEM.setVisible(true);
		if (adminBEM.isCancelResult())
		{
			report("Backup cancelled", MESSAGE);
			return;
		}
		
		if (adminBEM.getSQLerror() != null)
		{
			report(adminBEM.getSQLerror(), ERROR);
			return;
		}
	}
	
	/**
	 * Picks the output directory, then opens AdminDBtoHeaders with the worker itself rather than
	 * only its SQL connection. Cancel and error are reported after the dialog returns.
	 */
	void DBtoHeaders_ActionPerformed(ActionEvent event)
	{
		if (mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed." + 
					" Connect or wait end of connection process", ERROR);
			return;
		}
		report("Choose the directory where the files.header will be written.", PROGRESS);
		// Now chooses the directory where the 
		// headers will be stored.
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(DBmaintenance.getInstance().getMainBackupPath()));
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle("Choose the directory.");
		// JFileChooser.setSelectedFile moves the current directory to the file's parent. The
		// chooser therefore opens at localBasePath rather than at the backup path set just above.
		fileChooser.setSelectedFile(
				new File(thisLorratecApplication.getProperties("localBasePath") +
						 java.io.File.separator + ".."));
		int res = fileChooser.showOpenDialog(null);
		if (res != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		File file = fileChooser.getSelectedFile();
		
		report("Creating the 'DB to file.header' dialog box", PROGRESS);
		
		// Receives the chosen directory path and both this frame and the worker.
		AdminDBtoHeaders adminBE = new AdminDBtoHeaders(this, 
				mDBadminExecute, file.getPath(), this);
		adminBE.setVisible(true);
		if (adminBE.isCancelResult())
		{
			report("DB to headers cancelled", MESSAGE);
			return;
		}
		
		if (adminBE.getSQLerror() != null)
		{
			report(adminBE.getSQLerror(), ERROR);
			return;
		}
	}
	
	/**
	 * Asks for the input directory of element bodies and then the output directory for DICOM
	 * files. Both paths are queued in that order, and cancelling either chooser is reported as an
	 * error.
	 */
	void ImportEM_ActionPerformed(ActionEvent event)
	{
		if (mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not completed." +
			" Connect or wait end of connection process", ERROR);
			return;
		}
		report(
			"Select the directory containing the elements bodies to convert.\n", 
			PROGRESS);
		String inputDir = null;
		String outputDir = null;
		// Selects the directory containing all the elements bodies.
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(
			new File(DBmaintenance.getInstance().getMainBackupPath()));
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle("Choose the elements bodies directory");
		fileChooser.setSelectedFile(
			new File(thisLorratecApplication.getProperties("localBasePath")
					 + java.io.File.separator + ".."));
		int res = fileChooser.showOpenDialog(null);
		if (res != JFileChooser.APPROVE_OPTION)
		{
			// Cancelling is reported in red and logged, unlike most handlers here, which return
			// silently.
			report("Operation aborted: user presed cancel\n", ERROR);
			return;
		}
		inputDir = fileChooser.getSelectedFile().getPath();
		report(
			"Select the directory where the DICOM files must be stored.\n",
			PROGRESS);

		// Select the directory containing the DICOM files.
		fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(
			new File(thisLorratecApplication.getProperties("localBasePath")
					 + java.io.File.separator + ".."));
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle("Choose the DICOM directory");
		res = fileChooser.showOpenDialog(null);
		if (res != JFileChooser.APPROVE_OPTION)
		{
			report("Operation aborted: user presed cancel\n", ERROR);
			return;
		}
		outputDir = fileChooser.getSelectedFile().getPath();
		try
		{
			Vector<java.io.Serializable> parameters = new Vector<java.io.Serializable>();
			parameters.addElement(inputDir);
			parameters.addElement(outputDir);
			mDBadminExecute.setCommand(
					14, parameters);
		}
		catch (IllegalAccessException e)
		{
			report("The DB administration tool has already one command booked" +
				   " for execution.", ERROR);
		}
	}

	/**
	 * Reads a list of directories from a text file, one per line, then asks for the recipients.
	 * CMD_TME_TO_DB is queued with the directory vector and the recipient string.
	 */
	void tmeToDB_ActionPerformed(ActionEvent event)
	{
		if (mDBadminExecute.getLorratecSQL() == null)
		{
			report("No database connection or database connection not " +
				   "completed. Connect or wait end of connection process", ERROR);
			return;
		}
		report(
			"Select the file containing the list of directories containing the elements bodies to convert.\n",
			PROGRESS);
		String backupFile = null;
		// this file contains the list of directories to read the elements from...
		// select one file with the standard Java swing object
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(
				DBmaintenance.getInstance().getMainBackupPath()));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle("Convert TME to DB: Choose file");
		int res = fileChooser.showOpenDialog(null);
		if (res != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		backupFile = fileChooser.getSelectedFile().getPath();
		DataInputStream inFile = null;
		try
		{
			inFile = new DataInputStream(new BufferedInputStream(
					new SentinelFileInputStream(backupFile), 128));
		}
		catch (Throwable e)
		{
			inFile = null;
			System_Out_Display.addSaveError("Reading file [" + backupFile + "]");
			report("Impossible to open the file", ERROR);
			return;
		}
		// read the filenames one at a time..
		boolean done = false;
		String n = "";
		Vector<java.io.Serializable> directories = new Vector<java.io.Serializable>();
		try
		{
			while (n != null && !done)
			{
				try
				{
					n = inFile.readLine();
				}
				catch (EOFException e)
				{	done = true;   }
				if (n != null)
				{
					directories.addElement(n);
				}
			}
		}
		catch (Throwable e)
		{
			try
			{
				inFile.close();
			}
			catch (Exception e1) 
			{  }
			inFile = null;
			System_Out_Display.addSaveError("Reading file [" + backupFile + "]");
			report("Impossible to read the file", ERROR);
			return;
		}
		try
		{
			inFile.close();
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("Closing file [" + backupFile + "]");
			report("Impossible to close the file", ERROR);
		}
		inFile = null;
		String recipients = null;
		// A forced input dialog with OK and Cancel buttons. Result 0 is OK, and any other result
		// aborts with a report. The text is passed on exactly as typed, including empty input.
		LorratecInputDialog tid = new LorratecInputDialog(
			"Recipients",
			"Enter the recipients, as a comma-separated list of user@TMS.hospital.country.",
			this, "", true);
		tid.setButtons("OK", "Cancel");
		tid.setIcon(LorratecDialog.ICON_QUESTION);
		tid.setForced(true);
		tid.setVisible(true);
		if (tid.getResult() == 0)
		{
			recipients = tid.getInputText();
		}
		else
		{
			report("Operation aborted: user presed cancel\n", ERROR);
			return;
		}
		
		try
		{
			Vector<java.io.Serializable> parameters = new Vector<java.io.Serializable>();
			// The directory list goes in as a nested Vector, the first parameter, with the
			// recipients as the second, unlike the flat line lists of the fill-in handlers.
			parameters.addElement(directories);
			parameters.addElement(recipients);
			// Now sends this vector to the execution thread
			mDBadminExecute.setCommand(DBadminExecute.CMD_TME_TO_DB, parameters);
		}
		catch (IllegalAccessException e)
		{
			report("The DB administration tool has already one command booked for " +
				   "execution.",ERROR);
		}
	}
	
	/**
	 * Shows the application's error log window.
	 */
	void showLogs_ActionPerformed(ActionEvent event)
	{
		thisLorratecApplication.setSodVisible(true);
	}
	
	/**
	 * Opens the online information window with this frame as its argument.
	 */
	void showInfo_ActionPerformed(ActionEvent event)
	{
		OnlineInfoGui.open(this);
	}
	
	/**
	 * Gives the ciphered-file window a reference back to this frame through setDBadmin and then
	 * shows it.
	 */
	void mnuCryptedFile_ActionPerformed(ActionEvent event)
	{
		// display the CryptedConfig interface which allows the user to mannage IRMf Crypted File
		CryptedConfig cf = new CryptedConfig(this);
		cf.setDBadmin(this);
		cf.setVisible(true);
	}

}
