/*
 * Runs an administrator dialog that selects MMel rows with a typed SQL WHERE clause and sends them
 * to the server for backup to one of its backup paths. The constructor opens a momo session and
 * fetches the paths, and builds the GUI only when both succeed and the list is non-empty. On OK,
 * validateInput warns about rows that already have a urlBackup, builds one BackupQueueElement per
 * row and passes the batch to momo.backupElements, with every outcome shown through
 * DBadmin.report.
 */
package lorratec.db;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lorratec.awt.AbstractDialogOld;
import lorratec.entity.admin.DBadmin;
import lorratec.momo.momo;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class AdminBackupElements extends AbstractDialogOld
{
	/**
	 * Fixed prefix placed in the text area; the user completes the WHERE clause, and validateInput
	 * reads the elId, url, blobSize and urlBackup columns it selects by name.
	 */
	private static final String
		SQL_FIRST_PART="SELECT elId,url,blobSize,urlBackup FROM MMel WHERE ";

	private Vector
		backupPaths=null;
	private LorratecSQL
		mLorratecSQL=null;
	private String
		SQLerror=null;
	private DBadmin
		mDBadmin=null;
	private momo
		m=null;

	JTextArea
		textSQL=null;
	JComboBox
		comboBackup=null;

	/** Creates new form AdminBackupElements */
	public AdminBackupElements(Frame parent,LorratecSQL pLorratecSQL,DBadmin pDBadmin)
	{
		super(parent,"Backup Elements");
		buildMainPane();
		mDBadmin=pDBadmin;

		// The result starts as cancel and becomes OK only once the momo session is created, so
		// isCancelResult below stops construction on any failure.
		setResultCode(RESULT_CANCEL);
		try
		{
			m=new momo(mDBadmin.getClientSession());
			setResultCode(RESULT_OK);
		}
		catch (Throwable t)
		{
			System_Out_Display.addSaveError(t,"AdminBackupElements.constructor");
		}
		if (isCancelResult()) return;

		try
		{
			backupPaths=m.getBackupPaths();
			// With no server backup path there is no destination to offer, so the dialog is left
			// cancelled with an explanation readable through getSQLerror and no GUI is built.
			if (backupPaths.isEmpty())
			{
				setResultCode(RESULT_CANCEL);
				SQLerror="No backup path is defined on the server: backup impossible";
				return;
			}
		}
		catch (Throwable t)
		{
			System_Out_Display.addSaveError(t,"AdminBackupElements.constructor: while getting backupPaths");
			setResultCode(RESULT_CANCEL);
			return;
		}

		mLorratecSQL=pLorratecSQL;

		buildTheGUI();

		mDBadmin.report("Enter the SQL query. ATTENTION: don't backup elements that are already backed-up ! They would be backed-up a second time !!",2);
	}

	//-------------
	private void buildTheGUI()
	{
		Container contentPane=getContentPane();
		JPanel panel=new JPanel();
		contentPane.add(panel);
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));


		JLabel
			labelSQL=new JLabel("Select elements");
		labelSQL.setAlignmentX(Component.LEFT_ALIGNMENT);
		labelSQL.setHorizontalAlignment(JLabel.LEFT);
		panel.add(labelSQL);

		textSQL=new JTextArea(SQL_FIRST_PART,4,50);
		textSQL.setLineWrap(true);
		// Puts the caret after the prefix so typing continues the WHERE clause.
		textSQL.setCaretPosition(SQL_FIRST_PART.length());
		JScrollPane scroll=new JScrollPane(textSQL,
										JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
										JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		panel.add(scroll);

		JLabel
			labelBackup=new JLabel("Backup destination");
		labelBackup.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(labelBackup);

		// Filled from backupPaths, which the constructor has checked to be non-empty before
		// calling buildTheGUI.
		comboBackup=new JComboBox(backupPaths);
		panel.add(comboBackup);

		pack();
		positionRelativeToOwner();
	}

	/** Implemented for adding the button 'Test SQL query' */
	@Override
	protected void addButtonsBeforeOKCancel(JPanel buttonsPanel)
	{
		//-- Test SQL Button -----------------------------------------------------
		JButton testButton=new JButton("test SQL");
		testButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					buttonTestSQLPressed();
				}
			});
		buttonsPanel.add(testButton);
	}

	//===========
	public String getSQLerror()
	{
		return SQLerror;
	}

	//************   Actions   *****************

	//-------------
	private void buttonTestSQLPressed()
	{
		try
		{
			ResultSet
				rs=mLorratecSQL.executeQuery(textSQL.getText());
			int
				nbResults=0;
			// Only counts the rows; nothing is sent or written.
			while (rs.next())
			{
				nbResults++;
			}
			mDBadmin.report("SQL query OK: number of returned lines = "+nbResults,1);
		}
		catch (Throwable t)
		{
			mDBadmin.report("SQL query error:\n"+t.toString(),0);
		}
	}


	//************  Overwritten methods from parent *************

	//-------------
	@Override
	protected boolean validateInput() throws Exception
	{
		try
		{
			String
				backupPath=(String)comboBackup.getSelectedItem();

			ResultSet
				rs=mLorratecSQL.executeQuery(textSQL.getText());
			Vector
				check=new Vector();
			while (rs.next())
			{
				// First pass: collects the elIds of rows whose urlBackup is already non-empty, to
				// warn before backing them up again.
				if (rs.getString("urlBackup")!=null && !rs.getString("urlBackup").isEmpty())
				{
					check.addElement(rs.getString("elId"));
				}
			}
			if (! check.isEmpty())
			{
				// The id list is shown only for 30 ids or fewer; a dialog result of 1 makes
				// validateInput return false before any command is sent.
				if (LorratecDialog.dialog("Already backed-up","Some of the elements selected already have a backup.\n"+
													"Do you want to overload this backup and backup these elements a second time ?"+
													(check.size()>30? "" : "\n"+check.toString()),
													"OK","Cancel",mDBadmin,LorratecDialog.ICON_QUESTION)==1) return false;
			}
			SQLerror=null;
			// Run again because the first pass consumed the result set.
			rs=mLorratecSQL.executeQuery(textSQL.getText());
			Vector
				toBeBackedUp=new Vector();
			while (rs.next())
			{
				String elId=rs.getString("elId");
				// Each row costs one extra query to find its document id, which is null when no
				// join row matches.
				String docId=getDocIdFromElId(elId);
				toBeBackedUp.addElement(new BackupQueueElement(docId,rs.getString("elId"),rs.getString("url"),rs.getLong("blobSize"),backupPath));
			}

			mDBadmin.report("Sending backup command to the server ...",2);
			if (m.backupElements(toBeBackedUp))
			{
				mDBadmin.report("Backup commands correctly transmitted to the server.\nSee server logs for the completion of the commands.",
								1);
				// deleteFromDisk is called on each queued element only after backupElements
				// reported success.
				for (int i=0;i<toBeBackedUp.size();i++)
				{
					((BackupQueueElement)(toBeBackedUp.elementAt(i))).deleteFromDisk();
				}	
			}
			else
			{
				mDBadmin.report("Error in sending the backup commands to the server.\nSee server logs for more details.",0);
			}
			
			

		}
		catch (Throwable t)
		{
			mDBadmin.report("SQL query error:\n"+t.toString(),0);
		}

		// Returns true also after a reported error, so failures surface only through the DBadmin
		// messages.
		return true;
	}
	
	/**
	 * Finds the document of an element by joining mmdoc to mmel through joindocel on elI and docI;
	 * the first row's docId is returned, or null when no row matches.
	 */
	private String getDocIdFromElId(String elId) throws SQLException, NoDBconnectionException
	{
		String
			sqlQueryText="SELECT docId FROM mmdoc,joindocel,mmel WHERE mmel.elId="+util_2.Quote(elId)+" AND joindocel.elI=mmel.elI AND mmdoc.docI=joindocel.docI";

        ResultSet
        	docIdResultSet = mLorratecSQL.executeQuery(sqlQueryText);
        if (docIdResultSet.next())
        {
        	return docIdResultSet.getString("docId");
        }
        return null;
	}

}
